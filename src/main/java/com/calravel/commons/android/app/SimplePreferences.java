package com.calravel.commons.android.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file whose values are declared as typed {@link Pref} fields. The file
 * is opened on each read and write, so preferences can be made before the application is.
 */
public class SimplePreferences {

    private final String prefsName;

    public SimplePreferences(String prefsName) {
        this.prefsName = prefsName;
    }

    protected SharedPreferences prefs() {
        // Looked up on each use, so Ctx only has to be set when a value is read or written, not
        // when a Pref is made.
        return Ctx.get().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /** A value of type Boolean, Integer, Long, Float or String; def is read while none is stored. */
    protected <T> Pref<T> pref(String key, Class<T> type, T def) {
        return new Pref<>(key, type, def);
    }

    public class Pref<T> {
        private final String key;
        private final Class<T> type;
        private final T def;

        Pref(String key, Class<T> type, T def) {
            this.key = key;
            this.type = type;
            this.def = def;
        }

        public T get() {
            SharedPreferences p = prefs();
            // Checked first, so a stored value equal to the type's zero is not taken for an absent
            // one.
            if (!p.contains(key)) return def;
            Object value;
            // The zero and null arguments below never apply, since the key is stored. Any type
            // other than the four wrappers is read as a String.
            if (type == Boolean.class) value = p.getBoolean(key, false);
            else if (type == Integer.class) value = p.getInt(key, 0);
            else if (type == Long.class) value = p.getLong(key, 0L);
            else if (type == Float.class) value = p.getFloat(key, 0f);
            else value = p.getString(key, null);
            return type.cast(value);
        }

        /** Stores the value; null removes it, so that get gives the default again. */
        public void set(T value) {
            SharedPreferences.Editor e = prefs().edit();
            // Removing the key, rather than storing null, makes contains false, so get returns
            // def. Other types are stored as their toString.
            if (value == null) e.remove(key);
            else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) e.putInt(key, (Integer) value);
            else if (value instanceof Long) e.putLong(key, (Long) value);
            else if (value instanceof Float) e.putFloat(key, (Float) value);
            else e.putString(key, value.toString());
            // apply writes to disk in the background, but get reads the new value at once.
            e.apply();
        }
    }
}
