package es.lanranor.feed3.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.adapters.ApplicantViewAdapter;
import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.model.OfferApplication;
import es.lanranor.feed3.model.OfferSuggestion;
import es.lanranor.feed3.util.FeedApp;
import es.lanranor.feed3.util.FeedServerConnector;
import es.lanranor.feed3.util.SekizbitSwitch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one of three applicant lists chosen by directionSwitch: index 0 reads applicantScanDBH,
 * index 1 reads offerApplicationsDBH, and any other index reads applicantsDBH. The filter text
 * narrows whichever list is shown.
 */
public class ApplicantsListFragment extends Fragment {

    public View fragmentView;
    public SekizbitSwitch directionSwitch;
    public FloatingActionButton scannerFab;
    public TextView emptyList;
    public RecyclerView recyclerView;
    public EditText filterText;
    public Boolean isSearchingApplicants = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each fragment clears and refills the activity's shared menu, so the applicants menu must be
     * inflated again every time this fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).activityMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.toolbar_applicants, ((MainActivity)getActivity()).activityMenu);

        ((MainActivity)getActivity()).updateActionBarTitle("Candidatos");

        // Refreshing on resume picks up rows written to the local tables while the fragment was
        // not visible.
        updateList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open over the next screen.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_applicants_list, container, false);

        emptyList = fragmentView.findViewById(R.id.emptyList);

        recyclerView = fragmentView.findViewById(R.id.list);

        // Agregar un listener de onScroll al RecyclerView para ocultar el teclado
        // si el EditText de búsqueda lo tiene abierto
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Any scroll state change, including the start of a drag, closes the keyboard
                // opened by the filter field.
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filterText.getWindowToken(),0);
            }
        });

        // Assigned after the scroll listener is registered. This works because the listener only
        // reads filterText when a scroll happens.
        filterText = fragmentView.findViewById(R.id.filterText);
        // Replaces the layout's input type with plain text without suggestions.
        filterText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change re-queries the selected table with the full current text.
                if(!s.equals("")) {
                    updateList();
                }
            }

            @Override
            public void afterTextChanged(Editable s){
            }
        });

        // Botón flotante para el acceso al lector QR
        scannerFab = fragmentView.findViewById(R.id.scannerFab);
        scannerFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).scanQRCode("Encuadra el pase del candidato");
            }
        });

        // Switch para indicar si vemos los candidatos que aplican a nuestras ofertas o los que hemos
        // ido escaneando
        directionSwitch = new SekizbitSwitch(fragmentView.findViewById(R.id.sekizbit_switch));
        // Index 0 is selected before the listener is attached, so this initial choice cannot run
        // the listener.
        directionSwitch.setSelected(0);
        directionSwitch.setOnChangeListener(new SekizbitSwitch.OnSelectedChangeListener() {

            @Override
            public void OnSelectedChange(SekizbitSwitch s) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filterText.getWindowToken(),0);

                // The scanner button is shown only while index 0 (the scanned ones) is selected.
                if (s.getCheckedIndex() == 0) {
                    scannerFab.setVisibility(View.VISIBLE);
                }
                else {
                    scannerFab.setVisibility(View.GONE);
                }

                updateList();
            }
        });

        // Both downloads start on every view creation. Responses arrive later and each one calls
        // updateList itself.
        getDigitalMatchApplicant();
        getOfferApplicants();

        // Panning keeps the filter field visible above the keyboard. This mode applies to the
        // whole activity window, and this fragment never restores the previous mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return fragmentView;
    }

    /**
     * Downloads applicant suggestions newer than the timestamp stored under
     * "applicant_suggestions". Each applicant is stored, and when it carries offer_id a suggestion
     * is also stored linking that offer of the logged-in stand to the applicant.
     */
    public void getDigitalMatchApplicant() {
        Response.Listener<JSONObject> queryListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Comprobar si existe el nodo "applicant_suggestions" y estar seguros de que no es null
                if(response.has("applicant_suggestions") &&
                        !response.isNull("applicant_suggestions")) {
                    try {
                            // Obtener JSONArray
                            JSONArray jsonArray = response.getJSONArray("applicant_suggestions");

                            //Comprobar todos los campos recibidos y, si tienen valor válido, rellenar
                            // los campos de la tabla local
                            for (int i=0; i < jsonArray.length(); i++) {
                                JSONObject jObject = jsonArray.getJSONObject(i);
                                // The applicant is stored before the suggestion because the
                                // suggestion is built from newApplicant.id.
                                Applicant newApplicant = new Applicant(jObject);
                                FeedApp.getInstance().applicantsDBH.add(newApplicant);

                                if(jObject.has("offer_id") &&
                                        !jObject.isNull("offer_id")) {

                                    Integer offerID = jObject.getInt("offer_id");

                                    // Only id and standId are set, so this Offer serves just as a
                                    // reference for the suggestion.
                                    Offer newOffer = new Offer();
                                    newOffer.id = offerID;
                                    newOffer.standId = FeedApp.getInstance().loggedUserId;

                                    OfferSuggestion newOfferSuggestion =
                                            new OfferSuggestion(newOffer, newApplicant.id);
                                    FeedApp.getInstance().offerSuggestionsDBH.add(newOfferSuggestion);
                                }
                            }

                    } catch (JSONException e) {
                        // A malformed entry stops the loop, but rows already added stay stored and
                        // the list is still refreshed below.
                        e.printStackTrace();
                    }

                    updateList();
                }

                // The timestamp is saved on every successful response, even when the node is
                // missing or null. It is not saved when the request fails.
                FeedApp.getInstance().saveLastUpdateTime("applicant_suggestions");
            }
        };

        // ErrorListener para gestionar las notificaciones en caso de error en el servidor
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };

        // When offline, or when the stored time is "CACHED", no request is made and the list shows
        // local data only.
        if(FeedApp.getInstance().isOnline()) {
            String updateTime = FeedApp.getInstance().getLastUpdateTime("applicant_suggestions");

            // Sincronizar sólo si la última actualización no está marcada como "CACHED"
            if(updateTime.compareTo("CACHED") != 0) {
                // With loggedUserId 7 this builds
                // "applicants?stand_id=7&last_suggestion_update_time=" followed by the stored
                // time. Both values are concatenated without URL encoding.
                String urlString = "applicants?stand_id=" +
                        FeedApp.getInstance().loggedUserId +
                        "&last_suggestion_update_time=" +
                        updateTime;
                // Crear y enviar la petición al servidor para que nos descargue las sugerencias de
                // candidatos con los datos correspondientes (stand_id y last_suggestion_update_time).
                // Los dos últimos parámetros son los listeners de respuesta y de error
                FeedServerConnector.get(getActivity()).makeQuery(
                        Request.Method.GET,
                        true,
                        urlString,
                        null,
                        queryListener,
                        errorListener);
            }
        }
    }

    /**
     * Downloads applications to this stand's offers, timed by the "applicants" timestamp. This
     * listener never saves a new timestamp.
     */
    public void getOfferApplicants() {
        Response.Listener<JSONObject> queryListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Comprobar si existe el nodo "offer_applications" y estar seguros de que no es null
                if(response.has("offer_applications") &&
                        !response.isNull("offer_applications")) {

                    try {
                            // Obtener JSONArray
                            JSONArray jsonArray = response.getJSONArray("offer_applications");

                            //Comprobar todos los campos recibidos y, si tienen valor válido, rellenar
                            // los campos de la tabla local
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObject = jsonArray.getJSONObject(i);
                                // The application is stored even when it has no nested applicant.
                                // The applicant is added only when "applicant" is present and not
                                // null.
                                OfferApplication newApplication = new OfferApplication(jObject);
                                FeedApp.getInstance().offerApplicationsDBH.add(newApplication);

                                if(jObject.has("applicant") &&
                                        !jObject.isNull("applicant")) {
                                    Applicant newApplicant =
                                            new Applicant(jObject.getJSONObject("applicant"));

                                    FeedApp.getInstance().applicantsDBH.add(newApplicant);
                                }
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    updateList();
                }
            }
        };

        // ErrorListener para gestionar las notificaciones en caso de error en el servidor
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };

        if(FeedApp.getInstance().isOnline()) {
            String updateTime = FeedApp.getInstance().getLastUpdateTime("applicants");

            // Sincronizar sólo si la última actualización no está marcada como "CACHED"
            if (updateTime.compareTo("CACHED") != 0) {
                // Same endpoint as the suggestions query. Only the last_application_update_time
                // parameter distinguishes it.
                String urlString = "applicants?stand_id=" +
                        FeedApp.getInstance().loggedUserId +
                        "&last_application_update_time=" +
                        updateTime;
                // Crear y enviar la petición al servidor para que nos descargue los candidatos
                // con los datos correspondientes (stand_id y last_application_update_time).
                // Los dos últimos parámetros son los listeners de respuesta y de error
                FeedServerConnector.get(getActivity()).makeQuery(
                        Request.Method.GET,
                        true,
                        urlString,
                        null,
                        queryListener,
                        errorListener);
            }
        }
    }

    /**
     * Builds a new adapter from the selected table on every call rather than updating the existing
     * one. It reads directionSwitch, filterText, recyclerView and emptyList, so it must not run
     * before onCreateView has assigned them.
     */
    public void updateList() {
        // Elegir el listado a mostrar según la opción del Switch
        switch (directionSwitch.checkedIndex)
        {
            case 0: {
                // The emptiness check uses the unfiltered total. A filter that matches nothing
                // therefore shows an empty RecyclerView rather than the empty message, and the
                // filter field stays visible so it can be cleared.
                if(FeedApp.getInstance().applicantScanDBH.getNumApplicants() > 0) {
                    // Crear el ApplicantViewAdapter que conecta el conjunto de datos con el RecyclerView
                    recyclerView.setAdapter(new ApplicantViewAdapter(
                            FeedApp.getInstance().applicantScanDBH.getApplicants(filterText.getText().toString()),
                            (MainActivity)getActivity()));

                    // Realizar el onBindViewHolder del ViewAdapter sobre el RecyclerView
                    recyclerView.getAdapter().notifyDataSetChanged();

                    // Ocultar el TextView que indica que no hay contenido y mostrar el RecyclerView porque ha de
                    // haber contenido para poder mostrarlo...
                    emptyList.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    filterText.setVisibility(View.VISIBLE);
                }
                else {
                    emptyList.setText(
                            "Aún no has escaneado la entrada de ningún candidato.\n\n" +
                                    "Utiliza el botón inferior derecho para hacerlo.");
                    emptyList.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    // With an empty table the filter field is hidden too, because there is nothing
                    // to narrow.
                    filterText.setVisibility(View.GONE);
                }

                break;
            }
            case 1: {
                if(FeedApp.getInstance().offerApplicationsDBH.getNumApplicants() > 0) {
                    // Crear el ApplicantViewAdapter que conecta el conjunto de datos con el RecyclerView
                    recyclerView.setAdapter(new ApplicantViewAdapter(
                            FeedApp.getInstance().offerApplicationsDBH.getApplicants(filterText.getText().toString()),
                            (MainActivity)getActivity()));

                    // Realizar el onBindViewHolder del ViewAdapter sobre el RecyclerView
                    recyclerView.getAdapter().notifyDataSetChanged();

                    // Ocultar el TextView que indica que no hay contenido y mostrar el RecyclerView porque ha de
                    // haber contenido para poder mostrarlo...
                    emptyList.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    filterText.setVisibility(View.VISIBLE);
                }
                else {
                    emptyList.setText("Aún no aplicado a ninguna de tus ofertas ningún candidato.");
                    emptyList.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    filterText.setVisibility(View.GONE);
                }

                break;
            }
            // Covers every index other than 0 and 1 and shows all stored applicants.
            default: {
                if(FeedApp.getInstance().applicantsDBH.getNumApplicants() > 0) {
                    // Crear el ApplicantViewAdapter que conecta el conjunto de datos con el RecyclerView
                    recyclerView.setAdapter(new ApplicantViewAdapter(
                            FeedApp.getInstance().applicantsDBH.getApplicants(filterText.getText().toString()),
                            (MainActivity)getActivity()));

                    // Realizar el onBindViewHolder del ViewAdapter sobre el RecyclerView
                    recyclerView.getAdapter().notifyDataSetChanged();

                    // Ocultar el TextView que indica que no hay contenido y mostrar el RecyclerView porque ha de
                    // haber contenido para poder mostrarlo...
                    emptyList.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    filterText.setVisibility(View.VISIBLE);
                }
                else {
                    emptyList.setText("Aún no hay información de candidatos.");
                    emptyList.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    filterText.setVisibility(View.GONE);
                }

                break;
            }
        }
    }
}
