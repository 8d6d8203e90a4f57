/*
 * Splits formula text into tokens one at a time; nextToken gives null once the input is used up,
 * and whitespace is skipped. A name directly followed by a left parenthesis (spaces allowed in
 * between) is a FUNCTION, any other name a VARIABLE. A number is digits with an optional
 * fraction. A minus sign right after a comma or a left parenthesis and before a digit belongs to
 * the number, so offset(a, -1) carries a negative constant while a - 1 stays a subtraction. Any
 * other character is a syntax error at its position.
 */
package kd.macc.iba.faf.formula.parse;

import kd.macc.iba.faf.formula.exception.SyntaxErrorException;

/**
 * 词法分析器，将公式字符串拆分为词法单元。
 */
public class Lexer {
    private final String input;
    private int position = 0;
    /**
     * The last token given out, used to tell a negative number from a subtraction.
     */
    private Token previous;

    public Lexer(String input) {
        // 空公式按空串处理，由解析器报告输入结束
        this.input = input == null ? "" : input;
    }

    public int getInputLength() {
        return input.length();
    }

    public Token nextToken() {
        while (position < input.length() && Character.isWhitespace(input.charAt(position))) {
            position++;
        }
        if (position >= input.length()) {
            return null;
        }
        int start = position;
        char c = input.charAt(position);
        Token token;
        if (Character.isDigit(c) || (c == '-' && isSignPosition() && isDigitAt(position + 1))) {
            position++;
            while (isDigitAt(position)) {
                position++;
            }
            // 小数点后必须有数字
            if (position < input.length() && input.charAt(position) == '.' && isDigitAt(position + 1)) {
                position++;
                while (isDigitAt(position)) {
                    position++;
                }
            }
            token = new Token(TokenType.NUMBER, input.substring(start, position), start, position - 1);
        } else if (Character.isLetter(c) || c == '_') {
            while (position < input.length()
                    && (Character.isLetterOrDigit(input.charAt(position)) || input.charAt(position) == '_')) {
                position++;
            }
            String name = input.substring(start, position);
            int next = position;
            while (next < input.length() && Character.isWhitespace(input.charAt(next))) {
                next++;
            }
            TokenType type = next < input.length() && input.charAt(next) == '(' ? TokenType.FUNCTION : TokenType.VARIABLE;
            token = new Token(type, name, start, position - 1);
        } else {
            TokenType type;
            switch (c) {
                case '+':
                case '-':
                case '*':
                case '/':
                    type = TokenType.OPERATOR;
                    break;
                case '(':
                    type = TokenType.LEFT_PAREN;
                    break;
                case ')':
                    type = TokenType.RIGHT_PAREN;
                    break;
                case ',':
                    type = TokenType.COMMA;
                    break;
                default:
                    throw new SyntaxErrorException(start, start, "Unexpected character: " + c);
            }
            position++;
            token = new Token(type, String.valueOf(c), start, start);
        }
        previous = token;
        return token;
    }

    private boolean isSignPosition() {
        return previous != null
                && (previous.getType() == TokenType.COMMA || previous.getType() == TokenType.LEFT_PAREN);
    }

    private boolean isDigitAt(int index) {
        return index < input.length() && Character.isDigit(input.charAt(index));
    }
}
