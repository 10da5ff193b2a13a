/*
 * Pairs the application context with the parsed galnofen.json, so the Store, ApiManager and
 * plugins all read both from the one object built in boot().
 */
package galnofen.android.core;

import android.content.Context;

import org.json.JSONObject;

/**
 * The application context and the settings read from galnofen.json.
 */
public class GalnofenContext
{
    private Context context;
    private JSONObject config;

    public GalnofenContext(Context context, JSONObject config)
    {
        this.context = context;
        this.config = config;
    }

    public Context getContext()
    {
        return context;
    }

    public JSONObject getConfig()
    {
        return config;
    }
}
