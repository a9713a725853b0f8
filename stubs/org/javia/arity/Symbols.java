/*
 * Stand-in for the arity library's Symbols, which no registry serves. It has the one member that
 * GraphLite calls, eval(String), and hands the parsing and arithmetic on to exp4j.
 */
package org.javia.arity;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

public class Symbols {

    private static final Function MAX = new Function("max", 2) {
        @Override
        public double apply(double... args) {
            return Math.max(args[0], args[1]);
        }
    };

    // exp4j's own division throws on a zero divisor; plotting wants IEEE's +-Infinity or NaN.
    private static final Operator DIVIDE = new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
        @Override
        public double apply(double... args) {
            return args[0] / args[1];
        }
    };

    /**
     * Evaluates a constant expression. Juxtaposition such as 2(3) or (2)(3) multiplies. Throws
     * IllegalArgumentException for malformed input.
     */
    public double eval(String expression) {
        return new ExpressionBuilder(expression).function(MAX).operator(DIVIDE).build().evaluate();
    }
}
