/*
 * Runs under Robolectric so the framework AccessibilityAction class can be built, and checks
 * AccessibilityActionCompat's toString and its equality.
 */
package accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityActionCompatTest {
    @Test
    public void toStringNamesTheAction() {
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_FORWARD", AccessibilityActionCompat.c.toString());
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_UP", AccessibilityActionCompat.e.toString());
        // An id missing from ActionNames' switch but given a labelled action is expected to print
        // the label.
        assertEquals("AccessibilityActionCompat: Zoom",
            new AccessibilityActionCompat(new AccessibilityAction(0x7f0a0001, "Zoom"), 0x7f0a0001, null).toString());
        // With no action and an unknown id, the expected name is ActionNames' default
        // "ACTION_UNKNOWN".
        assertEquals("AccessibilityActionCompat: ACTION_UNKNOWN", new AccessibilityActionCompat(null, 0x7f0a0002, null).toString());
    }

    @Test
    public void equalityFollowsThePlatformAction() {
        // An instance built from id 8192 alone must equal d and share its hash code, as the equals
        // and hashCode contract requires.
        assertEquals(AccessibilityActionCompat.d, new AccessibilityActionCompat(null, 8192, null));
        assertEquals(AccessibilityActionCompat.d.hashCode(), new AccessibilityActionCompat(null, 8192, null).hashCode());
        assertNotEquals(AccessibilityActionCompat.e, AccessibilityActionCompat.f);
    }
}
