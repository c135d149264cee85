/*
 * Looks up app resources by name or by id. Instances made by get(Context) hold that context's
 * Resources and package name and resolve names with getIdentifier, turning the not-found id 0 into
 * an empty optional. The static helpers instead read from BaseApp.getInstance() or the context
 * from Ctx.get() and return plain values.
 */
package com.calravel.commons.extension.android.content.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.BoolRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.annimon.stream.Optional;
import com.annimon.stream.OptionalBoolean;
import com.annimon.stream.OptionalInt;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.android.app.Ctx;

@SuppressWarnings("unused")
public class Res {

    public static final String
            DEF_TYPE_INTEGER = "integer",
            DEF_TYPE_DRAWABLE = "drawable",
            DEF_TYPE_DIMEN = "dimen",
            DEF_TYPE_STRING = "string",
            DEF_TYPE_BOOL = "bool";

    private final Resources res;
    private final String packageName;

    /**
     * Both values are taken once here, so the instance stays tied to this context's package.
     */
    private Res(Context ctx) {
        res = ctx.getResources();
        packageName = ctx.getPackageName();
    }

    /**
     * Builds a new instance on every call; nothing is cached.
     */
    public static Res get(Context ctx) {
        return new Res(ctx);
    }

    public Resources resources() {
        return res;
    }

    public OptionalInt getInt(String alias) {
        return getIdentifier(alias, DEF_TYPE_INTEGER)
                .map(res::getInteger);
    }

    public OptionalBoolean getBoolean(String alias) {
        // The id is mapped to a boxed Boolean first, then unboxed into an OptionalBoolean.
        return getIdentifier(alias, DEF_TYPE_BOOL)
                .mapToObj(res::getBoolean)
                .mapToBoolean(b -> b);
    }

    public Optional<String> getString(String alias) {
        return getIdentifier(alias, DEF_TYPE_STRING)
                .mapToObj(res::getString);
    }

    /**
     * Example: getIdentifier("max_items", DEF_TYPE_INTEGER) finds an integer resource named
     * max_items in this package; a missing name gives id 0, returned as empty rather than thrown.
     */
    public OptionalInt getIdentifier(String alias, String typeDef) {
        final var id = res.getIdentifier(alias, typeDef, packageName);

        if (id == 0)
            return OptionalInt.empty();
        else
            return OptionalInt.of(id);
    }

    @Deprecated
    public static Resources get() {
        return BaseApp.getInstance().getResources();
    }

    // region str
    @Deprecated
    public static String str(@StringRes int rid) {
        return get().getString(rid);
    }

    /**
     * Formats args into the string's placeholders through Resources.getString(int, Object...).
     */
    public static String str(@StringRes int rid, Object... args) {
        return get().getString(rid, args);
    }
    // endregion

    @Deprecated
    public static boolean bool(@BoolRes int rid) {
        return get().getBoolean(rid);
    }

    @Deprecated
    public static int intg(@IntegerRes int rid) {
        return get().getInteger(rid);
    }

    public static int color(@ColorRes int rid) {
        return ContextCompat.getColor(Ctx.get(), rid);
    }

    @Nullable
    public static Drawable getDrawableByName(Context context, String name) {
        final var resources = context.getResources();
        // A name that is not found gives id 0, and null.
        final int id = getDrawableId(context, name);
        return id == 0 ? null : resources.getDrawable(id);
    }

    /**
     * Returns 0 when no drawable with that name exists in the context's package.
     */
    @DrawableRes
    public static int getDrawableId(Context context, String name) {
        final var resources = context.getResources();
        return resources.getIdentifier(name, DEF_TYPE_DRAWABLE, context.getPackageName());
    }
}
