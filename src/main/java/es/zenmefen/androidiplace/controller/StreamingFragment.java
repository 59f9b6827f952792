/*
 * Shows a camera inside a WebView. A bundled loading page is loaded first, and when it finishes
 * the web client swaps in the real content once. A camera of streaming type gets its stream URL
 * loaded directly; any other gets a small HTML page whose image reloads itself about every second.
 * The Camera is held in a plain field set by newInstance and is carried across recreation through
 * the saved-state bundle.
 */
package es.zenmefen.androidiplace.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.model.beans.Camera;

public class StreamingFragment extends Fragment{

    private Camera camera;
    private WebView webview;

    /**
     * The field is set directly rather than through fragment arguments, so after recreation the
     * camera comes back only through onSaveInstanceState and onViewStateRestored.
     */
    public static StreamingFragment newInstance(Camera camera) {
        StreamingFragment fragment = new StreamingFragment();
        fragment.camera = camera;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_streaming, viewGroup, false);

        webview = ((WebView) root.findViewById(R.id.webPage));
        webview.setWebViewClient(new SwAWebClient());
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
        // The finish of this local page is what makes SwAWebClient.onPageFinished load the camera
        // content.
        webview.loadUrl("file:///android_asset/loading.html");

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("camera", camera);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle restoredState) {
        super.onViewStateRestored(restoredState);

        if(restoredState != null) {
            if(restoredState.containsKey("camera")) {
                camera = (Camera) restoredState.getSerializable("camera");
            }
        }
    }

    class SwAWebClient extends WebViewClient {

        /**
         * Set after the first page finish, so the finish event of the camera content itself does
         * not start another load.
         */
        private boolean loadingLoaded = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            // Returning true stops navigations the page itself starts, such as tapped links, so
            // the view stays on the camera content.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if(!loadingLoaded) {
                if (camera.getType() == 1) { // Tipo streaming
                    view.loadUrl(camera.getStreamUrl(false));

                    loadingLoaded = true;
                } else { // Tipo foto
                    // The image src is the HTML-escaped URL. Each onload schedules imageRefresh
                    // after 1000 ms, which strips any earlier &d= suffix and appends &d= with the
                    // current time in milliseconds so that a fresh frame is fetched: for example
                    // a?x=1&d=111 becomes a?x=1&d=222. Every reload's onload schedules the next
                    // one, so refreshing continues while loads succeed.
                    String html = "<html><head><script>" +
                        "function imageRefresh(img, timeout) {" +
                            "setTimeout(function() {" +
                            "var d = new Date;" +
                            "var http = img.src;" +
                            "if (http.indexOf(\"&d=\") != -1) {" +
                            " http = http.split(\"&d=\")[0];" +
                            "}" +
                            "img.src = http + '&d=' + d.getTime();" +
                            "}, timeout);" +
                        "}" +
                    "</script><meta name=viewport content=width=device-width></head>" +
                    "<body style='text-align:center; margin:0'>" +
                        "<img style='margin:0px auto; display:block; object-fit:cover; width:100%;' src=\"" + TextUtils.htmlEncode(camera.getStreamUrl(false)) +
                            "\" onload='imageRefresh(this, 1000)'>" +
                    "</body></html>";
                    // Loaded with a null base URL; the image is reached only through its full URL.
                    view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                    loadingLoaded = true;
                }
            }
        }
    }
}
