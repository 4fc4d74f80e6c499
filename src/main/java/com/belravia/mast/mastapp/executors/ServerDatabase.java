/*
 * Posts a file model to the server as JSON through one shared Volley queue and reports the outcome
 * to an OnFileSendListener. The model is serialised with Gson and sent to POST_FILE, and the JSON
 * reply is parsed back into a PostFileModel for the success callback, while request errors go to
 * the failure callback.
 */
package com.belravia.mast.mastapp.executors;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belravia.mast.mastapp.constants.Api;
import com.belravia.mast.mastapp.interfaces.IServerDatabase;
import com.belravia.mast.mastapp.listeners.OnFileSendListener;
import com.belravia.mast.mastapp.models.PostFileModel;

import org.json.JSONObject;

public class ServerDatabase implements IServerDatabase {

    private static String TAG = "ServerDatabase";

    /**
     * Lazily created single instance; the context of the first getInstance call builds the queue,
     * and contexts passed in later calls are ignored.
     */
    private static ServerDatabase _self;
    private RequestQueue requestQueue;
    private Gson gson;

    private ServerDatabase(Context context) {
        // Dates in the model are written and read as year-month-day text with no time part.
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .create();
        requestQueue = Volley.newRequestQueue(context);
    }

    public static ServerDatabase getInstance(Context context) {
        if (_self == null) {
            _self = new ServerDatabase(context);
        }
        return _self;
    }

    private void addToQueue(JsonObjectRequest jsonRequest) {
        // Five-minute timeout (300000 ms) with one retry and a backoff multiplier of 1.0, so the
        // retry waits just as long.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(300000, 1, 1.0f));
        requestQueue.add(jsonRequest);
    }

    @Override
    public void sendFile(PostFileModel file, final OnFileSendListener listener) {
        try {
            // The Gson JSON text is reparsed into a JSONObject for Volley; if building the request
            // throws, the catch below only logs and the listener is never called.
            addToQueue(new JsonObjectRequest(Request.Method.POST, Api.POST_FILE, new JSONObject(gson.toJson(file)),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (listener != null) {
                                listener.onFileSend(gson.fromJson(response.toString(), PostFileModel.class));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "onErrorResponse: ", error);
                            if (listener != null) {
                                listener.onFailedToSendFile(error);
                            }
                        }
                    }));
        } catch (Exception e) {
            Log.e(TAG, "syncWithServer", e);
        }
    }
}
