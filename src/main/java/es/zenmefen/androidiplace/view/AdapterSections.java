/*
 * Shows a list of Section objects in a RecyclerView, one row per section with its name, an icon
 * and a detail arrow. The adapter works directly on the list it was given. clear and addAll change
 * that list and then post the matching range notification, so the RecyclerView updates only the
 * affected rows. Row taps go from each view holder to the one listener set through
 * setOnItemClickListener, which receives the tapped view and the adapter position.
 */
package es.zenmefen.androidiplace.view;

import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.model.beans.Section;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.view.custom.RecyclerItemClickListener;

import java.util.List;

public class AdapterSections extends RecyclerView.Adapter<AdapterSections.SectionsViewHolder> {

    /**
     * One listener shared by all view holders. It is read at tap time, so setting it after rows
     * exist still takes effect; while it is null, taps do nothing.
     */
    private RecyclerItemClickListener.OnItemClickListener mItemClickListener;
    /**
     * Holds the list object passed to the constructor. Changes the caller makes to it outside
     * clear and addAll are not announced to the RecyclerView.
     */
    private List<Section> sections;

    public AdapterSections(List<Section> secciones) {

        sections = secciones;
    }

    @Override
    public SectionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing the parent with attachToRoot false gives the row the parent's layout params but
        // leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_sections, parent, false);

        return new SectionsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SectionsViewHolder holder, final int pos) {

        Section section = sections.get(pos);

        holder.bindSection(section);
    }

    @Override
    public int getItemCount() {

        return sections.size();
    }


    /**
     * Retorna el objecte situat a la pocio del llistat
     * @param position
     */
    public Section getItem(int position){

        // Like List.get, this throws IndexOutOfBoundsException for a position outside 0 to size-1.
        return sections.get(position);
    }

    @UiThread
    public void clear() {

        // The count must be read before clearing; afterwards it is 0 and the notice would cover no
        // rows. With 5 items this reports rows 0 to 4 as removed.
        int size = this.getItemCount();
        sections.clear();
        notifyItemRangeRemoved(0, size);
    }

    @UiThread
    public void addAll(List<Section> results) {
        // New items are appended, so their range starts at the old count. With 3 items and 2
        // results, positions 3 and 4 are reported as inserted.
        int startIndex = this.getItemCount();
        sections.addAll(results);
        notifyItemRangeInserted(startIndex, results.size());
    }

    public class SectionsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {

        private TextView nameTextView;
        private ImageView iconImageView;
        private ImageView detailArrow;



        public SectionsViewHolder(View itemView) {
            super(itemView);

            nameTextView = (TextView) itemView.findViewById(R.id.type_name);
            iconImageView = (ImageView)itemView.findViewById(R.id.item_icon);
            detailArrow = (ImageView)itemView.findViewById(R.id.detailArrow);

            itemView.setOnClickListener(this);
        }

        public void bindSection(Section section){

            nameTextView.setText(section.getName());
            // INVISIBLE rather than GONE keeps the arrow's space, so names line up whether or not
            // the section has children. The child check is limited to the UUID of the logged-in
            // server.
            detailArrow.setVisibility(DAOIplace.hasChilds(section.getIdSection(),Api.loggedServerUUID()) ? View.VISIBLE : View.INVISIBLE);

            // A section without a bitmap gets the ic_home drawable. Setting an image on every bind
            // also replaces a bitmap left over from a recycled holder.
            if(section.getIcon() != null) {
                iconImageView.setImageBitmap(section.getIcon());
            } else {
                iconImageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(),R.drawable.ic_home));
            }

        }

        @Override
        public void onClick(View v) {

            if (mItemClickListener != null) {
                // getAdapterPosition returns the row's current position, which can differ from the
                // one it was bound at after inserts or removals.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }

        }
    }
    public void setOnItemClickListener(final RecyclerItemClickListener.OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }


}
