/*
 * Simple-xml mapping of the on-demand overview: a programs element holding program entries.
 * Unknown elements are skipped because strict is false.
 */
package com.calravel.rbm.api;

import com.calravel.rbm.data.Program;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A station's on-demand programs with their segments (progseg.xml).
 */
@Root(strict = false)
public class OnDemandOverview {

    /**
     * When the programs element is absent, the field keeps its empty initial list.
     */
    @ElementList(name = "programs", entry = "program", type = Program.class, required = false)
    private List<Program> programs = new ArrayList<>();

    public List<Program> getPrograms() {
        return programs;
    }
}
