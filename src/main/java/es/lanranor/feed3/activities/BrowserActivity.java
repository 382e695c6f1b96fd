package es.lanranor.feed3.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.lanranor.feed3.R;
import es.lanranor.feed3.fragments.BrowserFragment;

public class BrowserActivity extends AppCompatActivity {

    private BrowserFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragment = new BrowserFragment();

        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onPause(){
        super.onPause();

        fragment.webView.onPause();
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
        fragment.webView.destroy();
        fragment.webView = null;

        super.onDestroy();
    }


}
