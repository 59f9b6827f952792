/*
 * Shows places with name, server and a check mark for the selected one. remove and insert change
 * the held list and fire item-level notifications so RecyclerView can animate, while updateData
 * replaces the list and redraws all rows. Taps are forwarded as a view and an adapter position.
 */
package es.zenmefen.androidiplace.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.model.beans.Place;
import es.zenmefen.androidiplace.view.custom.RecyclerItemClickListener;

import java.util.List;

public class AdapterPlaces extends RecyclerView.Adapter<AdapterPlaces.PlacesViewHolder> {

    private List<Place> places;
    private RecyclerItemClickListener.OnItemClickListener mItemClickListener;

    public AdapterPlaces(List<Place> places) {
        this.places = places;
    }

    @Override
    public PlacesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_iplace_check, parent, false);
        return new PlacesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlacesViewHolder holder, int position) {
        Place place = places.get(position);
        holder.bindPlace(place);
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    public Place getItem(int position) {
        return places.get(position);
    }

    /**
     * Replaces the reference rather than copying the list, and refreshes every row.
     */
    public void updateData(List<Place> data) {
        places = data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(final RecyclerItemClickListener.OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public void remove(Place iplace) {
        // The index is taken before removal, because afterwards the place is no longer in the list
        // to look up.
        int posicion = places.indexOf(iplace);
        places.remove(iplace);
        notifyItemRemoved(posicion);
    }

    public void insert(Place iplace, int position) {
        // position must be between 0 and the current size, otherwise List.add throws
        // IndexOutOfBoundsException.
        places.add(position, iplace);
        notifyItemInserted(position);
    }

    public class PlacesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView tv_name;
        private final TextView tv_server;

        public PlacesViewHolder(View itemView) {
            super(itemView);
            this.tv_name = itemView.findViewById(R.id.place_name);
            this.tv_server = itemView.findViewById(R.id.place_server);
            itemView.setOnClickListener(this);
        }

        public void bindPlace(Place place) {
            tv_name.setText(place.getName());
            tv_server.setText(place.getServer());
            // The check icon is looked up on every bind; INVISIBLE keeps its space so the row
            // layout does not shift between selected and unselected places.
            ImageView iconoCheck = itemView.findViewById(R.id.check_place);
            iconoCheck.setVisibility(place.getSelected() ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Nothing happens until setOnItemClickListener has been called.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
