// STAND-IN for the Galnofen server, which cannot be had here: a JDK HttpServer on localhost that
// keeps the ledger of IAP transactions (iapBeginTx, iapEndTx, iapAckEndTx) and prints a line per
// request. Start it with the port to listen on: StubServer 18080.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves an in-memory ledger of IAP transactions over HTTP on localhost, taking the method name
 * from the request path and a JSON body with params and header. Calls must go in order: iapBeginTx
 * opens a new txId, iapEndTx closes it (COMPLETED needs a receipt whose txId and sku match), and
 * iapAckEndTx removes it. An unknown txId gives 404, a wrong order gives 409, and malformed JSON
 * gives 400.
 */
public class StubServer
{
    private static final String OPEN = "OPEN";

    private HttpServer server;
    private int nextId = 1;
    // txId -> OPEN until iapEndTx, then the purchaseStatus that ended it; removed by iapAckEndTx.
    private Map<String, String> ledger = new HashMap<String, String>();

    public static void main(String[] args) throws IOException
    {
        new StubServer(Integer.parseInt(args[0]));
        System.out.println("galnofen stand-in server on localhost:" + args[0]);
    }

    public StubServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                answer(exchange);
            }
        });
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestURI().getPath().substring(1);
        JSONObject reply = new JSONObject();
        JSONObject params = new JSONObject();
        int status;
        try
        {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            params = request.getJSONObject("params");
            status = handle(method, params, request.getJSONObject("header"), reply);
        }
        catch (JSONException e)
        {
            status = 400;
        }
        System.out.println("galnofen-server " + method + " txId=" + params.optString("txId", reply.optString("txId"))
                + " " + params.optString("purchaseStatus") + " -> " + status);

        byte[] body = ("{\"params\":" + reply + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private int handle(String method, JSONObject params, JSONObject header, JSONObject reply) throws JSONException
    {
        if (method.equals("iapBeginTx"))
        {
            if (params.optString("appSku").isEmpty())
            {
                return 400;
            }
            String txId = "tx" + nextId++;
            ledger.put(txId, OPEN);
            reply.put("txId", txId);
            // The store is the one the app declares in its header.
            JSONObject app = header.optJSONObject("app");
            reply.putOpt("appStore", app == null ? null : app.optString("appStore", null));
            return 200;
        }

        String txId = params.optString("txId");
        String state = ledger.get(txId);
        if (state == null)
        {
            return 404;
        }
        if (method.equals("iapEndTx"))
        {
            if (!state.equals(OPEN))
            {
                return 409;
            }
            String purchaseStatus = params.optString("purchaseStatus");
            JSONObject receipt = params.optJSONObject("purchaseResponse");
            if (purchaseStatus.equals("COMPLETED") && (receipt == null || !txId.equals(receipt.optString("txId"))
                    || !params.optString("appStoreSku").equals(receipt.optString("sku"))))
            {
                return 403;
            }
            ledger.put(txId, purchaseStatus);
            return 200;
        }
        if (method.equals("iapAckEndTx"))
        {
            if (state.equals(OPEN))
            {
                return 409;
            }
            ledger.remove(txId);
            return 200;
        }
        return 404;
    }
}
