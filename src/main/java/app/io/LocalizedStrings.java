/*
 * Builds a string array sized to the TextKey enum and fills the slot at each key's ordinal from
 * the parsed JSON; keys absent from the JSON stay null.
 */
package app.io;

import java.nio.charset.StandardCharsets;

import app.json.JsonParser;
import app.messages.TextKey;
import json.JsonObject;

/**
 * Text table indexed by TextKey ordinal, loaded from a JSON object keyed by TextKey names.
 */
public class LocalizedStrings {
    public static int MAX_VALUE = 99999;
    public static String DEFAULT_VALUE = "UW";

    private String[] strings;

    public LocalizedStrings(byte[] bytes, String scriptName) {
        JsonObject data = new JsonObject();
        var parser = new JsonParser();
        try {
            strings = new String[TextKey.values().length];
            data = (JsonObject) parser.parseText(new String(bytes, StandardCharsets.UTF_8));
            for (var key : data.keySet()) {
                var name = key.toString();
                // valueOf throws for a name that is not a TextKey, and the catch below rethrows it
                // as a RuntimeException, failing the whole load.
                int i = TextKey.valueOf(name).ordinal();
                strings[i] = data.get(name).toString();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getString(int i) {
        if (strings.length > i && i >= 0) {
            return strings[i];
        } else {
            // Any index outside the array yields DEFAULT_VALUE followed by the index, e.g. "UW-1"
            // for -1.
            return DEFAULT_VALUE + i;
        }
    }
}
