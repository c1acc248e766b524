/*
 * Maps an EnumConverter enum to the class of its values, and maps a value back to the constant
 * that carries it; both scan with streams.
 */
package br.com.ralronex.core.utils;

import br.com.ralronex.core.enumerable.EnumConverter;

import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Objects;

/**
 * Reflection helpers for enums that implement EnumConverter.
 */
public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * The type argument that the enum gives EnumConverter.
     */
    public static Class<?> getTypeOf(Class<?> enumClass) {
        // Only interfaces the class declares directly are scanned. For Pessoa.Status this gives
        // Integer, and a class without a parameterized EnumConverter throws
        // NoSuchElementException.
        return Arrays.stream(enumClass.getGenericInterfaces())
                .filter(ParameterizedType.class::isInstance)
                .map(ParameterizedType.class::cast)
                .filter(type -> type.getRawType() == EnumConverter.class)
                .map(type -> (Class<?>) type.getActualTypeArguments()[0])
                .findFirst()
                .orElseThrow();
    }

    public static <E> E getEnumFromValue(Class<E> enumClass, Object value) {
        // Uses Objects.equals, so the value must have the getValue type. Integer 2 finds INATIVO
        // in Status, and an absent code throws IllegalArgumentException.
        return Arrays.stream(enumClass.getEnumConstants())
                .filter(constant -> Objects.equals(((EnumConverter<?>) constant).getValue(), value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(enumClass.getSimpleName() + " has no value " + value));
    }
}
