/*
 * Boots the SDK once and holds the shared pieces, reached through INSTANCE: the Store, the
 * ApiManager, a Handler on the main looper for callbacks, and the PluginManager. The getters
 * return null until boot() has run. setCallback works before boot, because the callback map exists
 * from construction. Callbacks are keyed by their interface Class, so
 * getCallback(PurchaseCallback.class) returns the callback last set under that key, or null.
 */
package galnofen.android.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.core.api.ApiManager;
import galnofen.android.core.listener.GalnofenCallback;
import galnofen.android.core.plugin.PluginContext;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.services.Store;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * The SDK core: boots once from galnofen.json, holds the services and the app's callbacks, and
 * logs analytics events.
 */
public class Galnofen
{
    public static final Galnofen INSTANCE = new Galnofen();

    private static Logger log = new Logger(Galnofen.class);

    private Store store;
    private ApiManager apiManager;
    private Handler callbackHandler;
    private PluginManager pluginManager;
    /**
     * ConcurrentHashMap lets callbacks be set and read from different threads; it rejects null, so
     * setCallback with a null callback throws NullPointerException.
     */
    private Map<Class<?>, GalnofenCallback> callbacks = new ConcurrentHashMap<Class<?>, GalnofenCallback>();

    /**
     * Reads galnofen.json at the class path root and creates the plugins it lists. Runs once: the
     * services exist before any plugin's init(), and a call made from a plugin's init() returns at
     * once.
     */
    public static synchronized void boot(Context context)
    {
        // pluginManager doubles as the boot flag. It is assigned before load(), so a boot() from
        // inside a plugin's init() on the same thread re-enters the monitor and returns here. An
        // exception thrown before that assignment leaves boot to run again on the next call.
        if (INSTANCE.pluginManager != null)
        {
            return;
        }

        try
        {
            // The \A delimiter makes the whole stream one token. A missing resource, bad JSON or a
            // missing "plugins" key throws and is wrapped below.
            JSONObject config = new JSONObject(new Scanner(Galnofen.class.getResourceAsStream("/galnofen.json"), "UTF-8")
                    .useDelimiter("\\A").next());
            // The application context is kept, so an Activity passed in is not retained.
            GalnofenContext galnofenContext = new GalnofenContext(context.getApplicationContext(), config);
            INSTANCE.store = new Store(galnofenContext.getContext());
            INSTANCE.apiManager = new ApiManager(galnofenContext);
            INSTANCE.callbackHandler = new Handler(Looper.getMainLooper());
            INSTANCE.pluginManager = new PluginManager(new PluginContext(galnofenContext));
            INSTANCE.pluginManager.load(config.getJSONObject("plugins"));
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Galnofen cannot boot from galnofen.json", e);
        }
    }

    public static void logEvent(String name, Map<String, String> params)
    {
        // Logged under the tag "Galnofen" as the name, a space and the map's toString; for example
        // "galnofen:iap:purchaseRequested {appSku=coins_10}", which the tests read back.
        log.i(name + " " + params);
    }

    /**
     * The one way an app registers its callback; a later one of the same type replaces it.
     */
    public static <T extends GalnofenCallback> void setCallback(Class<T> type, T callback)
    {
        INSTANCE.callbacks.put(type, callback);
    }

    public static boolean hasCallback(Class<? extends GalnofenCallback> type)
    {
        return INSTANCE.callbacks.containsKey(type);
    }

    public static <T extends GalnofenCallback> T getCallback(Class<T> type)
    {
        // The cast cannot fail, because setCallback ties each value's type to its key; it returns
        // null when nothing is set.
        return type.cast(INSTANCE.callbacks.get(type));
    }

    public Store getStore()
    {
        return store;
    }

    public ApiManager getApiManager()
    {
        return apiManager;
    }

    public Handler getCallbackHandler()
    {
        return callbackHandler;
    }

    public PluginManager getPluginManager()
    {
        return pluginManager;
    }
}
