package com.lanranex.utils;

/**
 * Configuration constants.
 */
public final class Config {
    
    /**
     * Constants only; no instances.
     */
    private Config() {}

    /** The share user ID of looklook */
    public static final String SHARED_USER_ID = "com.cmmobi.looklook";

    /**
     * The plugin package name of looklook.
     */
    public static final String PLUGIN_PACKAGE_NAME = "com.cmmobi.looklook.plugin";

}
