/*
 * Shows the details of one talk taken from the static `presentation`, which must be set before the
 * view is created and is read again in onResume. The image, time, audience and description are
 * shown or filled only when non-null, and their containers are made visible only then. onResume
 * installs the detail toolbar menu and shows the item matching the favourite state; onPause resets
 * the action bar icon. A back-key listener restores the agenda menu and title.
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
import es.lanranor.feed3.model.Presentation;

public class PresentationFragment extends Fragment {

    public View fragmentView;
    /**
     * Static, so it is shared by every instance: setting it for a new detail replaces what any
     * other instance reads.
     */
    public static Presentation presentation;

    public PresentationFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_presentation, container, false);
        fragmentView.setFocusableInTouchMode(true);
        fragmentView.requestFocus();
        fragmentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, android.view.KeyEvent event ) {
                // Only when more than one fragment is attached and on the back key's down event.
                // It puts back the list screen's menu and the "Agenda" title. Returning false lets
                // the back press continue normally.
                if ( getActivity().getSupportFragmentManager().getFragments().size() > 1 )
                    if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) ) {
                        ((MainActivity)getActivity()).activityMenu.clear();
                        getActivity().getMenuInflater().inflate(R.menu.toolbar_presentations, ((MainActivity)getActivity()).activityMenu);
                        ((MainActivity)getActivity()).updateActionBarTitle("Agenda");

                    }
                return false;
            }
        });

        // Glide loads the image asynchronously, tied to the fragment view. The image view is made
        // visible only when there is an image.
        if (presentation.image!=null) {

            ImageView logoImage = fragmentView.findViewById(R.id.logoImage);
            logoImage.setVisibility(View.VISIBLE);

            Glide.with(fragmentView).load(presentation.image).into(logoImage);
        }

        ((TextView)fragmentView.findViewById(R.id.date)).setText(presentation.date + " de noviembre");
        // The date above is the stored day followed by the month text, so "27" shows as "27 de
        // noviembre". The time container stays hidden unless a time is set.
        if (presentation.time!=null) {
            fragmentView.findViewById(R.id.timeContainer).setVisibility(View.VISIBLE);
            ((TextView)fragmentView.findViewById(R.id.time)).setText(presentation.time);
        }
        ((TextView)fragmentView.findViewById(R.id.room)).setText(presentation.room);
        ((TextView)fragmentView.findViewById(R.id.title)).setText(presentation.title);
        ((TextView)fragmentView.findViewById(R.id.company)).setText(presentation.company);

        ((TextView)fragmentView.findViewById(R.id.speakers)).setText(presentation.speakers);
        if (presentation.audience!=null) {
            fragmentView.findViewById(R.id.audienceContainer).setVisibility(View.VISIBLE);
            ((TextView)fragmentView.findViewById(R.id.audience)).setText(presentation.audience);
        }

        // With no description, the text view keeps its layout text.
        if (presentation.description!=null)
            ((TextView)fragmentView.findViewById(R.id.description)).setText(presentation.description);

        return fragmentView;
    }
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).activityMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.toolbar_presentation, ((MainActivity)getActivity()).activityMenu);
        // Relies on the order of items in toolbar_presentation. For a favourite, item 0 is hidden
        // and item 1 shown; otherwise both keep their inflated visibility.
        if (presentation.isFavourite()) {
            ((MainActivity)getActivity()).activityMenu.getItem(0).setVisible(false);
            ((MainActivity)getActivity()).activityMenu.getItem(1).setVisible(true);
        }
        ((MainActivity)getActivity()).updateActionBarIcon(true);
        ((MainActivity)getActivity()).updateActionBarTitle("Detalle ponencia");
    }
    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity)getActivity()).updateActionBarIcon(false);
    }

}
