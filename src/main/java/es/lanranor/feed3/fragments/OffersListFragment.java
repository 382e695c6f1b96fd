/*
 * Shows a list of job offers in a RecyclerView, with a placeholder text view used when there is
 * nothing to list. When the logged user id starts with "w" and no stand is set, the list holds the
 * offers the user applied to, read from the local applications store. Otherwise getOffers shows
 * the offers of `stand`: first those already in the local database, then it asks the server for
 * changes since the stand's last update time. getOffers writes each received offer, its
 * applications and each application's applicant to three local stores, rebuilds the list from the
 * offers store and records a new update time. onResume swaps the activity's toolbar menu and
 * title.
 */
package es.lanranor.feed3.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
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
import es.lanranor.feed3.adapters.OfferViewAdapter;
import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.model.OfferApplication;
import es.lanranor.feed3.model.Stand;
import es.lanranor.feed3.util.FeedApp;
import es.lanranor.feed3.util.FeedServerConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersListFragment extends Fragment {

    public View fragmentView;
    /**
     * Set by the caller before the view is created. When it is null and the id starts with "w",
     * the applied offers are shown. getOffers, its response handler and updateList all read
     * stand.id, so they need it to be non-null.
     */
    public Stand stand;
    /**
     * Placeholder that takes the list's place when there is nothing to show. getOffers and its
     * listeners rewrite its text as loading, empty or error states change.
     */
    public TextView emptyList;
    public RecyclerView recyclerView;

    public OffersListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).activityMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.toolbar_offers, ((MainActivity)getActivity()).activityMenu);

        // The first character of the logged user id picks the title. For "s" only the title
        // changes; any other id also gets updateActionBarIcon(true). substring(0,1) needs a
        // non-empty id.
        if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("s")==0)
            ((MainActivity)getActivity()).updateActionBarTitle("Mis ofertas de empleo");
        else {
            ((MainActivity)getActivity()).updateActionBarIcon(true);
            ((MainActivity)getActivity()).updateActionBarTitle("Ofertas de empleo");
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_offers_list, container, false);
        // Touch-mode focus and the focus request let the root view receive the key events handled
        // by the listener below.
        fragmentView.setFocusableInTouchMode(true);
        fragmentView.requestFocus();
        fragmentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, android.view.KeyEvent event ) {
                // Acts only when more than one fragment is attached, and only on the back key's
                // down event. It then sets the title from the first id character, "w" giving one
                // title and any other value the other.
                if ( getActivity().getSupportFragmentManager().getFragments().size() > 1 )
                    if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) )
                        ((MainActivity)getActivity()).updateActionBarTitle(FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("w")==0?"Empresas":"Mis ofertas de trabajo");

                // Returning false leaves the key unconsumed, so normal back handling still runs
                // after the title change.
                return false;
            }
        });

        // Get views
        emptyList = fragmentView.findViewById(R.id.emptyList);
        // The next branch picks the source: the applications store for a "w" id with no stand,
        // otherwise getOffers for the stand.
        recyclerView = fragmentView.findViewById(R.id.list);

        // Get Offers list or Offers Applications list
        if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("w")==0 && stand==null) {

            // The count is checked first. With zero applications, the message is shown and the
            // list hidden instead of building an empty adapter.
            if (FeedApp.getInstance().offerApplicationsDBH.getNumOfferApplications() > 0) {
                recyclerView.setAdapter(new OfferViewAdapter(FeedApp.getInstance().offerApplicationsDBH.getOffers(), (MainActivity) getActivity()));
            } else {
                emptyList.setText("Aún no has aplicado a ninguna oferta.");
                emptyList.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
        // Download stand Offers
        else getOffers();

        return fragmentView;
    }

    // Query for loading all offers
    public void getOffers() {

        // Load local offers from DataBase
        if (FeedApp.getInstance().offersDBH.getNumOffers(stand.id)>0) {

            // Cached offers are shown at once, so the screen is filled before the request answers
            // or when no request is made.
            recyclerView.setAdapter(new OfferViewAdapter(FeedApp.getInstance().offersDBH.getOffers(stand.id), (MainActivity) getActivity()));

            emptyList.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        else {

            // With nothing cached, the placeholder is shown; its text is set further down
            // according to the online state.
            emptyList.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // Runs when the server answers. Nothing in it checks whether the fragment is still
        // attached.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // A missing or null "offers" key skips all parsing, but the update time at the end
                // is still saved.
                if ( response.has("offers") && !response.isNull("offers") ) {

                    try {
                        JSONArray responseArray = response.getJSONArray("offers");

                        for (int i = 0; i < responseArray.length(); i++) {

                            JSONObject offerJSON = responseArray.getJSONObject(i);

                            Offer offer = new Offer(offerJSON);
                            FeedApp.getInstance().offersDBH.add(offer);

                            // Nested applications go to the applications store and, when present,
                            // their applicant to the applicants store. Later reads can then find
                            // them locally without another request.
                            if ( offerJSON.has("applications") && !offerJSON.isNull("applications") ) {

                                JSONArray applicationsJSONArray = offerJSON.getJSONArray("applications");

                                for (int j = 0; j < applicationsJSONArray.length(); j++) {

                                    JSONObject offerApplicationJSON = applicationsJSONArray.getJSONObject(j);
                                    OfferApplication offerApplication = new OfferApplication(applicationsJSONArray.getJSONObject(j));
                                    FeedApp.getInstance().offerApplicationsDBH.add(offerApplication);

                                    if ( offerApplicationJSON.has("applicant") && !offerApplicationJSON.isNull("applicant") ) {

                                        Applicant applicant = new Applicant(offerApplicationJSON.getJSONObject("applicant"));
                                        FeedApp.getInstance().applicantsDBH.add(applicant);
                                    }
                                }
                            }
                        }

                        // When any offer arrived, the adapter is rebuilt from the database for
                        // stand.id rather than from the response, so stored and new offers appear
                        // together. For example, 3 received offers rebuild the list, while an
                        // empty array only changes the placeholder text. In that case visibility
                        // is left as it was, so cached offers already on screen stay.
                        if (responseArray.length() > 0) {

                            recyclerView.setAdapter(new OfferViewAdapter(FeedApp.getInstance().offersDBH.getOffers(stand.id), (MainActivity) getActivity()));

                            emptyList.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Same first-character test as onResume: "s" gets one empty message
                            // and any other id the other.
                            if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("s")==0)
                                emptyList.setText("Aún no has creado ninguna oferta de trabajo.");
                            else
                                emptyList.setText("Esta empresa aún no ha publicado ofertas de trabajo.");
                        }

                    } catch (JSONException e) {

                        // A JSONException stops the loop part-way. Offers stored before it stay in
                        // the database, and the update time below is still saved.
                        e.printStackTrace();
                    }
                }

                // The key carries the stand id, so each stand keeps its own timestamp. The next
                // getOffers reads it back and sends it as last_update_time.
                FeedApp.getInstance().saveLastUpdateTime("offers_" + stand.id);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Only the placeholder text changes. If cached offers are visible, emptyList is
                // GONE and this message is not seen; nor is it once the screen has been left.
                if (isAdded())
                    emptyList.setText(getString(R.string.connection_error_message));
            }
        };

        // Offline, no request is made; the snackbar appears only while the fragment is resumed.
        if (FeedApp.getInstance().isOnline()) {

            // The loading text is only seen when the placeholder is visible, that is when nothing
            // was cached for the stand.
            if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("s")==0)
                emptyList.setText("Cargando tus ofertas de trabajo...");
            else
                emptyList.setText("Cargando ofertas de la empresa...");

            String lastUpdateTime = FeedApp.getInstance().getLastUpdateTime("offers_" + stand.id);

            // When getLastUpdateTime returns "CACHED", no request is sent, and the stored list and
            // loading text stay as they are.
            if (lastUpdateTime.compareTo("CACHED")!=0) {

                String offersRouteString = "offers?stand_id=" + stand.id + "&last_update_time=" + lastUpdateTime;
                FeedServerConnector.get(getActivity()).makeQuery(Request.Method.GET, true, offersRouteString, null, responseListener, errorListener);
            }
        }
        // ACTION: No hay conexión
        else if (this.isResumed())
            Snackbar.make(fragmentView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
    }

    public void updateList() {
        // Re-reads the stand's offers from the database without a request and without touching
        // visibility, so a hidden list stays hidden.
        recyclerView.setAdapter(new OfferViewAdapter(FeedApp.getInstance().offersDBH.getOffers(stand.id), (MainActivity) getActivity()));
    }
}
