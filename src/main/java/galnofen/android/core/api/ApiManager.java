/*
 * Hands each caller a new Api bound to the booted context; nothing is pooled, so no two callers
 * share a method, params or listeners.
 */
package galnofen.android.core.api;

import galnofen.android.core.GalnofenContext;

/**
 * Makes API calls to the server that galnofen.json names.
 */
public class ApiManager
{
    private GalnofenContext galnofenContext;

    public ApiManager(GalnofenContext galnofenContext)
    {
        this.galnofenContext = galnofenContext;
    }

    public Api Api()
    {
        return new Api(galnofenContext);
    }
}
