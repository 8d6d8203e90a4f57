/*
 * Cleans text returned by a model before use: it rejects empty input, blanks list-marker
 * characters near the start, and strips escaped newline and tab sequences and any remaining
 * backslashes.
 */
package kd.macc.iba.diagnosis.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class IndexClearUtil {

    private static final Log logger = LogFactory.getLog(IndexClearUtil.class);

    /**
     * Empty input raises a localized KDBizException that passes through unchanged. Any other
     * failure while formatting is logged and replaced by a localized parse-failure exception.
     */
    public static String getContentFromResult(String gptResult) {
        String msg = "";
        try {
            if (StringUtils.isEmpty(gptResult)) {
                throw new KDBizException(ResManager.loadKDString("GPT返回数据为空！", "IndexClearUtil_0",
                        "macc-iba-business", new Object[0]));
            }
            return getFormatText(gptResult);
        } catch (KDBizException kdEx) {
            throw kdEx;
        } catch (Exception ex) {
            msg = ResManager.loadKDString("GPT返回数据解析失败！", "IndexClearUtil_1",
                    "macc-iba-business", new Object[0]);
            logger.error(msg, ex);
            throw new KDBizException(msg);
        }
    }

    private static String getFormatText(String content) {
        char[] chars = new char[content.length()];
        char c;
        boolean isfind = false;
        // Only positions 1 to 4 are checked, so a numbering such as "12、" or "3]" loses its
        // separator, while position 0 and later text keep those characters. Every match in that
        // range is blanked, not just the first.
        for (int i = 0; i < content.length(); i++) { // 清除前几位序号
            c = content.charAt(i);
            chars[i] = c;
            if (i < 5 && i > 0 && (c == '、' || c == ']' || c == '-')) {
                chars[i] = ' ';
                isfind = true;
            }
        }
        if (isfind) {
            content = new String(chars);
        }
        // These patterns match a literal backslash followed by n or t, meaning escape sequences
        // left as text, not real newline or tab characters. For example, 1-a\nb with a literal
        // backslash becomes "1 ab".
        content = content.replaceAll("\\\\n", "");
        content = content.replaceAll("\\\\t", "");
        // 以下为保底措施
        content = content.replaceAll("\\\\", "");
        return content;
    }
}
