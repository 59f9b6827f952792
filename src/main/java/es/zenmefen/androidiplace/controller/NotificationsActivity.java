/*
 * Shows the notification list: onCreate sets the title, puts NotificationsFragment in its frame
 * and wires the back view. onResume tints the status bar from the saved ping time.
 */
package es.zenmefen.androidiplace.controller;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.util.Util;

/**
 * Hosts NotificationsFragment; its detail opens over this screen.
 */
public class NotificationsActivity extends AppCompatActivity implements NotificationsFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        ((TextView) findViewById(R.id.center_title)).setText("Notificaciones");
        // The tag lets the fragment be found by name. savedInstanceState is not checked, so each
        // create puts in a new instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.notifications_main_frame, NotificationsFragment.newInstance(), "NotificationsFragment").commit();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back view goes through onBackPressed, so it gets the same slide-out
                // animation as the system back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set right after super so the closing of this activity uses the left_in and right_out
        // animations.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * The fragment keeps its own list up to date; the host has nothing more to do.
     */
    @Override
    public void onAttach(NotificationsFragment notificationsFragment) {
    }

    /**
     * Broadcasts passed up by the fragment need nothing from this host.
     */
    @Override
    public void onBroadcastReceived(Intent intent) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The last saved ping time in ms picks the status bar tint, or 0 when none is saved; it is
        // read on every resume.
        Util.tintStatusBarDependsOnMs(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("loggedFastServerPingms", 0));
    }
}
