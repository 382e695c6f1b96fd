/*
 * Opens a PDFViewerFragment for one applicant, chosen by the intent extras. The applicant id picks
 * a CV or portfolio URL, and the name goes into the title. It reuses the browser layout, which
 * supplies the fragment container.
 */
package es.lanranor.feed3.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import es.lanranor.feed3.R;
import es.lanranor.feed3.fragments.PDFViewerFragment;

public class PDFViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        String applicantId = getIntent().getStringExtra("APPLICANT_ID");
        String applicantName = getIntent().getStringExtra("APPLICANT_NAME");
        // When the IS_CV extra is missing it defaults to true, so the CV is shown unless the
        // caller asks for the portfolio. A missing APPLICANT_NAME extra is joined as the text
        // null, giving "CV de null".
        Boolean isCV = getIntent().getBooleanExtra("IS_CV", true);

        PDFViewerFragment fragment = new PDFViewerFragment();
        if (isCV){
            fragment.setCVUrlWithId(applicantId);
            fragment.setTitle("CV de " + applicantName);
        }else{
            fragment.setPortfolioUrlWithId(applicantId);
            fragment.setTitle("Portfolio de " + applicantName);
        }

        // Replaced at once, so that after a recreation the restored fragment, which has lost its
        // url and title, gives way to this one.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commitNow();
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
    public void onPause(){
        super.onPause();

    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }




}
