/*
 * Shows the talk agenda for one of two days, "27" or "28", read from the local presentations store
 * and optionally filtered to favourites. When the view is created it also asks the server for
 * talks changed since the last update time. Received talks take their favourite flag from the
 * stored copy before being saved, then the list is rebuilt. A two-button switch changes the day
 * and calls updateList, which only re-reads the database. isTouchable, set in onResume and
 * onPause, decides whether touches on the root view are consumed.
 */
package es.lanranor.feed3.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import es.lanranor.feed3.adapters.PresentationViewAdapter;
import es.lanranor.feed3.model.Presentation;
import es.lanranor.feed3.util.FeedApp;
import es.lanranor.feed3.util.FeedServerConnector;
import es.lanranor.feed3.util.SekizbitSwitch;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentationsListFragment extends Fragment {

    public View fragmentView;
    /**
     * Either "27" or "28". The constructor sets it first and the switch listener changes it.
     */
    public String day;
    /**
     * Favourites filter passed with the day to getPresentations; it starts false.
     */
    public Boolean onlyFavs;

    public SekizbitSwitch directionSwitch;
    public TextView emptyList;
    public RecyclerView recyclerView;

    /**
     * True from onResume to onPause. The root touch listener returns it, so while resumed the
     * touches that reach the root view are consumed and go no further up.
     */
    public Boolean isTouchable;


    public PresentationsListFragment() {


        // Uses only the day of the month: on the 30th, "28" is picked, and on the 5th, "27".
        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) >= 28)
            this.day = "28";
        else
            this.day = "27";

        this.onlyFavs = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).activityMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.toolbar_presentations, ((MainActivity)getActivity()).activityMenu);

        isTouchable = true;
        ((MainActivity)getActivity()).updateActionBarTitle("Agenda");
    }
    @Override
    public void onPause() {
        super.onPause();

        isTouchable = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_presentations_list, container, false);

        emptyList = fragmentView.findViewById(R.id.emptyList);
        recyclerView = fragmentView.findViewById(R.id.list);

        // Load local presentations from DataBase
        if (FeedApp.getInstance().presentationsDBH.getNumPresentations(day)!=0)
            recyclerView.setAdapter(new PresentationViewAdapter(FeedApp.getInstance().presentationsDBH.getPresentations(day, onlyFavs), (MainActivity)getActivity()));
        else {
            // Nothing stored for the day, so the placeholder is shown; its text is set further
            // down.
            emptyList.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // The list is refreshed when presentations arrived; with none the current list stays.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // A missing or null "presentations" key skips parsing, and the code below still
                // saves the update time.
                if ( response.has("presentations") && !response.isNull("presentations") ) {

                    try {
                        JSONArray responseArray = response.getJSONArray("presentations");
                        Boolean visiblePresentation = false;

                        for (int i = 0; i < responseArray.length(); i++) {

                            Presentation presentation = new Presentation(responseArray.getJSONObject(i));

                            // The stored copy is read before add, so the local favourite flag
                            // survives the server's version. For example, a talk marked favourite
                            // keeps that mark when an update of it arrives.
                            Presentation savedPresentation = FeedApp.getInstance().presentationsDBH.getPresentation(presentation.id.toString());
                            if (savedPresentation != null)
                                presentation.favourite = savedPresentation.favourite;

                            FeedApp.getInstance().presentationsDBH.add(presentation);

                            // Becomes true when at least one received talk is not deleted.
                            if (!presentation.deleted)
                                visiblePresentation = true;
                        }

                        if (visiblePresentation) {

                            recyclerView.setAdapter(new PresentationViewAdapter(FeedApp.getInstance().presentationsDBH.getPresentations(day, onlyFavs), (MainActivity) getActivity()));

                            emptyList.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        // Only deletions: the deleted talks leave the list.
                        else if (responseArray.length() > 0)
                            updateList();
                    } catch (JSONException e) {

                        // Not saved after a malformed entry, so the next sync asks for the rest again.
                        e.printStackTrace();
                        return;
                    }
                }

                // Saved even when "presentations" is missing.
                FeedApp.getInstance().saveLastUpdateTime("presentations");
            }
        };

        // The error text is set only while the fragment is added. It is seen only when the
        // placeholder is visible.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (isAdded())
                    emptyList.setText(getString(R.string.connection_error_message));
            }
        };

        // ACTION: Hay conexión, realizar consulta
        if (FeedApp.getInstance().isOnline()) {

            String lastUpdateTime = FeedApp.getInstance().getLastUpdateTime("presentations");

            // "CACHED" means no request; the stored list stays as it is.
            if (lastUpdateTime.compareTo("CACHED")!=0) {

                String presentationsRouteString = "presentations?last_update_time=" + lastUpdateTime;
                FeedServerConnector.get(getActivity()).makeQuery(Request.Method.GET, false, presentationsRouteString, null, responseListener, errorListener);
            }

            // Set right after the request is queued. It is seen only when no talks are stored for
            // the day, and a failing request replaces it with the error text.
            emptyList.setText("La agenda estará disponible próximamente");
        }
        // ACTION: No hay conexión
        else if (this.isResumed())
            Snackbar.make(fragmentView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT).setAction("Action", null).show();

        // Wraps the switch view; the preselection below matches the button to the constructor's
        // day.
        directionSwitch = new SekizbitSwitch(fragmentView.findViewById(R.id.sekizbit_switch));
        if (day.compareTo("27")==0)
            directionSwitch.setSelected(0);
        else {
            // For day "28", button 1 is clicked, then pressed and released with redraws so it
            // looks selected. This happens before the change listener below is attached.
            directionSwitch.buttons[1].performClick();
            directionSwitch.buttons[1].setPressed(true);
            directionSwitch.buttons[1].invalidate();
            directionSwitch.buttons[1].setPressed(false);
            directionSwitch.buttons[1].invalidate();
        }
        directionSwitch.setOnChangeListener(new SekizbitSwitch.OnSelectedChangeListener() {
            @Override
            public void OnSelectedChange(SekizbitSwitch view) {
                    // event onSelectedChange : Here get selected auto_switch position
                    if (view.getCheckedIndex() == 0)
                        day = "27";
                    else if (view.getCheckedIndex() == 1)
                        day = "28";

                    updateList();
            }
        });

        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return isTouchable;
            }
        });

        return fragmentView;
    }

    /**
     * Rebuilds the adapter from the database for the current day and favourites filter, and shows
     * the placeholder instead when nothing is stored for the day; no network request.
     */
    public void updateList() {
        recyclerView.setAdapter(new PresentationViewAdapter(FeedApp.getInstance().presentationsDBH.getPresentations(day, onlyFavs), (MainActivity)getActivity()));
        // The count looks at the day only, not onlyFavs. With talks stored but none favourited,
        // the favourites list is shown empty rather than replaced by the placeholder.
        boolean stored = FeedApp.getInstance().presentationsDBH.getNumPresentations(day) != 0;
        recyclerView.setVisibility(stored ? View.VISIBLE : View.GONE);
        emptyList.setVisibility(stored ? View.GONE : View.VISIBLE);
    }
}
