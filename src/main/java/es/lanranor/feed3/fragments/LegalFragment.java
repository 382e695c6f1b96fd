/*
 * Shows a legal text bundled with the app as plain text in a WebView. The static fileName must be
 * set before the fragment is shown: onResume picks the title by whether it contains "use_conds",
 * and onCreateView reads the asset of that name plus ".txt" line by line as UTF-8.
 */
package es.lanranor.feed3.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.util.FeedApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

public class LegalFragment extends Fragment {
    public static String fileName;
    public View fragmentView;
    public WebView viewer;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).activityMenu.clear();
        ((MainActivity)getActivity()).updateActionBarTitle(fileName.contains("use_conds") ? "Condiciones de uso" : "Cesión de datos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_pdfviewer, container, false);

        viewer = fragmentView.findViewById(R.id.viewer);
        viewer.getSettings().setJavaScriptEnabled(true);

        Writer writer = new StringWriter();
        String line;

        try {
            InputStream file = FeedApp.context.getAssets().open(fileName + ".txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(file, "UTF-8"));
            while ((line = reader.readLine()) != null) {
                // Each line is written back with a newline, so the text keeps its line breaks.
                writer.write(line + "\n");
            }
            viewer.loadDataWithBaseURL("fake://not/needed", writer.toString(), "text/plain", "UTF-8", "");
            reader.close();
        } catch (IOException e) {
            // If the asset cannot be read, the error is only printed and the viewer stays blank.
            e.printStackTrace();
        }

        return fragmentView;
    }
}
