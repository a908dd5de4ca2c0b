// Stand-in for the platform's multilingual helper.
package kd.bos.openapi.common.resource;

import kd.bos.dataentity.entity.LocaleString;

public class MulLangUtil {
    public static LocaleString getLocaleStringBySingle(String text) { return new LocaleString(text); }
}
