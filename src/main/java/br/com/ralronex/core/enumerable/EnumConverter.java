package br.com.ralronex.core.enumerable;

/**
 * Implemented by enums that are filtered by a value of type T instead of their name.
 */
public interface EnumConverter<T> {

    /**
     * The value that filters compare against. EnumUtils matches constants to a value with equals
     * on it.
     */
    T getValue();
}
