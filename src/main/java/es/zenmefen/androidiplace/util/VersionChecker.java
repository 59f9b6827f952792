/*
 * Runs on the AsyncTask background thread and downloads the app's store page. It then pulls the
 * published version out of the HTML with a regular expression. The page address is the "storeUrl"
 * setting, or else a details URL built from the package name. Any failure to connect, read or
 * decode is logged and gives null, the same result as a page without a match.
 */
package es.zenmefen.androidiplace.util;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import es.zenmefen.androidiplace.controller.IplaceApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lee la version publicada de la app en su pagina de la tienda (ajuste "storeUrl").
 * El resultado es el texto de <div itemprop="softwareVersion">, o null si no se pudo leer.
 */
public class VersionChecker extends AsyncTask<String, Void, String> {

    /**
     * The lazy group and the \s* on each side drop the spaces around the text; for ">  1.11.0
     * </div>" group 1 is "1.11.0".
     */
    private static final Pattern VERSION = Pattern.compile("itemprop=\"softwareVersion\"[^>]*>\\s*([^<]*?)\\s*</div>");

    @Override
    protected String doInBackground(String... strings) {
        IplaceApplication app = IplaceApplication.getInstance();
        String storeUrl = PreferenceManager.getDefaultSharedPreferences(app)
                .getString("storeUrl", "https://play.google.com/store/apps/details?id=" + app.getPackageName());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(storeUrl).openConnection();
            // Both timeouts are in milliseconds, so a server that stalls makes the task fail after
            // 15 seconds instead of holding its thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
            } finally {
                // This runs after try-with-resources has closed the stream, and it runs even when
                // reading throws.
                connection.disconnect();
            }
            // The body is fully buffered before matching, so a tag split across two reads still
            // matches; it is always decoded as UTF-8.
            Matcher matcher = VERSION.matcher(page.toString("UTF-8"));
            if (matcher.find() && !matcher.group(1).isEmpty()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so a line is always logged.
            Log.e("VersionChecker", String.valueOf(e.getMessage()));
        }
        return null;
    }
}
