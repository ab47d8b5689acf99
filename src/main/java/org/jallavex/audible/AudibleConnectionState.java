package org.jallavex.audible;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Whether at least one account is active and error-free.
 */
public enum AudibleConnectionState {
    instance;

    private static final Log log = LogFactory.getLog(AudibleConnectionState.class);
    private volatile boolean connected = false;

    public void setConnected(boolean c) {
        if (c != connected)
            log.info("Audible " + (c ? "connected" : "not connected"));
        connected = c;
    }
}
