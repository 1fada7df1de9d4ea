/*
 * Turns the key/value pairs of a JSONObject into a UTF-8, URL-encoded form body such as
 * "a=1&b=x+y", ready to write as the payload of a POST.
 */
package ibc.mobile.sport.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Cuerpos de formularios HTTP.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    // Cuerpo application/x-www-form-urlencoded "k=v&k=v" (UTF-8) con los pares del objeto
    public static String getPostDataString(JSONObject params) throws JSONException, UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        // Pairs come out in whatever order JSONObject.keys() returns, which is not necessarily the
        // order they were put in.
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The '&' goes only between pairs, so an empty object gives an empty string.
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append('=');
            // Each value goes through toString(), so numbers and booleans are sent as text;
            // URLEncoder turns a space into '+' and escapes '&' and '='.
            result.append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
        }
        return result.toString();
    }
}
