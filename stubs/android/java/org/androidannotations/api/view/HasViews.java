package org.androidannotations.api.view;

import android.view.View;

/**
 * Stand-in for androidannotations-api's HasViews (this source wins over the jar's class both at
 * compile time and on the test class path, since target/classes comes first).
 *
 * The jar's HasViews declares a plain View findViewById(int), which API 35's generic
 * <T extends View> T findViewById(int) of Activity and View can't implement; the generic form
 * here is implemented both by them and by the View findViewById(int) of the *_ fragment classes.
 */
public interface HasViews {
    <T extends View> T findViewById(int id);
}
