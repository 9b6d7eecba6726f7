package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (crash reporting SDK, not served by any registry): the base of the
 * kits that KiddyApplication hands to {@link Fabric#with}. It does nothing.
 */
public abstract class Kit {
}
