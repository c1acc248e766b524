/*
 * Declares the extra RSQL comparison operator =acc= and hands it out as a new mutable set, which
 * parsers merge with the default operators.
 */
package br.com.ralronex.core.rsql;

import cz.jirutka.rsql.parser.ast.ComparisonOperator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class RSQLCustomOperators {

    public static final ComparisonOperator REMOVE_ACCENT = new ComparisonOperator("=acc=");

    public static Set<ComparisonOperator> operators() {
        return new HashSet<>(Collections.singletonList(REMOVE_ACCENT));
    }

}
