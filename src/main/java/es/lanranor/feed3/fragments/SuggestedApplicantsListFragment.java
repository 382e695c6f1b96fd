/*
 * Shows the applicants suggested for one offer, read from local storage and narrowed by a filter
 * box, and fetches new suggestions from the server while the view is created. Each suggestion in
 * the response is stored twice: as the applicant itself, and as an OfferSuggestion linking the
 * offer to the applicant's id, which updateList later counts and reads. The update time is kept
 * per offer, under a key built from the offer id, so each offer is refreshed separately. The offer
 * field must be set before onCreateView runs.
 */
package es.lanranor.feed3.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.adapters.ApplicantViewAdapter;
import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.model.OfferSuggestion;
import es.lanranor.feed3.util.FeedApp;
import es.lanranor.feed3.util.FeedServerConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestedApplicantsListFragment extends Fragment {

    // Data attributes
    public Offer offer;

    // UI references
    public View fragmentView;
    public TextView emptyList;
    public RecyclerView recyclerView;
    public EditText filterText;


    public SuggestedApplicantsListFragment() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).activityMenu.clear();
        ((MainActivity)getActivity()).updateActionBarTitle("Candidatos sugeridos");
    }


    @Override
    public void onPause() {
        super.onPause();

        // Hide soft keyboard if was open
        ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(filterText.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate UI view
        fragmentView = inflater.inflate(R.layout.fragment_suggested_applicants_list, container, false);

        // Gest back button press event
        fragmentView.setFocusableInTouchMode(true);
        // The root view needs focus to receive the back key events handled below.
        fragmentView.requestFocus();
        fragmentView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Acts only while the fragment manager holds more than one fragment, and restores
                // the "Detalle oferta" title when back is pressed.
                if( getActivity().getSupportFragmentManager().getFragments().size() > 1 ) {
                    if ((keyCode ==  KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        // Handle back button event
                        ((MainActivity)getActivity()).updateActionBarTitle("Detalle oferta");
                    }
                }
                // Returning false leaves the back event unconsumed, so the activity still performs
                // its normal back navigation.
                return false;
            }
        } );

        emptyList = fragmentView.findViewById(R.id.emptyList);
        recyclerView = fragmentView.findViewById(R.id.list);

        // Hide keyboard when scrolling
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(filterText.getWindowToken(), 0);
            }
        });

        // Init typing filter edit text
        filterText = fragmentView.findViewById(R.id.filterText);
        // Plain text without keyboard suggestions while filtering.
        filterText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        filterText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.equals("")) updateList();
            }
        });

        // Update the list view
        updateList();

        // Set up user interaction
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Retrieve applicants suggestions info
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // A missing or null key skips storing, but the list is still refreshed and the
                // update time saved below.
                if (response.has("applicant_suggestions") && !response.isNull("applicant_suggestions")) {
                    JSONArray applicantSuggestionsArray = null;
                    try {
                        applicantSuggestionsArray = response.getJSONArray("applicant_suggestions");
                        // For each entry the applicant is built and stored first, and only then
                        // the suggestion that points at its id.
                        for (int i = 0; i < applicantSuggestionsArray.length(); ++i) {
                            JSONObject json = applicantSuggestionsArray.getJSONObject(i);
                            Applicant applicant = new Applicant(json);
                            FeedApp.getInstance().applicantsDBH.add(applicant);
                            OfferSuggestion suggestion = new OfferSuggestion(offer, applicant.id);
                            FeedApp.getInstance().offerSuggestionsDBH.add(suggestion);
                        }
                    } catch (JSONException e) {
                        // A malformed entry ends the loop. Entries stored before it remain and the
                        // list is refreshed, but the update time is not saved, so the next update
                        // asks for the rest again.
                        e.printStackTrace();
                        updateList();
                        return;
                    }
                }

                // Notify affected UI elements
                updateList();

                // The key includes offer.id, so offer 7's time is stored under
                // "offer_applicant_suggestions_7" and leaves other offers' times untouched.
                FeedApp.getInstance().saveLastUpdateTime("offer_applicant_suggestions_" + offer.id);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Unlike the offline branch, this snackbar is shown whether or not the fragment is
                // resumed, as long as the screen has not been left.
                if (isAdded()) {
                    Snackbar snackbar = Snackbar.make(fragmentView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT).setAction("Action", null);
                    snackbar.show();
                }
            }
        };

        if (FeedApp.getInstance().isOnline()) {
            String lastUpdateTime = FeedApp.getInstance().getLastUpdateTime("offer_applicant_suggestions_" + offer.id);
            // "CACHED" suppresses the request; any other value is sent as
            // last_suggestion_update_time together with offer_id.
            if (lastUpdateTime.compareTo("CACHED") != 0) {
                // Update from server
                String apiCall = "offer_applicants?offer_id=" + offer.id + "&last_suggestion_update_time=" + lastUpdateTime;
                FeedServerConnector.get(getActivity()).makeQuery(Request.Method.GET, true, apiCall, null, successListener, errorListener);
            }
        } else {
            // When offline no request is made, and the notice appears only if the fragment is
            // already resumed.
            if (isResumed()) {
                Snackbar snackbar = Snackbar.make(fragmentView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT)
                        .setAction("Action", null);
                snackbar.show();
            }
        }

        return fragmentView;
    }


    public void updateList() {

        // The count covers all suggestions for the offer, not the filtered ones. With 4
        // suggestions and a filter that matches none, the list is shown empty instead of the empty
        // text.
        if (FeedApp.getInstance().offerSuggestionsDBH.getNumSuggestedApplicants(offer.id) > 0) {
            // getSuggestedApplicants supplies the filtered applicants for the adapter. Each
            // call replaces the adapter.
            recyclerView.setAdapter(new ApplicantViewAdapter(FeedApp.getInstance().offerSuggestionsDBH.getSuggestedApplicants(offer.id, filterText.getText().toString()), (MainActivity)getActivity()));
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.GONE);
        } else {
            // The filter box's visibility is not changed here, so it stays as the layout sets it
            // even when there are no suggestions.
            recyclerView.setVisibility(View.GONE);
            emptyList.setVisibility(View.VISIBLE);
        }
    }
}
