/*
 * Lists job offers in one of three views chosen by a three-position switch: offers the logged user
 * has applied to, all offers of the event, and offers suggested for the user. On view creation it
 * starts two server requests, one for the user's suggestions and applications and one for all
 * stands and offers. Their responses store the parsed objects in the stores held by FeedApp and
 * call updateList, which rebuilds the RecyclerView adapter from those stores. updateList also runs
 * on every resume and every switch change, so the shown list follows the switch position and the
 * stored data. Each request sends the last saved update time for its key and is skipped when that
 * time reads "CACHED".
 */
package es.lanranor.feed3.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.model.OfferApplication;
import es.lanranor.feed3.model.OfferSuggestion;
import es.lanranor.feed3.model.Stand;
import es.lanranor.feed3.util.FeedApp;
import es.lanranor.feed3.util.FeedServerConnector;
import es.lanranor.feed3.util.SekizbitSwitch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicantOffersListFragment extends Fragment {

    public View fragmentView;

    /**
     * Its checkedIndex picks the list: 0 for applied offers, 1 for all offers, 2 for suggestions.
     * Any other value falls through to the suggestions empty message.
     */
    public SekizbitSwitch directionSwitch;
    public TextView emptyList, offersDescriptionLabel;
    public RecyclerView recyclerView;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).activityMenu.clear();

        // Updating the action bar title
        ((MainActivity) getActivity()).updateActionBarTitle("Ofertas de empleo");

        // Rebuilds the list from local data on each return to the screen, without waiting for a
        // request.
        updateList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        fragmentView = inflater.inflate(R.layout.fragment_applicant_offers_list, container, false);

        emptyList = fragmentView.findViewById(R.id.emptyList);
        offersDescriptionLabel = fragmentView.findViewById(R.id.offersDescriptionLabel);
        recyclerView = fragmentView.findViewById(R.id.list);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        directionSwitch = new SekizbitSwitch(fragmentView.findViewById(R.id.sekizbit_switch));
        // Starts on index 0, the applied offers, each time the view is created.
        directionSwitch.setSelected(0);

        directionSwitch.setOnChangeListener(new SekizbitSwitch.OnSelectedChangeListener() {
            @Override
            public void OnSelectedChange(SekizbitSwitch s) {
                updateList();
            }
        });

        // Both requests are sent on each view creation. They are asynchronous, and their responses
        // call updateList when they bring data.
        getOfferSuggestions();
        getOffers();

        // Set on the activity's window rather than on this view, so the pan mode stays in effect
        // after leaving this fragment.
        getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return fragmentView;
    }

    /**
     * A list is shown only if the switch points at it and its store holds at least one entry;
     * otherwise the message view replaces the list and its description. For example, index 1 with
     * getNumOffers(null) returning 0 shows "No hay ofertas publicadas por las empresas." A new
     * adapter is built on every call from the current store contents.
     */
    public void updateList() {
        if( (directionSwitch.checkedIndex == 0) && (FeedApp.getInstance().offerApplicationsDBH.getNumOfferApplications() > 0) ) {
            offersDescriptionLabel.setText("(ofertas a las que ya has aplicado)");
            offersDescriptionLabel.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new OfferViewAdapter(FeedApp.getInstance().offerApplicationsDBH.getOffers(), (MainActivity) getActivity()));
        }
        else if( (directionSwitch.checkedIndex == 1) && (FeedApp.getInstance().offersDBH.getNumOffers(null) > 0) ) {
            offersDescriptionLabel.setText("(todas las ofertas del evento)");
            offersDescriptionLabel.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new OfferViewAdapter(FeedApp.getInstance().offersDBH.getOffers(null), (MainActivity) getActivity()));
        }
        else if( (directionSwitch.checkedIndex == 2) && (FeedApp.getInstance().offerSuggestionsDBH.getNumOfferSuggestions() > 0) ) {
            offersDescriptionLabel.setText("(ofertas acordes a tu experiencia y habilidades)");
            offersDescriptionLabel.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new OfferViewAdapter(FeedApp.getInstance().offerSuggestionsDBH.getOffers(), (MainActivity) getActivity()));
        }
        else {
            emptyList.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            offersDescriptionLabel.setVisibility(View.GONE);

            if( directionSwitch.checkedIndex == 0 ) {
                emptyList.setText("Aún no has aplicado a ninguna oferta.");
            }
            else if (directionSwitch.checkedIndex == 1) {
                emptyList.setText("No hay ofertas publicadas por las empresas.");
            }
            else {
                emptyList.setText("No hay registrada ninguna oferta para tu experiencia y habilidades.");
            }
        }
    }

    /**
     * One request returns two arrays, offer_suggestions and offer_applications. Each suggested
     * offer is stored twice: as an Offer in offersDBH and as an OfferSuggestion tied to the logged
     * user id. Each application may also carry a nested offer and stand, which are stored when
     * present and not null.
     */
    public void getOfferSuggestions() {

        // Query response listener
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    // A missing or null key skips only that part, and the list is refreshed after
                    // each array that is processed.
                    if ( response.has("offer_suggestions") && !response.isNull("offer_suggestions") ) {
                        JSONArray offers = response.getJSONArray("offer_suggestions");

                        for (int i = 0; i < offers.length(); i++) {
                            JSONObject offerJSON = offers.getJSONObject(i);

                            Offer offer = new Offer(offerJSON);
                            FeedApp.getInstance().offersDBH.add(offer);

                            OfferSuggestion offerSuggestion = new OfferSuggestion(offer, FeedApp.getInstance().loggedUserId);
                            FeedApp.getInstance().offerSuggestionsDBH.add(offerSuggestion);
                        }

                        updateList();
                    }

                    if ( response.has("offer_applications") && !response.isNull("offer_applications") ) {
                        JSONArray offers = response.getJSONArray("offer_applications");

                        for (int i = 0; i < offers.length(); i++) {
                            JSONObject obj = offers.getJSONObject(i);

                            OfferApplication application = new OfferApplication(obj);
                            FeedApp.getInstance().offerApplicationsDBH.add(application);

                            if ( obj.has("offer") && !obj.isNull("offer") )
                                FeedApp.getInstance().offersDBH.add(new Offer(obj.getJSONObject("offer")));

                            if ( obj.has("stand") && !obj.isNull("stand") )
                                FeedApp.getInstance().standsDBH.add(new Stand(obj.getJSONObject("stand")));

                        }

                        updateList();
                    }

                    // The update time is saved even when neither array was present. A
                    // JSONException jumps past this line, so a malformed response keeps the old
                    // time and the next request asks again from it.
                    FeedApp.getInstance().saveLastUpdateTime("applicant_offers");
                }
                catch( JSONException e ) {
                    e.printStackTrace();
                }

            }
        };

        // Query error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error ) {
                error.printStackTrace();
                // Only the text changes. It is seen only when the list is empty and the message
                // view is visible, and not at all once the screen has been left.
                if (isAdded())
                    emptyList.setText(getString(R.string.connection_error_message));
            }
        };

        if( FeedApp.getInstance().isOnline() ) {

            String lastUpdateTime = FeedApp.getInstance().getLastUpdateTime("applicant_offers");

            // When the stored time reads "CACHED" no request is made at all. Otherwise the query
            // asks for changes since that time for this applicant.
            if(lastUpdateTime.compareTo("CACHED") != 0) {
                String query = "offers?last_update_time=" + lastUpdateTime + "&applicant_id=" + FeedApp.getInstance().loggedUserId;

                System.out.println(query);

                FeedServerConnector.get(getActivity()).makeQuery(Request.Method.GET, true, query, null, listener, errorListener);
            }

        }
        else if( isResumed() ) {
            Snackbar.make(fragmentView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Fetches stands and all offers since the last saved time for the "offers" key. Stands and
     * offers are parsed in separate try blocks, so a bad stands array does not stop the offers
     * from being stored.
     */
    public void getOffers() {

        // Query response listener
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if( response.has("stands") && !response.isNull("stands") ) {
                    try {
                        JSONArray stands = response.getJSONArray("stands");

                        for (int i = 0; i < stands.length(); i++) {
                            JSONObject standJSON = stands.getJSONObject(i);

                            Stand stand = new Stand(standJSON);
                            FeedApp.getInstance().standsDBH.add(stand);
                        }

                    }
                    catch( JSONException e ) {
                        e.printStackTrace();
                    }
                }

                if( response.has("offers") && !response.isNull("offers") ) {
                    try {
                        JSONArray offers = response.getJSONArray("offers");

                        for (int i = 0; i < offers.length(); i++) {
                            JSONObject offerJSON = offers.getJSONObject(i);

                            Offer offer = new Offer(offerJSON);
                            FeedApp.getInstance().offersDBH.add(offer);
                        }

                        // An empty offers array neither refreshes the list nor saves the time, so
                        // the next request repeats the same last_update_time. The time is saved
                        // only after every offer has been added.
                        if( offers.length() > 0 ) {
                            updateList();
                            FeedApp.getInstance().saveLastUpdateTime("offers");
                        }
                    }
                    catch( JSONException e ) {
                        e.printStackTrace();
                    }

                }

            }
        };

        // Query error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error ) {
                error.printStackTrace();
                // getString needs the fragment attached to a context, so the message is skipped
                // once the fragment has been removed.
                if (isAdded())
                    emptyList.setText(getString(R.string.connection_error_message));
            }
        };

        if( FeedApp.getInstance().isOnline() ) {
            // This text stays until updateList or the error listener sets another, and it is seen
            // only while the message view is visible.
            emptyList.setText("Cargando todas las ofertas publicadas por las empresas...");

            String lastUpdateTime = FeedApp.getInstance().getLastUpdateTime("offers");

            if(lastUpdateTime.compareTo("CACHED") != 0) {
                    String query = "offers?last_update_time=" + lastUpdateTime;

                    FeedServerConnector.get(getActivity()).makeQuery(Request.Method.GET, true, query, null, listener, errorListener);
            }

        }
        else if( isResumed() ) {
            Snackbar.make(fragmentView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }

    }

}
