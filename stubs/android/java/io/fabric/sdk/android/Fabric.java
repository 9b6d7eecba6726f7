package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (crash reporting SDK, not served by any registry). KiddyApplication starts
 * its kits here; crash reporting is not rebuilt, so this does nothing.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
