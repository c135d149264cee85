package com.calravel.pma.common.uid;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ids of this run of the app: the session uid is made once per process and sent as the
 * listener id of stream requests.
 */
@Singleton
public class AppUidProvider {

    /**
     * Made anew on every process start and never stored, so each run sends a different id.
     */
    private final String sessionUid = UUID.randomUUID().toString();

    @Inject
    public AppUidProvider() {
    }

    public String getSessionUid() {
        return sessionUid;
    }
}
