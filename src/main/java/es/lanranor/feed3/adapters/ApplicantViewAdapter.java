/*
 * Binds a list of applicants to RecyclerView rows that show name, visitor type, location and
 * avatar. Tapping a row pushes a new ApplicantFragment for that applicant onto the activity's
 * fragment back stack, so Back returns to the list. The list is held by reference, so later
 * changes to it show only after the adapter is notified.
 */
package es.lanranor.feed3.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.fragments.ApplicantFragment;
import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.util.FeedApp;

import java.util.List;

public class ApplicantViewAdapter extends RecyclerView.Adapter<ApplicantViewAdapter.ViewHolder> {

    private final List<Applicant> values;
    /**
     * Used only to reach the fragment manager when a row is tapped.
     */
    private MainActivity activity;

    public ApplicantViewAdapter(List<Applicant> items, MainActivity activity) {

        values = items;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_applicant_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound applicant so that the click listener, created on each bind,
        // opens the row's current item.
        holder.item = values.get(position);
        holder.nameLabel.setText(holder.item.getName());
        holder.typeLabel.setText(holder.item.visitorType);
        holder.locationLabel.setText(holder.item.location);

        holder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // start a new fragment transaction
                ApplicantFragment applicantFragment = new ApplicantFragment();
                // A fresh fragment is built on every tap and given the applicant directly before
                // it is added over the list.
                applicantFragment.applicant = holder.item;
                activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentLayoutContent, applicantFragment, "applicant_info").addToBackStack("applicant_info")
                        .commit();
            }

        });

        // The default avatar is set first because holders are recycled; without it, a row with no
        // URL would keep an earlier row's picture. Glide is skipped when the URL is null or the
        // literal text "null".
        holder.avatar.setImageDrawable(FeedApp.context.getResources().getDrawable(R.drawable.default_avatar));
        if (holder.item.avatarUrl != null && holder.item.avatarUrl.compareTo("null") != 0){
            Glide.with(FeedApp.context).load(holder.item.avatarUrl).into(holder.avatar);
        }

        // Both separators are hidden on the first row only, so no line appears above the top item.
        holder.separator.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.separator2.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Caches the row's views, looked up once when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final ImageView avatar;
        public final TextView nameLabel;
        public final TextView typeLabel;
        public final TextView locationLabel;
        public final ViewGroup separator;
        public final ViewGroup separator2;
        public Applicant item;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            this.avatar = view.findViewById(R.id.avatar);
            this.nameLabel = view.findViewById(R.id.nameLabel);
            this.typeLabel = view.findViewById(R.id.typeLabel);
            this.locationLabel = view.findViewById(R.id.locationLabel);
            this.separator = view.findViewById(R.id.separator);
            this.separator2 = view.findViewById(R.id.separator2);

        }
    }

}
