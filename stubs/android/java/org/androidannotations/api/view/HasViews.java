package org.androidannotations.api.view;

import android.view.View;

/**
 * Stand-in for androidannotations-api 4.8.0's HasViews (this source wins over the jar's class
 * both at compile time and on the test class path, since target/classes comes first).
 *
 * AA 4.8.0 generates and calls internalFindViewById(int); the checked-in *_ classes were written
 * against the AA 3.x API, which implement and call findViewById(int). Each implementing class
 * supplies at least one of the two (Views and Activities inherit findViewById from the
 * framework), and the default of the other delegates to it.
 */
public interface HasViews {
    @SuppressWarnings("unchecked")
    default <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    default <T extends View> T findViewById(int id) {
        return internalFindViewById(id);
    }
}
