package com.calravel.pma.feature.pbs.mm.data.net.dto;

import com.google.gson.annotations.SerializedName;

/** Who may watch an asset: everyone, or the station's members (PBS Passport). */
public enum Availability {
    @SerializedName("public") PUBLIC,
    @SerializedName("station_members") STATION_MEMBERS;

    @Override
    public String toString() {
        return this == PUBLIC ? "public" : "station_members";
    }
}
