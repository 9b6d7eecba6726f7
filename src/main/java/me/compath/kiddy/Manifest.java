/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package me.compath.kiddy;

final public class Manifest {

    final public static class permission {
        final public static String C2D_MESSAGE = "me.compath.kiddy.permission.C2D_MESSAGE";
    }
}
