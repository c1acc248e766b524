package br.com.ralronex.core.rsql.sql;

import java.util.Map;

import lombok.Value;

/**
 * A where-clause and its parameters by name, in the clause's order.
 */
@Value
public class SqlWhere {

    String sql;

    /**
     * Names have no colon. Bind each one with setParameter(name, value).
     */
    Map<String, Object> parameters;
}
