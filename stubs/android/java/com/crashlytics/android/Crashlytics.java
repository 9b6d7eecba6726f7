package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Crashlytics kit (crash reporting, not served by any registry): does nothing. */
public class Crashlytics extends Kit {
}
