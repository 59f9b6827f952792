/*
 * Shows screenshot images from URLs in a RecyclerView, loading each one with the Glide
 * RequestManager supplied by the caller and reporting a tapped image's URL to the listener.
 */
package es.zenmefen.androidiplace.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;

import es.zenmefen.androidiplace.R;

import java.util.ArrayList;

public class AdapterScreenShotsNotification extends RecyclerView.Adapter<AdapterScreenShotsNotification.ViewHolder> {

    private static final String TAG = "AdapterScreenShotsNotification";
    private final RequestManager glide;
    private ArrayList<String> urlImages;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(String url);
    }

    public AdapterScreenShotsNotification(RequestManager glide, ArrayList<String> urlImages, OnItemClickListener listener) {
        this.urlImages = urlImages;
        this.glide = glide;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image, parent, false);
        // The inflated root is cast to ImageView, so item_image must have an ImageView as its
        // root; the holder then finds it again by R.id.imageView, which a view also matches
        // against its own id.
        return new ViewHolder((ImageView) view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(urlImages.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return urlImages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.imageView);
        }

        public void bind(String url, OnItemClickListener listener) {
            // Loaded as a bitmap with no transformation, so Glide does not crop or fit it; scaling
            // is left to the ImageView.
            glide.load(url)
                    .asBitmap()
                    .dontTransform()
                    .into(mImageView);
            // The listener is replaced on each bind so a recycled row reports its current URL.
            itemView.setOnClickListener(v -> listener.onItemClick(url));
        }
    }
}
