/*
 * Extends JSONObject so that writes and string reads never throw JSONException. Each put variant
 * catches the exception and drops the value, and getString returns null when a key is missing or
 * holds JSON null. Static a rebuilds any JSONObject as this type from its top-level keys, and b
 * uses a to unwrap a nested "options" object or fall back to a default. The void setters do the
 * same work as the put overloads but return nothing.
 */
package com.getcapacitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** JSONObject whose put and getString calls swallow JSONException instead of throwing. */
public final class w_2 extends JSONObject {

    public w_2() {
        super();
    }

    public w_2(String data) throws JSONException {
        super(data);
    }

    public w_2(JSONObject object, String[] names) throws JSONException {
        super(object, names);
    }

    public static w_2 a(JSONObject wrap) throws JSONException {
        // Collects every top-level key so the (object, names) constructor takes all of them; an
        // empty object yields an empty w_2.
        Iterator<String> keysIter = wrap.keys();
        List<String> keys = new ArrayList<>();
        while (keysIter.hasNext()) {
            keys.add(keysIter.next());
        }
        return new w_2(wrap, keys.toArray(new String[0]));
    }

    /** Returns the "options" entry as a w_2, or def when it is missing or not an object. */
    public final w_2 b(w_2 def) {
        try {
            // get throws when "options" is absent, which lands in the catch and returns def; a
            // present value that is not an object, e.g. a string, also returns def.
            Object opts = super.get("options");
            if (opts instanceof JSONObject) {
                return a((JSONObject) opts);
            }
        } catch (JSONException ignore) {}

        return def;
    }

    /**
     * Returns this even when super.put threw, so chained puts keep going and the failed entry is
     * simply absent.
     */
    @Override
    public final JSONObject put(final String name, final boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException ignore) {}
        return this;
    }

    @Override
    public final JSONObject put(final String name, final int value) {
        try {
            super.put(name, value);
        } catch (JSONException ignore) {}
        return this;
    }

    @Override
    public final JSONObject put(final String name, final long value) {
        try {
            super.put(name, value);
        } catch (JSONException ignore) {}
        return this;
    }

    @Override
    public final JSONObject put(final String name, final double value) {
        // JSONObject rejects NaN and infinite doubles by throwing; here such a value is silently
        // not stored.
        try {
            super.put(name, value);
        } catch (JSONException ignore) {}
        return this;
    }

    @Override
    public final JSONObject put(final String name, final Object value) {
        try {
            super.put(name, value);
        } catch (JSONException ignore) {}
        return this;
    }

    public final void f(final String name, final String value) {
        try {
            super.put(name, value);
        } catch (JSONException ignore) {}
    }

    public final void g(final String name, final boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException ignore) {}
    }

    public final void c(final String name, final int value) {
        try {
            super.put(name, value);
        } catch (JSONException ignore) {}
    }

    public final void d(final String name, final long value) {
        try {
            super.put(name, value);
        } catch (JSONException ignore) {}
    }

    public final void e(final String name, final Object value) {
        try {
            super.put(name, value);
        } catch (JSONException ignore) {}
    }

    @Override
    public final String getString(final String name) {
        try {
            String s = super.getString(name);
            // Checked after the read so a key holding JSON null yields null rather than whatever
            // text super.getString produced.
            if (isNull(name)) return null;
            return s;
        } catch (JSONException ignore) {
            return null;
        }
    }
}
