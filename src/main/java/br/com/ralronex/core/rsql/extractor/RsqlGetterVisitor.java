/*
 * Walks an RSQL tree depth-first, left to right, and returns every comparison whose selector
 * equals the field exactly, in the order met. Each node builds a fresh list that its parent
 * concatenates, so no state is shared between calls.
 */
package br.com.ralronex.core.rsql.extractor;

import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects, in order, every comparison whose selector is the given field.
 */
public class RsqlGetterVisitor implements RSQLVisitor<List<AttributeGetterResult>, String> {

    @Override
    public List<AttributeGetterResult> visit(AndNode node, String field) {
        return visitChildren(node, field);
    }

    @Override
    public List<AttributeGetterResult> visit(OrNode node, String field) {
        return visitChildren(node, field);
    }

    private List<AttributeGetterResult> visitChildren(LogicalNode node, String field) {
        List<AttributeGetterResult> results = new ArrayList<>();
        node.forEach(child -> results.addAll(child.accept(this, field)));
        return results;
    }

    @Override
    public List<AttributeGetterResult> visit(ComparisonNode node, String field) {
        List<AttributeGetterResult> results = new ArrayList<>();
        // Matching is exact and case-sensitive, so a nested path such as nome.x is not matched by
        // nome. A comparison on another field yields an empty list.
        if (node.getSelector().equals(field)) {
            results.add(new AttributeGetterResult(node.getSelector(), node.getOperator().getSymbol(), node.getArguments()));
        }
        return results;
    }
}
