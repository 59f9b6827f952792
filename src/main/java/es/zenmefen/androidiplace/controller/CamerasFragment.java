/*
 * Shows the cameras of the logged-in server as a grid of previews. The list is read from the local
 * database once, each time the view is created, keyed by Api.loggedServerUUID(). Tapping a cell
 * sends that Camera to StreamingActivity as the "camera" extra.
 */
package es.zenmefen.androidiplace.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.model.beans.Camera;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.view.AdapterCameraPreviews;

/**
 * Fragment that contains a gridview with all the users' cameras.
 */

public class CamerasFragment extends Fragment {


    private GridView grid;

    public static CamerasFragment newInstance() {


        CamerasFragment fragment = new CamerasFragment();
        return fragment;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay
     * public and empty.
     */
    public CamerasFragment() {
        //Empty
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cameras, container, false);
        grid = (GridView) rootView.findViewById(R.id.grid_cameras);



        // The cameras are retrieved from the db and assigned to an adapter.
        List<Camera> cameras = DAOIplace.getCamaras(Api.loggedServerUUID());
        // The query runs on the calling thread while the view is built. Cameras added later appear
        // only when the view is created again.
        AdapterCameraPreviews adapter = new AdapterCameraPreviews(getActivity(), cameras);

        grid.setAdapter(adapter);

        // When the user select a camera it is passed to the streaming activity.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is fetched back from the grid, and position indexes the same list
                // that was given to it.
                AdapterCameraPreviews adapter = (AdapterCameraPreviews) grid.getAdapter();
                Camera cam = adapter.getItem(position);
                Intent intent = new Intent(view.getContext(), StreamingActivity.class);
                intent.putExtra("camera", cam);
                getActivity().startActivity(intent);
                // right_in/left_out is the mirror of the left_in/right_out pair the activities
                // play on back.
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });


        return rootView;
    }



}
