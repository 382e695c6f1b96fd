/*
 * Runs the app's single main screen. A side drawer, whose menu depends on the first letter of the
 * logged user id, swaps fragments in one content container, and the toolbar actions act on
 * whichever fragment is loaded. Scanner results drive four flows: a professional pass saved
 * locally, a login checked against the server, staff attendance logging, or a stand recording a
 * visitor contact. The shared state is FeedApp's loggedUserId and the "globals" preferences, which
 * login and logout write and inflateMenu reads to rebuild the drawer. Permission answers return
 * through onRequestPermissionsResult: code 27 for location, which feeds the map markers, and code
 * 72 for the plan.
 */
package es.lanranor.feed3.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import es.lanranor.feed3.R;
import es.lanranor.feed3.fragments.ApplicantFragment;
import es.lanranor.feed3.fragments.ApplicantOffersListFragment;
import es.lanranor.feed3.fragments.ApplicantsListFragment;
import es.lanranor.feed3.fragments.CredentialFragment;
import es.lanranor.feed3.fragments.LegalFragment;
import es.lanranor.feed3.fragments.LoginFragment;
import es.lanranor.feed3.fragments.OfferFragment;
import es.lanranor.feed3.fragments.OffersListFragment;
import es.lanranor.feed3.fragments.PDFViewerFragment;
import es.lanranor.feed3.fragments.PlanFragment;
import es.lanranor.feed3.fragments.PresentationFragment;
import es.lanranor.feed3.fragments.PresentationsListFragment;
import es.lanranor.feed3.fragments.ProfessionalFragment;
import es.lanranor.feed3.fragments.ProfessionalsListFragment;
import es.lanranor.feed3.fragments.StandFragment;
import es.lanranor.feed3.fragments.StandsListFragment;
import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.model.ApplicantScan;
import es.lanranor.feed3.model.Attendance;
import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.model.OfferApplication;
import es.lanranor.feed3.model.OfferSuggestion;
import es.lanranor.feed3.model.Professional;
import es.lanranor.feed3.model.Stand;
import es.lanranor.feed3.util.CaptureActivityAnyOrientation;
import es.lanranor.feed3.util.FeedApp;
import es.lanranor.feed3.util.FeedServerConnector;
import es.lanranor.feed3.util.FileUtils;
import es.lanranor.feed3.util.PostClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own drawer item listener and map-ready callback, so onNavigationItemSelected and
 * onMapReady are entered directly by the framework.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback {
    /**
     * These fragment fields are created once in onCreate and reused on every drawer selection, so
     * data assigned to them (presentation, stand, applicant) stays until overwritten;
     * offersListFragment is the only one replaced by a new instance on navigation.
     */
    public ApplicantFragment applicantFragment;
    public OffersListFragment offersListFragment;
    public OfferFragment offerFragment;
    public StandsListFragment standsListFragment;
    public StandFragment standFragment;
    public ProfessionalFragment professionalFragment;
    public CredentialFragment credentialFragment;
    public PresentationFragment presentationFragment;
    public ProfessionalsListFragment professionalsListFragment;
    public ApplicantOffersListFragment applicantOffersListFragment;
    /**
     * Set in onCreateOptionsMenu and null before it; the favourite toggles address its items by
     * position 0, 1 and 2, so those positions only mean something for the toolbar menu resource
     * currently inflated into it.
     */
    public Menu activityMenu;
    /**
     * Assigned in onMapReady; until then addFairMarker does nothing because it checks this for
     * null.
     */
    public GoogleMap googleMap;
    /**
     * Best cached fix picked by getLastKnownLocation, or null when permission is missing or no
     * enabled provider has a cached fix.
     */
    public Location actualLocation;
    public SupportMapFragment locationFragment;
    public PlanFragment planFragment;
    public LoginFragment loginFragment;
    public LegalFragment legalFragment;
    public ApplicantsListFragment applicantsListFragment;
    /**
     * True from onCreate until the first posted drawer selection in an opened session, which opens
     * the drawer once and clears it.
     */
    private Boolean firstOpen;
    public PresentationsListFragment presentationsListFragment;
    public DrawerLayout drawerView;
    /**
     * Created by login only when online; SaveAfineApplicantsTask only changes its message, so it
     * relies on login having shown it first.
     */
    private ProgressDialog loadingSpinner;
    public NavigationView navigationView;
    /**
     * While true the toolbar shows a back arrow, a drawer toggle that settles idle is treated as a
     * back press, and updateActionBarTitle pushes the outgoing title onto previousTitles.
     */
    private Boolean backIconShowed = false;
    /**
     * Stack of earlier toolbar titles: pushed when a new title is set while the back arrow shows,
     * popped when "back" is passed to updateActionBarTitle.
     */
    private List<String> previousTitles = new ArrayList<>();
    private boolean scannerOpen = false; // a scanner started by scanQRCode has not answered yet

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are not restored: each start makes its own below and shows the first
        // screen of the menu, and restored ones would lack the data that the activity hands them.
        super.onCreate(null);
        presentationsListFragment = new PresentationsListFragment();
        // The map fragment is a plain SupportMapFragment; its map is only requested with
        // getMapAsync when the location entry is chosen.
        locationFragment = new SupportMapFragment();
        planFragment = new PlanFragment();
        loginFragment = new LoginFragment();
        legalFragment = new LegalFragment();
        standFragment = new StandFragment();
        standsListFragment = new StandsListFragment();
        professionalFragment = new ProfessionalFragment();
        applicantFragment = new ApplicantFragment();
        professionalsListFragment = new ProfessionalsListFragment();
        applicantsListFragment = new ApplicantsListFragment();
        applicantOffersListFragment = new ApplicantOffersListFragment();
        presentationFragment = new PresentationFragment();
        offersListFragment = new OffersListFragment();
        offerFragment = new OfferFragment();
        credentialFragment = new CredentialFragment();
        firstOpen = true;

        // The layout must be set before the findViewById calls below, otherwise they return null.
        setContentView(R.layout.activity_main);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerView =  findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's navigation icon to the drawer; syncState makes the icon
        // match the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerView, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerView.addDrawerListener(toggle);
        toggle.syncState();
        drawerView.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                View currentView;
                // Hides the soft keyboard whenever the drawer opens; it needs a window token,
                // taken from the focused view, and when nothing has focus a freshly created View
                // gives the call a receiver.
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() == null) {
                    currentView = new View(FeedApp.context);
                } else {
                    currentView = getCurrentFocus();
                }
                inputMethodManager.hideSoftInputFromWindow(
                        currentView.getWindowToken(),
                        0);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // When the drawer settles while the back arrow shows, the tap on the arrow is
                // turned into a back step. The drawer is closed without animation first so
                // onBackPressed skips its close-drawer branch, then the previous title is restored
                // and the fragment is popped.
                if (newState == DrawerLayout.STATE_IDLE && backIconShowed) {
                    drawerView.closeDrawer(Gravity.START, false);
                    updateActionBarTitle("back");
                    onBackPressed();
                }
            }
        });
        navigationView =  findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        //If staff is logged (scanner mode), start scanning, unless a scanner is answering: then
        //onActivityResult opens the next one
        if (FeedApp.getInstance().isStaffSession() && !scannerOpen) {
            scanQRCode("Encuadra el pase de un asistente");
        }
    }

    @Override
    public void onBackPressed() {
        // A back press with the drawer open only closes it.
        if (drawerView.isDrawerOpen(GravityCompat.START)) {
            drawerView.closeDrawer(GravityCompat.START);
        } else {
            // This counts the fragments attached to the manager, not back-stack entries; the press
            // reaches the default handling only when more than one fragment is attached, so with
            // just the one screen set by replace the press is ignored and the activity stays open.
            int backStackEntryCount = getSupportFragmentManager().getFragments().size();
            if (backStackEntryCount > 1) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // The menu is kept so later actions can toggle its items; inflateMenu(0) rebuilds the
        // drawer for the current role and posts a selection of its first entry, which loads the
        // first screen.
        activityMenu = menu;
        inflateMenu(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Both export entries ask for confirmation first; only "Sí" builds the CSV file and opens
        // the share flow.
        if (id == R.id.professionalsExportCSV) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Exportar profesionales a CSV")
                    .setMessage("¿Deseas exportar el listado con todos los contactos de profesionales a un fichero?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Snackbar.make(drawerView, "Exportando profesionales a CSV", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                            exportProfessionalsToCSVFile();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
            return true;
        } else if (id == R.id.applicantsExportCSV) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Exportar candidatos a CSV")
                    .setMessage("¿Deseas exportar el listado con todos los contactos de candidatos a un fichero?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Snackbar.make(drawerView, "Exportando candidatos a CSV", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                            exportApplicantsToCSVFile();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
            return true;
        } else if (id == R.id.standsUpdate) {
            Snackbar.make(drawerView, "Actualizando empresas", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            // This branch and several below do not return true, so they continue to the superclass
            // call at the end of the method after their work is done.
            standsListFragment.updateStands();
        } else if (id == R.id.applicantPDFViewer) {
            Snackbar.make(drawerView, "Mostrando CV candidato", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            // Posting to the main looper lets the transaction run after this click is handled. The
            // viewer is added on top of the current screen under the back-stack name "pdf_viewer",
            // so back returns to the applicant, and it reads the static
            // ApplicantFragment.applicant, the same field myUserProfileNav assigns.
            Handler h = new Handler(FeedApp.context.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    PDFViewerFragment pdfViewerFragment = new PDFViewerFragment();
                    pdfViewerFragment.setCVUrlWithId(ApplicantFragment.applicant.id);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.fragmentLayoutContent, pdfViewerFragment, "pdf_viewer")
                            .addToBackStack("pdf_viewer")
                            .commit();
                }
            });
            
        } else if (id == R.id.presentationsNotifications) {
            showNotificationSelector();
        } else if (id == R.id.presentationNoFav) {
            //Menu toolbar
            activityMenu.getItem(0).setVisible(false);
            activityMenu.getItem(1).setVisible(true);
            //Click on icon
            presentationFragment.presentation.favourite = true;
            FeedApp.getInstance().presentationsDBH.add(presentationFragment.presentation);
        }
        else if (id == R.id.presentationFav) {
            //Menu toolbar
            activityMenu.getItem(0).setVisible(true);
            activityMenu.getItem(1).setVisible(false);
            //Click on icon
            presentationFragment.presentation.favourite = false;
            FeedApp.getInstance().presentationsDBH.add(presentationFragment.presentation);
        } else if (id == R.id.presentationsNoFav) {
            //Menu toolbar
            activityMenu.getItem(2).setVisible(true);
            activityMenu.getItem(1).setVisible(false);
            //Click on icon
            presentationsListFragment.onlyFavs = true;
            presentationsListFragment.updateList();
        }
        else if (id == R.id.presentationsFav) {
            //Menu toolbar
            activityMenu.getItem(1).setVisible(true);
            activityMenu.getItem(2).setVisible(false);
            //Click on icon
            presentationsListFragment.onlyFavs = false;
            presentationsListFragment.updateList();
        }
        else if (id == R.id.standEmail) {
            // The remaining count defaults to 10 when never stored, and the dialog shows the count
            // after this send, so a stored 10 reads "9 envíos"; this code does not change the
            // stored count.
            final SharedPreferences prefs = getSharedPreferences("globals", MODE_PRIVATE);
            int numEmails = prefs.getInt("numEmails", 10);
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("¿Quieres enviar tu CV a esta empresa?")
                    .setMessage("Te quedarían " + (numEmails - 1) + " envíos")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The send itself is delegated to PostClass, run as an AsyncTask with
                            // the "send_cv" action.
                            new PostClass("send_cv", MainActivity.this).execute();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
        } else if (id == R.id.planUpdate) {
            planFragment.refreshPlan();
            return true;
        } else if (id == R.id.applyToJob) {
            // The item is disabled at once to block repeated taps while the request runs; only the
            // error listener enables it again.
            item.setEnabled(false);
            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject result) {
                    try {
                        if (result.has("result") && !result.isNull("result")) {
                            // Both "OK" and "KO" count as an answered application and are saved;
                            // status is true only for "OK", so a "KO" reply stores an application
                            // with status false.
                            if ((result.getString("result").compareTo("OK") == 0) || (result.getString("result").compareTo("KO") == 0)) {
                                Snackbar.make(drawerView, "Has aplicado a la oferta", Snackbar.LENGTH_SHORT)
                                        .setAction("Action", null).show();
                                item.setEnabled(false);
                                OfferApplication offerApplication = new OfferApplication();
                                // The stand and offer come from offerFragment, so it must hold the
                                // offer currently displayed when this action is used.
                                offerApplication.standId = offerFragment.stand.id;
                                offerApplication.offerId = offerFragment.offer.id;
                                offerApplication.applicantId = FeedApp.getInstance().loggedUserId;
                                offerApplication.status = (result.getString("result").compareTo("OK") == 0);
                                offerApplication.updatedAt = Calendar.getInstance();
                                FeedApp.getInstance().offerApplicationsDBH.add(offerApplication);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            };

            // instantiate the error listener
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                // A failed request enables the item again so the user can retry.
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    item.setEnabled(true);
                    Snackbar.make(drawerView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }
            };

            // establish connection and make the request
            if (FeedApp.getInstance().isOnline()) {
                String query = "offer_application?stand_id=" + offerFragment.stand.id + "&offer_id=" + offerFragment.offer.id + "&applicant_id=" + FeedApp.getInstance().loggedUserId + "&platform=Android";
                System.out.println(query);
                FeedServerConnector.get(MainActivity.this).makeQuery(Request.Method.POST, true, query, null, responseListener, errorListener);
            } else {
                Snackbar.make(drawerView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
            return true;
        }

        // Unmatched items, and the branches above that do not return, end here with the superclass
        // result.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        String presentationId;

        // Each branch below only picks the fragment and sets any data on it; one replace at the
        // end shows it.
        Fragment fragmentToShow = null;
        if (id == R.id.scheduleNav) {
            //If we are in AddToMySchedule deploy Presentation Fragment for this presentation
            presentationId = getIntent().getStringExtra("presentationId");
            if (presentationId != null) {
                presentationFragment.presentation = FeedApp.getInstance().presentationsDBH.getPresentation(presentationId);
                fragmentToShow = presentationFragment;
            } else {
                fragmentToShow = presentationsListFragment;
            }

        } else if (id == R.id.locationNav) {
            // The position is refreshed before the map is requested so onMapReady can place the
            // user marker; without permission this starts the permission request and leaves the
            // position null until code 27 is answered. The toolbar menu is cleared because the map
            // screen has no actions.
            updateActualPosition();
            locationFragment.getMapAsync(this);
            fragmentToShow = locationFragment;
            activityMenu.clear();
            getSupportActionBar().setTitle("Cómo llegar");
        } else if (id == R.id.planNav) {
            fragmentToShow = planFragment;
        } else if (id == R.id.loginNav) {
            fragmentToShow = loginFragment;
        } else if (id == R.id.standsNav) {
            fragmentToShow = standsListFragment;
        } else if (id == R.id.professionalsNav) {
            fragmentToShow = professionalsListFragment;
        } else if (id == R.id.applicantsNav) {
            fragmentToShow = applicantsListFragment;
        } else if (id == R.id.myUserProfileNav) {
            // The first letter of the logged id selects the role: "s" opens the stand's own
            // profile and "w" the applicant's; inflateMenu also recognises "p".
            if (FeedApp.getInstance().loggedUserId.substring(0, 1).compareTo("s") == 0) {
                standFragment.stand = FeedApp.getInstance().standsDBH.getStand(FeedApp.getInstance().loggedUserId);
                fragmentToShow = standFragment;
            }  else if (FeedApp.getInstance().loggedUserId.substring(0, 1).compareTo("w") == 0) {
                applicantFragment.applicant = FeedApp.getInstance().applicantsDBH.getApplicant(FeedApp.getInstance().loggedUserId);
                fragmentToShow = applicantFragment;
            }
        } else if (id == R.id.legalNav) {
            fragmentToShow = legalFragment;
            legalFragment.fileName = "legal_texts";
        } else if (id == R.id.myCredential) {
            fragmentToShow = credentialFragment;
        } else if (id == R.id.myOffersNav) {
            if (FeedApp.getInstance().loggedUserId.substring(0, 1).compareTo("s") == 0) {
                // Unlike the other screens, the offers list is rebuilt on every visit and given
                // the logged stand loaded from standsDBH.
                offersListFragment = new OffersListFragment();
                offersListFragment.stand = FeedApp.getInstance().standsDBH.getStand(FeedApp.getInstance().loggedUserId);
                fragmentToShow = offersListFragment;
            } else if (FeedApp.getInstance().loggedUserId.substring(0, 1).compareTo("w") == 0) {
                fragmentToShow = applicantOffersListFragment;
            }
        } else if (id == R.id.exitNav) {
            // Logout removes the four session keys and commits synchronously, then sets
            // loggedUserId to a single space, whose first character matches none of "p", "w" or
            // "s", so inflateMenu loads the main drawer menu and posts a selection of its first
            // entry.
            final SharedPreferences globalsPrefs = getSharedPreferences("globals", MODE_PRIVATE);
            final SharedPreferences.Editor globalsEditor = globalsPrefs.edit();
            globalsEditor.remove("app_user");
            globalsEditor.remove("app_token");
            globalsEditor.remove("logged_user_id");
            globalsEditor.remove("staff");
            globalsEditor.commit();
            FeedApp.getInstance().loggedUserId = " ";
            inflateMenu(0);
            navigationView.getMenu().getItem(0).setChecked(true);
            fragmentToShow = presentationsListFragment;
        }

        // replace is not added to the back stack, so drawer screens never pile up; only screens
        // added with addToBackStack are popped by back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentLayoutContent, fragmentToShow).commit();

        DrawerLayout drawer =  findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // The my-location layer is enabled only after checking the fine-location permission,
        // because the Maps call requires it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);
        }
        addFairMarker();
    }

    /**
     * Frames the fair marker, plus the user's marker when a position is known, with LatLngBounds.
     * With the fair alone the padding is 200 px and zoom is capped at 17, since bounds around one
     * point would otherwise zoom in fully; with both markers the padding is 100 px and the cap is
     * 20. Both onMapReady and a granted location permission call it, and the null check covers a
     * grant before the map is ready.
     */
    public void addFairMarker() {
        if (googleMap != null) {
            int padding = 200;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng result = googleMap.addMarker(new MarkerOptions()
                    .title("VI Feria del Empleo en la Era Digital y Artificial Expo")
                    .snippet("La Nave, Calle Cifuentes, 5, 28021 Madrid")
                    .position(new LatLng(40.347936, -3.696290))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher))).getPosition();
            builder.include(result);
            if (actualLocation != null) {
                result = googleMap.addMarker(new MarkerOptions().
                        position(new LatLng(actualLocation.getLatitude(), actualLocation.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.empty))).getPosition();
                builder.include(result);
                padding = 100;
                googleMap.setMaxZoomPreference(20.0f);
            } else {
                googleMap.setMaxZoomPreference(17.0f);
            }
            LatLngBounds bounds = builder.build();
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,padding);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Rebuilds the drawer menu for the role given by the first letter of loggedUserId, which must
     * therefore be at least one character long. A negative itemToSelect only rebuilds the menu.
     * Otherwise the item is checked and its selection is posted to the main looper, so it runs
     * after the current callback ends, and in an opened session the first such run also opens the
     * drawer.
     */
    public void inflateMenu(int itemToSelect) {
        //Clean menu
        navigationView.getMenu().clear();
        if (FeedApp.getInstance().loggedUserId.substring(0, 1).compareTo("p") == 0) {
            navigationView.inflateMenu(R.menu.drawer_professional);
        } else if (FeedApp.getInstance().loggedUserId.substring(0, 1).compareTo("w") == 0) {
            navigationView.inflateMenu(R.menu.drawer_applicant);
        }  else if (FeedApp.getInstance().loggedUserId.substring(0, 1).compareTo("s") == 0) {
            navigationView.inflateMenu(R.menu.drawer_expositor);
        } else {
            navigationView.inflateMenu(R.menu.drawer_main);
        }
        if (itemToSelect >= 0) {
            navigationView.getMenu().getItem(itemToSelect).setChecked(true);
            Handler h = new Handler(FeedApp.context.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    onNavigationItemSelected(navigationView.getMenu().getItem(itemToSelect));
                    if (firstOpen && FeedApp.getInstance().isOpenedSession()) {
                        drawerView.openDrawer(Gravity.LEFT);
                        firstOpen = false;
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // The scanner has answered, so the flag is cleared and a later onStart may open a new one;
        // in staff mode the code below reopens it.
        scannerOpen = false;
        System.out.println("requestCode: " + requestCode);
        System.out.println("resultCode: " + resultCode);
        //Si se ha leído algo, está vacío si se canceló la lectura
        if(resultCode != RESULT_CANCELED){
            final String scanContent = scanResult.getContents();
            final String scanFormatCode = scanResult.getFormatName();
            System.out.println("scanFormatCode: " + scanFormatCode);

            // Only QR results are processed; a CODE_128 result from scanBarcode falls to the
            // invalid-pass message.
            if (scanFormatCode.compareTo("QR_CODE") == 0)  {
                // Without an open session a code starting with "p" is stored directly as the
                // logged professional with no server check, and any other code goes to login. A
                // staff session logs attendance, and any other session records a visitor contact
                // for the logged user.
                if (!FeedApp.getInstance().isOpenedSession()) { //If it's a professional pass or login to feed app
                    if (scanContent.substring(0, 1).compareTo("p") == 0) {
                        final SharedPreferences prefs = getSharedPreferences("globals", MODE_PRIVATE);
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("logged_user_id", scanContent);
                        editor.commit();
                        FeedApp.getInstance().loggedUserId = scanContent;
                        inflateMenu(0);
                        showAlertDialog("Entrada profesional", "Ahora tu acreditación está accesible desde el menú de la app.");
                    } else {
                        login(scanContent);
                    }
                } else if (FeedApp.getInstance().isStaffSession()) {
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // Attendance parses the scanned text; a ticket it cannot read carries the
                    // wrong-ticket string resource as visitorType and triggers a double buzz:
                    // start now, 200 ms on, 100 ms off, 200 ms on, no repeat.
                    final Attendance attendance = new Attendance(scanContent);
                    if (attendance.visitorType.compareTo(getString(R.string.wrong_assistance_ticket)) == 0) {
                        //Vibrate
                        if (v != null && v.hasVibrator()) {
                            v.vibrate(new long[]{0, 200, 100, 200}, -1);
                        }
                    } else {
                        //Vibrate
                        int vibrationMilliseconds = 100;
                        if (FeedApp.getInstance().attendanceDBH.add(attendance)) {
                            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                                public void onResponse(JSONObject result) {
                                    if (result.has("result") && !result.isNull("result")) {
                                        // The local attendance record is updated only when the
                                        // server's answer carries a non-null "result"; offline,
                                        // the record stays only as added locally.
                                        FeedApp.getInstance().attendanceDBH.update(attendance);
                                    }
                                }
                            };

                            // instantiate the error listener
                            Response.ErrorListener errorListener = new Response.ErrorListener() {
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                }
                            };

                            // establish connection and make the request
                            if (FeedApp.getInstance().isOnline()) {
                                String query = "attendance?staff_id=" + FeedApp.getInstance().loggedUserId + "&visitor_id=" + attendance.visitorId + "&visitor_type=" + attendance.visitorType + "&day=" + attendance.day;
                                FeedServerConnector.get(MainActivity.this).makeQuery(Request.Method.GET, false, query, null, responseListener, errorListener);
                            }
                        } else {
                            attendance.visitorType += " (escaneado ya hoy)";
                            vibrationMilliseconds = 200;
                        }
                        if (v != null && v.hasVibrator()) {
                            v.vibrate(vibrationMilliseconds);
                        }
                    }

                    // In staff mode the scanner is reopened after every scan, valid or not, and
                    // the prompt shows the outcome of this one, for example the visitor type with
                    // " (escaneado ya hoy)".
                    scanQRCode(attendance.visitorType);
                } else { //scan professional/applicant pass for company contact
                    // The server answers with the scanned visitor: an id starting with "w" is
                    // stored as an applicant, linked to the logged user by an ApplicantScan, and
                    // refreshes the applicants list; any other id is stored as a professional and
                    // refreshes the professionals list.
                    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject result) {
                            if (result.has("result") && !result.isNull("result")) {
                                try {
                                    if (result.has("visitor") && !result.isNull("visitor")) {
                                        JSONObject visitorObject = result.getJSONObject("visitor");
                                        if (visitorObject.getString("id").substring(0, 1).compareTo("w") == 0) {
                                            Applicant applicant = new Applicant(visitorObject);
                                            FeedApp.getInstance().applicantsDBH.add(applicant);
                                            ApplicantScan applicantScan = new ApplicantScan(FeedApp.getInstance().loggedUserId, applicant.id);
                                            FeedApp.getInstance().applicantScanDBH.add(applicantScan);
                                            applicantsListFragment.updateList();
                                        } else {
                                            Professional professional = new Professional(visitorObject);
                                            FeedApp.getInstance().professionalsDBH.add(professional);
                                            professionalsListFragment.refreshList();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };

                    // instantiate the error listener
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            Snackbar.make(drawerView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                        }
                    };

                    // establish connection and make the request
                    if (FeedApp.getInstance().isOnline()) {
                        // stand_id is the logged user id whatever its role, and the visitor id is
                        // the raw scanned text.
                        String query = "scan?stand_id=" + FeedApp.getInstance().loggedUserId + "&visitor_id=" + scanContent + "&platform=Android";
                        System.out.println(query);
                        FeedServerConnector.get(MainActivity.this).makeQuery(Request.Method.POST, true, query, null, responseListener, errorListener);
                    } else {
                        Snackbar.make(drawerView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                    }
                }
            } else {
                Snackbar.make(drawerView,
                        "El código no pertenece a un pase válido de candidato o expositor para FEED 2023",
                        Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            }
        }else{
            // A cancelled scan in staff mode reopens the scanner so the attendance loop continues.
            Snackbar.make(drawerView, "Código no leído", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            if (FeedApp.getInstance().isStaffSession())
                scanQRCode("Encuadra el pase de un asistente");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 27 is the location request made by getLastKnownLocation; code 72 belongs to the
        // plan screen and is answered by refreshing the plan.
        switch (requestCode) {
            case 27:
            case 72: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Location
                    if (requestCode == 27) {
                        // With permission now granted the cached position is read again and the
                        // markers are redrawn.
                        updateActualPosition();
                        addFairMarker();
                        // Summary
                    } else if (requestCode == 72) {
                        planFragment.refreshPlan();
                    }

                } else if (requestCode == 72) {
                    //Alert needed to save the plan
                    System.out.println("Alert needed to save the plan");
                }
                return;
            }
        }
    }

    /**
     * Parses a JSON array of applicants off the main thread and stores each through applicantsDBH,
     * then on the main thread dismisses the spinner and shows the legal confirmation for the given
     * visitor id.
     */
    public class SaveAfineApplicantsTask extends AsyncTask<Void,Void,Void> {
        private JSONArray jApplicants;
        private String visitorId;
        public SaveAfineApplicantsTask(JSONArray applicants, String visitorId) {
            jApplicants = applicants;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread and only changes the text of a spinner already
            // showing.
            loadingSpinner.setMessage("Guardando candidatos afines...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each entry has its own try, so a malformed one is logged and skipped while the rest
            // are still saved.
            for (int i=0; i < jApplicants.length(); i++) {
                try {
                    JSONObject visitorObject = jApplicants.getJSONObject(i);
                    Applicant applicant = new Applicant(visitorObject);
                    FeedApp.getInstance().applicantsDBH.add(applicant);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            loadingSpinner.dismiss();
            showLegalAlert(this.visitorId);
        }
    }

    /**
     * Asks the new user to confirm before the id becomes the session. "Sí" stores the id in the
     * preferences and in FeedApp and rebuilds the drawer on its first entry; login has already
     * saved app_user and app_token, but logged_user_id is set only here. The neutral button shows
     * the legal texts and "No" just closes, and neither of those stores the id.
     */
    public void showLegalAlert(final String visitorId) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Bienvenido")
                .setMessage("¿Confirmas que la entrada es la generada al registrarte en le web del evento y que aceptas la política de datos y privacidad de Ferias Norte?")
                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final SharedPreferences prefs = MainActivity.this.getSharedPreferences("globals", MODE_PRIVATE);
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("logged_user_id", visitorId);
                        editor.commit();
                        FeedApp.getInstance().loggedUserId = visitorId;
                        inflateMenu(0);
                        dialog.cancel();
                    }
                })
                .setNeutralButton("Ver textos legales", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        //Show legal information
                        Handler h = new Handler(FeedApp.context.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                LegalFragment legalFragment = new LegalFragment();
                                // Both cases load the same text file; only the toolbar title
                                // differs, depending on whether the id starts with "s" or "w".
                                if ((visitorId.substring(0,1).compareTo("s") ==0) || (visitorId.substring(0,1).compareTo("w") == 0)) {
                                    legalFragment.fileName = "legal_texts";
                                    getSupportActionBar().setTitle("CESIÓN DE DATOS");
                                } else {
                                    legalFragment.fileName = "legal_texts";
                                    getSupportActionBar().setTitle("CONDICIONES DE USO");
                                }
                                // The legal screen is added on top under the back-stack name
                                // "legal", so back returns to the previous screen.
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.fragmentLayoutContent, legalFragment, "legal")
                                        .addToBackStack("legal")
                                        .commit();
                            }
                        });
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Shows a dialog with a single "Ok" button that only closes it.
     */
    public void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * FileUtils writes the CSV and returns its path, which is turned into a shareable Uri; the
     * send intent is started directly, without a chooser.
     */
    public void exportProfessionalsToCSVFile() {
        Uri fileUri = FileUtils.getFileUri(new File(FileUtils.createProfessionalsCSVFile()));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Listado de profesionales FEED23");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("text/plain");

        startActivity(shareIntent);
    }

    public void exportApplicantsToCSVFile() {
        Uri fileUri = FileUtils.getFileUri(new File(FileUtils.createApplicantsCSVFile()));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Listado de candidatos FEED23");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("text/plain");

        startActivity(shareIntent);
    }

    /**
     * Opens the ZXing scanner for QR codes only, on camera 0, with no beep, with the scanned image
     * kept and the rotatable capture activity; the answer arrives in onActivityResult. The flag is
     * set so onStart does not open a second scanner meanwhile.
     */
    public void scanQRCode(String message) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt(message);
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
        scannerOpen = true;
    }

    /**
     * Same scanner set up for CODE_128, but it leaves scannerOpen unchanged, and its results are
     * rejected by onActivityResult, which accepts only QR codes.
     */
    public void scanBarcode(String message) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        ArrayList myList = new ArrayList();
        myList.add("CODE_128");
        integrator.setDesiredBarcodeFormats(myList);
        integrator.setPrompt(message);
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Returns the name of the top back-stack entry, such as "pdf_viewer" or "legal", or "unknown"
     * when the stack is empty; screens shown by replace never appear here.
     */
    public String currentScreen() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        String currentScreen = "unknown";
        if (backStackEntryCount > 0) {
            currentScreen = getSupportFragmentManager().getBackStackEntryAt(backStackEntryCount - 1).getName();
        }
        return currentScreen;
    }

    /**
     * The view's text is the number and its tag the name shown; ACTION_DIAL only opens the dialer
     * with the number filled in, it does not place the call. The single View parameter matches the
     * signature an android:onClick handler needs.
     */
    public void contactByPhone(View view) {
        final String phoneNumber = ((TextView) view).getText().toString();
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Contactar con " + view.getTag())
                .setMessage("¿Deseas llamar por teléfono a " + view.getTag() + " ahora?")
                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                        startActivity(intent);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Builds a mailto Uri from the view's text, fills in subject and body and lets the user choose
     * the mail app.
     */
    public void contactByEmail(View view) {
        final String emailAddress = ((TextView) view).getText().toString();
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Contactar con " + view.getTag())
                .setMessage("¿Deseas enviar un email a " + view.getTag() + " ahora?")
                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Con motivo de FEED23");
                        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" + "Email enviado desde la app FEED 2023.");
                        startActivity(Intent.createChooser(intent, "Enviar email"));
                        dialog.cancel();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Shows five audiences as checkboxes, mapped by position 0 to 4 onto five boolean preference
     * keys. The map holds the current choices while the dialog is open, and only "Ok" writes all
     * five back, so closing the dialog any other way discards changes; "Todas" is one more
     * independent flag.
     */
    public void showNotificationSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Notificarme las ponencias según su audiencia:");
        final String[] items = {"Mis favoritas", "Para candidatos", "Para profesionales", "Para emprendedores", "Todas"};
        final HashMap notificationsTypes = new HashMap();

        SharedPreferences globalsPrefs = getSharedPreferences("globals", MODE_PRIVATE);
        notificationsTypes.put(0, globalsPrefs.getBoolean("favouriteNotifications", false));
        notificationsTypes.put(1, globalsPrefs.getBoolean("candidateNotifications", false));
        notificationsTypes.put(2, globalsPrefs.getBoolean("professionalNotifications", false));
        notificationsTypes.put(3, globalsPrefs.getBoolean("entrepeneurNotifications", false));
        notificationsTypes.put(4, globalsPrefs.getBoolean("allNotifications", false));
        // The stored flags are unboxed into the array that sets the initial check marks.
        boolean[] checkings = new boolean[]{(Boolean) notificationsTypes.get(0), (Boolean) notificationsTypes.get(1), (Boolean) notificationsTypes.get(2), (Boolean) notificationsTypes.get(3), (Boolean) notificationsTypes.get(4)};

        builder.setMultiChoiceItems(items,
                checkings,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                        notificationsTypes.remove(which);
                        notificationsTypes.put(which, isChecked);
                    }
                });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Preferences opened by name are shared across the app, so FeedApp.context reaches
                // the same "globals" file the activity reads.
                SharedPreferences.Editor globalsEditor = FeedApp.context.getSharedPreferences("globals", MODE_PRIVATE).edit();
                globalsEditor.putBoolean("favouriteNotifications", (boolean) notificationsTypes.get(0));
                globalsEditor.putBoolean("candidateNotifications", (boolean) notificationsTypes.get(1));
                globalsEditor.putBoolean("professionalNotifications", (boolean) notificationsTypes.get(2));
                globalsEditor.putBoolean("entrepeneurNotifications", (boolean) notificationsTypes.get(3));
                globalsEditor.putBoolean("allNotifications", (boolean) notificationsTypes.get(4));
                globalsEditor.commit();
            }
        });

        builder.show();
    }

    /**
     * Returns the first visible fragment in the manager's list order, or null when none is
     * visible.
     */
    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Checks a scanned pass against the login endpoint with a new Volley queue. A non-null
     * "app_user" means the pass is valid: tokens are saved, then an id starting with "w" loads
     * applicant data and any other id loads stand data. Every path except a JSON error dismisses
     * the spinner shown when the request was queued.
     */
    public void login(final String visitorId) {
        // Only the scanned id changes between calls, and Uri.encode escapes it before it goes into
        // the query.
        String url = FeedApp.url("https://feed-api.example/wp-json/feed/v7/login?useremail=mobile@feed-api.example&userpass=YOUR_API_PASSWORD&userid=" + Uri.encode(visitorId));

        RequestQueue queue = Volley.newRequestQueue(FeedApp.context);
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("app_user") && !response.isNull("app_user")) {
                                Snackbar.make(drawerView, "Código de entrada correcto", Snackbar.LENGTH_SHORT)
                                        .setAction("Action", null).show();

                                SharedPreferences.Editor editor = getSharedPreferences("globals", MODE_PRIVATE).edit();
                                editor.putString("app_user", response.getString("app_user"));
                                editor.putString("app_token", response.getString("app_token"));
                                // Tokens are committed before the user data is parsed, so they
                                // stay saved even if parsing fails later.
                                editor.commit();
                                //We got correct login. Get user info, store it and show menu.
                                if (visitorId.substring(0, 1).compareTo("w") == 0) {
                                    //applicant
                                    JSONObject user = response.getJSONObject("user");
                                    Applicant applicant = new Applicant(user);
                                    FeedApp.getInstance().applicantsDBH.add(applicant);
                                    // Each suggested offer is saved, linked to the applicant by an
                                    // OfferSuggestion, and its embedded stand is saved when
                                    // present; one try covers the whole loop, so a malformed entry
                                    // stops the entries after it.
                                    if (user.has("offer_suggestions") && !user.isNull("offer_suggestions")) {
                                        try {
                                            JSONArray offerSuggestions = user.getJSONArray("offer_suggestions");
                                            JSONObject offerSuggestionJSON;
                                            Offer offer;
                                            Stand stand;
                                            OfferSuggestion offerSuggestion;
                                            for (int i = 0; i < offerSuggestions.length(); i++) {
                                                offerSuggestionJSON = offerSuggestions.getJSONObject(i);
                                                offer = new Offer(offerSuggestionJSON);
                                                FeedApp.getInstance().offersDBH.add(offer);
                                                offerSuggestion = new OfferSuggestion(offer, applicant.id);
                                                FeedApp.getInstance().offerSuggestionsDBH.add(offerSuggestion);
                                                if (offerSuggestionJSON.has("stand") && !offerSuggestionJSON.isNull("stand")) {
                                                    stand = new Stand(offerSuggestionJSON.getJSONObject("stand"));
                                                    FeedApp.getInstance().standsDBH.add(stand);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Applications are saved together with their embedded offer
                                    // and stand when present; again a single try covers the loop.
                                    if (user.has("offer_applications") && !user.isNull("offer_applications")) {
                                        try {
                                            JSONArray offerApplications = user.getJSONArray("offer_applications");
                                            JSONObject offerApplicationJSON;
                                            OfferApplication offerApplication;
                                            Offer offer;
                                            Stand stand;
                                            for (int i = 0; i < offerApplications.length(); i++) {
                                                offerApplicationJSON = offerApplications.getJSONObject(i);
                                                offerApplication = new OfferApplication(offerApplicationJSON);
                                                FeedApp.getInstance().offerApplicationsDBH.add(offerApplication);
                                                if (offerApplicationJSON.has("offer") && !offerApplicationJSON.isNull("offer")) {
                                                    offer = new Offer(offerApplicationJSON.getJSONObject("offer"));
                                                    FeedApp.getInstance().offersDBH.add(offer);
                                                }
                                                if (offerApplicationJSON.has("stand") && !offerApplicationJSON.isNull("stand")) {
                                                    stand = new Stand(offerApplicationJSON.getJSONObject("stand"));
                                                    FeedApp.getInstance().standsDBH.add(stand);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    loadingSpinner.dismiss();
                                    showLegalAlert(visitorId);
                                } else {
                                    //stand
                                    JSONObject user = response.getJSONObject("user");
                                    Stand stand = new Stand(user);
                                    //Set the update date one year back
                                    stand.updatedAt.add(Calendar.YEAR, -1);
                                    FeedApp.getInstance().standsDBH.add(stand);
                                    // One fixed stand id switches the device to attendance mode:
                                    // id and staff flag are stored at once, without the legal
                                    // confirmation, and the scanner opens immediately.
                                    if (stand.id.compareTo("s3af009a4dfde44dca5f8a023ab80aeb8") == 0) {
                                        //Staff stand: log in attendance registration mode
                                        editor.putString("logged_user_id", visitorId);
                                        editor.putBoolean("staff", true);
                                        editor.commit();
                                        FeedApp.getInstance().loggedUserId = visitorId;
                                        Snackbar.make(drawerView, "Modo 'Registro de asistencias'", Snackbar.LENGTH_SHORT)
                                                .setAction("Action", null).show();
                                        loadingSpinner.dismiss();
                                        scanQRCode("Encuadra el pase de un asistente");
                                    } else {
                                        //Get all stand info (offers, offer_applications, offer_applicants)
                                        try {
                                            // One try covers all three arrays, so a malformed
                                            // entry skips the rest of its array and the arrays
                                            // after it.
                                            if (user.has("offers") && !user.isNull("offers")) {
                                                JSONArray offers = user.getJSONArray("offers");
                                                JSONObject offerJSON;
                                                Offer offer;
                                                for (int i = 0; i < offers.length(); i++) {
                                                    offerJSON = offers.getJSONObject(i);
                                                    offer = new Offer(offerJSON);
                                                    FeedApp.getInstance().offersDBH.add(offer);
                                                }
                                            }
                                            if (user.has("offer_applications") && !user.isNull("offer_applications")) {
                                                JSONArray offerApplications = user.getJSONArray("offer_applications");
                                                JSONObject offerApplicationJSON;
                                                OfferApplication offerApplication;
                                                for (int i = 0; i < offerApplications.length(); i++) {
                                                    offerApplicationJSON = offerApplications.getJSONObject(i);
                                                    offerApplication = new OfferApplication(offerApplicationJSON);
                                                    FeedApp.getInstance().offerApplicationsDBH.add(offerApplication);
                                                }
                                            }
                                            if (user.has("offer_applicants") && !user.isNull("offer_applicants")) {
                                                JSONArray offerApplicants = user.getJSONArray("offer_applicants");
                                                Applicant applicant;
                                                for (int i = 0; i < offerApplicants.length(); i++) {
                                                    applicant = new Applicant(offerApplicants.getJSONObject(i));
                                                    FeedApp.getInstance().applicantsDBH.add(applicant);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        loadingSpinner.dismiss();
                                        // The confirmation uses the stand id returned by the
                                        // server, not the scanned text.
                                        showLegalAlert(stand.id);
                                    }
                                }
                            } else {
                                loadingSpinner.dismiss();
                                Snackbar.make(drawerView, "El código no pertenece a un pase de candidato o expositor válido para FEED 2023",
                                        Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or HTTP failure is reported with the same invalid-pass
                        // message as a rejected code.
                        loadingSpinner.dismiss();
                        Snackbar.make(drawerView, "El código no pertenece a un pase de candidato o expositor válido para FEED 2023",
                                Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
        );

        // The spinner is shown before queuing so the callbacks always have one to dismiss;
        // offline, no request is made.
        if (FeedApp.getInstance().isOnline()) {
            loadingSpinner = ProgressDialog.show(MainActivity.this, "", "Abriendo sesión", true);
            queue.add(getRequest);
        } else {
            Snackbar.make(drawerView, getString(R.string.connection_error_message), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Stores the flag that onDrawerStateChanged and updateActionBarTitle read, picks the back or
     * menu icon, and keeps the home icon enabled so the chosen one shows.
     */
    public void updateActionBarIcon(Boolean backIconShowed) {
        this.backIconShowed = backIconShowed;
        if (backIconShowed) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        } else {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * "back" pops the last saved title and requires previousTitles to be non-empty; any other text
     * pushes the current title only if the back arrow already shows. For example, with the arrow
     * showing on "Agenda", setting "Ponencia" stacks ["Agenda"]; "back" then restores "Agenda",
     * inflates the presentations toolbar menu, empties the stack and switches the icon to the
     * menu.
     */
    public void updateActionBarTitle(String actionBarTitle) {
        if (actionBarTitle.compareTo("back") == 0) {
            getSupportActionBar().setTitle(previousTitles.get(previousTitles.size() - 1));
            if (previousTitles.get(previousTitles.size() - 1).compareTo("Agenda") == 0) {
                activityMenu.clear();
                getMenuInflater().inflate(R.menu.toolbar_presentations, activityMenu);
            }
            previousTitles.remove(previousTitles.size() - 1);
            if (previousTitles.isEmpty()) {
                updateActionBarIcon(false);
            }
        } else {
            if (backIconShowed) {
                previousTitles.add(getSupportActionBar().getTitle().toString());
            }
            getSupportActionBar().setTitle(actionBarTitle);
        }
    }

    ///////////////////////////// LOCATION

    public void updateActualPosition() {
        // May start the permission flow, in which case the position stays null until code 27 is
        // answered.
        actualLocation = getLastKnownLocation();
    }

    /**
     * Reads only cached fixes from enabled providers and never asks for a fresh one. Without
     * permission it asks, through a rationale dialog when the system advises one, with code 27,
     * and returns null. With permission it keeps the fix with the smallest accuracy radius, so a
     * 25 m fix wins over a 40 m one.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager=(LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                showExplanation(getString(R.string.required_permission), getString(R.string.location_permission_info), Manifest.permission.ACCESS_FINE_LOCATION, 27);
            } else {
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 27);
            }
        } else {
            for (String provider : providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l != null && (bestLocation == null || (l.getAccuracy() < bestLocation.getAccuracy()))) {
                    bestLocation = l;
                }
            }
        }
        return bestLocation;
    }

    /**
     * The permission is requested only after the user taps OK; the dialog offers no other button.
     */
    private void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                requestPermission(permission,permissionRequestCode);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The answer comes back in onRequestPermissionsResult with the same request code.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permissionName}, permissionRequestCode);
    }
}
