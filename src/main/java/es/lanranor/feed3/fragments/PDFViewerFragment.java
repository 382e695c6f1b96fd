/*
 * Shows a remote PDF inside a WebView by loading an online document viewer page with the PDF
 * address as its url parameter. A title bar appears when a title is set, and a cancel button
 * finishes the host activity with RESULT_CANCELED. Before the view is created, callers must set
 * the address through one of the two setters and call setTitle with a non-null title, since
 * onCreateView reads both.
 */
package es.lanranor.feed3.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.lanranor.feed3.R;
import es.lanranor.feed3.util.FeedApp;

public class PDFViewerFragment extends Fragment {

    public View fragmentView;
    public WebView viewer;
    private String url;
    private String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_pdfviewer, container, false);

        viewer = fragmentView.findViewById(R.id.viewer);
        viewer.getSettings().setJavaScriptEnabled(true);
        // Returning false keeps every link inside this WebView instead of handing it to another
        // app.
        viewer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        viewer.getSettings().setLoadWithOverviewMode(true);
        viewer.getSettings().setUseWideViewPort(true);
        // Uri.encode escapes the PDF address so it fits as a single query parameter value.
        viewer.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));

        // TITLE
        if (!title.isEmpty()) {
            ((TextView)fragmentView.findViewById(R.id.title)).setText(title);
            // The title bar is made visible only for a non-empty title; otherwise it keeps its
            // layout visibility.
            fragmentView.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
        }

        fragmentView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        return fragmentView;
    }

    public void setCVUrlWithId(String candidateId) {
        // The candidate id becomes the PDF file name, and the address passes through FeedApp.url
        // before it is stored.
        url = FeedApp.url("https://events.example/wp-content/uploads/feed23_applicant_cvs/" + candidateId + ".pdf");
    }
    public void setPortfolioUrlWithId(String candidateId) {
        url = FeedApp.url("https://events.example/wp-content/uploads/feed23_applicant_portfolios/" + candidateId + ".pdf");
    }
    public void setTitle(String title) {
        this.title = title;
    }
}
