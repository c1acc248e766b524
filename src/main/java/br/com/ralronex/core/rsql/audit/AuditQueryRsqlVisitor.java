/*
 * Turns an RSQL tree into one Envers audit criterion and adds it to the wrapped query. And and Or
 * nodes become conjunctions and disjunctions, built recursively. Each comparison is bound to an
 * entity property or, failing that, a revision property, and that field's type drives argument
 * parsing. Whatever node sits at the root, each visit adds exactly one criterion to the query.
 */
package br.com.ralronex.core.rsql.audit;

import br.com.ralronex.core.metamodel.MetaModel;

import com.github.tennaito.rsql.misc.ArgumentParser;

import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLVisitor;

import java.util.Collection;

import lombok.RequiredArgsConstructor;

import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.hibernate.envers.query.criteria.AuditCriterion;
import org.hibernate.envers.query.criteria.AuditProperty;

/**
 * Adds an RSQL filter to an Envers audit query as one criterion on entity or revision
 * properties.
 */
@RequiredArgsConstructor
public class AuditQueryRsqlVisitor implements RSQLVisitor<AuditQuery, Void> {

    private final AuditQuery auditQuery;
    private final ArgumentParser argumentParser;
    private final MetaModel entityModel;
    private final MetaModel revisionModel;

    @Override
    public AuditQuery visit(AndNode node, Void param) {
        return auditQuery.add(criterion(node));
    }

    @Override
    public AuditQuery visit(OrNode node, Void param) {
        return auditQuery.add(criterion(node));
    }

    @Override
    public AuditQuery visit(ComparisonNode node, Void param) {
        return auditQuery.add(criterion(node));
    }

    /**
     * Recurses through logical nodes without going back through the visit methods, so nested
     * groups nest as junctions and are not added to the query separately.
     */
    private AuditCriterion criterion(Node node) {
        if (node instanceof LogicalNode) {
            var junction = node instanceof AndNode ? AuditEntity.conjunction() : AuditEntity.disjunction();
            ((LogicalNode) node).forEach(child -> junction.add(criterion(child)));
            return junction;
        }
        ComparisonNode comparison = (ComparisonNode) node;
        String selector = comparison.getSelector();
        AuditProperty<Object> property;
        MetaModel model;
        // Entity attributes win over revision attributes of the same name. A selector such as
        // timestamp, which the entity lacks, resolves against the revision model.
        if (entityModel.hasAttribute(selector)) {
            property = AuditEntity.property(selector);
            model = entityModel;
        } else if (revisionModel.hasAttribute(selector)) {
            property = AuditEntity.revisionProperty(selector);
            model = revisionModel;
        } else {
            throw new IllegalArgumentException("Unknown attribute: " + selector);
        }
        Class<?> type = model.getType(selector);
        String symbol = comparison.getOperator().getSymbol();
        String argument = comparison.getArguments().get(0);
        // Only == and != turn a '*' argument into a LIKE pattern, so nome==Jo* gives like Jo%.
        // Other operators parse a '*' argument like any other value.
        boolean like = ("==".equals(symbol) || "!=".equals(symbol)) && argument.contains("*");
        // Multi-value operators parse the whole argument list into a collection for in. A pattern
        // is kept as a string and is not parsed by type.
        Object value = comparison.getOperator().isMultiValue() ? argumentParser.parse(comparison.getArguments(), type)
                : like ? argument.replace('*', '%') : argumentParser.parse(argument, type);
        switch (symbol) {
            case "==":
                // A null parsed value turns == into an is-null test and != into an is-not-null
                // test.
                return like ? property.like(value) : value == null ? property.isNull() : property.eq(value);
            case "!=":
                return like ? AuditEntity.not(property.like(value)) : value == null ? property.isNotNull() : property.ne(value);
            case "=lt=":
                return property.lt(value);
            case "=le=":
                return property.le(value);
            case "=gt=":
                return property.gt(value);
            case "=ge=":
                return property.ge(value);
            case "=in=":
                return property.in((Collection<?>) value);
            case "=out=":
                return AuditEntity.not(property.in((Collection<?>) value));
            default:
                throw new IllegalArgumentException("Unknown operator: " + comparison.getOperator());
        }
    }
}
