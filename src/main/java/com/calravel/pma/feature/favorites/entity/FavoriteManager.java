/*
 * Describes storage for a list of favorite items with an enabled flag and a layout position, plus
 * one shared flag that tells a live view its data changed.
 */
package com.calravel.pma.feature.favorites.entity;

import java.util.List;

public interface FavoriteManager {
    List<FavoriteItem> getFavorites();
    void store(List<FavoriteItem> list);

    boolean isEnabled();
    void setEnabled(boolean enabled);

    int getLayoutPosition();
    void setLayoutPosition(int layoutPosition);

    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * Hacks instance.
     */
    Hacks hacks = new Hacks();

    class Hacks {

        private boolean isModified = false;

        public void markDataModifiedSoViewCanUpdate() {
            isModified = true;
        }

        public boolean shouldUpdateUiOnLiveFragment() {
            // Reading also clears the flag, so only the first check after a mark returns true.
            boolean wasModified = isModified;
            isModified = false;
            return wasModified;
        }
    }
}
