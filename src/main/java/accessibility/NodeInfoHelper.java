/*
 * Static pass-throughs to framework calls: one builds an adaptive-bitmap Icon from a content Uri,
 * and the other two read and write a node's state description.
 */
package accessibility;

import android.graphics.drawable.Icon;
import android.net.Uri;
import android.view.accessibility.AccessibilityNodeInfo;

// Thin wrappers around framework icon and accessibility node calls.
public abstract class NodeInfoHelper {

    public static Icon createAdaptiveBitmapIcon(Uri imageUri) {
        return Icon.createWithAdaptiveBitmapContentUri(imageUri);
    }

    public static CharSequence getStateDescription(AccessibilityNodeInfo node) {
        return node.getStateDescription();
    }

    public static void setStateDescription(AccessibilityNodeInfo node, CharSequence charSequence) {
        node.setStateDescription(charSequence);
    }
}
