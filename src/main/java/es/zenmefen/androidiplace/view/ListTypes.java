/*
 * Adapter that draws TypeGadgets rows in one of three layouts, chosen by the number given to the
 * constructor. Modes 1 and 2 serve the visible and hidden type lists with a width-fitted content
 * area, and mode 3 uses item_list_sections rows with an icon. Each call to getView inflates a
 * fresh row.
 */
package es.zenmefen.androidiplace.view;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.model.beans.TypeGadgets;

import java.util.List;

public class ListTypes extends ArrayAdapter<TypeGadgets> {

    private List<TypeGadgets> types;
    private int type;

    public ListTypes(Activity context,  List<TypeGadgets> types,  int type) {
        super(context, R.layout.item_types_gadgets_remove, types);
        this.types = types;
        this.type =type;
    }

    /**
     * Maps the mode to a row layout; any value other than 1, 2 or 3 yields 0.
     */
    private int getViewitem(){
        if(type == 1){
            return R.layout.item_types_gadgets_remove;
        }else if(type == 2){
            return R.layout.item_types_gadgets_add;
        }else if(type == 3){
            return R.layout.item_list_sections;
        }else{
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View vista = inflater.inflate(getViewitem(), null, true);

        // This local holds the item, so inside getView `type` means the item and `this.type` means
        // the layout mode.
        TypeGadgets type = getItem(position);

        TextView txtTitle = (TextView) vista.findViewById(R.id.type_name);
        txtTitle.setText(type.getName());

        if(this.type == 1 || this.type == 2) {
            // The item with id 10000 gets no remove icon, so it cannot be clicked away.
            if (type.getId() == 10000) {
                ImageView image = (ImageView) vista.findViewById(R.id.click_remove);
                image.setVisibility(View.GONE);
                image.setClickable(false);
            }

            LinearLayout content = (LinearLayout) vista.findViewById(R.id.content_ds);
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            int width = wm.getDefaultDisplay().getWidth();
            // The margin is given in dp and turned into pixels with integer division. In mode 2 at
            // 320 dpi it is 40 × 320 / 160 = 80 px, so on a 1080 px wide screen the content is
            // 1000 px wide; mode 1 doubles the margin.
            int px_margin = (( this.type == 2) ? 40 : 80) * metrics.densityDpi / 160;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width - px_margin, LinearLayout.LayoutParams.MATCH_PARENT);
            content.setLayoutParams(params);
        }

        if(this.type == 3){


            // Ids 10000 to 10002 get the colorIcon text colour, and all other items keep the
            // layout's colour.
            if(type.getId()==10000 ||type.getId()==10001 ||type.getId()==10002){
                txtTitle.setTextColor(getContext().getResources().getColor(R.color.colorIcon));
            }

            ImageView image = (ImageView) vista.findViewById(R.id.item_icon);
            image.setImageResource(type.getImage());
        }

        return vista;
    }
}
