/*
 * Stands in for the private library com.anees4ever.googlemap (no Maven artifact): the request
 * settings LocationTracker reads. Plain stand-in: no network, no Play Services.
 */
package com.anees4ever.googlemap;

public class Settings {
    /** Minimum distance between updates, in metres. */
    public float UPDATE_DISTANCE = 0;
    /** Interval between updates, in milliseconds. */
    public long UPDATE_INTERVAL = 10 * 1000;
    /** Fastest interval in milliseconds (a fused-provider setting; LocationManager has none). */
    public long FAST_INTERVAL = 5 * 1000;
    /** Number of updates before the tracker stops itself; -1 for no limit. */
    public int UPDATE_COUNT = -1;
    /** Request priority as in the fused provider: 100 high accuracy, 102 balanced, 104 low power, 105 no power. */
    public int PRIORITY = 100;
}
