package com.vivo.effectengine.data.expression;

import app.engine.data.VariableStore;
import util.EffectEngineLog;
import util.EngineUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.ArrayList;

/**
 * Base of the theme expression nodes. build turns attribute text into a tree of the nodes in this
 * package: numbers, #number and @string variables, #array[index], 'text', unary "-", function
 * calls, and binary operators as FunctionExpressions named by their symbol.
 */
public abstract class Expression {

    // Binary operators, from the loosest to the tightest binding. Longer symbols come first.
    private static final String[][] OPERATORS = {{"||"}, {"&&"}, {"==", "!="},
            {"<=", ">=", "<", ">"}, {"+", "-"}, {"*", "/", "%"}};

    public abstract void accept(ExpressionVisitor visitor);

    public abstract double evaluate(VariableStore widget);

    public abstract String evaluateStr(VariableStore widget);

    /**
     * Only variable nodes can have no value.
     */
    public boolean isNull(VariableStore widget) {
        return false;
    }

    /**
     * Returns null for empty text (an absent XML attribute), a syntax error or an unknown
     * function. Each variable read is tracked in the root's store, so updaters can tell whether a
     * theme uses their variables.
     */
    public static Expression build(String text, EngineWidgetRoot root) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Parser parser = new Parser(text, root);
        try {
            Expression exp = parser.parseBinary(0);
            if (parser.peek() != 0) {
                throw new IllegalArgumentException("unexpected '" + parser.peek() + "' at " + parser.pos);
            }
            return exp;
        } catch (RuntimeException e) {
            EffectEngineLog.logError("Expression", "build fail " + text + ", " + e.getMessage());
            return null;
        }
    }

    /**
     * A function that FunctionExpression calls by name. It gets its arguments unevaluated, so it
     * decides which of them to evaluate.
     */
    public abstract static class FunctionDefinition {
        public int minParams;

        public FunctionDefinition(int minParams) {
            this.minParams = minParams;
        }

        public abstract double evaluate(Expression[] args, VariableStore widget);

        public String evaluateStr(Expression[] args, VariableStore widget) {
            return EngineUtils.formatDouble(evaluate(args, widget));
        }
    }

    /**
     * Recursive descent over the text. Errors are thrown and turned into null by build.
     */
    private static class Parser {
        private final String text;
        private final EngineWidgetRoot root;
        private int pos;

        Parser(String text, EngineWidgetRoot root) {
            this.text = text;
            this.root = root;
        }

        /**
         * Skips spaces and returns the next character, or 0 at the end.
         */
        char peek() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos);
            }
            pos++;
        }

        Expression parseBinary(int level) {
            if (level == OPERATORS.length) {
                return parseUnary();
            }
            Expression left = parseBinary(level + 1);
            String op;
            while ((op = matchOperator(OPERATORS[level])) != null) {
                left = function(op, new Expression[]{left, parseBinary(level + 1)});
            }
            return left;
        }

        private String matchOperator(String[] ops) {
            peek();
            for (String op : ops) {
                if (text.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            return null;
        }

        private Expression parseUnary() {
            char c = peek();
            if (c == '-') {
                pos++;
                return new UnaryExpression(parseUnary(), "-");
            }
            if (c == '!') {
                pos++;
                return function("!", new Expression[]{parseUnary()});
            }
            return parsePrimary();
        }

        private Expression parsePrimary() {
            char c = peek();
            if (c == '(') {
                pos++;
                Expression exp = parseBinary(0);
                expect(')');
                return exp;
            }
            if (c == '\'') {
                int end = text.indexOf('\'', pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed string at " + pos);
                }
                String value = text.substring(pos + 1, end);
                pos = end + 1;
                return new StringLiteralExpression(value);
            }
            if (c == '#' || c == '@') {
                pos++;
                String name = readName();
                if (root != null) {
                    root.getVariables().trackName(name);
                }
                if (c == '@') {
                    return new StringVariableExpression(name, root);
                }
                if (peek() == '[') {
                    pos++;
                    Expression index = parseBinary(0);
                    expect(']');
                    return new ArrayVariableExpression(name, root, index);
                }
                return new NumberVariableExpression(name, root);
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                String number = text.substring(start, pos);
                // Throws on text like "1.2.3", which NumberExpression would only log.
                Double.parseDouble(number);
                return new NumberExpression(number);
            }
            if (Character.isLetter(c) || c == '_') {
                String name = readName();
                expect('(');
                ArrayList args = new ArrayList();
                if (peek() != ')') {
                    args.add(parseBinary(0));
                    while (peek() == ',') {
                        pos++;
                        args.add(parseBinary(0));
                    }
                }
                expect(')');
                return function(name, (Expression[]) args.toArray(new Expression[0]));
            }
            throw new IllegalArgumentException(c == 0 ? "unexpected end" : "unexpected '" + c + "' at " + pos);
        }

        /**
         * Letters, digits, '_' and '.', the dot joining scope and name.
         */
        private String readName() {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
                    || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("name expected at " + pos);
            }
            return text.substring(start, pos);
        }

        private Expression function(String name, Expression[] args) {
            FunctionExpression exp = new FunctionExpression(args, name);
            if (FunctionExpression.functions.get(name) == null) {
                throw new IllegalArgumentException("unknown function " + name);
            }
            return exp;
        }
    }
}
