/*
 * The four operators a value tree formula joins its cards with, by the symbol of the tree's operator nodes.
 */
package kd.macc.iba.valuetree.expression;

public enum Operator {
    ADD("+", 1),
    SUBTRACT("-", 1),
    MULTIPLY("*", 2),
    DIVIDE("/", 2);

    private final String symbol;

    /** 优先级：乘除先于加减 */
    private final int priority;

    Operator(String symbol, int priority) {
        this.symbol = symbol;
        this.priority = priority;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * 按符号取运算符（×、÷ 同 *、/），未知符号返回null
     */
    public static Operator getBySymbol(String symbol) {
        if (symbol == null) {
            return null;
        }
        String s = symbol.trim();
        if ("×".equals(s)) {
            return MULTIPLY;
        }
        if ("÷".equals(s)) {
            return DIVIDE;
        }
        for (Operator value : values()) {
            if (value.symbol.equals(s)) {
                return value;
            }
        }
        return null;
    }
}
