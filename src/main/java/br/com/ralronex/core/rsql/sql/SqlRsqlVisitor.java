/*
 * Renders an RSQL tree as a where-clause string plus a map of named parameters, so callers bind
 * values instead of concatenating them. Logical nodes join their children's clauses inside
 * parentheses. Each comparison builds its left side from the alias and either the selector for HQL
 * or the mapped column for SQL. Its right side is a parameter holding the parsed argument.
 */
package br.com.ralronex.core.rsql.sql;

import br.com.ralronex.core.metamodel.MetaModel;

import com.github.tennaito.rsql.misc.ArgumentParser;

import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLOperators;
import cz.jirutka.rsql.parser.ast.RSQLVisitor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns an RSQL tree into an SQL or HQL where-clause whose values are all named parameters.
 */
@RequiredArgsConstructor
public class SqlRsqlVisitor implements RSQLVisitor<SqlWhere, Void> {

    private static final Map<ComparisonOperator, String> OPERATORS = Map.of(
            RSQLOperators.EQUAL, "=", RSQLOperators.NOT_EQUAL, "<>",
            RSQLOperators.LESS_THAN, "<", RSQLOperators.LESS_THAN_OR_EQUAL, "<=",
            RSQLOperators.GREATER_THAN, ">", RSQLOperators.GREATER_THAN_OR_EQUAL, ">=",
            RSQLOperators.IN, "IN", RSQLOperators.NOT_IN, "NOT IN");

    private final boolean isHql;
    private final ArgumentParser argumentParser;
    private final MetaModel metaModel;
    private final String rootAlias;
    /**
     * Shared across the whole traversal and never reset, so names run p1, p2 in visit order.
     * Reusing an instance continues the count.
     */
    private int parameterCount;

    @Override
    public SqlWhere visit(AndNode node, Void param) {
        return join(node, " AND ");
    }

    @Override
    public SqlWhere visit(OrNode node, Void param) {
        return join(node, " OR ");
    }

    private SqlWhere join(LogicalNode node, String operator) {
        StringJoiner sql = new StringJoiner(operator, "(", ")");
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (Node child : node) {
            SqlWhere where = child.accept(this);
            sql.add(where.getSql());
            // Child maps hold distinct names, so merging loses nothing, and the linked map keeps
            // them in clause order.
            parameters.putAll(where.getParameters());
        }
        return new SqlWhere(sql.toString(), parameters);
    }

    @Override
    public SqlWhere visit(ComparisonNode node, Void param) {
        String selector = node.getSelector();
        // With HQL the selector is used as a path, such as p.nome. With SQL it becomes the column
        // name, such as data_nascimento.
        String left = (StringUtils.isEmpty(rootAlias) ? "" : rootAlias + ".") + (isHql ? selector : metaModel.getColumnName(selector));
        ComparisonOperator operator = node.getOperator();
        boolean negated = RSQLOperators.NOT_EQUAL.equals(operator);
        boolean equality = negated || RSQLOperators.EQUAL.equals(operator);
        String argument = node.getArguments().get(0);
        String sqlOperator = OPERATORS.get(operator);
        Object value;
        if (operator.isMultiValue()) {
            value = argumentParser.parse(node.getArguments(), metaModel.getType(selector));
        } else if (equality && argument.contains("*")) {
            value = argument.replace('*', '%');
            sqlOperator = negated ? "NOT LIKE" : "LIKE";
        } else {
            value = argumentParser.parse(argument, metaModel.getType(selector));
            // A null equality becomes IS NULL or IS NOT NULL with no parameter and takes no
            // number. So in nome==Jo*,nome!=null,status=out=(1,2) the list is bound as :p2.
            if (value == null && equality) {
                return new SqlWhere(left + (negated ? " IS NOT NULL" : " IS NULL"), new LinkedHashMap<>());
            }
        }
        String name = "p" + ++parameterCount;
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put(name, value);
        // Multi-value operators wrap the parameter in parentheses, giving status NOT IN (:p2).
        String right = operator.isMultiValue() ? "(:" + name + ")" : ":" + name;
        return new SqlWhere(left + " " + sqlOperator + " " + right, parameters);
    }
}
