/*
 * Holds a camera's id, type, title and uuid_fk, and builds stream and preview URLs from
 * Api.fasttestServerUrl() and Api.token(). imagePreview reads a cached JPEG from the
 * cameraPreviews folder in external storage. When the folder or file is missing, or the file will
 * not decode, it starts reloadImagePreview and returns the ic_cam drawable instead.
 * reloadImagePreview downloads getScreenShotUrl() on a new thread and writes it to that same file,
 * so a later imagePreview call finds it. Both URL builders return null when the server address or
 * token is missing.
 */
package es.zenmefen.androidiplace.model.beans;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.squareup.picasso.Picasso;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.controller.IplaceApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

/**
 * Bean de Camera
 */
public class Camera implements Serializable {

    private int id, type;
    private String title, uuid_fk;

    /**
     * type is a boxed Integer unboxed into an int field, so it must not be null.
     */
    public Camera(int id, String title, Integer type, String uuid_fk) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.uuid_fk = uuid_fk;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUuid_fk() {
        return uuid_fk;
    }

    /**
     * Obtiene la imagen de preview storage disponible
     */
    public Bitmap imagePreview() {
        // The directory and file name here must match the ones reloadImagePreview writes, or the
        // cache is never found.
        String directoryName = Environment.getExternalStorageDirectory().toString();
        File directoryImages = new File(directoryName + "/cameraPreviews");

        boolean success = true;
        if (!directoryImages.exists()) {
            success = false;
        }

        if (success) {
            // The cache key joins uuid_fk and id; for example, uuid_fk "abc" and id 7 give
            // "abc_7.jpg".
            String fileName = this.uuid_fk + "_" + this.id + ".jpg";
            File file = new File(directoryImages, fileName);

            if (!file.exists())
                success = false;
            if (success) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null)
                    return bitmap;
            }
        }
        // Reached whenever there is no usable cached image. The reload runs in the background, so
        // this call still returns the placeholder, and only a later call sees the new file.
        reloadImagePreview();
        return BitmapFactory.decodeResource(IplaceApplication.getInstance().getResources(), R.drawable.ic_cam);
    }

    /**
     * Recarga la imagen del preview de camara
     */
    public void reloadImagePreview() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Picasso's get() blocks until the image is downloaded, which is why this work
                    // runs on its own thread rather than the caller's.
                    Bitmap imageBitmap = Picasso.with(IplaceApplication.getInstance()).load(getScreenShotUrl()).get();

                    if (imageBitmap != null) {
                        Bitmap originalBitmap = imageBitmap;

                        String directoryName = Environment.getExternalStorageDirectory().toString();
                        File directoryImages = new File(directoryName + "/cameraPreviews");
                        if (!directoryImages.exists()) {
                            // The folder is created only on first save. imagePreview treats a
                            // missing folder as a cache miss.
                            directoryImages.mkdirs();
                        }
                        String fileName = uuid_fk + "_" + id + ".jpg";
                        File file = new File(directoryImages, fileName);

                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            // Overwrites any earlier preview for this camera with a JPEG at
                            // quality 90. Try-with-resources closes the stream even if compress
                            // fails.
                            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                        }
                        Log.i("SavedCameraPreview", "OK - id: " + id);
                    }
                } catch (IOException e) {
                    // Download and write failures are only logged, so the placeholder keeps
                    // showing until a later reload succeeds.
                    Log.e("SavedCameraPreview", e.getMessage(), e);
                }
            }
        });
        thread.start();
    }

    /**
     * Obtiene la URL por streaming vídeo de la camara
     */
    // Parameters: t = token, id = camera id, uuid = unique client id
    public String getStreamUrl(boolean reload) {
        if (reload) {
            reloadImagePreview();
        }

        String fasttestServerUrl = Api.fasttestServerUrl();
        String token = Api.token();

        if (fasttestServerUrl != null && token != null) {
            // A fresh random UUID on each call makes every returned URL distinct. The logged copy
            // leaves out the t parameter, so the token is not written to the log.
            UUID uuid = UUID.randomUUID();
            Log.i("Camera URL", "http://" + fasttestServerUrl + "/StreamSvr?id=" + this.id + "&uuid=" + uuid);
            return "http://" + fasttestServerUrl + "/StreamSvr?id=" + this.id + "&t=" + token + "&uuid=" + uuid;
        } else {
            return null;
        }
    }

    /**
     * Obtiene la URL de preview de camara
     */
    public String getScreenShotUrl() {
        String fasttestServerUrl = Api.fasttestServerUrl();
        String token = Api.token();

        if (fasttestServerUrl != null && token != null) {

            // Parameters: t = token, id = camera id, uuid = unique client id,
            // preview = yes to get a screenshot
            UUID uuid = UUID.randomUUID();
            // Same query as the stream URL, plus preview=yes to ask for a single screenshot
            // instead of a stream.
            return "http://" + fasttestServerUrl + "/StreamSvr?id=" + this.id + "&t=" + token + "&uuid=" + uuid + "&preview=yes";
        } else {
            return null;
        }
    }


}
