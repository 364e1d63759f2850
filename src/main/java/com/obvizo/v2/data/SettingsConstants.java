package com.obvizo.v2.data;

/**
 * Constants of the app's settings.
 */
public class SettingsConstants {

    /**
     * The type of a section: a live stream, or on-demand tracks
     */
    public enum ModuleType { LIVE, PODCAST }
}
