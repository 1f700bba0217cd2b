package accessibility;

import arguments.ActionArguments;

/** Argument type of an {@link AccessibilityActionCompat} action. */
public abstract class SetTextAction extends ActionArguments {}
