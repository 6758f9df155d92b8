/*
 * Volley JSON request whose response body is always decoded as UTF-8 and parsed into a JSONObject,
 * with a fixed retry policy set in the constructor; ApiService builds every call with it.
 */
package com.pelvito.hangzhou.networking;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will override parseNetworkResponse call, decoding the response as UTF-8
 */
public class CharsetJsonRequest extends JsonObjectRequest {

    public CharsetJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // 10 second timeout, no retries
        setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            // Ignores any charset in the response headers, so the bytes are read as UTF-8 whatever
            // the server declares.
            String jsonString = new String(response.data, "UTF-8");
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            // Malformed or empty bodies throw here and reach the error listener as a ParseError.
            result = Response.error(new ParseError(je));
        }
        return result;
    }
}
