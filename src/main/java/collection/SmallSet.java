package collection;

import java.util.concurrent.CopyOnWriteArraySet;

/** A small set, safe to read while another thread adds to it. */
public final class SmallSet extends CopyOnWriteArraySet<Object> {}
