package com.calravel.service;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Former cache of the stations, handed to the parts that still take it (rewind, sharing); the
 * stations now come from StationService.
 */
@Deprecated
@Singleton
public class StationsCacheService {

    /**
     * No dependencies and no state: it only has to be injectable.
     */
    @Inject
    public StationsCacheService() {
    }
}
