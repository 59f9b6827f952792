/*
 * Renders dashboard tiles in a RecyclerView and reports taps back through ItemListener. Each
 * ViewHolder registers itself as click handler once at creation, and setData stores the bound
 * Dashboard so a later click delivers whichever tile was bound last. Colours, message visibility,
 * texts and icon are rewritten on every bind so recycled holders do not carry state over.
 */
package es.zenmefen.androidiplace.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.model.beans.Dashboard;

import java.util.ArrayList;
import java.util.Objects;

public class AdapterDashboard extends RecyclerView.Adapter<AdapterDashboard.ViewHolder> {

    private ArrayList<Dashboard> mValues;
    private Context mContext;
    /**
     * May be null; clicks are then ignored.
     */
    private ItemListener mListener;

    public AdapterDashboard(Context mContext, ArrayList<Dashboard> mValues, ItemListener mListener) {
        this.mValues = mValues;
        this.mContext = mContext;
        this.mListener = mListener;
    }

    @Override
    public AdapterDashboard.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_dashboard_activity, parent, false);
        return new AdapterDashboard.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AdapterDashboard.ViewHolder holder, int position) {
        Dashboard item = mValues.get(position);
        holder.setData(item);
    }

    @Override
    public int getItemCount() {
        return this.mValues.size();
    }

    /**
     * Callback receiving the Dashboard object of the tapped tile.
     */
    public interface ItemListener {
        void onItemClick(Dashboard i);
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Dashboard item;
        TextView tvGadget, tvFraction, tvMessage1, tvMessage2, tvMessage3;
        ImageView imageView;
        RelativeLayout relativeLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            tvGadget = itemView.findViewById(R.id.textView);
            tvFraction = itemView.findViewById(R.id.textView2);
            tvMessage1 = itemView.findViewById(R.id.textView3);
            tvMessage2 = itemView.findViewById(R.id.textView4);
            tvMessage3 = itemView.findViewById(R.id.textView5);
            imageView = itemView.findViewById(R.id.imageView);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
        }

        public void setData(Dashboard item) {
            this.item = item;
            tvGadget.setText(item.getWidget());
            tvFraction.setText(item.getFraction());

            // Colour changes only run on API 19 and above, where java.util.Objects exists; on
            // older devices the layout's default colours stay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                // A tile with id "0" that still has gadgets draws its title, fraction, first
                // message and icon in amber; any other tile, including an id "0" tile with an
                // empty gadget list, is set back to white so a recycled holder does not stay
                // amber.
                if (Objects.equals(item.getId(), "0") && !item.getGadgets().isEmpty()) {
                    tvGadget.setTextColor(mContext.getResources().getColor(R.color.colorAmber));
                    tvFraction.setTextColor(mContext.getResources().getColor(R.color.colorAmber));
                    tvMessage1.setTextColor(mContext.getResources().getColor(R.color.colorAmber));
                    imageView.setColorFilter(mContext.getResources().getColor(R.color.colorAmber), PorterDuff.Mode.SRC_ATOP);
                } else {
                    tvGadget.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                    tvFraction.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                    tvMessage1.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                    imageView.setColorFilter(mContext.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
                }
            }

            // Each message line is shown only when its text is non-null and non-empty; for example
            // a message2 of "" hides that line with GONE so it takes no space.
            if (item.getMessage1() != null && !item.getMessage1().isEmpty())
                tvMessage1.setVisibility(View.VISIBLE);
            else tvMessage1.setVisibility(View.GONE);

            if (item.getMessage2() != null && !item.getMessage2().isEmpty())
                tvMessage2.setVisibility(View.VISIBLE);
            else tvMessage2.setVisibility(View.GONE);

            if (item.getMessage3() != null && !item.getMessage3().isEmpty())
                tvMessage3.setVisibility(View.VISIBLE);
            else tvMessage3.setVisibility(View.GONE);

            // Texts are assigned even for hidden lines, so a null message simply leaves the view
            // empty.
            tvMessage1.setText(item.getMessage1());
            tvMessage2.setText(item.getMessage2());
            tvMessage3.setText(item.getMessage3());

            // getDrawable must return a drawable resource id.
            imageView.setImageResource(item.getDrawable());
        }

        @Override
        public void onClick(View v) {
            // item is the last Dashboard passed to setData and is null before the first bind.
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }
}
