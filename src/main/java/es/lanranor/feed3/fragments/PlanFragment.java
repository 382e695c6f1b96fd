/*
 * Displays the stand layout plan in an ImageView. It uses the downloaded local copy named "plano"
 * when FileUtils reports one, and otherwise the bundled drawable. refreshPlan starts
 * DownloadImageTask, which fetches the image on a background thread and, on success, reloads the
 * view from the local copy on the UI thread. rotatePlanLeft turns the shown image, and onResume
 * installs the plan toolbar menu and title.
 */
package es.lanranor.feed3.fragments;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.util.FeedApp;
import es.lanranor.feed3.util.FileUtils;

public class PlanFragment extends Fragment {

    public View fragmentView;
    public ImageView planTouchImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_plan, container, false);
        planTouchImageView = fragmentView.findViewById(R.id.planTouchImageView);

        if (FileUtils.isPlanDownloaded())
            planTouchImageView.setImageBitmap(FileUtils.decodeImageFromLocalFile("plano", FileUtils.screenWidth()));
        else
            planTouchImageView.setImageDrawable(getResources().getDrawable(R.drawable.plano));

        return fragmentView;
    }
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).activityMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.toolbar_plan, ((MainActivity)getActivity()).activityMenu);
        ((MainActivity)getActivity()).updateActionBarTitle("Organización de stands");
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    public void rotatePlanLeft() {

        Matrix rotatedMatrix = new Matrix();
        planTouchImageView.setScaleType(ImageView.ScaleType.MATRIX);
        // Rotates 270 degrees about the drawable's centre; for an 800x600 drawable the pivot is
        // (400,300). The matrix is new on each call, so repeated calls set the same rotation
        // rather than adding to it. MATRIX scale type is needed for setImageMatrix to take effect.
        rotatedMatrix.postRotate(270, planTouchImageView.getDrawable().getBounds().width()/2, planTouchImageView.getDrawable().getBounds().height()/2);
        planTouchImageView.setImageMatrix(rotatedMatrix);
    }

    public void refreshPlan() {
        // Every call starts a new task; AsyncTask instances cannot be executed twice.
        new DownloadImageTask().execute();
    }

    // Inner class for downloading the plan bitmap from network
    public class DownloadImageTask extends AsyncTask<Void, Void, Boolean> {

        private Bitmap result = null;

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the download and needs the fragment attached to a
            // MainActivity for drawerView.
            Snackbar.make( ((MainActivity)getActivity()).drawerView, "Descargando última versión del plano", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // True when the download worked. onPostExecute then re-reads the local "plano" file
            // instead of using `result`.
            result = FileUtils.decodeFullImageFromUrl("plano", FeedApp.url("https://events.example/wp-content/uploads/map/plano.jpg"));

            return result != null;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // On success the view is reloaded from the local file at screen width rather than from
            // the full decoded bitmap. The failure snackbar is shown only while the fragment is
            // added.
            if (success)
                planTouchImageView.setImageBitmap(FileUtils.decodeImageFromLocalFile("plano", FileUtils.screenWidth()));
            else if (isAdded())
                Snackbar.make( ((MainActivity)getActivity()).drawerView, getString(R.string.connection_error_message), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }
}
