package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.jpa.JpaPredicateVisitor;
import com.github.tennaito.rsql.misc.Mapper;

import java.util.Optional;

/**
 * Predicate visitor whose selectors may be translated by a mapper before they are looked up.
 */
public class RsqlJpaPredicateVisitor<T> extends JpaPredicateVisitor<T> {

    /**
     * An empty Optional leaves the builder tools' current properties mapper unchanged.
     */
    public void setRsqlMapper(Optional<Mapper> mapper) {
        mapper.ifPresent(getBuilderTools()::setPropertiesMapper);
    }
}
