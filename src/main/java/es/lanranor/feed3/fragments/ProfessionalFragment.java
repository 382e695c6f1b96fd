/*
 * Shows one professional's details from the static professional field, which must be set before
 * the view is created because onCreateView reads it without a null check. Taps on the phone and
 * email rows are forwarded to MainActivity. A key listener on the root view puts back the
 * professionals list toolbar and title when back is pressed, while onResume clears the activity
 * menu and sets this screen's title, so the toolbar moves between the two screens through these
 * calls.
 */
package es.lanranor.feed3.fragments;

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
import es.lanranor.feed3.model.Professional;
import es.lanranor.feed3.util.FeedApp;

public class ProfessionalFragment extends Fragment {

    // Data attributes
    public static Professional professional;

    // UI references
    public View fragmentView;

    public ProfessionalFragment() { }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_professional, container, false);

        // Gest back button press event
        fragmentView.setFocusableInTouchMode(true);
        fragmentView.requestFocus();
        fragmentView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Acts only while the activity's fragment manager holds more than one fragment.
                if( getActivity().getSupportFragmentManager().getFragments().size() > 1 ) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        // Handle back button event

                        getActivity().getMenuInflater().inflate(R.menu.toolbar_professionals, ((MainActivity) getActivity()).activityMenu);
                        ((MainActivity)getActivity()).updateActionBarTitle("Profesionales");
                    }
                }
                // Returning false leaves the event unconsumed, so the activity's normal back
                // handling still runs after the toolbar is updated.
                return false;
            }
        } );

        // Without a URL the image view keeps whatever the layout gives it.
        if (professional.avatarUrl != null) {
            ImageView avatarImage = fragmentView.findViewById(R.id.avatarImage);
            Glide.with(FeedApp.context).load(professional.avatarUrl).into(avatarImage);
        }

        final TextView name = fragmentView.findViewById(R.id.name);
        name.setText(professional.getName());

        final TextView phone = fragmentView.findViewById(R.id.phone);
        phone.setText(professional.phone);
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first name is stored as the view's tag just before the view is passed to
                // contactByPhone, so the view carries both the number text and the name.
                phone.setTag(professional.firstname);
                ((MainActivity)getActivity()).contactByPhone(phone);
            }
        });

        final TextView email = fragmentView.findViewById(R.id.email);
        email.setText(professional.email);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the phone row: the tag carries the first name alongside the
                // address text.
                email.setTag(professional.firstname);
                ((MainActivity)getActivity()).contactByEmail(email);
            }
        });

        final TextView country = fragmentView.findViewById(R.id.country);
        country.setText(professional.country);

        final TextView age = fragmentView.findViewById(R.id.age);
        age.setText(professional.age);

        final TextView location = fragmentView.findViewById(R.id.location);
        location.setText(professional.location);

        final TextView job = fragmentView.findViewById(R.id.job);
        job.setText(professional.job);

        return fragmentView;
    }


    @Override
    public void onResume() {
        // Clearing the menu removes the list's toolbar actions while this screen is shown; the
        // back listener inflates them again.
        super.onResume();

        ((MainActivity)getActivity()).activityMenu.clear();
        ((MainActivity)getActivity()).updateActionBarIcon(true);
        ((MainActivity)getActivity()).updateActionBarTitle("Información del profesional");
    }


    @Override
    public void onPause() {
        super.onPause();
    }
}
