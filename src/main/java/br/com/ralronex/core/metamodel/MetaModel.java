package br.com.ralronex.core.metamodel;

import java.lang.reflect.Field;

import javax.persistence.Column;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Resolves a selector, a dotted path of field names, on a model class to its field's caption,
 * type and column.
 */
@RequiredArgsConstructor
public class MetaModel {

    private final Class<?> modelClass;

    /**
     * True only when every segment of the dotted path names a field.
     */
    public boolean hasAttribute(String selector) {
        return findField(selector) != null;
    }

    /**
     * The field's @Caption, else its name.
     */
    public String getCaption(String selector) {
        Field field = getField(selector);
        Caption caption = field.getAnnotation(Caption.class);
        return caption == null ? field.getName() : caption.value();
    }

    public Class<?> getType(String selector) {
        return getField(selector).getType();
    }

    /**
     * The field's @Column name, else its name.
     */
    public String getColumnName(String selector) {
        Field field = getField(selector);
        Column column = field.getAnnotation(Column.class);
        // An empty name, which is the annotation's default, counts as no name.
        return column == null || column.name().isEmpty() ? field.getName() : column.name();
    }

    /**
     * Throws IllegalArgumentException on an unknown selector, so callers need not call
     * hasAttribute first.
     */
    private Field getField(String selector) {
        Field field = findField(selector);
        if (field == null) {
            throw new IllegalArgumentException("Unknown attribute: " + selector);
        }
        return field;
    }

    /**
     * Each segment is looked up on the declared type of the previous field, including superclasses
     * and non-public fields. For "a.b", b is searched on the type of a. A path through a List
     * field looks into List, not its element type. Returns null on the first miss.
     */
    private Field findField(String selector) {
        Field field = null;
        Class<?> type = modelClass;
        for (String name : selector.split("\\.")) {
            field = FieldUtils.getField(type, name, true);
            if (field == null) {
                return null;
            }
            type = field.getType();
        }
        return field;
    }
}
