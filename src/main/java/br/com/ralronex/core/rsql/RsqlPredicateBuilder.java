/*
 * Builds a JPA criteria predicate for the =acc= operator, comparing a string attribute with the
 * first argument after removing accents from both, and rejects any other operator. The argument
 * loses its accents in Java, and the column loses them in the database.
 */
package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.builder.BuilderTools;
import com.github.tennaito.rsql.jpa.PredicateBuilder;
import com.github.tennaito.rsql.jpa.PredicateBuilderStrategy;

import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.Node;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the predicates of the custom operators: "=acc=" compares attribute and argument with
 * their accents removed.
 */
public class RsqlPredicateBuilder implements PredicateBuilderStrategy {

    private static final String ACCENTED = "áàâãäéèêëíìîïóòôõöúùûüçÁÀÂÃÄÉÈÊËÍÌÎÏÓÒÔÕÖÚÙÛÜÇ";

    /**
     * Has the same length and order as ACCENTED, one plain letter for each accented one, so
     * translate maps each character by its position.
     */
    private static final String PLAIN = StringUtils.stripAccents(ACCENTED);

    @Override
    public <T> Predicate createPredicate(Node node, From root, Class<T> entity, EntityManager manager, BuilderTools tools) {
        ComparisonNode comparison = (ComparisonNode) node;
        if (!RSQLCustomOperators.REMOVE_ACCENT.equals(comparison.getOperator())) {
            throw new IllegalArgumentException("Unknown operator: " + comparison.getOperator());
        }
        CriteriaBuilder cb = manager.getCriteriaBuilder();
        Expression<String> path = (Expression<String>) PredicateBuilder.findPropertyPath(comparison.getSelector(), root, manager, tools);
        Expression<String> plainPath = cb.function("translate", String.class, path, cb.literal(ACCENTED), cb.literal(PLAIN));
        String argument = StringUtils.stripAccents(comparison.getArguments().get(0));
        // A '*' anywhere makes this a LIKE with '%' wildcards: Joao stays an equality, while *oa*
        // becomes %oa%. Only the first argument is read.
        return argument.contains("*") ? cb.like(plainPath, argument.replace('*', '%')) : cb.equal(plainPath, argument);
    }
}
