/*
 * Sends one POST request to the feed endpoint off the UI thread and applies the reply to local
 * storage and views. The action string chosen at construction steers all three AsyncTask phases.
 * onPreExecute shows a progress message or snackbar. doInBackground builds a form body from the
 * action, the optional id and a stored user id, then reads the whole reply into httpResponse.
 * onPostExecute parses that reply as JSON for the guest and profile actions and saves it through
 * the database handlers.
 */
package es.lanranor.feed3.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.model.Professional;
import es.lanranor.feed3.sqlite.ApplicantDatabaseHandler;
import es.lanranor.feed3.sqlite.ProfessionalDatabaseHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String arguments passed to execute are never read. The Boolean result tells onPostExecute
 * whether a reply with status 200 was fully read.
 */
public class PostClass extends AsyncTask<String, Void, Boolean> {

    /**
     * Holds the reply body without line breaks, because readLine strips them before each append.
     * It is written on the background thread and read on the UI thread once that thread finishes.
     */
    private StringBuilder httpResponse;
    private TextView label;
    private String action;
    private String id;
    private RecyclerView recyclerView;
    private Boolean favourites;
    private String presentationsDay;
    private MainActivity activity;


    /**
     * Suits the profile actions, which use the activity as the snackbar anchor and to reach its
     * fragments. The label stays null here, so a get_guests run built this way skips its label
     * updates.
     */
    public PostClass(String action, MainActivity activity) {

        this.action = action;
        this.activity = activity;

    }

    public PostClass(String action, String id, MainActivity activity) {

        this.action = action;
        this.id = id;
        this.activity = activity;

    }

    /**
     * With only a label and no activity, only get_guests fits this constructor. The profile
     * actions would dereference the null activity.
     */
    public PostClass(final String action, TextView label) {

        this.action = action;
        this.label = label;

    }

    /**
     * Suits get_agenda or stands. onPreExecute hides recyclerView behind the label, and a
     * successful onPostExecute reverses that.
     */
    public PostClass(final String action, TextView label, RecyclerView recyclerView, String presentationsDay, MainActivity activity) {

        this.action = action;
        this.label = label;
        this.recyclerView = recyclerView;
        this.presentationsDay = presentationsDay;
        this.activity = activity;

    }

    public PostClass(final String action, final TextView label, RecyclerView recyclerView, Boolean favourites, MainActivity activity) {

        this.action = action;
        this.label = label;
        this.recyclerView = recyclerView;
        this.favourites = favourites;
        this.activity = activity;

    }


    @Override
    protected void onPreExecute() {

        // compareTo returning 0 means exact string equality. Only get_guests checks label for
        // null; the agenda and stands branches assume a label and list were given.
        if (this.action.compareTo("get_guests")==0) { if(this.label!=null) {this.label.setText("Actualizando invitados...");} }
        else if (this.action.compareTo("get_agenda")==0){
            this.label.setText("Actualizando agenda...");
            this.label.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        }
        else if (this.action.compareTo("stands")==0){
            this.label.setText("Actualizando empresas...");
            this.label.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        }
        else if (this.action.compareTo("get_candidate_data")==0
                || this.action.compareTo("get_professional_data")==0){

            Snackbar.make(this.activity.drawerView, "Actualizando información de perfil", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }

    }

    @Override
    protected Boolean doInBackground(String... params) {

        // When offline, nothing is sent and httpResponse stays null. onPostExecute reads it only
        // when the result is true.
        if (FeedApp.getInstance().isOnline()) {

            try {

                URL url = new URL(FeedApp.url("https://events.example/wp-json/feed/v7/"));

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");

                con.setDoOutput(true);

                //Send request
                String urlParameters = "action=" + this.action;

                if (this.id != null) {

                    // With id 12 and a stored userId of 5, the body becomes
                    // action=get_candidate_info_and_count&candidate_id=12&stand_id=5. If no userId
                    // was saved, the text empty is sent as stand_id.
                    if (action.compareTo("get_candidate_info_and_count")==0) {

                        SharedPreferences preferences = FeedApp.context.getSharedPreferences("globals", Context.MODE_PRIVATE);
                        String standId = preferences.getString("userId","empty");

                        urlParameters += "&candidate_id=" + this.id + "&stand_id=" + standId;

                    }

                    else if (action.compareTo("get_professional_info_and_count")==0) {

                        SharedPreferences preferences = FeedApp.context.getSharedPreferences("globals", Context.MODE_PRIVATE);
                        String standId = preferences.getString("userId","empty");

                        urlParameters += "&professional_id=" + this.id + "&stand_id=" + standId;

                    }

                    else {
                        urlParameters += "&id=" + this.id;
                    }

                }

                // The body must be written and the stream closed before getResponseCode, which
                // waits for the server's answer.
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                int responseCode = con.getResponseCode();
                System.out.println("Response Code : " + responseCode);

                // The body is read before the status is checked. For error statuses,
                // HttpURLConnection's getInputStream throws, which falls into the IOException
                // branch and returns false.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                this.httpResponse = new StringBuilder();

                while ((inputLine = in.readLine()) != null) this.httpResponse.append(inputLine);

                in.close();

                // Any other code that still delivers a body returns false, so onPostExecute
                // discards text that was already read.
                if (responseCode==HttpURLConnection.HTTP_OK) {

                    return true;

                }

                else { return false; }

            } catch (MalformedURLException e) {

                e.printStackTrace();
                return false;

            } catch (IOException e) {

                e.printStackTrace();
                return false;

            }

        } else { return false; }

    }


    @Override
    protected void onPostExecute(Boolean result) {

        if (result) {

            System.out.println(this.httpResponse);

            try {

                if (this.action.compareTo("get_guests")==0) {

                    ProfessionalDatabaseHandler database = new ProfessionalDatabaseHandler();
                    // For a reply array of three objects, three Professionals are added and the
                    // label reads "3 invitados registrados". If one element fails to parse, the
                    // catch below ends the loop, and the earlier elements stay stored.
                    JSONArray json = new JSONArray(this.httpResponse.toString());

                    for (int i = 0; i < json.length(); i++) {

                        Professional professional = new Professional(json.getJSONObject(i));
                        database.add(professional);

                    }

                    if (label!=null) { this.label.setText(json.length() + " invitados registrados"); }

                }

                else if (action.compareTo("get_professional_data")==0) {

                    JSONObject json = new JSONObject(this.httpResponse.toString());

                    ProfessionalDatabaseHandler database = new ProfessionalDatabaseHandler();
                    Professional professional = new Professional(json);
                    database.add(professional);

                    // The fragment receives the same object that was just saved to the database.
                    this.activity.professionalFragment.professional = professional;

                    System.out.println(json.toString());

                }

                else if (action.compareTo("get_candidate_data")==0) {

                    JSONObject json = new JSONObject(this.httpResponse.toString());

                    ApplicantDatabaseHandler database = new ApplicantDatabaseHandler();
                    Applicant applicant = new Applicant(json);
                    database.add(applicant);

                    System.out.println(json.toString());

                    this.activity.applicantFragment.applicant = applicant;

                }

                else if (action.compareTo("get_agenda")==0 || action.compareTo("stands")==0) {

                    // The reply is not read: the list that onPreExecute hid is shown again.
                    this.label.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);

                }

            }

            catch (Exception e) { e.printStackTrace(); }

        }

        else { if(this.label!=null) { label.setText("¡sin conexión a Internet!"); } }

    }

}
