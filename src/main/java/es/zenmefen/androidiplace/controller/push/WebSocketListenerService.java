/*
 * Keeps one shared WebSocket connection to a place's server and turns each incoming text frame
 * into a push handled by PushReceiverIntentService. startListeningUrl keeps the current instance
 * if it is marked open on the same URL, compared without case. Otherwise it closes the old client
 * and builds a new instance, whose constructor connects at once. When the socket opens, it sends
 * an authAction JSON message carrying Api.token(), if a token exists. stopListening closes the
 * client and clears isOpen but keeps the instance, so the next start call builds a new one. Both
 * static methods are synchronized on the class, so starts and stops run one at a time.
 */
package es.zenmefen.androidiplace.controller.push;

import android.content.Intent;
import android.util.Log;

import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.controller.IplaceApplication;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servicio que permite establecer una conexion con la plataforma y recibir nuevos eventos/push
 */
public class WebSocketListenerService {

    /**
     * The single shared instance. It is replaced, never reconnected, when the URL differs or the
     * connection is no longer marked open.
     */
    private static WebSocketListenerService instance;
    private WebSocketClient mWebSocketClient;

    /**
     * Set to true just before connect() and back to false by onClose or stopListening. A
     * connection still in its handshake therefore already counts as open, and a repeated start for
     * the same URL returns early.
     */
    private boolean isOpen = false;
    private String currentURL = null;


    /**
     * Constructor que establece la conexion websocket con la url escogida
     *
     * @param pWebSocketURL URL del place
     */
    private WebSocketListenerService(String pWebSocketURL) {
        currentURL = pWebSocketURL;
        connectWebSocket();
    }
    /**
     * Recibe la url de place y establece la instancia de WebSocketListenerService
     *
     * @param serverURL URL del place
     */
    public synchronized static void startListeningUrl(String serverURL) {

        if (instance != null) {
            Log.i("Websocket instance", "!= null");

            //Si ya esta conectado al place
            if (instance.isOpen && instance.currentURL.equalsIgnoreCase(serverURL)) {
                return;
            }
            if (instance.mWebSocketClient != null)
                instance.mWebSocketClient.close();
        }
            // Also reached after a malformed URL. That instance has a null client and isOpen still
            // false, so the next call with any URL builds a fresh one.
            instance = new WebSocketListenerService(serverURL);
            Log.i("Websocket instance", "startListening Android");
    }


    public synchronized static void stopListening() {
        if (instance != null) {
            if (instance.mWebSocketClient != null)
                instance.mWebSocketClient.close();
            // The instance is kept, but with isOpen false the next startListeningUrl builds a new
            // instance even for the same URL.
            instance.isOpen = false;
            Log.i("Websocket", "stopListening Android");
        }
    }

    private void connectWebSocket() {
        URI uri;
        try {
            // If the URL does not parse, the method returns before creating a client, leaving
            // mWebSocketClient null and isOpen false.
            uri = new URI(currentURL);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "onOpen Android");
                // The token is read when the socket opens rather than when it is created, so the
                // current token is used. If there is no token, no auth message is sent.
                String token = Api.token();
                //Autentica con el token
                if (token != null) {
                    try {
                        mWebSocketClient.send(new JSONObject().put("action", "authAction")
                                .put("message", token).toString());
                    } catch (JSONException ex) {
                        Log.e("onOpen.Auth", ex.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onMessage(String s) {

                Log.i("onMessage WS: ", s);

                //Pasa mensaje WS al Intent para tratarlo
                Intent pushIntent = new Intent(IplaceApplication.getInstance(), PushReceiverIntentService.class);
                pushIntent.putExtra("PushDataType", "json");
                pushIntent.putExtra("data", s);

                IplaceApplication.getInstance().startService(pushIntent);
            }

            @Override
            public void onClose(int i, String s, boolean b) {

                Log.i("Websocket", "Closed Android " + s);

                // Clearing the flag here lets a later start for the same URL reconnect after the
                // server closes the socket or it drops.
                isOpen = false;
            }

            @Override
            public void onError(Exception e) {
                Log.e("Websocket", "Error Android" + e.getMessage());
            }
        };

        // The flag is set before connect(), which the java-websocket client carries out in the
        // background, so this method returns before the handshake ends.
        isOpen = true;
        mWebSocketClient.connect();
    }

}
