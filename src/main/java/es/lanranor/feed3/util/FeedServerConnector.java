package es.lanranor.feed3.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * Sends the queries of the FEED API, one Volley queue for the whole app.
 */
public class FeedServerConnector {

    private static FeedServerConnector instance;
    private final Context applicationContext;
    private final RequestQueue requestQueue;

    private FeedServerConnector(Context context) {
        applicationContext = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(applicationContext);
    }

    public static synchronized FeedServerConnector get(Context context) {
        if (instance == null || instance.applicationContext != context.getApplicationContext())
            instance = new FeedServerConnector(context);
        return instance;
    }

    /**
     * query is the API route with its parameters, e.g. "stands?last_update_time=...". An
     * authenticated query also carries the app_user and app_token that the login stored.
     */
    public void makeQuery(int method, boolean authenticated, String query, JSONObject body,
                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = FeedApp.url("https://feed-api.example/wp-json/feed/v7/") + query;
        if (authenticated) {
            SharedPreferences prefs = FeedApp.globals();
            url += (query.contains("?") ? "&" : "?") + "app_user=" + Uri.encode(prefs.getString("app_user", ""))
                    + "&app_token=" + Uri.encode(prefs.getString("app_token", ""));
        }
        requestQueue.add(new JsonObjectRequest(method, url, body, listener, errorListener));
    }
}
