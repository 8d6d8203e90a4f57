/*
 * Finds offset(name, n) calls in formula text with one shared regex. getOffsetCalExp rewrites each
 * call in place into a flat identifier. getOffsetParams lists each call's whitespace-free text,
 * first argument and signed offset. getAllOffsetCalExps chains the two, so the listed and the
 * rewritten calls always come from the same matches.
 */
package kd.macc.iba.faf.formula;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 字符串函数工具类。
 */
public class StringFunctionHelper {

    /**
     * Pieces of the rewritten identifier: of, underscore, argument, underscore, then p or n before
     * the digits, so the sign becomes a letter instead of a minus character.
     */
    public static final String SEPARATOR = "_";
    public static final String PLUS = "p";
    public static final String MINUS = "n";

    /**
     * Group 1 is any comma-free run; group 2 is an optional minus followed by digits, so calls
     * with a decimal or plus-signed offset never match and stay as they are.
     */
    private static final Pattern OFFSET_PATTERN = Pattern.compile(
            "offset\\s*\\(\\s*([^,]+?)\\s*,\\s*(-?\\d+)\\s*\\)"
    );
    public static final String OF_PREFIX = "of";
    public static final String OFFSET = "offset";
    public static final String INDEX_NUMBER = "indexNumber";
    public static final String OFFSET_FUN_STR = "offsetFunStr";

    /**
     * 从表达式字符串中提取 offset 函数并转换为计算用表达式字符串。
     *
     * @param input 输入表达式字符串。
     * @return 不包含 offset 函数的有效表达式字符串。
     */
    public static String getOffsetCalExp(String input) {
        if (input == null) {
            return null;
        }

        Matcher matcher = OFFSET_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();

        // Matches are replaced in order: offset(a123, 2) becomes of_a123_p2, offset(b, -12)
        // becomes of_b_n12, and the text between matches is copied unchanged.
        while (matcher.find()) {
            String param1 = matcher.group(1).trim();
            String param2 = matcher.group(2).trim();
            String replacement;
            if (param2.startsWith("-")) {
                replacement = OF_PREFIX + SEPARATOR + param1 + SEPARATOR + MINUS + param2.substring(1);
            } else {
                replacement = OF_PREFIX + SEPARATOR + param1 + SEPARATOR + PLUS + param2;
            }
            // 使用 Matcher.quoteReplacement 防止特殊字符干扰
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last match; with no match at all the input comes back
        // unchanged.
        matcher.appendTail(sb);

        return sb.toString();
    }

    /**
     * 解析字符串表达式中的 offset 语句
     * 例如：输入 "(1010101, offset(a123, 2))+offset(b, -12)"
     * 返回一个包含两个Map的列表，每个Map包含：
     * {offsetFunStr:"offset(a123,2)",indexNumber:"a123", offset:"2"}
     * {offsetFunStr:"offset(b,-12)",indexNumber:"b", offset:"-12"}
     *
     * @param input 输入的表达式字符串
     * @return 包含所有 offset 语句的List<Map<String, String>>
     */
    public static List<Map<String, String>> getOffsetParams(String input) {
        List<Map<String, String>> result = new ArrayList<>();

        if (input == null || input.isEmpty()) {
            return result;
        }

        Matcher matcher = OFFSET_PATTERN.matcher(input);

        // One map per match, in input order with repeats kept; LinkedHashMap keeps the keys in the
        // order offsetFunStr, indexNumber, offset.
        while (matcher.find()) {
            Map<String, String> paramMap = new LinkedHashMap<>();
            String fullMatch = matcher.group(0).replaceAll("\\s+", ""); // 获取完整的 offset(...) 内容并去除空格
            paramMap.put(OFFSET_FUN_STR, fullMatch);

            String indexNumber = matcher.group(1).trim(); // 第一个捕获组是 indexNumber 变量
            paramMap.put(INDEX_NUMBER, indexNumber);

            String offset = matcher.group(2).trim();   // 第二个捕获组是 offset 参数
            paramMap.put(OFFSET, offset);

            result.add(paramMap);
        }

        return result;
    }

    /**
     * Each call's whitespace-free text is rewritten, so offset(b,1) and offset( b , 1) both give
     * of_b_p1 and the set holds it once; null or empty input gives an empty set.
     */
    public static Set<String> getAllOffsetCalExps(String input) {
        return getOffsetParams(input).stream()
                .map(offsetParamMap -> getOffsetCalExp(offsetParamMap.get(OFFSET_FUN_STR))).collect(Collectors.toSet());
    }

}
