/*
 * Checks formula expressions written with index numbers and turns them into readable text that
 * uses index names. translateFormulaExpression first runs a trial calculation to catch syntax
 * errors. It then parses the variable tokens and looks up their names within one system. Finally
 * it substitutes each name into the formatted expression. It rejects unknown tokens and formulas
 * with no index at all. formatFormulaExpression and getVariateNumberInFormula reuse the same
 * FormulaEngine parsing.
 */
package kd.macc.iba.faf.fas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.fas.exception.FAFFormulaTranslationException;
import kd.macc.iba.faf.fas.formula.FormulaCalculatorHelper;
import kd.macc.iba.faf.fas.formula.ParseException;
import kd.macc.iba.faf.formula.FormulaEngine;
import kd.macc.iba.faf.formula.node.ExpressionNode;

/**
 * 公式计算单据处理类
 */
public class FAFFormulaCalculationDataHelper {
    /**
     * 公式翻译编号-->名称
     *
     * @param formulaExpression 公式
     * @param systemId 当前体系
     * @throws FAFFormulaTranslationException 公式不合法时抛出
     */
    public static String translateFormulaExpression(String formulaExpression,Long systemId) throws FAFFormulaTranslationException {
        // Blank input returns an empty string before any parsing or query.
        if (StringUtils.isBlank(formulaExpression)) {
            return "";
        }
        try {
            // Only syntax is checked here; both ParseException and Error are turned into a
            // translation exception that carries the cause's message when one exists.
            FormulaCalculatorHelper.tryCalculate(formulaExpression);
        } catch (Error | ParseException e) {
            throw new FAFFormulaTranslationException(String.format(
                    ResManager.loadKDString("语法错误：%1$s%2$s。", "FAFFormulaCalculationDataHelper_0", "macc-faf-business", new Object[0]),
                    "", e.getCause()!=null?e.getCause().getMessage():e.getMessage()));
        }
        ExpressionNode originalNode = FormulaEngine.parseExpressionOriginalNode(formulaExpression);
        // These tokens are the candidate index numbers; everything else in the expression is left
        // as it is.
        List<String> tokenSet = FormulaEngine.parseVariableNodes(originalNode);

        Map<String, String> mapKeyName = new LinkedHashMap<>();

        // Restricts the lookup to the given system, so a number defined only in another system
        // counts as unknown.
        QFilter qFilter = new QFilter("system", "=", systemId).and("number", "in", tokenSet);
        // 建立公式中指标编码与名称的映射
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("iba_index_formula", "iba_fasindex", "number,name", qFilter.toArray(), null)){
            for (Row row : dataSet) {
                mapKeyName.put(row.getString("number"),row.getString("name"));
            }
        }
        // Stays false when no token resolved to a name, which is how a constant-only formula is
        // detected.
        boolean existIndexNumber = false; //公式计算是否存在指标(非纯常量公式）
        List<String> nonIndexNumberList = new ArrayList<>(); //抛异常指标
        // 翻译公式表达式
        formulaExpression = formatFormulaExpression(formulaExpression);
        String expressionDesc = formulaExpression;

        for (String token : tokenSet) {
            String name = mapKeyName.get(token);
            if (StringUtils.isNotBlank(name)) {
                // A match needs whitespace, the start of the string, an operator, an opening
                // parenthesis or a comma before the token, and whitespace, the end, an operator, a
                // closing parenthesis or a comma after it. In "A1 + A10", token A1 then
                // replaces only the first A1, not the prefix of A10.
                String regex = "(?<=\\s|^|[+\\-*/(,])" + token + "(?=\\s|$|[+\\-*/),])";
                expressionDesc = expressionDesc.replaceAll(regex, Matcher.quoteReplacement(name));
                existIndexNumber = true;
            } else {
                nonIndexNumberList.add(token);
            }
        }

        // Every unresolved token is reported at once, joined with full-width commas.
        if (!CollectionUtils.isEmpty(nonIndexNumberList)) {
            throw new FAFFormulaTranslationException(String.format(
                    ResManager.loadKDString("语法错误：“%1$s”存在不合法参数 （%2$s）。", "FAFFormulaCalculationDataHelper_1", "macc-faf-business", new Object[0]),
                    "", String.join("，", nonIndexNumberList)));
        }

        // Reached only when every token resolved, so with no index hit this means the formula had
        // no variable tokens.
        if (!existIndexNumber) {
            throw new FAFFormulaTranslationException(String.format(
                    ResManager.loadKDString("语法错误：“%s”不支持纯常量公式计算。", "FAFFormulaCalculationDataHelper_2", "macc-faf-business", new Object[0]), ""));
        }



        return expressionDesc;
    }

    /**
     * Formatting errors thrown as Error are wrapped into a translation exception with the cause's
     * message.
     */
    public static String formatFormulaExpression(String formulaExpression) {
        if (StringUtils.isBlank(formulaExpression)) {
            return "";
        }
        String formatFormulaExpression;
        try {
           formatFormulaExpression = FormulaEngine.formatExpression(formulaExpression);
        }catch (Error e)
        {
            throw new FAFFormulaTranslationException(String.format(ResManager.loadKDString("公式解析异常，格式化失败 ：%s。",
                    "FAFFormulaCalculationDataHelper_3", "macc-faf-business", new Object[0]),
                    e.getCause()!=null?e.getCause().getMessage():e.getMessage()));
        }
        // If the formatted text reaches 500 characters, the unformatted input is returned instead;
        // a 480-character input that formats to 520 comes back unchanged.
        if (formatFormulaExpression.length()>=500){
            formatFormulaExpression = formulaExpression;
        }
        return formatFormulaExpression;
    }

    /**
     * Returns the same token list used in translation, or an empty mutable list for blank input.
     */
    public static List<String> getVariateNumberInFormula(String formulaExpression) {
        if (StringUtils.isBlank(formulaExpression)) {
            return new ArrayList<String>();
        }
        ExpressionNode originalNode = FormulaEngine.parseExpressionOriginalNode(formulaExpression);
        return FormulaEngine.parseVariableNodes(originalNode);
    }
}
