/*
 * Carries the result of a failed API call (an error code, plus an optional operation name and
 * message) so a screen can report it. It is built either from a bare status code, optionally with
 * a cause, or from a JSON error object whose "op", "code" and "msg" keys fill the fields.
 * getMessage prefers the server text, and showToastMessage turns the code into one of four
 * user-facing strings.
 */
package es.zenmefen.androidiplace.api;

import android.content.Context;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api Exception parses the error received from the API calls, so the view can
 * show a toast with the appropriate message
 */
public class ApiException extends Exception {

    // CUSTOM CODES
    public static final int SC_OK = 200;
    public static final int SC_BAD_REQUEST = 400;
    public static final int SC_UNAUTHORIZED = 401;
    public static final int SC_LOGIN_TIMEOUT = 440;
    public static final int SC_INCORRECT_LOGIN = 422;
    public static final int SC_INTERNAL_SERVER_ERROR = 500;
    public static final int SC_NOTFOUDND = 404;
    public static final int SC_NOT_IMPLEMENTED = 501;

    /**
     * Only the JSON constructors set op; it stays null when built from a bare code.
     */
    private String op;
    private int errorCode;
    private String message;

    public ApiException(int errorCode){
        super();
        this.errorCode = errorCode;
    }

    public ApiException(int errorCode, Throwable throwable){
        super(throwable);
        this.errorCode = errorCode;
    }

    /**
     * A missing key leaves op and message null and sets the code to -1. A JSONException is
     * swallowed, and fields assigned before it stay as they are. For example, with "op" present
     * and "code" not numeric, op is set, errorCode keeps its default 0 and message stays null.
     */
    public ApiException(JSONObject jsonError){
        super();
        try {
            this.op = jsonError.has("op") ? jsonError.getString("op"): null;
            this.errorCode = jsonError.has("code") ? jsonError.getInt("code") : -1;
            this.message = jsonError.has("msg") ? jsonError.getString("msg"): null;
        } catch (JSONException e) {}
    }

    public ApiException(JSONObject jsonError, Throwable throwable) {
        super(throwable);
        try {
            this.op = jsonError.has("op") ? jsonError.getString("op"): null;
            this.errorCode = jsonError.has("code") ? jsonError.getInt("code") : -1;
            this.message = jsonError.has("msg") ? jsonError.getString("msg"): null;
        } catch (JSONException e) {}
    }

    public String getOp() { return op; }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * With a server message it is returned as is. Without one, a cause-built exception returns the
     * cause's description. Otherwise the code comes back as text: new ApiException(404) yields
     * "404".
     */
    public String getMessage() {
        // currently set by parsing error received from server,
        // otherwise use parent's message
        return message != null ? message
                : super.getMessage() != null ? super.getMessage()
                        : String.valueOf(errorCode);
    }

    public void showToastMessage(Context context){

        // Only 400, 422 and 500 get specific strings. Every other code, including 401, 404, 440
        // and the -1 from JSON without "code", falls to the generic error5 message.
        switch (errorCode){
            case SC_BAD_REQUEST:
                //Bad Request
                Util.toast(context, R.string.error2);
                break;
            case SC_INCORRECT_LOGIN:
                //Incorrect username or Password
                Util.toast(context, R.string.error0);
                break;
            case SC_INTERNAL_SERVER_ERROR:
                // Internal Server Error
                Util.toast(context, R.string.error4);
                break;
            default:
                Util.toast(context, R.string.error5);
                break;
        }
    }
}
