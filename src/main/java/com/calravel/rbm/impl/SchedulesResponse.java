package com.calravel.rbm.impl;

import com.calravel.rbm.data.Schedule;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A day's schedule slots: a {@code schedules} root holding {@code schedule} elements.
 */
@Root(name = "schedules", strict = false)
public class SchedulesResponse {

    /**
     * Entries sit directly under the root. With required = false, a day with no entries keeps the
     * empty list instead of failing.
     */
    @ElementList(inline = true, entry = "schedule", type = Schedule.class, required = false)
    private List<Schedule> schedules = new ArrayList<>();

    public List<Schedule> getSchedules() {
        return schedules;
    }
}
