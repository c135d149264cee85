package com.calravel.model.entity;

import androidx.annotation.Nullable;

import com.calravel.rbm.data.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * The stations of the brand station's group, in the API's order. Stations that share a group
 * name form one family: the first of them stands for it in the first level, the others are its
 * children.
 */
public class StationGroup {

    private final List<Station> stations;

    public StationGroup(List<Station> stations) {
        this.stations = stations;
    }

    public List<Station> getStations() {
        return stations;
    }

    public Station get(int index) {
        return stations.get(index);
    }

    @Nullable
    public Station findById(int id) {
        for (Station station : stations) {
            // If ids repeat, the first station in list order is returned.
            if (station.getId() == id) return station;
        }
        return null;
    }

    public List<Station> getFirstLevelStations() {
        List<Station> result = new ArrayList<>();
        for (Station station : stations) {
            // A station counts as first level when it leads its family or has no group.
            if (searchParent(station) == station) result.add(station);
        }
        return result;
    }

    /** The first-level station of the station's family (the station itself when it has none). */
    public Station searchParent(Station station) {
        // The first station in list order that carries the group name leads the family, so the
        // API's order decides the parent.
        String group = station.getGroup();
        if (group == null || group.isEmpty()) return station;
        for (Station candidate : stations) {
            if (group.equals(candidate.getGroup())) return candidate;
        }
        // Only reached for a station that isn't in this group; it then stands for itself.
        return station;
    }

    /** The family of a first-level station, itself first; null for a station that isn't one. */
    @Nullable
    public List<Station> getChildStationsFor(Station parent) {
        // A child station gets null, not an empty list.
        if (searchParent(parent) != parent) return null;
        List<Station> result = new ArrayList<>();
        for (Station station : stations) {
            // The parent comes first because it is the first station of its group in the list.
            if (station == parent || searchParent(station) == parent) result.add(station);
        }
        return result;
    }
}
