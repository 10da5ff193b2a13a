/*
 * For each listener of one call, Api calls exactly one of these methods; the listener reads the
 * answer through api.getApiResponse().
 */
package galnofen.android.core.api;

import java.util.List;

import galnofen.android.core.exception.GalnofenException;

/**
 * Told how an API call ended, on the thread that made the call.
 */
public interface ApiListener
{
    public void apiSuccess(Api api);

    public void apiFailed(Api api, List<GalnofenException> exceptions);
}
