/*
 * Feeds a RecyclerView with small camera items: each holder shows a camera's title and preview
 * bitmap, and a tap opens StreamingActivity for that camera with a slide transition. The adapter
 * keeps the caller's list reference, so its contents and size are read live on every bind and
 * count.
 */
package es.zenmefen.androidiplace.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.controller.StreamingActivity;
import es.zenmefen.androidiplace.model.beans.Camera;

import java.util.List;

public class AdapterCameraPreviewsMini extends RecyclerView.Adapter<AdapterCameraPreviewsMini.CamerasViewHolder> {

    private List<Camera> cameras;

    public AdapterCameraPreviewsMini(List<Camera> cameras) {
        this.cameras = cameras;
    }


    @Override
    public CamerasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_mini_camera, parent, false);
        return new CamerasViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterCameraPreviewsMini.CamerasViewHolder holder, int position) {
        Camera camera = cameras.get(position);
        holder.bindCamera(camera);
    }

    @Override
    public int getItemCount() {
        return cameras.size();
    }

    public class CamerasViewHolder extends RecyclerView.ViewHolder {
        TextView nameLabel;
        CircularImageView icon;

        public CamerasViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.name);
            icon = itemView.findViewById(R.id.icon);
        }

        /**
         * Called on every bind, so the text, image and click listener are all replaced and a
         * recycled holder never keeps the previous camera.
         */
        public void bindCamera(Camera camera) {
            nameLabel.setText(camera.getTitle());
            icon.setImageBitmap(camera.imagePreview());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(v.getContext(), StreamingActivity.class);
                    // The camera travels under the key "camera", which the receiving screen must
                    // read with the same key.
                    it.putExtra("camera", camera);
                    // startActivity runs first, and the transition call that follows casts the
                    // item view's context to Activity, so the list must be hosted by an Activity.
                    v.getContext().startActivity(it);
                    ((Activity) v.getContext()).overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            });
        }
    }
}
