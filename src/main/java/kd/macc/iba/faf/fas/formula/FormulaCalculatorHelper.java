/*
 * Evaluates, validates and tokenizes formula strings. calculate and tryCalculate both finish in
 * cal, which evaluates through FormulaEngine and turns the result into a BigDecimal, rejecting NaN
 * and infinite doubles. tryCalculate checks a formula without real data: it binds every variable
 * and offset expression to 1, checks the offset calls, and evaluates the rewritten expression.
 * resolveFormulaAsTokenList runs the token manager over the text and collects its tokens.
 */
package kd.macc.iba.faf.fas.formula;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.iba.faf.formula.FormulaEngine;
import kd.macc.iba.faf.formula.StringFunctionHelper;
import kd.macc.iba.faf.formula.node.ConstantNode;
import kd.macc.iba.faf.formula.node.ExpressionNode;
import kd.macc.iba.faf.formula.node.FunctionNode;

/**
 *
 * 公式计算工具类，计算参数即变量需要默认值
 *
 * @Description 计算公式工具类
 */
public class FormulaCalculatorHelper {

    /**
     * offset函数参数左边界
     */
    public static final int OFFSET_MIN = -24;

    /**
     * offset函数参数右边界
     */
    public static final int OFFSET_MXN = 24;

    /**
     * 计算公式结果
     *
     * @param expr   公式
     * @param params 计算参数
     * @return 计算结果
     */
    public static BigDecimal calculate(String expr, Map<String, BigDecimal> params)
        throws Error,ArithmeticException,ParseException {
        // Blank input fails with a ParseException before evaluation; tryCalculate and
        // resolveFormulaAsTokenList apply the same check.
        if (StringUtils.isBlank(expr)) {
            throw new ParseException(
                ResManager.loadKDString("计算公式不能为空", "FormulaCalculatorHelper_0",
                    "macc-faf-business", new Object[0]));
        }
        BigDecimal cal = cal(expr, params);
        // Any zero, whatever its scale (0, 0.00), is returned as 0.0, so a zero result always has
        // that one form.
        if (cal != null && cal.compareTo(BigDecimal.ZERO) == 0) {
            return new BigDecimal("0.0");
        }
        return cal;
    }

    /**
     * 尝试计算公式是否合法
     */
    public static void tryCalculate(String expr)
        throws Error, ParseException {
        if (StringUtils.isBlank(expr)) {
            throw new ParseException(
                ResManager.loadKDString("计算公式不能为空", "FormulaCalculatorHelper_0",
                    "macc-faf-business", new Object[0]));
        }

        Map<String, BigDecimal> tryCalParams = new HashMap<>();

        ExpressionNode expressionNode = FormulaEngine.parseExpressionOriginalNode(expr);

        // Each variable is bound to 1 so the evaluation needs no real data.
        FormulaEngine.parseVariableNodes(expressionNode)
            .forEach(variableName -> tryCalParams.putIfAbsent(variableName, BigDecimal.ONE));

        String offsetCalExp = expr;
        Set<FunctionNode> offSetFunction = FormulaEngine.getOffSetFunction(expressionNode);
        if (!offSetFunction.isEmpty()) {
            // Offset calls are checked before the expression is rewritten, so a malformed call
            // fails with its own message.
            checkOffSetFunction(offSetFunction);
            offsetCalExp = StringFunctionHelper.getOffsetCalExp(expr);
            // Each string from getAllOffsetCalExps is bound to 1 so the rewritten expression has
            // values for all of them.
            StringFunctionHelper.getAllOffsetCalExps(expr)
                .forEach(offsetExp -> tryCalParams.putIfAbsent(offsetExp, BigDecimal.ONE));

        }

        // With all inputs at 1, a valid formula such as a/(b-c) still divides by zero, so
        // ArithmeticException is swallowed; parse errors and other failures still propagate.
        try {
            cal(offsetCalExp, tryCalParams);
        } catch (ArithmeticException e) {
            // 尝试计算除零不异常
        }
    }

    /**
     * 公式分词
     *
     * @param expr 公式
     * @return TokenList
     */
    public static List<Token> resolveFormulaAsTokenList(String expr) throws ParseException, Error {
        if (StringUtils.isBlank(expr)) {
            throw new ParseException(
                ResManager.loadKDString("计算公式不能为空", "FormulaCalculatorHelper_0",
                    "macc-faf-business", new Object[0]));
        }
        FormulaCalculatorTokenManager formulaCalculatorTokenManager =
            new FormulaCalculatorTokenManager(
                new SimpleCharStream(new StringReader(expr), 1, 1));
        List<Token> tokens = new ArrayList<>(8);
        Token token;
        // kind 为 0 表示结束标记
        while ((token = formulaCalculatorTokenManager.getNextToken()).kind != 0) {
            tokens.add(token);
        }
        return tokens;
    }

    private static BigDecimal cal(String expr, Map<String, BigDecimal> params) throws Error,ArithmeticException,ParseException {
        Object val = FormulaEngine.evaluateExpression(expr, params);
        // NaN or infinite doubles become an ArithmeticException, which calculate passes on and
        // tryCalculate ignores.
        if (val instanceof Double) {
            Double dVal = (Double) val;
            if (dVal.isNaN() || dVal.isInfinite()) {
                throw new ArithmeticException();
            }
            // valueOf goes through the double's shortest decimal string, so 0.1 stays 0.1 instead
            // of its full binary expansion.
            return BigDecimal.valueOf((Double) val);
        }
        // Any other result is converted through its string form.
        return  new BigDecimal(val.toString());
    }


    /**
     * 判断公式是否解析完整
     *
     * @param formulaCalculator 公式语法解析器
     */
    private static boolean isFormulaCalIntegrated(FormulaCalculator formulaCalculator)
        throws Error, ParseException {
        char[] buffer = formulaCalculator.token_source.input_stream.buffer;
        int endIndex = 0;
        for (char aChar : buffer) {
            if (aChar != '\0') {
                endIndex++;
            }
        }
        return formulaCalculator.getJj_gen()
            == resolveFormulaAsTokenList(new String(buffer, 0, endIndex)).size();
    }

    /**
     * 校验offset 函数的参数
     *
     * @param functions 函数节点
     */
    private static void checkOffSetFunction(Set<FunctionNode> functions) throws ParseException {
        for (FunctionNode node : functions) {
            List<ExpressionNode> arguments = node.getArguments();
            // Each offset call needs exactly two arguments, and the second must be a constant.
            if (arguments.size() != 2) {
                throw new ParseException(
                    ResManager.loadKDString("offset函数参数格式不对。", "FormulaCalculatorHelper_1",
                        "macc-faf-business", new Object[0]));
            }
            ExpressionNode valueNode = arguments.get(1);
            if (valueNode instanceof ConstantNode) {
                // The constant's fraction is cut off before the range test, so 24.5 passes as 24
                // while -25 fails.
                int period = ((ConstantNode) valueNode).getValue().toBigInteger().intValue();
                if (period < OFFSET_MIN || period > OFFSET_MXN) {
                    throw new ParseException(ResManager.loadKDString(
                        "offset函数偏移量范围需要在[-24,24]之间。",
                        "FormulaCalculatorHelper_2", "macc-faf-business", new Object[0]));
                }
            } else {
                throw new ParseException(
                    ResManager.loadKDString("offset函数参数格式不对。", "FormulaCalculatorHelper_1",
                        "macc-faf-business", new Object[0]));
            }
        }
    }
}
