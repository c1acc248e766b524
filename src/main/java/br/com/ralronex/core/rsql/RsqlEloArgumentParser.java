/*
 * Converts RSQL argument strings into the Java types of entity attributes. It handles the literal
 * null, decimals, ISO dates and date-times, UUIDs and enums implementing EnumConverter before
 * falling back to the library's default parsing.
 */
package br.com.ralronex.core.rsql;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.utils.EnumUtils;

import com.github.tennaito.rsql.misc.DefaultArgumentParser;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

public class RsqlEloArgumentParser extends DefaultArgumentParser {

    protected static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_DATE;

    protected static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ISO_DATE_TIME;

    @Override
    public <T> T parse(String argument, Class<T> type) {
        // A null argument, or the text null in any case and with surrounding spaces, gives null
        // before any type is checked.
        if (argument == null || "null".equals(argument.trim().toLowerCase(Locale.getDefault()))) {
            return null;
        }
        if (type.equals(BigDecimal.class)) {
            return (T) new BigDecimal(argument);
        }
        if (type.equals(LocalDate.class)) {
            return (T) LocalDate.parse(argument, DATE_FORMATTER);
        }
        if (type.equals(LocalDateTime.class)) {
            return (T) LocalDateTime.parse(argument, DATE_TIME_FORMATTER);
        }
        if (type.equals(UUID.class)) {
            return (T) UUID.fromString(argument);
        }
        // For such enums the raw argument is first parsed as the enum's declared value type and
        // then matched to a constant by that value.
        if (EnumConverter.class.isAssignableFrom(type)) {
            Class<?> typeOfEnum = EnumUtils.getTypeOf(type);
            Object value = super.parse(argument, typeOfEnum);
            return EnumUtils.getEnumFromValue(type, value);
        }

        return super.parse(argument, type);
    }
}
