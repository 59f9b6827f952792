/*
 * Shows cameras in an adapter-backed grid or list, where each row gets the camera title and, when
 * one is available, its preview bitmap.
 */
package es.zenmefen.androidiplace.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.model.beans.Camera;

import java.util.List;

public class AdapterCameraPreviews extends ArrayAdapter<Camera> {

    public AdapterCameraPreviews(Context context, List<Camera> cameras) {
        super(context, R.layout.item_grid_camera, cameras);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused; because the parent
        // passed to inflate is null, the layout's own root comes back unattached.
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_camera, null, true);
        Camera camera = getItem(position);

        TextView tvNombre = vista.findViewById(R.id.nombre);
        tvNombre.setText(camera.getTitle());

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setFillAfter(true);

        ImageView photo = vista.findViewById(R.id.imageView6);
        Bitmap image = camera.imagePreview();
        // Without a preview bitmap the image view keeps whatever image the layout defines.
        if (image != null) {
            photo.setImageBitmap(image);
        }
        return vista;
    }

}
