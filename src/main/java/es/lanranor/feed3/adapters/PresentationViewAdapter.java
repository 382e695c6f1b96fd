/*
 * Binds talks to list rows showing time, room, speakers, title, a logo and a speaker avatar; both
 * images are loaded through Glide. A tap shows the activity's one shared presentation fragment
 * with the tapped talk. A time of "23:59" counts as having no time to show.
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
import es.lanranor.feed3.model.Presentation;
import es.lanranor.feed3.util.FeedApp;

import java.util.List;

public class PresentationViewAdapter extends RecyclerView.Adapter<PresentationViewAdapter.ViewHolder> {

    private final List<Presentation> values;
    private MainActivity activity;

    public PresentationViewAdapter(List<Presentation> items, MainActivity activity) {
        values = items;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_presentation_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound talk so the click listener opens the row's current item.
        holder.item = values.get(position);
        holder.timeLabel.setText(holder.item.getTime() != "23:59" ? holder.item.getTime() : "");
        holder.roomLabel.setText(holder.item.room);
        holder.speakersLabel.setText(holder.item.speakers);
        holder.titleLabel.setText(holder.item.title);
        // Both images load asynchronously into the recycled views, and no placeholder is set
        // first.
        Glide.with(FeedApp.context).load(holder.item.image).into(holder.logoImage);
        Glide.with(FeedApp.context).load(holder.item.speakerAvatar).into(holder.avatarImage);


        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The one talk fragment is added once: a second tap before going back does nothing.
                if (activity.presentationFragment.isAdded())
                    return;
                // The shared fragment takes the tapped talk before the transaction adds it.
                activity.presentationFragment.presentation = holder.item;

                activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentLayoutContent, activity.presentationFragment, "presentation_info")
                        .addToBackStack("presentation_info")
                        .commit();
                // Executing at once makes isAdded true immediately, so a quick second tap returns
                // early instead of adding the fragment twice.
                activity.getSupportFragmentManager().executePendingTransactions();
            }
        });
        // A talk whose time equals "23:59" has its time label made invisible, which keeps the
        // label's space in the row. Any other time makes the label visible again, which also
        // resets a recycled row.
        holder.timeLabel.setVisibility(holder.item.time.compareTo("23:59") == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Caches the row's views; avatarImage and logoImage map to the avatar and logo ids.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView timeLabel;
        public final TextView roomLabel;
        public final TextView speakersLabel;
        public final TextView titleLabel;
        public final ImageView avatarImage;
        public final ImageView logoImage;

        public Presentation item;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            this.timeLabel = view.findViewById(R.id.timeLabel);
            this.roomLabel = view.findViewById(R.id.roomLabel);
            this.speakersLabel = view.findViewById(R.id.speakersLabel);
            this.titleLabel = view.findViewById(R.id.titleLabel);
            this.avatarImage = view.findViewById(R.id.avatar);
            this.logoImage = view.findViewById(R.id.logo);


        }
    }

}
