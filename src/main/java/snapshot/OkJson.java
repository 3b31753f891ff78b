/*
 * A JournalState variant carrying a JSONObject.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

import util.JournalState;

import org.json.JSONObject;

/**
 * Equality compares json with Intrinsics.areEqual. toString embeds the JSONObject's own text form.
 */
public final class OkJson extends JournalState {
    public final JSONObject json;

    public OkJson(JSONObject json) {
        this.json = json;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OkJson)) {
            return false;
        }
        OkJson okJson = (OkJson) other;
        return Intrinsics.areEqual(this.json, okJson.json);
    }

    public int hashCode() {
        // json is stored unchecked, so a null json still works in equals but makes hashCode throw.
        return this.json.hashCode();
    }

    public String toString() {
        return "Ok(json=" + this.json + ")";
    }
}
