/*
 * Shows the logged-in user's credential as a QR code generated from loggedUserId, and on resume
 * clears the activity's toolbar menu and sets its title.
 */
package es.lanranor.feed3.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.util.FeedApp;

public class CredentialFragment extends Fragment {
    public View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_credential, container, false);
        fragmentView.setFocusableInTouchMode(true);
        // Making the root view focusable in touch mode and taking focus keeps focus on this
        // fragment once it is shown.
        fragmentView.requestFocus();

        // Generar el QR de la acreditación a partir del id del usuario conectado
        ImageView qrImage = fragmentView.findViewById(R.id.qrImage);
        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            // The encoder returns a 400 by 400 pixel bitmap; if encoding throws, the exception is
            // printed and the ImageView is left without an image.
            Bitmap bitmap = barcodeEncoder.encodeBitmap(
                    FeedApp.getInstance().loggedUserId,
                    BarcodeFormat.QR_CODE,
                    400,
                    400);
            qrImage.setImageBitmap(bitmap);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        // Clearing the menu removes any toolbar actions left by the previous screen, since this
        // fragment inflates none of its own.
        super.onResume();
        ((MainActivity)getActivity()).activityMenu.clear();

        ((MainActivity)getActivity()).updateActionBarTitle("Mi acreditación");
    }
}
