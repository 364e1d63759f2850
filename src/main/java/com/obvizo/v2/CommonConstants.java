package com.obvizo.v2;

/**
 * Constants shared by the whole app.
 */
public class CommonConstants {

    /** The app's custom URL scheme, which deep links start with */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "toutousch://";
}
