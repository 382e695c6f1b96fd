/*
 * Binds a list of professionals to RecyclerView rows that show name, job, location and avatar.
 * Tapping a row pushes a new ProfessionalFragment for that professional onto the activity's back
 * stack, so Back returns to the list. The list is held by reference, so later changes to it show
 * only after the adapter is notified.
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
import es.lanranor.feed3.fragments.ProfessionalFragment;
import es.lanranor.feed3.model.Professional;
import es.lanranor.feed3.util.FeedApp;

import java.util.List;

public class ProfessionalViewAdapter extends RecyclerView.Adapter<ProfessionalViewAdapter.ViewHolder> {

    private final List<Professional> values;
    /**
     * Used only to reach the fragment manager when a row is tapped.
     */
    private MainActivity activity;

    public ProfessionalViewAdapter(List<Professional> items, MainActivity activity) {

        values = items;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_professional_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so that the listener set on this bind opens the current row's
        // professional.
        holder.item = values.get(position);
        holder.nameLabel.setText(holder.item.getName());
        holder.jobLabel.setText(holder.item.job);
        holder.locationLabel.setText(holder.item.location);

        holder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // start a new fragment transaction
                ProfessionalFragment professionalFragment = new ProfessionalFragment();
                // A new fragment is built on every tap and given the professional directly. It is
                // then added over the list under the tag professional_info.
                professionalFragment.professional = holder.item;
                activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentLayoutContent, professionalFragment, "professional_info").addToBackStack("professional_info")
                        .commit();
            }

        });

        // The default avatar is set before any load because holders are recycled; without it, a
        // row with no URL would keep an earlier row's picture. No load is started for a null URL
        // or the literal text "null".
        holder.avatar.setImageDrawable(FeedApp.context.getResources().getDrawable(R.drawable.default_avatar));
        if (holder.item.avatarUrl != null && holder.item.avatarUrl.compareTo("null") != 0){
            Glide.with(FeedApp.context).load(holder.item.avatarUrl).into(holder.avatar);
        }

        // Separators are hidden only on the first row, so no line sits above the top item.
        holder.separator.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.separator2.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Holds the row's views, found once when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final ImageView avatar;
        public final TextView nameLabel;
        public final TextView jobLabel;
        public final TextView locationLabel;
        public final ViewGroup separator;
        public final ViewGroup separator2;
        public Professional item;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            this.avatar = view.findViewById(R.id.avatar);
            this.nameLabel = view.findViewById(R.id.nameLabel);
            this.jobLabel = view.findViewById(R.id.jobLabel);
            this.locationLabel = view.findViewById(R.id.locationLabel);
            this.separator = view.findViewById(R.id.separator);
            this.separator2 = view.findViewById(R.id.separator2);

        }
    }

}
