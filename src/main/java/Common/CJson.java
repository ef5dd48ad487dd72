package Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CJson {

    // the value of key as text (an object as its JSON), null when absent;
    // of an array of objects, the values of key in each, comma-separated
    public static String parseJsonString(String json, String key) {
        // Null in gives null out.
        if (json == null) {
            return null;
        }
        try {
            Object parsed = new JSONTokener(json).nextValue();
            if (parsed instanceof JSONArray) {
                // An array gives "" rather than null when no element has the key. For example,
                // [{"id":1},{"id":2}] with key id gives "1,2".
                String values = "";
                JSONArray array = (JSONArray) parsed;
                for (int i = 0; i < array.length(); i++) {
                    String value = parseJsonString(array.get(i).toString(), key);
                    if (value != null) {
                        values += (values.length() > 0 ? "," : "") + value;
                    }
                }
                return values;
            }
            if (parsed instanceof JSONObject) {
                Object value = ((JSONObject) parsed).opt(key);
                // A JSON null counts as absent.
                return (value == null || value == JSONObject.NULL) ? null : value.toString();
            }
        } catch (JSONException e) {
            // Text that is not JSON is logged and gives null, as does a bare number or string.
            CLog.passiveLog("Not JSON: " + e.getMessage());
        }
        return null;
    }

    // the array under key as JSON text, null when absent
    public static String parseJsonArray(String json, String key) {
        // json must be a JSON object. Malformed text throws JSONException here; it is not caught.
        JSONArray array = new JSONObject(json).optJSONArray(key);
        return array == null ? null : array.toString();
    }
}
