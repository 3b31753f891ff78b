/*
 * Wraps a JSON object as a successful MetaState value and compares, hashes and prints it through
 * that object.
 */
package snapshot;

import common.MetaState;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

/**
 * Ok with a JSON payload.
 */
public final class JsonOk extends MetaState {

    /** The JSON payload. */
    public final JSONObject json;

    /**
     * The json argument is not null-checked. With null, equals still works through
     * Intrinsics.areEqual, but hashCode throws NullPointerException.
     */
    public JsonOk(JSONObject json) { this.json = json; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof JsonOk)) return false;
        JsonOk __o = (JsonOk) other;
        if (!Intrinsics.areEqual(json, __o.json)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    @Override
    public String toString() {
        return "Ok(json=" + json + ")";
    }

}
