/*
 * Shows the details of one offer and of the stand that publishes it, and adapts the screen to the
 * role given by the first character of the logged user id. For "w" the company logo is loaded and
 * the offer menu is added in onResume, with its first item disabled once this offer has been
 * applied to. For "s" two buttons push the interested and suggested applicant lists on top of this
 * fragment. The offer and stand fields must be set before the view is built, and the user id must
 * not be empty, since every role check takes its first character.
 */
package es.lanranor.feed3.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.model.Stand;
import es.lanranor.feed3.util.FeedApp;

public class OfferFragment extends Fragment {
    public View fragmentView;
    public Offer offer;
    public Stand stand;

    public OfferFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_offer, container, false);

        fragmentView.setFocusableInTouchMode(true);
        fragmentView.requestFocus();
        // The back-key listener puts back the title, and for "w" clears the menu, of the list
        // screen that back returns to, only when another fragment sits below.
        fragmentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (getActivity().getSupportFragmentManager().getFragments().size() > 1 && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("w") == 0) {
                        ((MainActivity)getActivity()).activityMenu.clear();
                        ((MainActivity) getActivity()).updateActionBarTitle("Ofertas de empleo");
                    }
                    else {
                        ((MainActivity)getActivity()).updateActionBarTitle("Mis ofertas de trabajo");
                    }
                }
                // The key is not consumed, so the back stack still pops.
                return false;
            }
        });

        ImageView logo = fragmentView.findViewById(R.id.companyLogo);
        // The logo is shown only for "w" users and only when the stand has a logo URL; otherwise
        // its view is removed from the layout.
        if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("w") == 0 && stand.logoUrl != null) {
            Glide.with(FeedApp.context).load(stand.logoUrl).into(logo);
        }
        else {
            logo.setVisibility(View.GONE);
        }

        ((TextView) fragmentView.findViewById(R.id.company)).setText(stand.company);
        ((TextView) fragmentView.findViewById(R.id.title)).setText(offer.title);
        ((TextView) fragmentView.findViewById(R.id.location)).setText(offer.location);
        ((TextView) fragmentView.findViewById(R.id.positions)).setText(offer.positions + "");
        ((TextView) fragmentView.findViewById(R.id.functions)).setText(offer.functions);
        ((TextView) fragmentView.findViewById(R.id.requirements)).setText(offer.requirements);

        // The duration and salary rows are made visible only when the offer has them.
        if (offer.duration != null) {
            fragmentView.findViewById(R.id.durationContainer).setVisibility(View.VISIBLE);
            ((TextView) fragmentView.findViewById(R.id.duration)).setText(offer.duration);
        }

        if (offer.salary != null) {
            fragmentView.findViewById(R.id.salaryContainer).setVisibility(View.VISIBLE);
            ((TextView) fragmentView.findViewById(R.id.salary)).setText(offer.salary);
        }

        if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("s") == 0) {
            Button showInterestedApplicants = fragmentView.findViewById(R.id.showInterestedApplicants);
            showInterestedApplicants.setVisibility(View.VISIBLE);
            showInterestedApplicants.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    InterestedApplicantsListFragment applicantsListFragment = new InterestedApplicantsListFragment();
                    applicantsListFragment.offer = offer;
                    // The list is added over this fragment rather than replacing it, and put on
                    // the back stack, so back returns here and the back-key check finds more than
                    // one fragment.
                    fragmentManager.beginTransaction()
                            .add(R.id.fragmentLayoutContent, applicantsListFragment, "interested_applicants")
                            .addToBackStack("interested_applicants")
                            .commit();
                }
            });

            // The suggested list is opened the same way, under its own tag and back-stack name.
            Button showSuggestedApplicants = fragmentView.findViewById(R.id.showSuggestedApplicants);
            showSuggestedApplicants.setVisibility(View.VISIBLE);
            showSuggestedApplicants.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    SuggestedApplicantsListFragment applicantsListFragment = new SuggestedApplicantsListFragment();
                    applicantsListFragment.offer = offer;
                    fragmentManager.beginTransaction()
                            .add(R.id.fragmentLayoutContent, applicantsListFragment, "suggested_applicants")
                            .addToBackStack("suggested_applicants")
                            .commit();
                }
            });
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).activityMenu.clear();
        ((MainActivity) getActivity()).updateActionBarIcon(true);

        if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("w") == 0) {
            // Inflated after the clear above, so the menu holds only the offer actions and
            // getItem(0) is the first of them.
            getActivity().getMenuInflater().inflate(R.menu.toolbar_offer, ((MainActivity) getActivity()).activityMenu);
            if (FeedApp.getInstance().offerApplicationsDBH.isAppliedTo(offer.id)) {
                ((MainActivity) getActivity()).activityMenu.getItem(0).setEnabled(false);
            }
        }
        ((MainActivity)getActivity()).updateActionBarTitle("Detalle oferta");
        // Focus in touch mode is restored on resume because onPause turns it off; the null check
        // covers a resume before any view exists.
        if (fragmentView != null) {
            fragmentView.setFocusableInTouchMode(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turned off while paused; onResume sets it back.
        fragmentView.setFocusableInTouchMode(false);
    }
}
