/*
 * Hosts the view of one camera. When the launching intent carries a serializable "camera" extra,
 * the camera's title replaces the default cameras title and a StreamingFragment for it is placed
 * in streaming_main_frame. Without the extra, the screen shows only the header.
 */
package es.zenmefen.androidiplace.controller;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.model.beans.Camera;
import es.zenmefen.androidiplace.util.Util;

public class StreamingActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streaming);

        TextView title = ((TextView) findViewById(R.id.center_title));
        title.setText(getString(R.string.cameras_title));

        if(getIntent() != null && getIntent().hasExtra("camera")){
            Camera camera = (Camera) getIntent().getSerializableExtra("camera");
            title.setText(camera.getTitle());

            // replace rather than add, so if onCreate runs again the container still holds a
            // single StreamingFragment.
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.streaming_main_frame, StreamingFragment.newInstance(camera),
                    "StreamingFragment")
                .commit();
        }

        LinearLayout back = (LinearLayout) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The exit animation is set after super.onBackPressed() has started finishing; the
        // header's back row goes through this same method.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences psp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Same status bar tint as SettingsActivity, based on the stored ping and re-read on every
        // resume, with 0 when no ping is saved.
        Util.tintStatusBarDependsOnMs(this, psp.getLong("loggedFastServerPingms", 0));
    }
}
