/*
 * Lists notifications in a RecyclerView and forwards taps to an OnItemClickListener as a view plus
 * adapter position, which the caller maps back to a notification with getItem. updateData swaps in
 * a new list reference and redraws everything, and the adapter reads that list directly for count,
 * bind and lookup.
 */
package es.zenmefen.androidiplace.view;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.model.beans.Notification;
import es.zenmefen.androidiplace.view.custom.RecyclerItemClickListener;

import java.util.List;

public class AdapterNotifications extends RecyclerView.Adapter<AdapterNotifications.NotificationsViewHolder> {

    List<Notification> notifications;
    /**
     * Optional, and read at click time, so setting it after rows exist still takes effect.
     */
    private RecyclerItemClickListener.OnItemClickListener mItemClickListener;

    public AdapterNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    @Override
    public NotificationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notificacion, parent, false);
        return new NotificationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationsViewHolder holder, int position) {
        Notification notification = notifications.get(position);
        holder.bindNotification(notification);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it show up on
     * the next bind.
     */
    public void updateData(List<Notification> data) {
        notifications = data;
        notifyDataSetChanged();
    }

    public Notification getItem(int position) {
        return notifications.get(position);
    }

    public void setOnItemClickListener(final RecyclerItemClickListener.OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public class NotificationsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView date;
        private TextView name;
        private TextView group;
        private ImageView icon;
        private LinearLayout item;
        private ImageView imageScreenShots;

        public NotificationsViewHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.content_notification);
            date = itemView.findViewById(R.id.date);
            name = itemView.findViewById(R.id.name);
            group = itemView.findViewById(R.id.group);
            icon = itemView.findViewById(R.id.icon);
            imageScreenShots = itemView.findViewById(R.id.imageScreenShots);
            itemView.setOnClickListener(this);
        }

        public void bindNotification(Notification notification) {
            date.setText(notification.getDateParsed());
            name.setText(notification.getName());
            group.setText(notification.getGroup());
            // The screenshot marker appears only when getFinalValidUrlsScreenShots returns a
            // non-empty list.
            imageScreenShots.setVisibility(notification.getFinalValidUrlsScreenShots().isEmpty() ? View.GONE : View.VISIBLE);
            // getColorNotification must return a colour resource id, which ContextCompat resolves
            // against the row's context.
            icon.setColorFilter(ContextCompat.getColor(itemView.getContext(), notification.getColorNotification()));
            // Both branches set a background so a recycled holder never keeps the unread gradient:
            // read rows get plain white, unread ones the gradient2 drawable.
            if (notification.getRead()) {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.colorWhite));
            } else {
                itemView.setBackgroundResource(R.drawable.gradient2);
            }
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a removal is
                // waiting for layout, so listeners should check it before calling getItem.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
