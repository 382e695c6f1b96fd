/*
 * Shows the details of the applicant held in the static applicant field. onCreateView fills the
 * layout's labels and hides the header, CV and portfolio entries when their data is absent. It
 * also wires taps to open PDFViewerActivity, or to hand the phone and email labels to
 * MainActivity. A key listener on the root view resets the activity menu and action bar title on
 * back presses while more than one fragment is present. onResume sets the title again, chosen by
 * the first character of the logged user's id. The applicant must be assigned before the view is
 * created.
 */
package es.lanranor.feed3.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.activities.PDFViewerActivity;
import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.util.FeedApp;

public class ApplicantFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shows the same applicant. It is read again inside
     * each click handler, so reassigning it changes what a later tap sends.
     */
    static public Applicant applicant;

    public View fragmentView;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        fragmentView = inflater.inflate(R.layout.fragment_applicant, container, false);

        // The root view must be focusable in touch mode and hold focus; otherwise its key listener
        // receives no key events and the back handling below never runs.
        fragmentView.setFocusableInTouchMode(true);
        fragmentView.requestFocus();
        fragmentView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Acts only on the down event of the back key, and only when the fragment manager
                // lists more than one fragment.
                if( (getActivity().getSupportFragmentManager().getFragments().size() > 1) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) ) {
                    //works on back press.
                    ((MainActivity) getActivity()).activityMenu.clear();

                    // If the fifth navigation item (index 4) is checked, the toolbar_applicants
                    // menu is inflated and the title becomes "Candidatos". Otherwise the menu
                    // stays cleared and the title becomes "Candidatos interesados".
                    if( ((MainActivity) getActivity()).navigationView.getMenu().getItem(4).isChecked() ) {
                        // Inflating the menu
                        getActivity().getMenuInflater().inflate(R.menu.toolbar_applicants, ((MainActivity)getActivity()).activityMenu);

                        // Updating the action bar title
                        ((MainActivity) getActivity()).updateActionBarTitle( "Candidatos" );
                    }
                    else {
                        // Updating the action bar title
                        ((MainActivity) getActivity()).updateActionBarTitle( "Candidatos interesados" );
                    }
                }

                // Returning false leaves the event unconsumed, so the back press still goes on to
                // its normal handling after the menu and title are reset.
                return false;
            }
        });

        // The portfolio counts as absent for null, "null", "" or "0".
        boolean noPorfolio = (applicant.porfolio == null) || (applicant.porfolio.compareTo("null")==0) || (applicant.porfolio.compareTo("")==0) || (applicant.porfolio.compareTo("0")==0);

        // The header is hidden only when all three are missing: no avatar (null or the text
        // "null"), no CV and no portfolio. Any one of them keeps it shown.
        if(     ((applicant.avatarUrl == null) || (applicant.avatarUrl.compareTo("null")==0)) &&
                !applicant.cv &&
                noPorfolio ) {
            fragmentView.findViewById(R.id.header).setVisibility(View.GONE);
        }

        if(applicant.avatarUrl != null) {
            final ImageView imageView = fragmentView.findViewById(R.id.avatarImage);
            Glide.with(FeedApp.context).load(applicant.avatarUrl).into(imageView);
        }

        // Each document button either disappears or opens PDFViewerActivity with the same id and
        // name extras. IS_CV true asks for the CV here, and false below asks for the portfolio.
        if (!applicant.cv)
            fragmentView.findViewById(R.id.cv).setVisibility(View.GONE);
        else
            fragmentView.findViewById(R.id.cv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PDFViewerActivity.class);
                    intent.putExtra("APPLICANT_ID", applicant.id);
                    intent.putExtra("APPLICANT_NAME", applicant.getName());
                    intent.putExtra("IS_CV", true);
                    startActivity(intent);
                }
            });

        if (noPorfolio)
            fragmentView.findViewById(R.id.porfolio).setVisibility(View.GONE);
        else
            fragmentView.findViewById(R.id.porfolio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PDFViewerActivity.class);
                    intent.putExtra("APPLICANT_ID", applicant.id);
                    intent.putExtra("APPLICANT_NAME", applicant.getName());
                    intent.putExtra("IS_CV", false);
                    startActivity(intent);
                }
            });

        ((TextView) fragmentView.findViewById(R.id.name)).setText(applicant.getName());
        ((TextView) fragmentView.findViewById(R.id.type)).setText(applicant.visitorType);

        final TextView phoneLabel = fragmentView.findViewById(R.id.phone);
        phoneLabel.setText(applicant.phone);
        phoneLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first name reaches MainActivity on the label's tag, set at tap time from the
                // current applicant.
                phoneLabel.setTag(applicant.firstname);
                ((MainActivity) getActivity()).contactByPhone(phoneLabel);
            }
        });

        final TextView emailLabel = fragmentView.findViewById(R.id.email);
        emailLabel.setText(applicant.email);
        emailLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailLabel.setTag(applicant.firstname);
                ((MainActivity) getActivity()).contactByEmail(emailLabel);
            }
        });
        ((TextView) fragmentView.findViewById(R.id.country)).setText(applicant.country);
        ((TextView) fragmentView.findViewById(R.id.age)).setText(applicant.age);
        ((TextView) fragmentView.findViewById(R.id.location)).setText(applicant.location);
        ((TextView) fragmentView.findViewById(R.id.wishedLocation)).setText(applicant.wishedLocation);
        ((TextView) fragmentView.findViewById(R.id.traveling)).setText(applicant.traveling);
        ((TextView) fragmentView.findViewById(R.id.drivingLicence)).setText(applicant.drivingLicence);
        ((TextView) fragmentView.findViewById(R.id.studies)).setText(applicant.studies);
        ((TextView) fragmentView.findViewById(R.id.idioms)).setText(applicant.idioms);
        ((TextView) fragmentView.findViewById(R.id.experienceYears)).setText(applicant.experienceYears);
        ((TextView) fragmentView.findViewById(R.id.lastJob)).setText(applicant.lastJob);
        ((TextView) fragmentView.findViewById(R.id.freelance)).setText(applicant.freelance);

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).activityMenu.clear();

        // A logged user id starting with "w" gets the "Mi perfil" title without the icon change.
        // Any other id gets updateActionBarIcon(true) and the applicant-information title.
        if(FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("w") == 0) {
            ((MainActivity) getActivity()).updateActionBarTitle( "Mi perfil" );
        }
        else {
            ((MainActivity) getActivity()).updateActionBarIcon( true );
            ((MainActivity) getActivity()).updateActionBarTitle( "Información del candidato" );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
