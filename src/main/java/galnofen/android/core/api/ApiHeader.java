/*
 * Builds the header as a JSON string, which Api parses back into an object for the request body.
 */
package galnofen.android.core.api;

import galnofen.android.core.GalnofenContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header sent with every API call: the "app" section of galnofen.json.
 */
public class ApiHeader
{
    private GalnofenContext galnofenContext;

    public ApiHeader(GalnofenContext galnofenContext)
    {
        this.galnofenContext = galnofenContext;
    }

    public String get() throws JSONException
    {
        // optJSONObject gives null when "app" is missing or is not an object, and put with null
        // removes the key, so the header is then {}.
        return new JSONObject().put("app", galnofenContext.getConfig().optJSONObject("app")).toString();
    }
}
