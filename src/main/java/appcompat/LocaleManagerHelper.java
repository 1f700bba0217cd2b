/*
 * Casts an untyped argument to LocaleManager and forwards to its getter or setter; anything else
 * passed in makes the cast throw ClassCastException.
 */
package appcompat;

import android.app.LocaleManager;
import android.os.LocaleList;

/** The app's locales through the platform's LocaleManager (API 33). */
public final class LocaleManagerHelper {
    private LocaleManagerHelper() {}

    public static LocaleList getApplicationLocales(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }

    public static void setApplicationLocales(Object localeManager, LocaleList locales) {
        ((LocaleManager) localeManager).setApplicationLocales(locales);
    }
}
