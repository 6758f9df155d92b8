package com.pelvito.hangzhou.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers for network state, Volley errors and simple message dialogs.
 */
public class Utility {

    /**
     * True when there is an active network that is connected.
     */
    public static boolean checkNetworkState(Context context) {
        // A missing ConnectivityManager counts as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tells the user why a request failed. A toast is used so the message still shows when the
     * caller finishes right after this call.
     */
    public static void handleVolleyError(Context context, VolleyError error) {
        // Default message for timeouts and for errors without a readable body.
        String message = "网路不稳定，请保持网路畅通。";
        // A missing connection is checked first; its message ignores any response body.
        if (error instanceof NoConnectionError) {
            message = "网路连线异常";
        } else if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            // The server puts its reason under "error" in the JSON body.
            try {
                // A body that is not JSON, or has no "error" key, leaves the default message.
                JSONObject body = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                if (body.has("error")) {
                    message = body.optString("error");
                }
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
            }
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The button only closes the dialog.
     */
    public static void showAlertDialog(Context context, String message) {
        showAlertDialogWithOnclickListener(context, message, null);
    }

    /**
     * Shows the message with one button; the listener, if any, runs when it is pressed.
     */
    public static void showAlertDialogWithOnclickListener(Context context, String message,
                                                          DialogInterface.OnClickListener listener) {
        // context must be able to show a dialog window, such as an Activity.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确认", listener)
                .show();
    }
}
