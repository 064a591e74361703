package com.velvovik.mediation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A network entry's settings JSON; settings that are empty or no JSON object read as empty.
 */
public class MediationSettings {
    private final JSONObject values;

    public MediationSettings(String settings) {
        JSONObject parsed;
        try {
            // A JSONException here means the text is no JSON object.
            parsed = new JSONObject(settings);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        values = parsed;
    }

    public String optString(String name) {
        // Gives "" for a missing name, and fallback in the overload below.
        return values.optString(name);
    }

    public String optString(String name, String fallback) {
        return values.optString(name, fallback);
    }
}
