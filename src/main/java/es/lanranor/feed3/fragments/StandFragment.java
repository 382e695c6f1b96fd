/*
 * Shows the stand held in the stand field: logo, company name, offer count and contact data. The
 * field must be set before the view is created, because onCreateView reads it directly.
 */
package es.lanranor.feed3.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.model.Stand;
import es.lanranor.feed3.util.FeedApp;

public class StandFragment extends Fragment {

    // Data attributes
    public Stand stand;

    // UI references
    public View fragmentView;


    public StandFragment() {}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_stand, container, false);

        ImageView companyLogo = fragmentView.findViewById(R.id.companyLogo);
        // With no logo URL, the image view is removed from the layout instead of being left empty.
        if (stand.logoUrl != null) {
            Glide.with(FeedApp.context).load(stand.logoUrl).into(companyLogo);
        } else {
            companyLogo.setVisibility(View.GONE);}

        TextView company = fragmentView.findViewById(R.id.company);
        company.setText(stand.company);

        TextView numOffers = fragmentView.findViewById(R.id.numOffers);
        // Zero offers shows "Ninguna", and any other count is shown as its decimal text, so 3
        // becomes "3". Appending "" makes a String, which keeps setText(int) from treating the
        // number as a resource id.
        numOffers.setText(stand.numOffers == 0 ? "Ninguna" : stand.numOffers + "");

        TextView contactName = fragmentView.findViewById(R.id.contactName);
        contactName.setText(stand.contactName);

        TextView contactPhone = fragmentView.findViewById(R.id.contactPhone);
        contactPhone.setText(stand.contactPhone);

        TextView contactEmail = fragmentView.findViewById(R.id.contactEmail);
        contactEmail.setText(stand.contactEmail);

        return fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).activityMenu.clear();
        ((MainActivity)getActivity()).updateActionBarTitle("Mi perfil");
    }


    @Override
    public void onPause() {
        super.onPause();
    }
}
