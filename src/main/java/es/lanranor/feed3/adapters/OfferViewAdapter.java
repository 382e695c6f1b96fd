/*
 * Binds job offers to list rows and, when a row is tapped, opens the activity's one shared offer
 * fragment. What a row shows depends on the first character of the logged user's id. With "w" it
 * adds the company name and an applied marker; with "s" it adds how many applicants are
 * interested. The stand and offer are written into the shared fragment before it is added, and its
 * isAdded state stops a second add.
 */
package es.lanranor.feed3.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.model.Stand;
import es.lanranor.feed3.util.FeedApp;

import java.util.List;

public class OfferViewAdapter extends RecyclerView.Adapter<OfferViewAdapter.ViewHolder> {

    private final List<Offer> values;
    private MainActivity activity;

    public OfferViewAdapter(List<Offer> items, MainActivity activity) {
        this.values = items;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_offer_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.item = values.get(position);
        holder.titleLabel.setText(holder.item.title);

        // loggedUserId must be non-empty, because substring(0,1) throws on an empty string. The
        // same prefix check appears again in the click handler and below.
        if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("w") == 0){
            Stand stand = FeedApp.getInstance().standsDBH.getStand(holder.item.standId);
            // Binding also points the shared offer fragment at this row's stand. The click handler
            // sets it again from the tapped row before showing it.
            activity.offerFragment.stand = stand;
            holder.companyLabel.setVisibility(View.VISIBLE);
            holder.companyLabel.setText(stand.company);
            // The applied marker is looked up through offerApplicationsDBH by offer id on every
            // bind.
            holder.applied.setVisibility(FeedApp.getInstance().offerApplicationsDBH.isAppliedTo(holder.item.id) ? View.VISIBLE : View.GONE);
        }
        holder.locationLabel.setText(holder.item.location);
        // The plural is used only above one: 1 gives "1 vacante", 3 gives "3 vacantes" and 0 gives
        // "0 vacante".
        holder.positionsLabel.setText(holder.item.positions + (holder.item.positions > 1 ? " vacantes" : " vacante"));

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The one offer fragment is added once: a second tap before going back does nothing.
                if (activity.offerFragment.isAdded())
                    return;
                // For an "s" id, the user's own id is used as the stand id. Otherwise the stand
                // comes from the offer's standId.
                if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("s") == 0){
                    activity.offerFragment.stand = FeedApp.getInstance().standsDBH.getStand(FeedApp.getInstance().loggedUserId);
                } else {
                    activity.offerFragment.stand = FeedApp.getInstance().standsDBH.getStand(holder.item.standId);
                }
                activity.offerFragment.offer = holder.item;

                activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentLayoutContent, activity.offerFragment, "offer_info")
                        .addToBackStack("offer_info")
                        .commit();
                // Running the transaction now makes isAdded true at once. A quick second tap then
                // hits the early return instead of adding the fragment twice.
                activity.getSupportFragmentManager().executePendingTransactions();
            }

        });

        // The count is shown only for an "s" id and a non-null count. For example, 0 gives "Ningún
        // candidato interesado", 1 gives "1 candidato interesado" and 4 gives "4 candidatos
        // interesados".
        if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("s") == 0 && holder.item.numInterestedApplicants != null){

            if (holder.item.numInterestedApplicants == 0){
                holder.numInterestedApplicantsLabel.setText("Ningún candidato interesado");
            }else if (holder.item.numInterestedApplicants > 1){
                holder.numInterestedApplicantsLabel.setText(holder.item.numInterestedApplicants + " candidatos interesados");

            }else{
                holder.numInterestedApplicantsLabel.setText("1 candidato interesado");
            }

            holder.numInterestedApplicantsLabel.setVisibility(View.VISIBLE);
        }
        else
            holder.numInterestedApplicantsLabel.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView titleLabel;
        public final TextView companyLabel;
        public final TextView locationLabel;
        public final TextView positionsLabel;
        public final TextView numInterestedApplicantsLabel;
        public final TextView applied;
        public Offer item;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            this.titleLabel = view.findViewById(R.id.titleLabel);
            this.companyLabel = view.findViewById(R.id.companyLabel);
            this.locationLabel = view.findViewById(R.id.locationLabel);
            this.positionsLabel = view.findViewById(R.id.positionsLabel);
            this.numInterestedApplicantsLabel = view.findViewById(R.id.numInterestedApplicantsLabel);
            this.applied = view.findViewById(R.id.applied);

        }
    }

}
