package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Answers kit (analytics, not served by any registry): does nothing. */
public class Answers extends Kit {
}
