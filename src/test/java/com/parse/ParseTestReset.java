package com.parse;

/** Parse.initialize throws "ParsePlugins is already initialized" when the next test's
 *  Application.onCreate calls it again in the same Robolectric sandbox, and Parse.destroy()
 *  NPEs there, so the two plugin registries that it resets are reset here. */
public final class ParseTestReset {
    private ParseTestReset() { }

    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
