/*
 * Parses the sections object of gbsettings.json on the first lookup and answers per-section
 * queries from it. The first call needs GBApplication.onCreate to have run, because the assets are
 * read through its context. A read or parse failure throws IllegalStateException and leaves the
 * cache null, so the next call tries again.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's settings, read once from assets/gbsettings.json:
 * {"sections": {"<id>": {"type": ..., "disablenotificationplayer": ..., "livenobufferwhenstopped": ...}}}
 */
public class Settings {

    private static JSONObject sSections;

    private static JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("gbsettings.json")) {
                // A file without a sections object fails here too, through JSONException.
                sSections = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("gbsettings.json can't be read", e);
            }
        }
        // Gives null for an unknown section id, which the getters below treat as unset.
        return sSections.optJSONObject(sectionId);
    }

    private static boolean getBoolean(String sectionId, String name) {
        JSONObject section = getSection(sectionId);
        // A missing section or key reads as false.
        return section != null && section.optBoolean(name);
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getBoolean(sectionId, "disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getBoolean(sectionId, "livenobufferwhenstopped");
    }

    /**
     * @return the section's type, or null where the section or its type is not there
     */
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        String type = section == null ? "" : section.optString("type");
        // Only the exact names LIVE and PODCAST are accepted. Any other non-empty value, such as
        // "live", makes valueOf throw IllegalArgumentException.
        return type.isEmpty() ? null : SettingsConstants.ModuleType.valueOf(type);
    }
}
