/*
 * Registers the theme operators and functions under their symbols and evaluates them whenever a
 * FunctionExpression calls one by name. registerAll has to run before expressions are built, since
 * the parser rejects any name missing from FunctionExpression's registry. A single Builtin class
 * dispatches on its name: the first switch handles names that pick which arguments to evaluate or
 * that may compare text, and the rest evaluate both sides as numbers.
 */
package com.vivo.effectengine.data.expression;

import app.engine.data.VariableStore;

/**
 * The operators and functions of theme expressions. The parser builds each binary operator and
 * "!" as a FunctionExpression named by its symbol. A value counts as true when it is > 0, and
 * comparisons and logic give 1 or 0.
 */
class BuiltinFunctions {

    static void registerAll() {
        // min and max register with two as minParams, but evaluate folds over every argument
        // given.
        register(2, "+", "-", "*", "/", "%", "==", "!=", "<", "<=", ">", ">=", "&&", "||", "min", "max");
        register(1, "!", "abs", "int");
        register(3, "ifelse");
    }

    private static void register(int minParams, String... names) {
        for (String name : names) {
            FunctionExpression.registerFunction(name, new Builtin(name, minParams));
        }
    }

    private static double truth(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Both sides as text when one of them is not a number, else null. A missing string reads as
     * "".
     */
    private static String[] texts(Expression[] args, VariableStore vars) {
        String a = args[0].evaluateStr(vars);
        String b = args[1].evaluateStr(vars);
        // Double.parseDouble(null) throws, so a missing string counts as not a number and joins
        // the text path as "".
        if (isNumber(a) && isNumber(b)) {
            return null;
        }
        return new String[]{a == null ? "" : a, b == null ? "" : b};
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static class Builtin extends Expression.FunctionDefinition {
        private final String name;

        Builtin(String name, int minParams) {
            super(minParams);
            this.name = name;
        }

        @Override
        public double evaluate(Expression[] args, VariableStore vars) {
            switch (name) {
                case "!":
                    // Gives 1 for zero or any negative input, 0 otherwise.
                    return truth(args[0].evaluate(vars) <= 0);
                case "abs":
                    return Math.abs(args[0].evaluate(vars));
                case "int":
                    // Truncates toward zero.
                    return (long) args[0].evaluate(vars);
                case "ifelse":
                    // Only the chosen branch is evaluated.
                    return (args[0].evaluate(vars) > 0 ? args[1] : args[2]).evaluate(vars);
                case "&&":
                    // Short-circuits: the right side is evaluated only when the left does not
                    // already decide the result.
                    return truth(args[0].evaluate(vars) > 0 && args[1].evaluate(vars) > 0);
                case "||":
                    return truth(args[0].evaluate(vars) > 0 || args[1].evaluate(vars) > 0);
                case "min":
                case "max":
                    double r = args[0].evaluate(vars);
                    // min(3, 1, 2): r starts at 3, becomes 1, then stays 1.
                    for (int i = 1; i < args.length; i++) {
                        double v = args[i].evaluate(vars);
                        r = name.equals("min") ? Math.min(r, v) : Math.max(r, v);
                    }
                    return r;
                case "==":
                case "!=":
                    // Text is compared as text, numbers as numbers.
                    String[] texts = texts(args, vars);
                    boolean equal = texts != null ? texts[0].equals(texts[1])
                            : args[0].evaluate(vars) == args[1].evaluate(vars);
                    // For "!=", equal being true yields truth(false), which is 0.
                    return truth(equal == name.equals("=="));
                default:
                    break;
            }
            // Reached only by the arithmetic and ordering operators, which use exactly two
            // operands.
            double a = args[0].evaluate(vars);
            double b = args[1].evaluate(vars);
            switch (name) {
                case "+":
                    return a + b;
                case "-":
                    return a - b;
                case "*":
                    return a * b;
                case "/":
                    // Double division: x/0 gives Infinity or NaN and never throws.
                    return a / b;
                case "%":
                    return a % b;
                case "<":
                    return truth(a < b);
                case "<=":
                    return truth(a <= b);
                case ">":
                    return truth(a > b);
                default:
                    // Only ">=" reaches here, since every other registered name returned earlier.
                    return truth(a >= b);
            }
        }

        @Override
        public String evaluateStr(Expression[] args, VariableStore vars) {
            // 'a' + 2 joins to "a" followed by the text of 2, while two numbers fall through to
            // the formatted sum.
            if (name.equals("+")) {
                // Joins text when a side is not a number.
                String[] texts = texts(args, vars);
                if (texts != null) {
                    return texts[0] + texts[1];
                }
            } else if (name.equals("ifelse")) {
                // Keeps the chosen branch's own text instead of formatting its number.
                return (args[0].evaluate(vars) > 0 ? args[1] : args[2]).evaluateStr(vars);
            }
            return super.evaluateStr(args, vars);
        }
    }
}
