/*
 * Builds a LocaleList from comma-separated language tags, e.g. "ar,en-US".
 */
package appcompat;

import android.os.LocaleList;

public final class LocaleListHelper {
    private LocaleListHelper() {}

    public static LocaleList forLanguageTags(String tags) {
        return LocaleList.forLanguageTags(tags);
    }
}
