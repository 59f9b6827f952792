/*
 * Sends one blocking HTTP request and hands the outcome to an Api.ApiCallback, so it must run on a
 * thread that may wait up to both timeouts. get and post both go through request. It encodes the
 * params once and puts them after the URL for GET or in a form body for POST. It then reads the
 * reply from the input or error stream, chosen by status code, and parses it as a JSON object. A
 * failure reaches onFail as an ApiException carrying an HTTP-style code.
 */
package es.zenmefen.androidiplace.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronous HTTP calls to the api (run from ApiMethods.doInBackground). The JSON object reply
 * goes to onSuccess; I/O errors, an unparsable reply and the exceptions thrown by onSuccess go to
 * onFail.
 */
public class ApiRestClient {

    /**
     * In milliseconds, for both connecting and reading; a timeout is an IOException and so is
     * reported as a 500.
     */
    private static final int TIMEOUT = 15000;

    public static void get(String url, Map<String, String> params, Api.ApiCallback callback) {
        request("GET", url, params, callback);
    }

    public static void post(String url, Map<String, String> params, Api.ApiCallback callback) {
        request("POST", url, params, callback);
    }

    private static void request(String method, String url, Map<String, String> params, Api.ApiCallback callback) {
        JSONObject response;
        try {
            String query = encode(params);
            boolean get = method.equals("GET");
            // An empty query leaves the URL bare, so a null map or all-null values never add a
            // trailing '?'.
            HttpURLConnection connection = (HttpURLConnection) new URL(get && !query.isEmpty() ? url + "?" + query : url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            // POST sends the same encoded string as the body; with no params it writes zero bytes.
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            String body;
            // Codes of 400 and up are read from the error stream, so an error reply with a JSON
            // body still reaches the parser; a null stream becomes an empty body in read.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                body = read(in);
            } finally {
                connection.disconnect();
            }
            try {
                response = new JSONObject(body);
            } catch (JSONException e) {
                // The HTTP code is kept unless it is 200, which is reported as a 500; a 404 HTML
                // page gives 404, an empty 200 body gives 500.
                callback.onFail(new ApiException(code != ApiException.SC_OK ? code : ApiException.SC_INTERNAL_SERVER_ERROR, e));
                return;
            }
        } catch (IOException e) {
            callback.onFail(new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e));
            return;
        }
        // onSuccess runs outside the I/O try, so its own ApiException reaches onFail unchanged and
        // a JSONException it throws becomes a 500; other runtime exceptions are not caught here.
        try {
            callback.onSuccess(response);
        } catch (ApiException e) {
            callback.onFail(e);
        } catch (JSONException e) {
            callback.onFail(new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e));
        }
    }

    /**
     * Form-urlencoded params; null values are left out.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Example: {a=1, b=null, c=x y} gives a=1&c=x+y, in the map's iteration order; '&'
                // goes only before each later kept pair.
                if (param.getValue() == null) continue;
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return query.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        // The whole body is buffered and decoded as UTF-8, whatever charset the reply declares.
        return bytes.toString("UTF-8");
    }
}
