/*
 * Shows a web page whose address arrives in the hosting activity's intent extra "WEB_LINK", inside
 * an embedded WebView with back, forward and cancel buttons. onCreateView normalises the address,
 * configures the WebView, calls initWebView to attach the clients, then loads the page, sending
 * any address containing ".pdf" to an online document viewer. The WebViewClient refreshes the back
 * and forward buttons on every page start, finish and error, while the inner WebChromeClient
 * drives the progress bar and swaps in a fullscreen custom view. The fragment's fields are shared
 * between the fragment and both clients.
 */
package es.lanranor.feed3.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import es.lanranor.feed3.R;

import java.net.URISyntaxException;

/**
 * Both clients are created in initWebView and read the view fields set in onCreateView, so those
 * fields must be assigned before any page loads.
 */
public class BrowserFragment extends Fragment {

    private Button forwardButton;
    private Button backwardButton;
    public WebView webView;
    /**
     * Holds the view a page asks to show fullscreen (for example a video); it is filled and
     * emptied only by MyWebChromeClient.
     */
    private FrameLayout fullScreenViewContainer;
    private String url = "";
    private ProgressBar loadingIndicator;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Obtener el URL a mostrar en el WebView
        url = getActivity().getIntent().getStringExtra("WEB_LINK");

        if(!url.contains("http")) {
            url = "http://" + url;
        }

        View view = inflater.inflate(R.layout.fragment_browser, container, false);

        fullScreenViewContainer = view.findViewById(R.id.fullScreenViewContainer);

        // Progress Bar
        loadingIndicator = view.findViewById(R.id.loadingIndicator);

        // Control Buttons
        backwardButton = view.findViewById(R.id.backwardButton);
        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        forwardButton = view.findViewById(R.id.forwardButton);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forward();
            }
        });

        // Web View
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Needed for local storage
        webView.getSettings().setDomStorageEnabled(true);
        // Makes web displayed in Fullscreen
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);



        // Settings from here on, together with clearing the cache in initWebView, mean every visit
        // fetches content afresh while keeping form data and accepting third-party cookies for
        // this WebView.
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // The clients must be attached before loadUrl, or the first page's progress and start and
        // finish callbacks would not reach the progress bar and the navigation buttons.
        initWebView();

        // Si es un link a PDF, enviarlo al visor de Google Docs para que lo visualice
        String urlToLoad = url.contains(".pdf") ? "https://docs.google.com/viewer?url=" + Uri.encode(url) : url;

        // When the address contains ".pdf", it is percent-encoded with Uri.encode and passed as
        // the viewer's "url" query parameter; otherwise the address is loaded unchanged.
        webView.loadUrl(urlToLoad);

        // Botón cancelar
        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity reports RESULT_CANCELED to whichever activity started it
                // for a result, then closes.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Clearing history here means canGoBack is false for the first page, so the back button starts
     * disabled.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initWebView() {
        webView.setWebChromeClient(new MyWebChromeClient(getActivity()));

        // Navigation history changes when a page starts, finishes or fails, so each of these
        // callbacks refreshes the buttons.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                updateNavigationButtons();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An intent: link with an http(s) browser_fallback_url opens the fallback instead.
                // Without one, or when parsing fails, the intent URL itself is passed to loadUrl.
                if(url.startsWith("intent:")) {
                    Intent intent = null;
                    try {
                        // Parses the intent: syntax, including extras encoded in the URI, from
                        // which the fallback address is read.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Try to go to the fallback url right away
                        String fallbackUrl = intent.getStringExtra(
                                "browser_fallback_url");
                        // isNetworkUrl accepts only http and https addresses, so a fallback with
                        // any other scheme is ignored.
                        if (fallbackUrl != null && URLUtil.isNetworkUrl(fallbackUrl)) {
                            webView.loadUrl(fallbackUrl);
                            return true;
                        }
                    } catch (URISyntaxException e) {
                    }
                }
                System.out.println("urlToLoad: " + url);
                webView.loadUrl(url);
                // The url is always loaded in this same WebView
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                updateNavigationButtons();
            }

            @Override
            public void onReceivedError(WebView actualView, WebResourceRequest failingRequest,
                                        WebResourceError error) {
                super.onReceivedError(actualView, failingRequest, error);
                updateNavigationButtons();
            }
        };

        webView.setWebViewClient(webViewClient);

        webView.clearCache(true);
        webView.clearHistory();

        // Needed for HTML5 canvas
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * A disabled button is drawn at half opacity so the user sees there is no page to move to in
     * that direction.
     */
    public void updateNavigationButtons() {
        if(!webView.canGoBack()) {
            backwardButton.setEnabled(false);
            backwardButton.setAlpha(0.5f);
        }
        else {
            backwardButton.setEnabled(true);
            backwardButton.setAlpha(1.0f);
        }

        if(!webView.canGoForward()) {
            forwardButton.setEnabled(false);
            forwardButton.setAlpha(0.5f);
        }
        else {
            forwardButton.setEnabled(true);
            forwardButton.setAlpha(1.0f);
        }
    }


    /**
     * The guard makes a tap a no-op when there is no history in that direction, which is also the
     * state shown by the disabled buttons.
     */
    private void back() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    private void forward() {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    /**
     * As a non-static inner class, it reaches the fragment's progress bar, WebView and fullscreen
     * container directly.
     */
    private class MyWebChromeClient extends WebChromeClient {
        Activity activity;

        public MyWebChromeClient(Activity activity) {
            super();
            this.activity = activity;
        }

        /**
         * For example, progress 30 shows the bar and sets it to 30; progress 100 sets it to 100
         * and then hides it until the next load reports less than 100.
         */
        @Override
        public void onProgressChanged (WebView view, int newProgress) {

            // Cuando la página está a menos del 100%, hacer visible el indicador de
            // progreso (si no está ya visible)
            if (newProgress < 100 && loadingIndicator.getVisibility() == View.GONE){
                loadingIndicator.setVisibility(View.VISIBLE);
            }

            loadingIndicator.setProgress(newProgress);

            // Hacer desaparecer el indicador de progreso cuando se haya alcanzado el
            // 100% de progreso
            if (newProgress == 100) {
                loadingIndicator.setVisibility(View.GONE);
            }
        }

        /**
         * The page's custom view replaces the WebView inside the container, and the activity
         * switches to landscape and fullscreen.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            webView.setVisibility(View.GONE);
            fullScreenViewContainer.setVisibility(View.VISIBLE);
            fullScreenViewContainer.addView(view);

            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            webView.setVisibility(View.VISIBLE);
            fullScreenViewContainer.setVisibility(View.GONE);
            fullScreenViewContainer.removeAllViews();

            // Hiding always sets portrait and clears the fullscreen flag, whatever orientation the
            // activity had before the custom view was shown.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
