/*
 * Screen that hosts CamerasFragment under a custom title bar whose back button triggers the same
 * reverse slide as the system back key. On each resume it tints the status bar from the ping value
 * stored under "loggedFastServerPingms".
 */
package es.zenmefen.androidiplace.controller;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.util.Util;

/**
 * This Activity create the fragment that contains all the user's cameras.
 */
public class CamerasActivity extends  AppCompatActivity{

    public static String TAG = "CamerasActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameras);
        TextView tittle = (TextView) findViewById(R.id.center_title);
        tittle.setText(getString(R.string.cameras_title));
        CamerasFragment camerasFragment = CamerasFragment.newInstance();
        // The fragment is placed into cameras_main_frame under the tag "CamerasFragment". replace
        // drops whatever that frame held before.
        getSupportFragmentManager().beginTransaction().replace(R.id.cameras_main_frame, camerasFragment, "CamerasFragment").commit();
        LinearLayout backLayoutButton = (LinearLayout) findViewById(R.id.back);
        backLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routing the custom back button through onBackPressed gives both back paths the
                // same closing animation.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, so the left_in/right_out pair replaces the default
        // exit animation of the finishing activity.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * When resumed, the status bar is tinted according to the last measured server ping.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A missing ping value reads as 0 ms.
        Util.tintStatusBarDependsOnMs(this,PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("loggedFastServerPingms", 0));

    }

}
