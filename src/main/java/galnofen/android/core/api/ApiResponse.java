/*
 * Holds one Api call's outcome, read by listeners through Api.getApiResponse().
 */
package galnofen.android.core.api;

import org.json.JSONObject;

/**
 * What the server answered: status code 0 when no answer came; params only for a 2xx answer.
 */
public class ApiResponse
{
    private int statusCode;
    private JSONObject params;

    public ApiResponse(int statusCode, JSONObject params)
    {
        this.statusCode = statusCode;
        this.params = params;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public JSONObject getParams()
    {
        return params;
    }

    /**
     * No answer or a server error may pass on a later try; any other answer is final.
     */
    public boolean shouldRetry()
    {
        // 0 from a refused connection and 503 give true, and so does every code from 500 to 599;
        // 200, 403 and 404 give false.
        return statusCode == 0 || (statusCode >= 500 && statusCode < 600);
    }
}
