/*
 * Screen that hosts GadgetsFragment for one group, with the group name from the "sec" extra as its
 * title and "i", "t" and "fav" passed through to the fragment. It keeps the status bar tinted by
 * the ping stored under "loggedFastServerPingms". The tint is applied in onResume and again
 * whenever the local broadcast FASTEST_PING_UPDATED arrives. The receiver is registered in
 * onResume and removed in onPause, so it only acts while the screen is in the foreground. The
 * fragment-listener callbacks are implemented with empty bodies.
 */
package es.zenmefen.androidiplace.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.util.Util;

public class GadgetsActivity extends AppCompatActivity implements GadgetsFragment.OnFragmentInteractionListener {

    private static final String TAG = "GadgetsActivity";

    /*
     *  Broadcast receiver. Updates status bar color
     */

    private BroadcastReceiver receiverPingupdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "onReceive");
            // The intent's contents are ignored. The ping is reread from preferences, so the tint
            // follows whatever value is stored when the broadcast is handled, and 0 when none is
            // stored.
            long fastestPing = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("loggedFastServerPingms", 0);
            Util.tintStatusBarDependsOnMs(GadgetsActivity.this, fastestPing);

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gadgets);
        // The launching intent must carry extras; with none, b is null and the reads below fail.
        // Absent keys read as null for "sec", 0 for "i" and "t", and false for "fav".
        Bundle b = getIntent().getExtras();
        String group = b.getString("sec");
        Integer i = b.getInt("i");
        Integer t = b.getInt("t");
        Boolean fav = b.getBoolean("fav");
        TextView tittle = (TextView) findViewById(R.id.center_title);
        tittle.setText(group);
        GadgetsFragment gadgetsFragment = GadgetsFragment.newInstance(group, i, t, fav);
        getSupportFragmentManager().beginTransaction().replace(R.id.gadget_main_frame, gadgetsFragment, "GadgetFragment").commit();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button fades from 20% to full opacity over 200 ms, and fillAfter holds
                // the final opacity.
                AlphaAnimation buttonClick = new AlphaAnimation(0.2F,1.0F);
                buttonClick.setDuration(200);
                buttonClick.setFillAfter(true);
                v.startAnimation(buttonClick);
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
    /**
     * Required by GadgetsFragment.OnFragmentInteractionListener; this activity takes no action
     * when the fragment attaches.
     */
    @Override
    public void onAttach(GadgetsFragment fragment) {

    }



    /*
     * Broadcast receiving
     */



    @Override
    public void onGroupedTypesChanged(Intent intent) {
    }

    /**
     * Like onGroupedTypesChanged, this listener callback does nothing in this activity.
     */
    @Override
    public void onBroadcastReceived(Intent intent) {
    }

    /*
     * Pause / Resume
     */

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never registered twice and
        // gets no broadcasts while paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverPingupdated);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverPingupdated, new IntentFilter("es.zenmefen.androidiplace.FASTEST_PING_UPDATED"));
        // Tinting here covers ping updates broadcast while the screen was paused, since the
        // receiver was unregistered then.
        long fastestPing = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("loggedFastServerPingms", 0);
        Util.tintStatusBarDependsOnMs(this, fastestPing);

    }


}
