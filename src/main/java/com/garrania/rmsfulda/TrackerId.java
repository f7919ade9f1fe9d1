package com.garrania.rmsfulda;

/**
 * Verfügbare Tracker
 */
public enum TrackerId {
    /**
     * The enum's only constant.
     */
    GLOBAL_TRACKER
}
