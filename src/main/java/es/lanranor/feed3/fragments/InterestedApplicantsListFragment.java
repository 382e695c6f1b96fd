/*
 * Shows the applicants interested in one offer as a filterable list, reading them from the local
 * offer-applications store and topping that store up from the server. onCreateView wires the
 * views, draws the stored list at once and then, if online, sends a GET whose callback saves each
 * received application and its applicant before redrawing through updateList. The filter box, the
 * first draw and the server reply all go through updateList, which rebuilds the adapter from the
 * store. The offer field must be set before the view is created, because the query, the store
 * lookups and the timestamp key all use its id.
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
import es.lanranor.feed3.model.OfferApplication;
import es.lanranor.feed3.util.FeedApp;
import es.lanranor.feed3.util.FeedServerConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestedApplicantsListFragment extends Fragment {
    public View fragmentView;
    public RecyclerView recyclerView;
    public EditText filterText;
    public TextView emptyList;
    /**
     * Assigned by the caller before the fragment is added; a null offer fails on the first
     * updateList.
     */
    public Offer offer;

    public InterestedApplicantsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The screen has no toolbar actions, so the activity menu is emptied to drop any items
        // left by the previous screen.
        super.onResume();
        ((MainActivity) getActivity()).activityMenu.clear();
        ((MainActivity)getActivity()).updateActionBarTitle("Candidatos interesados");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard that the filter box may have opened, so it does not stay up over the
        // next screen.
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_interested_applicants_list, container, false);

        // The root view needs focus in touch mode, or its key listener never receives the back
        // key.
        fragmentView.setFocusableInTouchMode(true);
        fragmentView.requestFocus();
        fragmentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only reacts when another fragment sits below this one, so the title is reset to
                // the screen that back returns to.
                if (getActivity().getSupportFragmentManager().getFragments().size() > 1 && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    ((MainActivity)getActivity()).updateActionBarTitle("Detalle oferta");
                }
                // Returning false leaves the back press unconsumed, so the normal back-stack pop
                // still happens.
                return false;
            }
        });

        emptyList = fragmentView.findViewById(R.id.emptyList);

        recyclerView = fragmentView.findViewById(R.id.list);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Closes the keyboard as soon as the list starts scrolling, so the whole list can
                // be seen.
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
            }
        });

        filterText = fragmentView.findViewById(R.id.filterText);
        filterText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.equals("")) {
                    // Each edit rebuilds the list with the current box text as the filter.
                    updateList();
                }
            }
        });

        // Draws what the local store already holds, so the list appears before, or without, any
        // server reply.
        updateList();

        // Pans the window instead of resizing it when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Response.Listener<JSONObject> offersHttpRequestListener = new Response.Listener<JSONObject>()  {
            @Override
            public void onResponse(JSONObject response) {

                // When the key is missing or null, nothing is stored, but the list is still
                // redrawn and the timestamp saved.
                if (response.has("offer_applications") && !response.isNull("offer_applications")) {
                    // A JSON error stops at that element. The items stored before it are kept and
                    // shown, but the timestamp is not saved, so the next request asks for the rest.
                    try {
                        JSONArray offerApplications = response.getJSONArray("offer_applications");

                        for(int i=0; i < offerApplications.length(); i++) {
                            JSONObject offerApplicationJSON = offerApplications.getJSONObject(i);

                            OfferApplication offerApplication = new OfferApplication(offerApplicationJSON);
                            // Each application is stored, and its nested applicant too when
                            // present.
                            FeedApp.getInstance().offerApplicationsDBH.add(offerApplication);

                            if (offerApplicationJSON.has("applicant") && !offerApplicationJSON.isNull("applicant")) {
                                Applicant applicant = new Applicant(offerApplicationJSON.getJSONObject("applicant"));
                                FeedApp.getInstance().applicantsDBH.add(applicant);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        updateList();
                        return;
                    }
                }

                updateList();

                // The key is per offer, so every offer keeps its own last update time.
                FeedApp.getInstance().saveLastUpdateTime("offer_applicant_applications_" + offer.id);
            }
        };
        Response.ErrorListener offersHttpRequestErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The reply can arrive after the fragment is detached; getString would then throw,
                // so the message is shown only while it is added.
                if (isAdded())
                    Snackbar.make(fragmentView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
            }
        };

        if (FeedApp.getInstance().isOnline()) {
            String lastUpdateTime = FeedApp.getInstance().getLastUpdateTime("offer_applicant_applications_" + offer.id);
            // A saved value of "CACHED" means no request is sent and only the stored data is
            // shown.
            if (lastUpdateTime.compareTo("CACHED") != 0) {
                // The saved time goes in the query so the reply can be limited to newer
                // applications.
                String request = "offer_applicants?offer_id=" + offer.id + "&last_application_update_time=" + lastUpdateTime;
                FeedServerConnector.get(getActivity()).makeQuery(Request.Method.GET,
                        true, request, null,
                        offersHttpRequestListener, offersHttpRequestErrorListener);
            }
        }
        else if(this.isResumed()) {
            // Offline, the connection message is shown only if the fragment is already resumed.
            Snackbar.make(fragmentView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }

        return fragmentView;
    }

    public void updateList() {
        // Whether the list or the empty message shows depends on the offer's total number of
        // applicants, not on how many match the filter.
        if (FeedApp.getInstance().offerApplicationsDBH.getNumApplicants(offer.id) > 0) {
            // A fresh adapter is built on each call, from the interested applicants whose data
            // match the filter text.
            recyclerView.setAdapter(new ApplicantViewAdapter(FeedApp.getInstance().offerApplicationsDBH.getInterestedApplicants(offer.id, filterText.getText().toString()), (MainActivity)(getActivity())));
            recyclerView.getAdapter().notifyDataSetChanged();

            recyclerView.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.GONE);
        }
        else {
            recyclerView.setVisibility(View.GONE);
            emptyList.setVisibility(View.VISIBLE);
        }
    }
}
