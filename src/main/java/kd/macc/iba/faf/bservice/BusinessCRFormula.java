/*
 * Reads a value formula stored as JSON, keeping only its "expression" text, and finds the fields
 * that expression uses. A blank input or a missing key gives an empty expression, so the scanner
 * never gets null. getSymboFields scans on its first call and returns the cached array after that.
 * The scanner skips quoted text and number literals and keeps identifiers that are neither
 * keywords nor function names.
 */
package kd.macc.iba.faf.bservice;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 取值公式：保存为 JSON {"expression": "..."}，表达式按行计算，引用模型字段（可带 .id，如 org.id）。
 */
public class BusinessCRFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Matched against the lower-cased word, so AND or Null are dropped too.
     */
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "null", "true", "false");

    private final String expression;

    private String[] symboFields;

    public BusinessCRFormula(String formulaJson) {
        if (StringUtils.isBlank(formulaJson)) {
            this.expression = "";
        } else {
            String text = JSONObject.parseObject(formulaJson).getString("expression");
            this.expression = text == null ? "" : text;
        }
    }

    public String getExpression() {
        return expression;
    }

    /**
     * 表达式引用的字段
     */
    public String[] getSymboFields() {
        if (symboFields == null) {
            symboFields = parseSymboFields(expression);
        }
        return symboFields;
    }

    /**
     * 表达式中的字段名：不在引号内、不是关键字、后面不是左括号（函数名）的标识符
     */
    static String[] parseSymboFields(String expression) {
        Set<String> fields = new LinkedHashSet<>();
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if (c == '\'' || c == '"') {
                // An unclosed quote skips to the end of the text, so no field after it is
                // reported.
                int end = expression.indexOf(c, i + 1);
                i = end < 0 ? expression.length() : end + 1;
            } else if (Character.isDigit(c)) {
                // Takes literals such as 12.5 or 1e3 whole, so the e of 1e3 is not read as a
                // field.
                while (i < expression.length() && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
                    i++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                // Dots stay in the word, so org.id comes out as one field.
                while (i < expression.length() && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '_' || expression.charAt(i) == '.')) {
                    i++;
                }
                String word = expression.substring(start, i);
                int next = i;
                // Blanks are skipped first, so in "sum (x)" sum counts as a function and x as a
                // field.
                while (next < expression.length() && Character.isWhitespace(expression.charAt(next))) {
                    next++;
                }
                boolean function = next < expression.length() && expression.charAt(next) == '(';
                if (!function && !KEYWORDS.contains(word.toLowerCase())) {
                    fields.add(word);
                }
            } else {
                i++;
            }
        }
        return fields.toArray(new String[0]);
    }
}
