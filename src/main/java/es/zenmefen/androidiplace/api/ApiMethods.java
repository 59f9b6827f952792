/*
 * Runs one GET or POST through ApiRestClient from an AsyncTask's background method. The verb, URL,
 * parameters and callback are fixed at construction, and any strings passed to execute are
 * ignored.
 */
package es.zenmefen.androidiplace.api;

import android.os.AsyncTask;

import java.util.Map;

/**
 * Async task that runs a GET or POST call to the api in the background.
 */
public class ApiMethods extends AsyncTask<String, Integer, Boolean> {

    public enum RequestMethod {
        GET, POST
    }

    private Api.ApiCallback callback;
    private String serverURL;
    private Map<String, String> requestParams;
    private RequestMethod requestMethod;
    /**
     * The callback is handed to ApiRestClient untouched, so the response reaches it from there and
     * not from this task.
     */
    public ApiMethods(RequestMethod requestMethod, String serverURL, Map<String, String> requestParams, Api.ApiCallback callback){
        this.requestMethod = requestMethod;
        this.serverURL = serverURL;
        this.callback = callback;
        this.requestParams = requestParams;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        switch (this.requestMethod){
            case GET:
                ApiRestClient.get(this.serverURL, this.requestParams, callback);
                break;
            case POST:
                ApiRestClient.post(this.serverURL, this.requestParams, callback);
                break;
        }
        // Returns true whichever branch ran, so the task's Boolean result says nothing about
        // whether the request succeeded.
        return true;
    }


}
