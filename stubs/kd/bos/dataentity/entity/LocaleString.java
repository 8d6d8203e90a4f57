/*
 * Stand-in for the platform's multi-language text (kd.bos.dataentity.entity.LocaleString): text per
 * language; the default text is the current language's (zh_CN).
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        setLocaleValue(text);
    }

    public LocaleString(String lang, String text) {
        put(lang, text);
    }

    /**
     * This stub always reads zh_CN first, then any stored text, where the platform's LocaleString
     * reads the current language's text.
     */
    public String getLocaleValue() {
        String text = get(DEFAULT_LANG);
        return text != null || isEmpty() ? text : values().iterator().next();
    }

    public void setLocaleValue(String text) {
        put(DEFAULT_LANG, text);
    }

    public String getLocaleValue_zh_CN() {
        return get(DEFAULT_LANG);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
