package es.zenmefen.androidiplace.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.zenmefen.androidiplace.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

    @UiThread
    public static void toast(final Context context, @StringRes final int resId) {

        try {
            // Posting to the main looper shows the toast on the main thread, whichever thread
            // calls this.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
                             }
                         }
            );
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("Error", " toast error");
        }
    }

    public static Boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true while a connection is still being set up. Returns false when there is no
        // active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void hideKeyboard(Context context, TextView textView) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

    public static void hideKeyboard(Context context, EditText editText) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    /**
     * Hashes the string's bytes in the platform default charset. Returns 32 lowercase hex
     * characters, or null if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte aByte : bytes) {
                // & binds tighter than |, so the byte is masked to 0-255 and then bit 8 is set.
                // For byte 0x0A this gives "10a", and the substring keeps "0a" with its leading
                // zero.
                String appendString = Integer.toHexString(0xFF & aByte | 0x100).substring(1, 3);

                hexString.append(appendString);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creamos el fichero .nomedia en el directorio externo de la aplicación, borrando antes el existente.
     */
    public static void crearNoMedia(Context context) {
        try {
            borrarImagen(context, ".nomedia"); //Borramos el .nomedia existente.
            File file = context.getExternalFilesDir(null); //Buscamos el directorio.
            file.mkdirs(); //Creamos el directorio.

            // An empty .nomedia file stops the media scanner from indexing images stored in this
            // directory.
            file = new File(file, ".nomedia"); //.nomedia
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.close();
        } catch (IOException ioe) {
            Log.e("crearNoMedia", "exception", ioe);
        }
    }

    /**
     * Dado un String del nombre del fichero obtenemos un Bitmap de la imagen.
     *
     * @param nombre Nombre del fichero.
     * @return
     */
    public static Bitmap getImagen(Context context, String nombre) {
        // Returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(context.getExternalFilesDir(null) + "/" + nombre);
    }

    /**
     * Borramos la imagen que se encuentra en el directorio.
     *
     * @param fichero Nombre del fichero que queremos borrar.
     */
    private static void borrarImagen(Context context, String fichero) {
        File file = context.getExternalFilesDir(null);

        // mkdirs ensures the directory exists. The delete happens only if the file is present.
        file.mkdirs();
        file = new File(file, fichero);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Dado una url obtenemos su imagen y la guardamos en el directorio correspondiente con el nombre de fichero proporcionado.
     * <p/>
     * Caso de error no se genera la imagen, por tanto hay que comprobar la existencia de la imagen antes de usarla.
     *
     * @param urlString url de la que obtenemos la imagen.
     * @param fichero   nombre que le queremos asignar al fichero.
     */
    public static void downloadImageToFile(Context context, String urlString, String fichero) {
        File file = context.getExternalFilesDir(null);
        file.mkdirs();
        file = new File(file, fichero);

        try {

            Bitmap bitmap = downloadBitmapFromUrl(urlString); //el método nos asegura que es nulo cuanfo ha habido algún error.
            if (bitmap != null) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) { //false para sobreescribir
                    // PNG is lossless, so the quality argument 0 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
                    fileOutputStream.flush();
                }
            }
        } catch (Exception ex) {
            Log.e("downloadImageToFile", "exception", ex);
        }
    }

    /**
     * Dado el string de una url descarga el fichero lo transforma a Bitmap y lo devuelve.
     *
     * @param urlString url de la que obtenemos el fichero.
     * @return Bitmap devuelve NULL si ha habido algún error.
     */
    private static Bitmap downloadBitmapFromUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                if (input != null) {
                    return BitmapFactory.decodeStream(input);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException ioe) {
            Log.e("downloadBitmapFromUrl", "exception", ioe);
        }
        return null;
    }

    public static int convertPixelsToDp(float px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // 160 dpi is the baseline where 1 dp equals 1 px. At 480 dpi the factor is 3, so 30 px
        // becomes 10 dp. Results are rounded, and the system display metrics are used.
        int dp = Math.round(px / (metrics.densityDpi / 160f));
        return dp;
    }

    public static int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int px = Math.round(dp * (metrics.densityDpi / 160f));
        return px;
    }

    /**
     * Cuts at the first dot, so "10:15:30.250" becomes "10:15:30". Text without a dot is returned
     * unchanged. Null or empty input gives "".
     */
    public static String removeMillisFromDate(String date) {
        if (date != null && !date.isEmpty()) {
            int fp = date.indexOf(".");
            if (fp < 0)
                return date;
            return date.substring(0, fp);
        } else {
            return "";
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void tintStatusBarDependsOnMs(Context context, long statusBarDepndsOnMs) {
        Log.d("statusBarDepndsOnMs:", String.valueOf(statusBarDepndsOnMs));
        // The context must be an Activity, or the cast throws.
        Window window = ((Activity) context).getWindow();
        // Without this flag the window ignores setStatusBarColor.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // (0, 500] ms gives the primary colour and (500, 2000] gives yellow. Anything else,
        // including 0 and negatives, gives dark red. The colour is set only when it differs.
        if (statusBarDepndsOnMs > 0 && statusBarDepndsOnMs <= 500) {
            if (window.getStatusBarColor() != ContextCompat.getColor(context, R.color.colorPrimary))
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else if (statusBarDepndsOnMs > 500 && statusBarDepndsOnMs <= 2000) {
            if (window.getStatusBarColor() != ContextCompat.getColor(context, R.color.colorYellow))
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorYellow));

        } else {
            if (window.getStatusBarColor() != ContextCompat.getColor(context, R.color.colorRedDark))
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorRedDark));
        }
    }

    public static void expand(final LinearLayout v) {
        Animation a = new AlphaAnimation(0.00f, 1.00f); // Change alpha from invisible to fully visible
        a.setDuration(600); // duration
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The view is made visible before the fade so the animation has something to draw.
        v.setVisibility(View.VISIBLE);
        v.startAnimation(a);
    }

    public static void collapse(final LinearLayout v) {
        Animation a = new AlphaAnimation(1.00f, 0.00f); // Change alpha from fully visible to invisible
        a.setDuration(400); // duration
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE); // Keep gone
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // INVISIBLE keeps the view's space during the 400 ms fade. It becomes GONE, and the layout
        // closes up, only when the animation ends.
        v.setVisibility(View.INVISIBLE);
        v.startAnimation(a);
    }
}
