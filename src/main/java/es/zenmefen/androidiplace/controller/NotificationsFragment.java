/*
 * Shows the logged server's notifications from the local database, with an empty-state label when
 * there are none. onCreateView builds the list, schedules marking everything as read, and asks the
 * Api to load notifications, refreshing the list on success. A receiver registered in onAttach and
 * removed in onDetach reloads the list, marks all read again and forwards each update broadcast to
 * the host. The host must implement OnFragmentInteractionListener. Tapping a notification adds a
 * NotificationDetail over the whole content area.
 */
package es.zenmefen.androidiplace.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ApiException;
import es.zenmefen.androidiplace.model.beans.Notification;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.view.AdapterNotifications;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {
    private static final String TAG = "NotificationsFragment";
    private OnFragmentInteractionListener mListener;
    private NotificationBroadCastReceiver notificationBroadCastReceiver;
    private RecyclerView listNotifications;
    private TextView emptyNotificationsListTextView;

    public NotificationsFragment() {
        // Required empty public constructor
    }

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        listNotifications = (RecyclerView) rootView.findViewById(R.id.list_notifications);
        listNotifications.setHasFixedSize(true);
        emptyNotificationsListTextView = (TextView) rootView.findViewById(R.id.empty_notification_list);
        if (listNotifications.getAdapter() == null) {
            setupListNotificationsView();
            markAllAsReaded();
        }

        // Passes the fastest server URL and DAOIplace's max notification log value for this
        // server. Only success refreshes the list; failures are ignored.
        Api.loadNotifications(Api.fasttestServerUrl(),DAOIplace.getMaxNotificationLog(Api.loggedServerUUID()),new Api.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) throws ApiException, JSONException {
                // The callback can arrive after the fragment has left its activity, when
                // getActivity would be null, so the update is skipped unless the fragment is still
                // added.
                if (isAdded()) {
                    // The list is changed on the UI thread because RecyclerView may only be
                    // touched there.
                    getActivity().runOnUiThread(() -> updateListNotificationsDataSet());
                }
            }

            @Override
            public void onFail(ApiException exception) {}

        });

        return rootView;
    }

    private void setupListNotificationsView(){
        ArrayList<Notification> notifications = DAOIplace.getNotificacions(Api.loggedServerUUID());

        listNotifications.setAdapter(new AdapterNotifications(notifications));
        listNotifications.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        listNotifications.setItemAnimator(new DefaultItemAnimator());

        AdapterNotifications notificationsAdapter = (AdapterNotifications) listNotifications.getAdapter();

        // The item is looked up when the click happens, so it follows whatever data updateData
        // last set.
        notificationsAdapter.setOnItemClickListener((view, position) ->   showDetailNotification(notificationsAdapter.getItem(position)));

        setupListEmptyViewVisibility(notifications);
    }

    public void showDetailNotification(Notification notification) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            NotificationDetail detailFragment = NotificationDetail.newInstance(notification);
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Added over android.R.id.content, which covers the whole activity content, and put on
            // the back stack so Back removes it again.
            ft.add(android.R.id.content, detailFragment).addToBackStack(null).commit();
    }

    private void setupListEmptyViewVisibility(List<Notification> notifications) {
        // Exactly one of the list and the empty label is visible: the label for an empty list, the
        // list otherwise.
        if(notifications.isEmpty()) {
            listNotifications.setVisibility(View.GONE);
            emptyNotificationsListTextView.setVisibility(View.VISIBLE);
        } else{
            listNotifications.setVisibility(View.VISIBLE);
            emptyNotificationsListTextView.setVisibility(View.GONE);
        }
    }

    private void markAllAsReaded() {
        // Runs on the main looper two seconds after being posted. It marks this server's
        // notifications read in the database and then reloads the list, so the read state shows
        // after the delay.
        new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                DAOIplace.updateReadNotification(Api.loggedServerUUID());
                updateListNotificationsDataSet();
            }
        }, 2000);
    }

    private void updateListNotificationsDataSet(){
        ArrayList<Notification> notifications = DAOIplace.getNotificacions(Api.loggedServerUUID());
        // Skips the adapter update if the list has not been set up, but still sets the empty-state
        // visibility.
        if (listNotifications.getAdapter() != null) {
            ((AdapterNotifications)listNotifications.getAdapter()).updateData(notifications);
        }
        setupListEmptyViewVisibility(notifications);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on the host context as soon as the fragment attaches; onDetach unregisters it
        // through getContext.
        notificationBroadCastReceiver = new NotificationBroadCastReceiver(context);
        // A host that does not implement the listener makes attaching fail with a
        // RuntimeException, so mListener is non-null while the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            mListener.onAttach(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistered while getContext still returns the host; the field is then cleared so no
        // later broadcast reaches this fragment.
        getContext().unregisterReceiver(notificationBroadCastReceiver);
        notificationBroadCastReceiver = null;
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onAttach(NotificationsFragment notificationsFragment);
        void onBroadcastReceived(Intent intent);
    }

    public class NotificationBroadCastReceiver extends BroadcastReceiver {
        private Handler handler;
        public NotificationBroadCastReceiver(Context context) {
            this.handler = new Handler();
            // The constructor registers the receiver, so creating it is enough to start receiving
            // NOTIFICATION_UPDATE broadcasts.
            context.registerReceiver(this, new IntentFilter("es.zenmefen.androidiplace.NOTIFICATION_UPDATE"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("PUSH", "Despertando notificationsupdater");
            // Each update reloads the list, schedules the delayed mark-as-read again and then
            // tells the host through mListener.
            updateListNotificationsDataSet();
            markAllAsReaded();
            mListener.onBroadcastReceived(intent);
        }

    }
}
