package br.com.ralronex.core.metamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The caption of a model field, as filter descriptions show it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Caption {

    /**
     * Shown in place of the field name. MetaModel.getCaption falls back to the name when this is
     * absent.
     */
    String value();
}
