/*
 * An Api is obtained from ApiManager, set up with the with... methods, then run with execute().
 * execute() queues call() on one executor thread shared by every Api, so calls run one at a time
 * in the order they were queued. call() collects any failure, stores an ApiResponse and then tells
 * every listener on that executor thread. getApiResponse() stays null until call() has finished.
 */
package galnofen.android.core.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.exception.GalnofenException;

import org.json.JSONObject;

/**
 * One call to the Galnofen server: POSTs {"header": ..., "params": ...} as JSON to
 * &lt;server&gt;&lt;method&gt; off the main thread, then tells each listener. A 2xx answer's body is
 * {"params": {...}}; any other answer, or none, is a failure.
 */
public class Api
{
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private GalnofenContext galnofenContext;
    private String method;
    private Map<String, Object> params;
    private ApiListener[] listeners;
    private ApiResponse apiResponse;

    public Api(GalnofenContext galnofenContext)
    {
        this.galnofenContext = galnofenContext;
    }

    public Api withMethod(String method)
    {
        this.method = method;
        return this;
    }

    public Api withParams(Map<String, Object> params)
    {
        this.params = params;
        return this;
    }

    public Api withListeners(ApiListener[] listeners)
    {
        this.listeners = listeners;
        return this;
    }

    public ApiResponse getApiResponse()
    {
        return apiResponse;
    }

    public void execute()
    {
        EXECUTOR.execute(new Runnable()
        {
            public void run()
            {
                call();
            }
        });
    }

    private void call()
    {
        List<GalnofenException> exceptions = new ArrayList<GalnofenException>();
        // Stays 0 when no status line was read, for example on a refused connection.
        int statusCode = 0;
        JSONObject responseParams = null;
        try
        {
            JSONObject body = new JSONObject();
            // ApiHeader returns a string, which is parsed back so that the body nests it as an
            // object: {"header":{"app":{...}},"params":{...}}.
            body.put("header", new JSONObject(new ApiHeader(galnofenContext).get()));
            body.put("params", new JSONObject(params));

            URL url = new URL(galnofenContext.getConfig().getString("server") + method);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // Blocks this executor thread until the server answers or the connection fails.
            statusCode = connection.getResponseCode();
            if (statusCode >= 200 && statusCode < 300)
            {
                InputStream in = connection.getInputStream();
                // A 2xx body without "params", or an empty body, throws here. The call is then a
                // failure while statusCode keeps the 2xx value and params stay null.
                responseParams = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                        .getJSONObject("params");
                in.close();
            }
            else
            {
                // The body of a non-2xx answer is not read; the message looks like "HTTP 503".
                exceptions.add(new GalnofenException("HTTP " + statusCode));
            }
        }
        catch (Exception e)
        {
            // Every exception becomes one GalnofenException with the original as its cause, for
            // example a wrapped java.net.ConnectException.
            exceptions.add(new GalnofenException(e));
        }

        // Assigned before any listener runs, so listeners can read it through getApiResponse().
        apiResponse = new ApiResponse(statusCode, responseParams);
        for (ApiListener listener : listeners)
        {
            // Every listener gets the same verdict; in this method the list holds at most one
            // exception.
            if (exceptions.isEmpty())
            {
                listener.apiSuccess(this);
            }
            else
            {
                listener.apiFailed(this, exceptions);
            }
        }
    }
}
