/*
 * Lists stored professionals from the local database, narrowed by the text typed in a filter box,
 * with a button that starts a QR scan through MainActivity. onCreateView assigns the views and
 * listeners, and onResume sets the toolbar menu and title and then rebuilds the list. refreshList
 * therefore depends on the views assigned in onCreateView, which runs before onResume. The soft
 * keyboard is hidden on pause and whenever the list's scroll state changes.
 */
package es.lanranor.feed3.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.adapters.ProfessionalViewAdapter;
import es.lanranor.feed3.util.FeedApp;

public class ProfessionalsListFragment extends Fragment {

    // Data attributes
    public Boolean favourites = false;

    // UI references
    public View fragmentView;
    public TextView emptyList;
    public RecyclerView recyclerView;
    public EditText filterText;
    public FloatingActionButton scannerFab;


    public ProfessionalsListFragment() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).activityMenu.clear();
        // The menu is cleared first so the inflated items do not pile on top of another screen's
        // items.
        getActivity().getMenuInflater().inflate(R.menu.toolbar_professionals, ((MainActivity)getActivity()).activityMenu);
        ((MainActivity)getActivity()).updateActionBarTitle("Profesionales");

        // Rebuilding on every resume re-reads the database, so the list matches its current
        // contents when the screen returns.
        refreshList();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Hide soft keyboard if was open
        ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(filterText.getWindowToken(), 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate UI view
        fragmentView = inflater.inflate(R.layout.fragment_professionals_list, container, false);
        emptyList = fragmentView.findViewById(R.id.emptyList);
        recyclerView = fragmentView.findViewById(R.id.list);

        // Hide keyboard when scrolling
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(filterText.getWindowToken(), 0);
            }
        });

        // Init typing filter edit text
        filterText = fragmentView.findViewById(R.id.filterText);
        // Plain text with suggestions turned off, so the keyboard offers no word predictions while
        // filtering.
        filterText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        filterText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.equals("")) refreshList();
            }
        });

        // Init QR scanner button
        scannerFab = fragmentView.findViewById(R.id.scannerFab);
        scannerFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).scanQRCode("Encuadra el pase del profesional");
            }
        });

        // Set up user interaction
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return fragmentView;
    }



    public void refreshList() {
        // The check uses the total number of professionals, not the filtered count. With 5 stored
        // and a filter that matches none, this branch still runs and shows an empty list with the
        // filter box, so the user can change the text.
        if (FeedApp.getInstance().professionalsDBH.getNumProfessionals() > 0) {
            // Each call builds a new adapter from getProfessionals with the current filter text,
            // replacing the previous adapter.
            recyclerView.setAdapter(new ProfessionalViewAdapter(FeedApp.getInstance().professionalsDBH.getProfessionals(filterText.getText().toString()), (MainActivity)getActivity()));
            recyclerView.getAdapter().notifyDataSetChanged();
            filterText.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            filterText.setVisibility(View.VISIBLE);
        } else {
            emptyList.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // With no professionals at all, the filter box is hidden too, since there is nothing
            // to filter.
            filterText.setVisibility(View.GONE);
        }
    }
}
