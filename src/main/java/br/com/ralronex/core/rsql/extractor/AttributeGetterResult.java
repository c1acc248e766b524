package br.com.ralronex.core.rsql.extractor;

import java.util.List;

import lombok.Value;

/**
 * One comparison found on a field: its selector, operator symbol and arguments.
 */
@Value
public class AttributeGetterResult {

    /**
     * The selector exactly as written in the filter.
     */
    String selector;

    String operator;

    List<String> arguments;
}
