/*
 * Shows one notification that arrives through the fragment arguments: newInstance serializes it
 * into the Bundle, and onCreateView reads it back, binds the views with ButterKnife and fills
 * them. The screenshots sit in a horizontal RecyclerView. Its tap callback loads the tapped URL
 * into a full-size PhotoView, and a tap on that view hides it again. The binding lives from
 * onCreateView until onDestroyView releases it.
 */
package es.zenmefen.androidiplace.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.model.beans.Notification;
import es.zenmefen.androidiplace.view.AdapterScreenShotsNotification;

/**
 * One notification: title, text, date, the bell in its level's colour and its screenshots. A tapped
 * screenshot shows full size until it is tapped again.
 */
public class NotificationDetail extends Fragment {

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.title) TextView title;
    @BindView(R.id.description) TextView description;
    @BindView(R.id.date) TextView date;
    @BindView(R.id.imageBell) ImageView imageBell;
    @BindView(R.id.imageFullScreen) PhotoView imageFullScreen;
    @BindView(R.id.screen_shots_reycler_view) RecyclerView screenShotsRecyclerView;

    /**
     * Handle from the bind in onCreateView; it is needed to unbind the view fields when the view
     * goes away.
     */
    private Unbinder unbinder;

    public static NotificationDetail newInstance(Notification notification) {
        NotificationDetail fragment = new NotificationDetail();
        Bundle args = new Bundle();
        // Stored under the key onCreateView reads. Fragment arguments are kept when the fragment
        // is recreated, so the notification is back after a rotation.
        args.putSerializable("notification", notification);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_detail, container, false);
        unbinder = ButterKnife.bind(this, view);
        Notification notification = (Notification) getArguments().getSerializable("notification");

        // The toolbar's back arrow acts like the system back key, so the hosting activity decides
        // how the detail closes.
        toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
        title.setText(notification.getGroup());
        description.setText(notification.getName());
        date.setText(notification.getDateParsed());
        // getColorNotification must give a color resource id, which ContextCompat turns into the
        // bell's tint.
        imageBell.setColorFilter(ContextCompat.getColor(getContext(), notification.getColorNotification()));

        screenShotsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Glide.with(this) ties the image loads to this fragment's lifecycle. The lambda receives
        // the URL of the tapped screenshot.
        screenShotsRecyclerView.setAdapter(new AdapterScreenShotsNotification(Glide.with(this), notification.getFinalValidUrlsScreenShots(), url -> {
            Glide.with(this).load(url).into(imageFullScreen);
            imageFullScreen.setVisibility(View.VISIBLE);
        }));
        // GONE hides the full-size image and frees its space; the next thumbnail tap loads a new
        // image and shows it again.
        imageFullScreen.setOnClickListener(v -> imageFullScreen.setVisibility(View.GONE));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding drops the bound fields' hold on the destroyed view; the next onCreateView
        // binds again.
        unbinder.unbind();
    }
}
