/*
 * Builds rows for a list of Place objects, picking one of three row layouts from the type passed
 * to the constructor and filling in each place's name and server. For type 1 it also shows a check
 * mark when the place is selected and hides it otherwise.
 */
package es.zenmefen.androidiplace.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.model.beans.Place;

import java.util.List;

public class ArrayAdapterPlaces extends ArrayAdapter<Place> {


    /**
     * Type 1 uses the check layout, 2 the get layout and 3 the remove layout; any other value
     * makes getViewitem return 0.
     */
    private int type;

    public ArrayAdapterPlaces(Activity context, List<Place> lista , int tipeact ) {
        // The layout passed to super is not used for rows, because getView inflates the layout
        // chosen by type.
        super(context, R.layout.item_iplace_check, lista);
        this.type = tipeact;
    }

    private int getViewitem(){
        switch (type){
            case 1:
                return R.layout.item_iplace_check;
            case 2:
                return R.layout.item_iplace_get;
            case 3:
                return R.layout.item_iplace_remove;
            default:
                return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // A new view is inflated on every call without reusing convertView, and with no parent, so
        // the root's layout params are not applied.
        View view = inflater.inflate(getViewitem(), null, false);

        TextView place_name = (TextView)view.findViewById(R.id.place_name);
        TextView place_server = (TextView)view.findViewById(R.id.place_server);

        Place place = getItem(position);
		
        place_name.setText(place.getName());
        place_server.setText(place.getServer());

            if (type == 1) {
                ImageView check_element = (ImageView) view.findViewById(R.id.check_place);
                // INVISIBLE rather than GONE keeps the check mark's space, so text lines up across
                // selected and unselected rows.
                check_element.setVisibility( (place.getSelected()) ? View.VISIBLE : View.INVISIBLE);
            }

        return view;
    }




}
