/*
 * Criteria query visitor that uses the project's predicate visitor, whose entity class comes from
 * the component type of the varargs array.
 */
package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.jpa.JpaCriteriaQueryVisitor;
import com.github.tennaito.rsql.jpa.JpaPredicateVisitor;

public class RsqlJpaCriteriaQueryVisitor<T> extends JpaCriteriaQueryVisitor<T> {
    private final RsqlJpaPredicateVisitor<T> predicateVisitor = new RsqlJpaPredicateVisitor<>();

    public RsqlJpaCriteriaQueryVisitor(T... t) {
        super(t);
        predicateVisitor.setEntityClass((Class<T>) t.getClass().getComponentType());
    }

    /**
     * Builder tools are copied on each call, so a parser or predicate builder set after
     * construction still reaches the predicate visitor.
     */
    protected JpaPredicateVisitor<T> getPredicateVisitor() {
        predicateVisitor.setBuilderTools(builderTools);
        return predicateVisitor;
    }
}
