/*
 * Recursive-descent parser that turns the lexer's tokens into a tree of ConstantNode,
 * VariableNode, FunctionNode and OperatorNode. It keeps one lookahead in currentToken, where null
 * means the input is used up. consume is the only step that advances the lookahead and counts
 * parentheses. expression handles + and -, term handles * and /, and factor handles literals,
 * names, calls and parenthesized groups, which gives * and / the higher precedence. parse rejects
 * leftover tokens and unbalanced parentheses.
 */
package kd.macc.iba.faf.formula.parse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.macc.iba.faf.formula.exception.SyntaxErrorException;
import kd.macc.iba.faf.formula.node.ConstantNode;
import kd.macc.iba.faf.formula.node.ExpressionNode;
import kd.macc.iba.faf.formula.node.FunctionNode;
import kd.macc.iba.faf.formula.node.OperatorNode;
import kd.macc.iba.faf.formula.node.VariableNode;

/**
 * 解析器，将词法单元转换为抽象语法树。
 * <p>
 * 表达式由项（Term）和操作符（+、-）组成。
 * 项由因子（Factor）和操作符（*、/）组成。
 * 因子可以是数字、变量、函数调用或括号内的表达式。
 */
public class Parser {
    private Lexer lexer;
    private Token currentToken;
    /**
     * Goes up on each consumed left parenthesis and down on each right one; it is never reset, so
     * one instance serves one parse.
     */
    private int parenCount = 0; // 跟踪括号的数量

    public Parser(Lexer lexer) {
        this.lexer = lexer;
        // Primes the lookahead so the first factor call has a token to inspect.
        this.currentToken = lexer.nextToken();
    }

    /**
     * 异常检查器：验证当前token并前进
     */
    private void consume(TokenType type) {
        // Advances only when the lookahead has the expected type; otherwise it reports the wrong
        // token's span or, at end of input, the position of the last character.
        if (currentToken != null && currentToken.getType() == type) {
            if (type == TokenType.LEFT_PAREN) {
                parenCount++; // 遇到左括号，计数器+1
            } else if (type == TokenType.RIGHT_PAREN) {
                parenCount--; // 遇到右括号，计数器-1
                if (parenCount < 0) {
                    // 右括号过多，返回当前右括号的错误位置
                    throw new SyntaxErrorException(
                            currentToken.getStartPosition(),
                            currentToken.getEndPosition(),
                            "Mismatched right parenthesis"
                    );
                }
            }
            currentToken = lexer.nextToken();
        } else {
            if (currentToken != null) {
                // 遇到意外的标记，返回当前标记的位置信息
                throw new SyntaxErrorException(
                        currentToken.getStartPosition(),
                        currentToken.getEndPosition(),
                        "Unexpected token: " + currentToken
                );
            } else {
                // 到达输入末尾但还期望某些标记，返回输入末尾的位置
                int endPos = lexer.getInputLength() > 0 ? lexer.getInputLength() - 1 : 0;
                throw new SyntaxErrorException(
                        endPos,
                        endPos,
                        "Unexpected end of input while expecting " + type
                );
            }
        }
    }

    public ExpressionNode parse() {
        ExpressionNode root = expression();

        // 检查是否消费了全部输入
        if (currentToken != null) {
            // 表达式解析不完整，使用当前token的位置信息
            throw new SyntaxErrorException(
                    currentToken.getStartPosition(),
                    currentToken.getEndPosition(),
                    "Expression not fully parsed"
            );
        }

        // 最终检查括号是否平衡
        if (parenCount != 0) {
            // For empty input the reported position falls back to 0 instead of -1.
            int endPos = lexer.getInputLength() > 0 ? lexer.getInputLength() - 1 : 0;
            throw new SyntaxErrorException(
                    endPos,
                    endPos,
                    "Mismatched parentheses"
            );
        }

        return root;
    }

    // 表达式解析
    private ExpressionNode expression() {
        // Loops instead of recursing on the right, so operators of equal precedence group to the
        // left: a - b - c builds ((a - b) - c).
        ExpressionNode left = term();
        while (currentToken != null && currentToken.getType() == TokenType.OPERATOR &&
                (currentToken.getValue().equals("+") || currentToken.getValue().equals("-"))) {
            String operator = currentToken.getValue();
            consume(TokenType.OPERATOR);
            ExpressionNode right = term();
            left = new OperatorNode(operator, left, right);
        }
        return left;
    }

    // 项解析
    private ExpressionNode term() {
        // The same left-grouping loop one level down, so a + b * c parses as a + (b * c).
        ExpressionNode left = factor();
        while (currentToken != null && currentToken.getType() == TokenType.OPERATOR &&
                (currentToken.getValue().equals("*") || currentToken.getValue().equals("/"))) {
            String operator = currentToken.getValue();
            consume(TokenType.OPERATOR);
            ExpressionNode right = factor();
            left = new OperatorNode(operator, left, right);
        }
        return left;
    }

    // 因子解析
    private ExpressionNode factor() {
        if (currentToken == null) {
            int endPos = lexer.getInputLength() > 0 ? lexer.getInputLength() - 1 : 0;
            throw new SyntaxErrorException(
                    endPos,
                    endPos,
                    "Unexpected end of input"
            );
        }
        // Dispatches on the lookahead type; anything else, such as the leading minus in -3 or a
        // stray comma, is reported as an unexpected token, because no unary rule exists.
        if (currentToken.getType() == TokenType.NUMBER) {
            // The number's text becomes a BigDecimal, keeping its exact digits and scale for
            // integer checks such as those in the function handlers.
            BigDecimal value = new BigDecimal(currentToken.getValue());
            consume(TokenType.NUMBER);
            return new ConstantNode(value);
        } else if (currentToken.getType() == TokenType.VARIABLE) {
            String name = currentToken.getValue();
            consume(TokenType.VARIABLE);
            return new VariableNode(name);
        } else if (currentToken.getType() == TokenType.FUNCTION) {
            // A function name must be followed directly by a left parenthesis; arguments are
            // comma-separated full expressions, and f() gives an empty argument list.
            String functionName = currentToken.getValue();
            consume(TokenType.FUNCTION);
            consume(TokenType.LEFT_PAREN); // 已实现括号计数
            List<ExpressionNode> arguments = new ArrayList<>();
            if (currentToken != null && currentToken.getType() != TokenType.RIGHT_PAREN) {
                arguments.add(expression());
                while (currentToken != null && currentToken.getType() == TokenType.COMMA) {
                    consume(TokenType.COMMA);
                    arguments.add(expression());
                }
                // Reached when input ends inside an argument list, for example power(a, 2 with no
                // closing parenthesis.
                if (currentToken == null) {
                    int endPos = lexer.getInputLength() > 0 ? lexer.getInputLength() - 1 : 0;
                    throw new SyntaxErrorException(
                            endPos,
                            endPos,
                            "Unexpected end of input while expecting right parenthesis"
                    );
                }
            }
            consume(TokenType.RIGHT_PAREN); // 已实现括号计数检查
            return new FunctionNode(functionName, arguments);
        } else if (currentToken.getType() == TokenType.LEFT_PAREN) {
            // A parenthesized group makes no node of its own; the inner expression is returned
            // directly.
            consume(TokenType.LEFT_PAREN); // 已实现括号计数
            ExpressionNode expression = expression();
            consume(TokenType.RIGHT_PAREN); // 已实现括号计数检查
            return expression;
        } else {
            // 遇到意外的标记，返回当前标记的位置信息
            throw new SyntaxErrorException(
                    currentToken.getStartPosition(),
                    currentToken.getEndPosition(),
                    "Unexpected token: " + currentToken
            );
        }
    }
}
