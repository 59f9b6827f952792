/*
 * Adapter that shows each Place as a row holding only its name, reusing recycled rows.
 */
package es.zenmefen.androidiplace.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.model.beans.Place;

import java.util.List;

public class PlacesAdapter extends ArrayAdapter<Place> {
    public PlacesAdapter(Context context, List<Place> users) {
        // Resource 0 is passed because getView inflates item_list_servers_keep_background itself.
        super(context, 0, users);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Place place = getItem(position);
        // A new row is inflated only when the list offers none to reuse; otherwise the old row is
        // simply relabelled.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_servers_keep_background, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvServer)).setText(place.getName());
        return convertView;
    }
}
