/*
 * Shows the login screen. Its button asks the hosting MainActivity to start a QR scan of the pass,
 * and the activity handles the result. On each resume the fragment clears the activity's toolbar
 * menu and sets the bar title, so it only works when hosted by MainActivity; any other host makes
 * the casts fail.
 */
package es.lanranor.feed3.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;

/**
 * Log in by scanning the pass: the scan result reaches MainActivity.onActivityResult.
 */
public class LoginFragment extends Fragment {

    /**
     * Public so code outside the fragment, such as the tests, can reach the inflated layout; it
     * stays null until onCreateView runs.
     */
    public View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_login, container, false);
        fragmentView.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).scanQRCode("Encuadra tu pase de FEED 2023");
            }
        });
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).activityMenu.clear();
        ((MainActivity) getActivity()).updateActionBarTitle("Iniciar sesión");
    }
}
