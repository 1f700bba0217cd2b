/*
 * Holds the Context it was built with; MainActivity passes itself.
 */
package appcompat;

import android.content.Context;

/** The locale delegate of one activity. */
public final class AppDelegateImpl extends AppDelegate {
    public final Context context;

    public AppDelegateImpl(Context context) {
        this.context = context;
    }
}
