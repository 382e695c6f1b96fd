/*
 * Binds stands to list rows showing company name, stand number, logo and a count of job offers.
 * The click listener is set once, in the ViewHolder constructor, and reads the holder's current
 * item. A tap opens the activity's shared offers list fragment only when the user id starts with
 * "w" and the stand has offers. In every other case it shows a dialog instead.
 */
package es.lanranor.feed3.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import es.lanranor.feed3.R;
import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.model.Stand;
import es.lanranor.feed3.util.FeedApp;

import java.util.List;

public class StandViewAdapter extends RecyclerView.Adapter<StandViewAdapter.ViewHolder> {

    private final List<Stand> values;
    private MainActivity activity;

    public StandViewAdapter(List<Stand> items, MainActivity activity) {
        this.values = items;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_stand_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.item = values.get(position);
        // The expression mixes an int and a String, so the result is joined as text. For example,
        // 0 gives "Sin ofertas de trabajo", 1 gives "1 oferta de trabajo" and 3 gives "3 ofertas
        // de trabajo".
        holder.numOffersLabel.setText((holder.item.numOffers != 0 ? holder.item.numOffers : "Sin") +
                (holder.item.numOffers ==  1 ? " oferta" : " ofertas")+ " de trabajo");
        holder.nameLabel.setText(holder.item.company);
        holder.numLabel.setText(holder.item.num);

        // Separators are hidden on the first row only.
        holder.separator.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.separator2.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        RequestOptions options = new RequestOptions();
        // The def_logo drawable is shown when the logo cannot be loaded.
        options.error(R.drawable.def_logo);

        Glide.with(FeedApp.context).setDefaultRequestOptions(options).load(holder.item.logoUrl).into(holder.logo);

    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final ImageView logo;
        public final TextView nameLabel;
        public final TextView numOffersLabel;
        public final TextView numLabel;
        public final ViewGroup separator;
        public final ViewGroup separator2;
        public Stand item;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            this.logo = view.findViewById(R.id.logo);
            this.nameLabel = view.findViewById(R.id.nameLabel);
            this.numOffersLabel = view.findViewById(R.id.numOffersLabel);
            this.numLabel = view.findViewById(R.id.numLabel);
            this.separator = view.findViewById(R.id.separator);
            this.separator2 = view.findViewById(R.id.separator2);

            // Set once per holder rather than on each bind. The listener reads the field item,
            // which onBindViewHolder replaces each time the holder is reused, so it acts on the
            // row currently shown.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("w") == 0){
                        // The one offers fragment is added once: a second tap before going back does nothing.
                        if (activity.offersListFragment.isAdded())
                            return;
                        // A stand with no offers gets a dialog instead, so the list fragment is
                        // never opened for a stand with zero offers.
                        if (item.numOffers > 0){
                            // Both shared fragments receive the stand before the list is added.
                            activity.offersListFragment.stand = item;
                            activity.offerFragment.stand = item;
                            activity.getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragmentLayoutContent, activity.offersListFragment, "offer_list")
                                    .addToBackStack("offer_list")
                                    .commit();
                            // Executing at once makes isAdded true immediately, so a quick second
                            // tap returns early.
                            activity.getSupportFragmentManager().executePendingTransactions();
                        }else{
                            activity.showAlertDialog("Ofertas de empleo", "La empresa aún no ha creado ninguna vacante.");
                        }

                    }else if (FeedApp.getInstance().loggedUserId.substring(0,1).compareTo("w") != 0){
                        activity.showAlertDialog("Ofertas de empleo", "Las vacantes de empleo de las empresas solo están accesibles para los candidatos que han cedido los datos de su perfil.");
                    }
                }
            });

        }
    }

}
