/*
 * Keeps the favorites in a private preferences file named "favorites". getFavorites and store turn
 * the whole list to and from one JSON array string, each program written with Java serialization
 * and then Base64. The other accessors read and write the enabled flag (default true) and the
 * section position (default -1). The nested module binds FavoriteManager to this singleton, so
 * every injection site gets this one instance.
 */
package com.calravel.pma.feature.favorites.data

import android.content.Context
import android.util.Base64
import com.calravel.pma.feature.favorites.entity.FavoriteItem
import com.calravel.pma.feature.favorites.entity.FavoriteManager
import com.calravel.rbm.data.Program
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The favorites kept in SharedPreferences: the list (each program serialized), whether the
 * Favorite section shows, and its place among the live page's sections (-1: the station's order).
 */
@Singleton
class FavoriteManagerImpl @Inject constructor(@ApplicationContext context: Context) : FavoriteManager {

    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    override fun getFavorites(): List<FavoriteItem> {
        // A missing key reads as "[]", so the result is then an empty list.
        val array = JSONArray(prefs.getString(KEY_ITEMS, "[]"))
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            val bytes = Base64.decode(o.getString("program"), Base64.NO_WRAP)
            // A program that cannot be read back, or is not a Program, makes the whole read throw;
            // no entry is skipped.
            val program = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() as Program }
            // store writes null title, thumbnail and station name as "", and optString gives ""
            // for a missing key, so both read back as null; an empty title also comes back as
            // null.
            FavoriteItem(
                o.optString("title").ifEmpty { null }, o.optString("thumbUrl").ifEmpty { null }, program,
                if (o.has("stationId")) o.getInt("stationId") else null, o.optString("stationName").ifEmpty { null }
            )
        }
    }

    override fun store(list: List<FavoriteItem>) {
        val array = JSONArray()
        list.forEach { item ->
            val bytes = ByteArrayOutputStream().also { b -> ObjectOutputStream(b).use { it.writeObject(item.program) } }
            // use closes the ObjectOutputStream before toByteArray runs, so its buffered bytes are
            // already flushed into the buffer.
            array.put(JSONObject().apply {
                put("title", item.title ?: "")
                put("thumbUrl", item.thumbUrl ?: "")
                put("program", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
                // The key is written only for a station id, so the reader's has() check yields
                // null for a null id.
                item.sourceStationId?.let { put("stationId", it) }
                put("stationName", item.sourceStationName ?: "")
            })
        }
        // The stored list is replaced as a whole; apply saves it in the background while later
        // reads see it at once.
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    override fun isEnabled() = prefs.getBoolean(KEY_ENABLED, true)

    override fun setEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()

    override fun getLayoutPosition() = prefs.getInt(KEY_POSITION, -1)

    override fun setLayoutPosition(layoutPosition: Int) = prefs.edit().putInt(KEY_POSITION, layoutPosition).apply()

    /**
     * Hilt module: every request for FavoriteManager in the singleton component gets
     * FavoriteManagerImpl.
     */
    @Module
    @InstallIn(SingletonComponent::class)
    abstract class Binding {
        @Binds
        abstract fun favoriteManager(impl: FavoriteManagerImpl): FavoriteManager
    }

    private companion object {
        const val KEY_ITEMS = "items"
        const val KEY_ENABLED = "enabled"
        const val KEY_POSITION = "layoutPosition"
    }
}
