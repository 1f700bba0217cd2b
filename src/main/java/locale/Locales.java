/*
 * Wraps a PlatformLocales; the static empty instance is built once from the platform's empty
 * LocaleList and shared.
 */
package locale;

import android.os.LocaleList;

/** A list of locales; {@link #empty} when none are set. */
public final class Locales {
    public static final Locales empty = new Locales(new PlatformLocales(LocaleList.getEmptyLocaleList()));
    public final PlatformLocales impl;

    public Locales(PlatformLocales impl) {
        this.impl = impl;
    }
}
