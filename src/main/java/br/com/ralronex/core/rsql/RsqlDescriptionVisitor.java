/*
 * Turns an RSQL filter into a readable sentence for a model class. parse loads the class's meta
 * model and walks the parsed tree, passing the meta model to every node. AND and OR nodes join
 * their children's text inside parentheses. Each comparison becomes a quoted phrase made of the
 * selector's caption, an operator word and the arguments. An absent filter gives an empty string.
 */
package br.com.ralronex.core.rsql;

import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class RsqlDescriptionVisitor implements RSQLVisitor<String, MetaModel> {

    /**
     * Maps the named and the short form of a comparison symbol to the same word, so =lt= and <
     * read alike.
     */
    private static final Map<String, String> SYMBOLS_TRANSLATOR = new HashMap<>();

    static {
        SYMBOLS_TRANSLATOR.put("==", "igual");
        SYMBOLS_TRANSLATOR.put("!=", "diferente");
        SYMBOLS_TRANSLATOR.put("=lt=", "menor");
        SYMBOLS_TRANSLATOR.put("<", "menor");
        SYMBOLS_TRANSLATOR.put("=le=", "menor ou igual");
        SYMBOLS_TRANSLATOR.put("<=", "menor ou igual");
        SYMBOLS_TRANSLATOR.put("=gt=", "maior");
        SYMBOLS_TRANSLATOR.put(">", "maior");
        SYMBOLS_TRANSLATOR.put("=ge=", "maior ou igual");
        SYMBOLS_TRANSLATOR.put(">=", "maior ou igual");
        SYMBOLS_TRANSLATOR.put("=in=", "contém");
        SYMBOLS_TRANSLATOR.put("=out=", "não contém");
    }

    public static String parse(Optional<String> rsqlFilter, Class<?> modelClass) {
        if (rsqlFilter.isPresent()) {
            MetaModel metaModel = MetaModelLoader.newMetaModel(modelClass);
            Node node = new RSQLParser().parse(rsqlFilter.get());
            return node.accept(new RsqlDescriptionVisitor(), metaModel);
        }
        return "";
    }

    @Override
    public String visit(AndNode node, MetaModel param) {
        return buildExpression(param, node.getChildren(), " e ");
    }

    @Override
    public String visit(OrNode node, MetaModel param) {
        return buildExpression(param, node.getChildren(), " ou ");
    }

    /**
     * Children are rendered recursively and in order, so the nesting of parentheses follows the
     * tree. For example, a==1;b==2 gives ("A igual 1" e "B igual 2") when the captions of a and b
     * are A and B.
     */
    private String buildExpression(MetaModel param, List<Node> children, String operator) {
        String condicoes = children.stream()
                .map(n -> n.accept(this, param))
                .collect(Collectors.joining(operator));

        return String.format("(%s)", condicoes);
    }

    @Override
    public String visit(ComparisonNode node, MetaModel param) {
        String caption = param.getCaption(node.getSelector());
        String symbol = SYMBOLS_TRANSLATOR.get(node.getOperator().getSymbol());
        // Multiple arguments, as from =in=, are joined with commas, so the null checks below match
        // only a single argument equal to null in any case.
        String value = String.join(",", node.getArguments());

        if ("null".equalsIgnoreCase(value) && "==".equalsIgnoreCase(node.getOperator().getSymbol())) {
            return String.format("\"%s é nulo\"", caption);
        } else if ("null".equalsIgnoreCase(value) && "!=".equalsIgnoreCase(node.getOperator().getSymbol())) {
            return String.format("\"%s não é nulo\"", caption);
        }

        // A value wrapped in asterisks, such as *abc*, reads as contém, and the asterisks stay in
        // the printed value.
        if (value.startsWith("*") && value.endsWith("*")) {
            symbol = "contém";
        }

        return String.format("\"%s %s %s\"", caption, symbol, value);
    }
}
