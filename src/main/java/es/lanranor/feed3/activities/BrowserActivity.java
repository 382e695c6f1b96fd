/*
 * Shows a BrowserFragment and passes the activity lifecycle on to that fragment's WebView: the
 * view and its timers are paused and resumed, and the view is destroyed at the end. The fragment
 * is created in onCreate and kept in a field that the later callbacks read, so onCreate must run
 * before them.
 */
package es.lanranor.feed3.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.lanranor.feed3.R;
import es.lanranor.feed3.fragments.BrowserFragment;

public class BrowserActivity extends AppCompatActivity {

    /**
     * Set once in onCreate. onPause, onResume and onDestroy all reach the WebView through this
     * field.
     */
    private BrowserFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragment = new BrowserFragment();

        // Replaced at once, so that after a recreation the restored fragment gives way to this one.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commitNow();
    }

    @Override
    public void onPause(){
        super.onPause();

        fragment.webView.onPause();
        // pauseTimers acts on every WebView in the process, not only this one. onResume undoes the
        // two calls in the reverse order.
        fragment.webView.pauseTimers();
    }

    @Override
    public void onResume(){
        super.onResume();

        fragment.webView.resumeTimers();
        fragment.webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, and then the field is cleared so the
        // fragment no longer holds it.
        fragment.webView.destroy();
        fragment.webView = null;

        super.onDestroy();
    }


}
