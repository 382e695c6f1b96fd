/*
 * Lists company stands from the local database and refreshes them from the server. onCreateView
 * fills the list from stored data, and onStart calls updateStands to request stands changed since
 * the last saved update time. onResume then sets the toolbar and rebuilds the list again. A
 * successful response stores each stand, shows the list if any arrived and records the new update
 * time; the other lifecycle overrides only write debug log lines.
 */
package es.lanranor.feed3.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.adapters.StandViewAdapter;
import es.lanranor.feed3.model.Stand;
import es.lanranor.feed3.util.FeedApp;
import es.lanranor.feed3.util.FeedServerConnector;
import es.lanranor.feed3.util.SekizbitSwitch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandsListFragment extends Fragment {

    // Data attributes
    public Boolean suggested = false;

    // UI references
    public View fragmentView;
    public TextView emptyList;
    public RecyclerView recyclerView;
    public SekizbitSwitch directionSwitch;


    public StandsListFragment() { }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        printLog("onCreate Called");
    }


    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).activityMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.toolbar_stands, ((MainActivity)getActivity()).activityMenu);
        ((MainActivity)getActivity()).updateActionBarTitle("Empresas");

        refreshList();

        printLog("onResume Called");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate UI view
        fragmentView = inflater.inflate(R.layout.fragment_stands_list, container, false);
        emptyList = fragmentView.findViewById(R.id.emptyList);
        recyclerView = fragmentView.findViewById(R.id.list);

        // Reset each time the view is created, so a new view starts with the flag off.
        suggested = false;

        // Set list view
        refreshList();

        // Adds 40 pixels of top padding above the first item.
        recyclerView.setPadding(0, 40, 0, 0);

        // When stands exist, the adapter set by refreshList is replaced by one built with
        // suggestedFilter. Because suggested was set to false above, that flag is false here,
        // whatever the switch container's visibility.
        if (FeedApp.getInstance().standsDBH.getNumStands() != 0) {
            boolean suggestedFilter = suggested && fragmentView.findViewById(R.id.switchContainer).getVisibility() == View.VISIBLE;
            recyclerView.setAdapter(new StandViewAdapter(FeedApp.getInstance().standsDBH.getStands(suggestedFilter), (MainActivity)getActivity()));
        }
        else {
            // With no stored stands the empty text is shown; the success handler in updateStands
            // reverses this once stands arrive.
            emptyList.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        printLog("onCreateView Called");
        return fragmentView;
    }


    public void refreshList() {
        // Replaces the adapter on each call with one built from the current database contents.
        // recyclerView must already be assigned, so this only works after onCreateView.
        recyclerView.setAdapter(new StandViewAdapter(FeedApp.getInstance().standsDBH.getStands(suggested), (MainActivity)getActivity()));
    }


    public void updateStands() {
        // Attempt to update server data
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing or null stands key skips storing and goes straight to saving the
                // update time.
                if (response.has("stands") && !response.isNull("stands")) {
                    JSONArray responseArray = null;
                    try {
                        responseArray = response.getJSONArray("stands");
                        for (int i = 0; i < responseArray.length(); ++i) {
                            Stand stand = new Stand(responseArray.getJSONObject(i));
                            FeedApp.getInstance().standsDBH.add(stand);
                        }
                        // The list is rebuilt only when the response carried at least one stand;
                        // an empty array leaves the current view as it is.
                        if (responseArray.length() > 0) {
                            recyclerView.setAdapter(new StandViewAdapter(FeedApp.getInstance().standsDBH.getStands(suggested), (MainActivity) getActivity()));
                            emptyList.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        // A malformed entry ends the loop. Stands stored before it remain, and the
                        // update time is not saved, so the next update asks for the rest again.
                        e.printStackTrace();
                        return;
                    }
                }

                // Update last update time
                FeedApp.getInstance().saveLastUpdateTime("stands");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The error appears in the empty-state text, so it is seen only while the list is
                // empty and the screen has not been left.
                if (isAdded())
                    emptyList.setText(getString(R.string.connection_error_message));
            }
        };

        if (FeedApp.getInstance().isOnline()) {
            String lastUpdateTime = FeedApp.getInstance().getLastUpdateTime("stands");
            // A stored time equal to "CACHED" means no request is sent; any other value is
            // appended as the last_update_time query parameter.
            if (lastUpdateTime.compareTo("CACHED") != 0) {
                String apiCall = "stands?last_update_time=" + lastUpdateTime;
                System.out.println(apiCall);
                FeedServerConnector.get(getActivity()).makeQuery(Request.Method.GET, false, apiCall, null, successListener, errorListener);
                // The progress text goes into the empty-state view, so it is visible only while
                // that view is shown.
                emptyList.setText("Actualizando empresas...");
            }
        } else {
            // When offline no request is made, and the snackbar is shown only while the fragment
            // is resumed.
            if (isResumed()) {
                Snackbar snackbar = Snackbar.make(fragmentView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT)
                        .setAction("Action", null);
                snackbar.show();
            }
        }
    }


    // Life Cycle debugging
    private void printLog(String message){
        // All lifecycle messages share the "LifeCycle:" tag, so they can be filtered together in
        // logcat.
        Log.d("LifeCycle:",message);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        printLog("onAttach Called");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        printLog("onDestroy Called");
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        printLog("onDestroyView Called");
    }

    @Override
    public void onDetach(){
        super.onDetach();
        printLog("onDetach Called");
    }

    @Override
    public void onPause(){
        super.onPause();
        printLog("onPause Called");
    }

    @Override
    public void onStart(){
        super.onStart();
        printLog("onStart Called");
        // onStart runs after onCreateView, so updateStands finds emptyList, recyclerView and
        // fragmentView already assigned.
        updateStands();
    }

    @Override
    public void onStop(){
        super.onStop();
        printLog("onStop Called");
    }
}
