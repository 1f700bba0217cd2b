/*
 * Pairs an integer action id with a platform AccessibilityNodeInfo.AccessibilityAction, and builds
 * a table of such pairs in a static initializer, keeping four of them in c, d, e and f. When no
 * platform object is given, the constructor creates one from the id, so equality, hashing and
 * printing all read the wrapped platform object. Equality and hash codes depend only on that
 * object, while toString prints a name looked up from the id and can fall back to the action's
 * label.
 */
package accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Wraps a platform accessibility action together with its id.
 */
public final class AccessibilityActionCompat {

    /**
     * Instance with id 4096, built with no platform object, so it wraps a new platform action
     * created from that id.
     */
    public static final AccessibilityActionCompat c;

    /**
     * Instance with id 8192, built the same way as c.
     */
    public static final AccessibilityActionCompat d;

    /**
     * Wraps the platform scroll-up action, paired with the framework's scroll-up resource id.
     */
    public static final AccessibilityActionCompat e;

    /**
     * Wraps the platform scroll-down action, paired with the framework's scroll-down resource id.
     */
    public static final AccessibilityActionCompat f;

    /**
     * Action id exactly as passed to the constructor; within this class only toString reads it, to
     * look up a symbolic name.
     */
    public final int b;

    /**
     * Never null after construction, because the constructor substitutes an action built from the
     * id; equals and hashCode are based on it alone.
     */
    public final Object a;

    static {
        // Ids in this group are distinct powers of two, from 1 up to 2097152 (1 << 21), and each
        // is wrapped in a platform action created from the id.
        new AccessibilityActionCompat(null, 1, null);
        new AccessibilityActionCompat(null, 2, null);
        new AccessibilityActionCompat(null, 4, null);
        new AccessibilityActionCompat(null, 8, null);
        new AccessibilityActionCompat(null, 16, null);
        new AccessibilityActionCompat(null, 32, null);
        new AccessibilityActionCompat(null, 64, null);
        new AccessibilityActionCompat(null, 128, null);
        new AccessibilityActionCompat(null, 256, ScrollAction.class);
        new AccessibilityActionCompat(null, 512, ScrollAction.class);
        new AccessibilityActionCompat(null, 1024, FocusAction.class);
        new AccessibilityActionCompat(null, 2048, FocusAction.class);
        c = new AccessibilityActionCompat(null, 4096, null);
        d = new AccessibilityActionCompat(null, 8192, null);
        new AccessibilityActionCompat(null, 16384, null);
        new AccessibilityActionCompat(null, 32768, null);
        new AccessibilityActionCompat(null, 65536, null);
        new AccessibilityActionCompat(null, 131072, SetTextAction.class);
        new AccessibilityActionCompat(null, 262144, null);
        new AccessibilityActionCompat(null, 524288, null);
        new AccessibilityActionCompat(null, 1048576, null);
        new AccessibilityActionCompat(null, 2097152, ShowTextSuggestionsAction.class);

        // SDK level is read once; the conditional arguments below pass null under the required
        // level, so the constructor makes an action from the resource id instead, e.g. on level 28
        // the page-up entry gets new AccessibilityAction(accessibilityActionPageUp, null).
        int t = Build.VERSION.SDK_INT;

        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN, android.R.id.accessibilityActionShowOnScreen, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION, android.R.id.accessibilityActionScrollToPosition, ScrollToPositionAction.class);

        e = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP, android.R.id.accessibilityActionScrollUp, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT, android.R.id.accessibilityActionScrollLeft, null);
        f = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN, android.R.id.accessibilityActionScrollDown, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT, android.R.id.accessibilityActionScrollRight, null);

        new AccessibilityActionCompat(t >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP : null, android.R.id.accessibilityActionPageUp, null);
        new AccessibilityActionCompat(t >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN : null, android.R.id.accessibilityActionPageDown, null);
        new AccessibilityActionCompat(t >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT : null, android.R.id.accessibilityActionPageLeft, null);
        new AccessibilityActionCompat(t >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT : null, android.R.id.accessibilityActionPageRight, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK, android.R.id.accessibilityActionContextClick, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS, android.R.id.accessibilityActionSetProgress, SetProgressAction.class);
        new AccessibilityActionCompat(t >= 26 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW : null, android.R.id.accessibilityActionMoveWindow, MoveWindowAction.class);
        new AccessibilityActionCompat(t >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP : null, android.R.id.accessibilityActionShowTooltip, null);
        new AccessibilityActionCompat(t >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP : null, android.R.id.accessibilityActionHideTooltip, null);
        new AccessibilityActionCompat(t >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD : null, android.R.id.accessibilityActionPressAndHold, null);
        new AccessibilityActionCompat(t >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER : null, android.R.id.accessibilityActionImeEnter, null);
        new AccessibilityActionCompat(t >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START : null, android.R.id.accessibilityActionDragStart, null);
        new AccessibilityActionCompat(t >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP : null, android.R.id.accessibilityActionDragDrop, null);
        new AccessibilityActionCompat(t >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL : null, android.R.id.accessibilityActionDragCancel, null);
        new AccessibilityActionCompat(t >= 33 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS : null, android.R.id.accessibilityActionShowTextSuggestions, null);

        new AccessibilityActionCompat(t >= 34 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION : null, android.R.id.accessibilityActionScrollInDirection, null);
    }

    /**
     * A null platform object is replaced by new AccessibilityAction(id, null), which has no label,
     * so toString for such an instance can only print the symbolic name.
     */
    public AccessibilityActionCompat(Object platform, int id, Class requires) {
        b = id;
        if (platform == null) {
            platform = new AccessibilityNodeInfo.AccessibilityAction(id, null);
        }

        a = platform;
    }

    @Override
    public boolean equals(Object other) {
        // Null and non-wrapper arguments are unequal; otherwise the platform actions' own equals
        // decides, and b plays no part.
        if (other == null) {
            return false;
        }
        if (!(other instanceof AccessibilityActionCompat)) {
            return false;
        }
        Object otherAction = ((AccessibilityActionCompat) other).a;
        Object action = a;
        if (action == null) {
            if (otherAction != null) {
                return false;
            }

        }
        else if (!action.equals(otherAction)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        Object action = a;
        // Hashes only a, which keeps it consistent with equals, since equals also compares only a.
        int i = action != null ? action.hashCode() : 0;
        return i;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AccessibilityActionCompat: ");
        // When the id maps to ACTION_UNKNOWN and the platform action has a label, the label is
        // printed instead, e.g. a custom action labelled Archive gives "AccessibilityActionCompat:
        // Archive".
        String name = ActionNames.symbolicName(b);
        // Both casts require a to be an AccessibilityNodeInfo.AccessibilityAction; any other
        // object passed to the constructor makes this line throw ClassCastException.
        if (name.equals("ACTION_UNKNOWN") && ((AccessibilityNodeInfo.AccessibilityAction) a).getLabel() != null) {
            name = ((AccessibilityNodeInfo.AccessibilityAction) a).getLabel().toString();
        }
        return sb.append(name).toString();
    }
}
