/*
 * Keeps process-wide locale state in statics: a copy-on-write set of delegates plus volatile
 * fields read across threads without locking.
 */
package appcompat;

import collection.SmallSet;
import locale.Locales;

/** The app's locale delegates: the live ones (weakly held), and the locales asked for below API 33. */
public abstract class AppDelegate {
    public static final SmallSet activeDelegates = new SmallSet();
    public static volatile Locales requestedLocales;
    public static volatile boolean localesSynced;
}
