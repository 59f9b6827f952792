package es.zenmefen.androidiplace.view.custom;

import android.view.View;

/**
 * Holds the row-click callback the list adapters report taps through.
 */
public class RecyclerItemClickListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
