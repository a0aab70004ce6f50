/*
 * Gives the app a shared HTTP entry point: an asynchronous client preloaded with JSON, device and
 * locale headers, plus a synchronous Volley-backed client behind the synchronous* methods. Async
 * calls take either a raw AsyncHttpResponseHandler or an HttpClientResultCallback. A callback is
 * wrapped in a CompassHttpResponseHandler, which calls back into the static parseError methods
 * here to turn failed responses into HubError values. Most async wrappers catch exceptions thrown
 * while issuing a request, log them and report the failure at once on the caller's thread, because
 * no response will follow. Only the private constructor, used by getInstance, creates a
 * synchronous client.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compass http client.  Wraps an async http client and a synchronous Volley client.
 */
public class CompassHttpClient {
    private static final String TAG = CompassHttpClient.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NETWORK;
    /**
     * Shared by every request made through this instance, so header and redirect settings changed
     * on it apply to all of them.
     */
    private final AsyncHttpClient asyncHttpClient;
    /**
     * Null for instances built with the header-array constructor, which makes every synchronous*
     * method return null on them.
     */
    private final CompassSyncVolleyClient syncHttpClient;
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed client.
     */
    private static volatile CompassHttpClient instance;

    /*
     * Constructs a new CompassHttpClient
     */
    private CompassHttpClient() {
        // Headers are read once here, so user agent, device id, release string and locale stay
        // fixed until reinitialize lets a new instance be built.
        asyncHttpClient = initClient(new AsyncHttpClient());
        syncHttpClient = new CompassSyncVolleyClient();
    }

    /**
     * Builds an async-only client carrying just the given headers (none when the array is null),
     * without the defaults from initClient and without a synchronous client.
     */
    public CompassHttpClient(Header[] headers) {
        asyncHttpClient = new AsyncHttpClient();
        syncHttpClient = null;
        if (headers != null) {
            for (Header header : headers) {
                asyncHttpClient.addHeader(header.getName(), header.getValue());
            }
        }
    }

    /**
     * The unsynchronized first check keeps the common path lock-free; the second check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static CompassHttpClient getInstance() {
        if(instance == null) {
            synchronized (CompassHttpClient.class) {
                if(instance == null) {
                    instance = new CompassHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Only clears the reference: the next getInstance builds a fresh client, while callers still
     * holding the old instance keep using it and its requests carry on.
     */
    public static void reinitialize() {
        instance = null;
    }

    protected AsyncHttpClient getAsyncHttpClient() {
        return asyncHttpClient;
    }

    /**
     * Adds default headers that the async client sends with each of its requests; returns the same
     * client it was given.
     */
    private AsyncHttpClient initClient(AsyncHttpClient client) {
        client.setUserAgent(WebServiceClientHelper.getInstance().userAgent());

        client.addHeader("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Cache-Control", "no-cache");
        client.addHeader("PelneNix-Release", ApplicationDelegate.getContext().getString(R.string.cc_api_release));

        // The default locale is read only at construction, so a later locale change reaches the
        // Accept-Language header only after reinitialize.
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String localeString = locale.toString();

            if (localeString != null) {
                localeString = localeString.replaceAll("_", "-"); // Accept-Language uses en-US rather than Java's en_US
                client.addHeader("Accept-Language", localeString);
            }
        }

        return client;
    }

    /**
     * Returns null for null postData, so the request is sent without a body. Returns null as well
     * when the UTF-8 charset is rejected, in which case the error is logged and the request still
     * goes out without a body.
     */
    HttpEntity dataToEntity(JSONObject postData) {
        StringEntity rval = null;

        try {
            rval = (postData == null ? null : new StringEntity(JSONObjectInstrumentation.toString(postData), "UTF-8"));
        }
        catch (java.nio.charset.UnsupportedCharsetException e) {
            CCLogger.error(TAG, "dataToEntity",
                    String.format(
                            "Error [postData=%s]. Error message = %s",
                            postData,
                            e.getLocalizedMessage()),
                    e);
        }

        return rval;
    }

    public CompassHttpResult synchronousGet(String url) {
        if (DEBUG) {
            CCLogger.log(TAG, "synchronousGet", url);
        }

        CompassHttpResult result;
        // Callers must handle a null result, which comes back whenever this instance was built
        // without a synchronous client; the same holds for put, post and delete below.
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
            result = null;
        } else {
            result = syncHttpClient.getWithResult(url);
        }

        return result;
    }

    public CompassHttpResult synchronousPut(String url, JSONObject data) {
        CompassHttpResult result;
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousPut", "synchronous client not initialized");
            result = null;
        } else {
            result = syncHttpClient.putWithResult(url, data);
        }
        return result;
    }

    public CompassHttpResult synchronousPost(String url, JSONObject data) {
        CompassHttpResult result;
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousPost", "synchronous client not initialized");
            result = null;
        } else {
            result = syncHttpClient.postWithResult(url, data);
        }
        return result;
    }

    public CompassHttpResult synchronousDelete(String url, JSONObject data) {
        CompassHttpResult result;
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
            result = null;
        } else {
            result = syncHttpClient.deleteWithResult(url, data);
        }
        return result;
    }

    /*
     * Performs an async http get.
     */
    public void get(String url, AsyncHttpResponseHandler handler) {
        try {
            // Any exception thrown while issuing the request is reported to the handler through
            // onFailure(e, null) on the calling thread, with no response body.
            asyncHttpClient.get(url, handler);
        } catch (Exception e) {
            CCLogger.error(TAG, "get",
                    String.format(
                            "Error making HTTP GET request. url = %s, handler = %s. Error message = %s",
                            url,
                            handler,
                            e.getLocalizedMessage()),
                    e);

            //notify failed immediately since we didnt handle
            handler.onFailure(e, null);
        }
    }

    /*
     * Performs an async http get.
     */
    public void get(String url, Header[] headers, AsyncHttpResponseHandler handler) {
        try {
            // The nulls are the Context and the query params, so this request is not grouped under
            // any Context.
            asyncHttpClient.get(null, url, headers, null, handler);
        } catch (Exception e) {
            CCLogger.error(TAG, "get",
                    String.format(
                            "Error making HTTP GET request. url = %s, callback = %s. Error message = %s",
                            url,
                            handler,
                            e.getLocalizedMessage()),
                    e);
            handler.onFailure(e, null);
        }
    }

    /*
     * Performs an async http get.
     */
    public void get(String url, HttpClientResultCallback callback) {
        try {
            // The wrapper handler turns the async client's events into callback calls. If issuing
            // throws, parseError(Throwable) gives CONNECT_EXCEPTION for IO errors and
            // GENERIC_EXCEPTION for the rest.
            asyncHttpClient.get(url, new CompassHttpResponseHandler(callback, url));
        } catch (Exception e) {
            CCLogger.error(TAG, "get",
                    String.format(
                            "Error making HTTP GET request. url = %s, callback = %s. Error message = %s",
                            url,
                            callback,
                            e.getLocalizedMessage()),
                    e);

            // if there's a problem, immediately notify the delegate
            callback.didFinishWithError(parseError(e));
        }
    }

    public void post(String url, AsyncHttpResponseHandler handler) {
        try {
            asyncHttpClient.post(url, handler);
        } catch (Exception e) {
            CCLogger.error(TAG, "post",
                    String.format(
                            "Error url = %s, handler = %s. Error message = %s",
                            url,
                            handler,
                            e.getLocalizedMessage()),
                    e);

            // if there's a problem, immediately notify the callback
            handler.onFailure(e, null);
        }
    }

    /*
     * Performs an async http post without a body.
     */
    public void post(String url, HttpClientResultCallback callback) {
        try {
            asyncHttpClient.post(url, new CompassHttpResponseHandler(callback, url));
        } catch (Exception e) {
            CCLogger.error(TAG, "post",
                    String.format(
                            "Error url = %s, callback = %s. Error message = %s",
                            url,
                            callback,
                            e.getLocalizedMessage()),
                    e);

            // if there's a problem, immediately notify the callback
            callback.didFinishWithError(parseError(e));
        }
    }

    /*
     *  Posts the asynchronous request and passes the result back to the handler.
     */
    public void post(String url, JSONObject postData,AsyncHttpResponseHandler handler) {
        // Unlike the other wrappers, this overload has no try/catch, so an exception while issuing
        // reaches the caller instead of the handler.
        asyncHttpClient.post(null, url, dataToEntity(postData), "application/json", handler);
    }

    /*
     * Posts the asynchronous request and passes the result object back to the callback.
     */
    public void post(String url, JSONObject postData, HttpClientResultCallback callback) {
        try {
            // The content type is passed explicitly as application/json alongside the entity from
            // dataToEntity.
            asyncHttpClient.post(null, url, dataToEntity(postData), "application/json", new CompassHttpResponseHandler(callback, url));
        } catch (Exception e) {
            CCLogger.error(TAG, "post",
                    String.format(
                            "Error url = %s, postData = %s, callback = %s. Error message = %s",
                            url,
                            postData,
                            callback,
                            e.getLocalizedMessage()),
                    e);

            // if there's a problem, immediately notify the callback
            callback.didFinishWithError(parseError(e));
        }
    }

    /*
     * Puts the asynchronous request and passes the result object back to the callback.
     */
    public void put(String url, JSONObject putData, HttpClientResultCallback callback) {
        try {
            // Same flow as the JSON post, using PUT.
            asyncHttpClient.put(null, url, dataToEntity(putData), "application/json", new CompassHttpResponseHandler(callback, url));
        } catch (Exception e) {
            CCLogger.error(TAG, "put",
                    String.format(
                            "Error url = %s, putData = %s, callback = %s. Error message = %s",
                            url,
                            putData,
                            callback,
                            e.getLocalizedMessage()),
                    e);

            // if there's a problem, immediately notify the callback
            callback.didFinishWithError(parseError(e));
        }
    }

    /*
     *  Performs an async http delete.
     */
    public void delete(String url, AsyncHttpResponseHandler handler) {
        if (DEBUG) {
            CCLogger.log(TAG, "delete: url=" + url);
        }

        try {
            asyncHttpClient.delete(url, handler);
        } catch (Exception e) {
            CCLogger.error(TAG, "delete",
                    String.format(
                            "Error url = %s, handler = %s. Error message = %s",
                            url,
                            handler,
                            e.getLocalizedMessage()),
                    e);

            //notify callback if there was a problem, since we made no request
            handler.onFailure(e, null);
        }
    }

    /**
     * Enables or disables automatic redirect handling on the underlying http client.
     *
     * @param doHandle true to handle redirects, false otherwise
     */
    private void handleRedirects(boolean doHandle) {
        // Changes the parameters of the shared underlying client, so the setting applies to every
        // request made on it, not only the current one.
        HttpClientParams.setRedirecting(asyncHttpClient.getHttpClient().getParams(), doHandle);
    }

    /**
     * Redirects stay off on the shared client from here until the upload succeeds, fails or
     * throws, so other requests issued meanwhile on this client do not follow redirects either.
     */
    public void uploadFile(String url, RequestParams params, final HttpClientResultCallback callback) {
        // Turn off redirect handling because we don't want them handled for this call.
        handleRedirects(false);

        try {
            // Sent as multipart/form-data
            asyncHttpClient.post(null, url, null, params, "multipart/form-data", new AsyncHttpResponseHandler() {
                {
                    // Instance initializer: registers the anonymous handler in RUNNING so it stays
                    // reachable until onFinish removes it, the same rule
                    // CompassHttpResponseHandler follows.
                    CompassHttpResponseHandler.RUNNING.add(this);
                }

                @Override
                public void onFinish() {
                    CompassHttpResponseHandler.RUNNING.remove(this);
                }

                @Override
                public void onStart() {
                    if (callback != null)
                        callback.didStartRequest();
                }

                @Override
                public void onSuccess(String content) {
                    // A content-only success is forwarded as status 0 with no headers, so the
                    // callback sees statusCode 0.
                    onSuccess(0, null, content);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String content) {
                    // Redirect handling is restored before the callback runs, so requests the
                    // callback makes follow redirects again.
                    handleRedirects(true);
                    if (callback != null) {
                        HttpHeaders httpHeaders = new HttpHeaders();
                        httpHeaders.setAll(headers);
                        callback.didFinishRequest(statusCode, httpHeaders, content);
                    }
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    onSuccess(statusCode, null, content);
                }

                @Override
                public void onFailure(Throwable error) {onFailure(1, null, null, error); }

                @Override
                public void onFailure(Throwable error, String content) {
                    onFailure(1, null, error, content);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
                    // Turn on redirect handling right away
                    handleRedirects(true);
                    // Because redirects are off, a 303 reaches this method instead of being
                    // followed. It is rerouted through onSuccess(content), so the callback
                    // receives status 0 rather than 303, with empty headers.
                    if (statusCode == 303) { // 303 'See Other' after the form post is treated as a successful upload
                        onSuccess(content);
                        return;
                    }

                    HttpHeaders httpHeaders = new HttpHeaders();
                    httpHeaders.setAll(headers);

                    // A statusCode of 1 means that we had a client side error
                    HubError hubError = new HubError();
                    hubError.setHeaders(httpHeaders);
                    // Every failure other than 303 gets GENERIC_EXCEPTION, whatever its HTTP
                    // status.
                    hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    // Any nonzero status, including the 1 used by the two shorter overloads, gets
                    // a message built from the response content and the error's message. Status 0
                    // takes the message of the error's cause when there is one; otherwise no
                    // message is set.
                    if (statusCode != 0) {
                        hubError.setHubErrorMessage(String.format("S3 error : %s, message : %s", content, error.getLocalizedMessage()));
                    } else if (error != null && error.getCause() != null) {
                        hubError.setHubErrorMessage(error.getCause().getMessage());
                    }
                    if (callback != null) {
                        callback.didFinishWithError(hubError);
                    }
                }
            });
        } catch(Exception e) {
            CCLogger.error(TAG, "uploadFile",
                    String.format(
                            "Error making multipart HTTP post request. url = %s, callback = %s. Error message = %s",
                            url,
                            callback,
                            e.getLocalizedMessage()),
                    e);

            // if there's a problem, turn redirect handling back on and immediately notify the callback
            handleRedirects(true);
            // Redirects are turned back on first, because the anonymous handler's callbacks, which
            // would otherwise restore them, will not run when issuing failed.
            callback.didFinishWithError(parseError(e));
        }
    }

    /**
     * Maps only 304 to NOT_MODIFIED and every other status to GENERIC_EXCEPTION; the message is
     * always set to an empty string.
     */
    public static HubError parseErrorNotModified(int httpStatusCode) {

        HubError hubError = new HubError();
        if (304 == httpStatusCode) {
            hubError.setStatusCode(HubError.HubErrorCode.NOT_MODIFIED);
        }
        else {
            hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
        }

        hubError.setHubErrorMessage("");

        return hubError;
    }

    public static HubError parseError(String response, Throwable error) {

        if (DEBUG) {
            CCLogger.warn(TAG, "parseError",
                    String.format(
                            "Error [response=%s, error=%s]. Error message = %s",
                            response,
                            error,
                            error != null ? error.getLocalizedMessage() : null));
        }

        // The code comes from the throwable's type through parseError(Throwable). The message is
        // then replaced by the raw response text.
        HubError hubError = parseError(error);
        hubError.setHubErrorMessage(response);
        return hubError;
    }

    public static HubError parseError(int httpStatusCode, String response, Throwable error ) {

        if (DEBUG) {
            CCLogger.log(TAG, "parseError",
                String.format("hub response code : %s, %s",
                        httpStatusCode,
                        (httpStatusCode < 300 ? "No error code to be set" : String.format("error message = %s", response)))
            );
        }

        // Only build a HubError for error responses, a 200, or no response at all (status code 0);
        // any other status code yields null
        HubError hubError = null;
        // For example, 201 or 100 skips the block and yields null, while 200 or 0 builds an error
        // that, having no case of its own, ends as GENERIC_EXCEPTION.
        if ((httpStatusCode >= 300 && httpStatusCode <= 600) ||
                (httpStatusCode == 200) || (httpStatusCode == 0)) {

            Result jsonResult = null;
            Exception anError = null;

            try {
                // A ResultException or IllegalArgumentException leaves jsonResult null, after the
                // finally block logs it; any other exception from parsing propagates to the
                // caller.
                jsonResult = Result.fromContent(response, "application/json");
            }
            catch (ResultException e) {
                anError = e;
            }
            catch (IllegalArgumentException e) {
                anError = e;
            }
            finally {
                if (anError != null) {
                    CCLogger.error(TAG, "parseError",
                            String.format("Failed to parse result from content. text= %s. Error message= %s",
                                    response, anError.getLocalizedMessage()),
                            anError);
                }
            }

            // A HubError is always created once the status passes the range check, even when the
            // body could not be parsed.
            hubError = new HubError();
            if (jsonResult != null) {
                JSONObject toReturn = (JSONObject)jsonResult.getObject();
                try {
                    switch (httpStatusCode) {

                        case 401:
                                // Any 401 whose body parses runs logout cleanup as a side effect
                                // before the code is set; a 401 whose body does not parse takes
                                // the else branch, and no logout runs.
                                AuthenticationHelper.cleanupLogout();
                                hubError.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
                                break;

                        case 422:
                                hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                                break;

                        case 404:
                                hubError.setStatusCode(HubError.HubErrorCode.ITEM_NOT_FOUND);
                                break;

                        default:
                                hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                                break;
                    }

                    // Hub returns the message under either 'message' or 'error'
                    String errorMessage = toReturn.optString("message");
                    if (errorMessage == null || errorMessage.length() == 0) {
                        errorMessage = toReturn.optString("error");
                    }
                    hubError.setHubErrorMessage(errorMessage);
                    if (DEBUG) {
                        CCLogger.log(TAG, "parseError", String.format("hub error message = %s", errorMessage));
                    }
                }
                catch (Exception e) {
                    CCLogger.error(TAG, "parseError", "exception in parsing hub error" + e.getMessage(), e);
                }
            }
            else {
                // An unparseable body, such as plain text on a 500, gives GENERIC_EXCEPTION with a
                // message holding the raw response and the throwable's message.
                hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                hubError.setHubErrorMessage(String.format(
                        "un-processable json result.  message=%s: throwable=%s",
                                response,
                                error != null ? error.getLocalizedMessage() : null));
            }
        }

        return hubError;
    }

    /*
     * Parse a throwable error into a HubError
     */
    private static HubError parseError(Throwable error) {
        // Returns null when error is null.
        HubError hubError = null;

        if (error != null) {
            hubError = new HubError();

            // UnknownHostException, SocketException and SocketTimeoutException are all IOException
            // subclasses, so every IOException maps to CONNECT_EXCEPTION and anything else to
            // GENERIC_EXCEPTION.
            if (error instanceof UnknownHostException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if (error instanceof SocketException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if (error instanceof SocketTimeoutException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if(error instanceof IOException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else {
                hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
            }
        }

        return hubError;
    }

    public static void cancelAllRequestsInContext(Context context) {
        if (context != null) {
            // Goes through getInstance, so it creates the shared client if none exists yet.
            // Passing true lets requests already running be interrupted; a null context does
            // nothing.
            getInstance().getAsyncHttpClient().cancelRequests(context, true);
        }
    }
}
