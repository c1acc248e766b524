/*
 * Spring Data specification that turns a stored RSQL filter into a JPA predicate when the query
 * runs. Each toPredicate call builds a new predicate visitor bound to the query root. The visitor
 * gets the optional mapper, the root's entity class, and the project's argument parser and
 * predicate builder. The filter is then parsed with the default operators plus the custom ones,
 * and the tree is visited with the entity manager.
 */
package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.misc.Mapper;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import lombok.Getter;

import org.springframework.data.jpa.domain.Specification;

public class RsqlSpecification<T> implements Specification<T> {

    private static final long serialVersionUID = -7227068232849731797L;

    private final String rsqlFilter;
    private final EntityManager em;

    @Getter
    private final Optional<Mapper> mapper;

    public RsqlSpecification(EntityManager em, String rsqlFilter) {
        this(em, rsqlFilter, Optional.empty());
    }

    public RsqlSpecification(EntityManager em, String rsqlFilter, Optional<Mapper> mapper) {
        this.em = em;
        this.rsqlFilter = rsqlFilter;
        this.mapper = mapper;
    }

    @Override
    public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
        // A new visitor per call keeps the roots and builder tools of separate queries apart.
        RsqlJpaPredicateVisitor<T> visitor = (RsqlJpaPredicateVisitor<T>) new RsqlJpaPredicateVisitor<T>().defineRoot(root);
        visitor.setRsqlMapper(mapper);
        visitor.setEntityClass((Class<T>) root.getJavaType());
        visitor.getBuilderTools().setArgumentParser(new RsqlEloArgumentParser());
        visitor.getBuilderTools().setPredicateBuilder(new RsqlPredicateBuilder());

        Set<ComparisonOperator> operators = RSQLOperators.defaultOperators();
        // Without the custom operators, a filter using =acc= would fail to parse.
        operators.addAll(RSQLCustomOperators.operators());

        Node rootNode = new RSQLParser(operators).parse(rsqlFilter);

        return rootNode.accept(visitor, em);
    }

}
