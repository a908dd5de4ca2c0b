// Stand-in for the platform's multilingual text; the current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public static final String CURRENT = "zh_CN";

    public LocaleString() { }

    public LocaleString(String text) { put(CURRENT, text); }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        ls.putAll(map);
        return ls;
    }

    public String getItem(String lang) { return get(lang); }
    public void setItem(String lang, String text) { put(lang, text); }

    @Override
    public String getLocaleValue() {
        String v = get(CURRENT);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
