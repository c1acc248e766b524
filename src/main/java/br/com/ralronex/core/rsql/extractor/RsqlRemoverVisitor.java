/*
 * Rebuilds an RSQL tree without the comparisons on a field. It works bottom-up, so each logical
 * node sees its children already pruned.
 */
package br.com.ralronex.core.rsql.extractor;

import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLVisitor;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Gives the tree without the comparisons on the given field, or null when nothing is left.
 */
public class RsqlRemoverVisitor implements RSQLVisitor<Node, String> {

    @Override
    public Node visit(AndNode node, String field) {
        return remove(node, field);
    }

    @Override
    public Node visit(OrNode node, String field) {
        return remove(node, field);
    }

    private Node remove(LogicalNode node, String field) {
        List<Node> children = node.getChildren().stream()
                .map(child -> child.accept(this, field))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Collapses groups that lose members: with none left the result is null, and a single
        // survivor replaces the group. Removing nome from (nome==João,nome==Ana);idade=gt=18
        // empties the Or and leaves the And with only idade=gt=18, which is returned alone.
        if (children.size() < 2) {
            return children.isEmpty() ? null : children.get(0);
        }
        return node.withChildren(children);
    }

    @Override
    public Node visit(ComparisonNode node, String field) {
        return node.getSelector().equals(field) ? null : node;
    }
}
