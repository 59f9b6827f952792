/*
 * Shows the scheduled tasks: onCreate titles the screen, loads TasksFragment into its frame and
 * routes the back view through onBackPressed, and onResume retints the status bar.
 */
package es.zenmefen.androidiplace.controller;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.util.Util;

/**
 * Hosts TasksFragment, opened from the settings screen.
 */
public class TasksActivity extends AppCompatActivity implements TasksFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);
        ((TextView) findViewById(R.id.center_title)).setText(getString(R.string.item_task));
        // Tagged so the fragment can be found by name; savedInstanceState is not checked, so every
        // create replaces the fragment with a new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.tasks_main_frame, TasksFragment.newInstance(), "TasksFragment").commit();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Coming right after super.onBackPressed, this gives the closing screen the left_in and
        // right_out animations.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * The fragment needs nothing from its host.
     */
    @Override
    public void onAttach(TasksFragment tasksFragment) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tint follows the saved ping time in ms, or 0 if none is saved, and is set again each
        // time the screen returns.
        Util.tintStatusBarDependsOnMs(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("loggedFastServerPingms", 0));
    }
}
