package arguments;

/** Base of the argument types that an accessibility action takes. */
public abstract class ActionArguments {}
