/*
 * Screen for managing places, with a header whose left arrow and label are hidden, a title and a
 * "done" label that closes it. Tapping the add row opens FormIplaceActivity for a result. The list
 * itself is a DSLVFragmentBGHandleIplacesRemove placed in the main frame, and a successful form
 * result makes that fragment reload its list.
 */
package es.zenmefen.androidiplace.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.view.DSLVFragmentBGHandleIplacesRemove;

public class ListPlacesAddRemoveActivity extends AppCompatActivity {

    /**
     * Request code shared by startActivityForResult and the check in onActivityResult.
     */
    public static final int REQUEST_ADD_EDIT_IPLACE = 10001;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_places_add_remove);


        ImageView leftImageView = (ImageView)findViewById(R.id.leftArrow);

        leftImageView.setVisibility(View.GONE);


        TextView leftLabel = (TextView)findViewById(R.id.leftLabel);

        leftLabel.setVisibility(View.GONE);

        TextView centerLabel = (TextView) findViewById(R.id.center_title);
        centerLabel.setText(getString(R.string.title_manager));


        TextView rightLabel = (TextView)findViewById(R.id.right_label);
        rightLabel.setText(getString(R.string.button_done));

        rightLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //animación ligera para clic en ajuste
                AlphaAnimation alpha = new AlphaAnimation(0.2F, 1.0F);
                alpha.setDuration(200);
                alpha.setFillAfter(true); // Tell it to persist after the animation ends
                v.startAnimation(alpha);
                // The activity finishes right after starting the fade, without setting a result.
                finish();


            }
        });


        LinearLayout item_add_place = (LinearLayout) findViewById(R.id.item_add_place);
        item_add_place.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //animación ligera para clic en usuario...
                AlphaAnimation alpha = new AlphaAnimation(0.2F, 1.0F);
                alpha.setDuration(200);
                alpha.setFillAfter(true); // Tell it to persist after the animation ends
                v.startAnimation(alpha);
                // Each click starts the form with REQUEST_ADD_EDIT_IPLACE, so its result comes
                // back to onActivityResult.
                Intent myIntent = new Intent(ListPlacesAddRemoveActivity.this, FormIplaceActivity.class);
                ListPlacesAddRemoveActivity.this.startActivityForResult(myIntent,REQUEST_ADD_EDIT_IPLACE);
            }
        });



        // The fragment is looked up later through this container id, and the tag names it in the
        // fragment manager.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.list_places_main_frame, DSLVFragmentBGHandleIplacesRemove.newInstance(),
                "DSLVFragmentBGHandleIplacesRemove").commit();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other results leave the list as it is.
        if (requestCode == REQUEST_ADD_EDIT_IPLACE) {
            if (resultCode == RESULT_OK) {
                // The cast relies on the main frame still holding the fragment installed in
                // onCreate.
                DSLVFragmentBGHandleIplacesRemove dslVFragmentBGHandleIplacesRemove = (DSLVFragmentBGHandleIplacesRemove) getSupportFragmentManager().findFragmentById(R.id.list_places_main_frame);
                dslVFragmentBGHandleIplacesRemove.updateList();
            }

        }
    }




}
