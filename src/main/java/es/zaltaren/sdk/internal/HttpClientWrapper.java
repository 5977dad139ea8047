/*
 * Sends the SDK's HTTP requests through one OkHttp client and keeps the access token fresh before
 * each one. executeRequest, sendJsonRequest, uploadFiles, getWithHeaders and getBytes each build a
 * Request and hand it to enqueueWithTokenRefresh. That method reads the token in credentials and,
 * when it is missing or about to expire, calls fetchAccessToken first and sends the request only
 * after a new token arrives. The shared state is the AuthManager in credentials, whose
 * authenticator and interceptor are installed in client.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.ZaltarenSdk;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Every request fails through its listener when no credentials are set. It may wait for an access
 * token refresh before being sent. getBytes alone leaves the credentials check to its callers.
 */
public class HttpClientWrapper {

    /**
     * Set before createClient runs, because createClient reads its authenticator and interceptor.
     */
    public final AuthManager credentials;
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");


    /**
     * Replaced on each createClient call; requests use whatever instance is current when they are
     * enqueued.
     */
    public OkHttpClient client;
    public boolean tokenRefreshing;

    public HttpClientWrapper() {
        this.credentials = new AuthManager();
        createClient();
    }

    /**
     * Copies each map entry as one header; OkHttp's Headers.Builder rejects invalid names or
     * values by throwing.
     */
    public final Headers buildHeaders(Map<String, String> params) {
        Headers.Builder requestHeadersBuilder = new Headers.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestHeadersBuilder.add(entry.getKey(), entry.getValue());
        }
        return requestHeadersBuilder.build();
    }

    /**
     * Returns null when OkHttp cannot parse urlString, and every caller reports that through
     * notifyInvalidUrl. A null params map counts as empty. Each entry is appended as an encoded
     * query parameter after any that the URL already has.
     */
    public final HttpUrl buildUrl(String urlString, Map<String, String> params) {
        HttpUrl httpUrl = HttpUrl.parse(urlString);
        if (httpUrl == null) {
            return null;
        }
        HttpUrl.Builder uriBuilder = httpUrl.newBuilder();
        for (Map.Entry<String, String> param : (params == null ? Collections.<String, String>emptyMap() : params).entrySet()) {
            uriBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        return uriBuilder.build();
    }

    /**
     * Application interceptors run in the order they are added: RequestInterceptor, then the
     * credentials interceptor, then logging.
     */
    public final OkHttpClient createClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .authenticator(credentials.authenticator)
            .addInterceptor(new RequestInterceptor())
            .addInterceptor(credentials.interceptor);
        // The level is set on the shared logging instance, so it also applies wherever that same
        // instance is used.
        SharedInterceptors.logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        client = clientBuilder.addInterceptor(SharedInterceptors.logging).build();
        return client;
    }

    /**
     * Requests a new access token with the stored credentials.
     */
    public void fetchAccessToken(final ApiResponse.ApiResultListener listener) {
        AuthManager authManager = this.credentials;
        // Wraps the caller's listener so that, after the token response has been forwarded, the
        // remote configuration is fetched when the SDK configuration asks for it.
        ApiResponse.ApiResultListener tokenListener = new ApiResponse.ApiResultListener() {
            @Override
            public void onSuccess(Object result) {
                // The token result must be a String, or this cast throws.
                String response = (String) result;
                listener.onSuccess(response);
                if (ZaltarenSdk.configuration().isUseRemoteConfig()) {
                    SdkState.buildingLoader.fetchConfigurations(new RemoteConfigCallback(this));
                }
            }

            @Override
            public void onFailure(es.zaltaren.sdk.error.Error error) {
                listener.onFailure(error);
            }
        };

        // The check and the enqueue run under the AuthManager's lock. The call is asynchronous, so
        // the lock is released before the response arrives.
        synchronized (authManager) {
            if (!authManager.isAuthenticated()) {
                listener.onFailure(ErrorFactory.createError("No credentials set"));
            } else {
                Request tokenRequest = authManager.buildRequest();
                // The token request goes through the AuthManager's own httpClient, not through
                // client.
                authManager.httpClient.newCall(tokenRequest).enqueue(new TokenResponseCallback(authManager, tokenListener));
            }
        }
    }

    /**
     * Reports the URL as error 4011 and puts the message "<url> is not a valid url" under
     * DETAILED_MESSAGE. The exception is only used for its message and is never thrown. Both
     * listeners and callbacks are passed here as ApiResponse.
     */
    public final void notifyInvalidUrl(String url, ApiResponse apiResponse) {
        Exception err = new IllegalStateException(url + " is not a valid url");
        ZaltarenError.Builder errorBuilder = ErrorFactory.newBuilder();
        errorBuilder.code = 4011;
        errorBuilder.message = "Request payload couldn't be constructed properly. Check params are correct.";
        String detailedMessage = err.getMessage();
        errorBuilder.extras.putString("DETAILED_MESSAGE", detailedMessage);
        apiResponse.onFailure(new ZaltarenError(errorBuilder));
    }

    /**
     * Sends json with the JSON media type and no extra headers or query parameters.
     */
    public final void sendJsonRequest(final String method, String url, final String json, final ApiResponse.ApiResultListener listener) {
        executeRequest(method, url, json, JSON_TYPE.toString(),
                Collections.<String, String>emptyMap(),
                Collections.<String, String>emptyMap(), listener);
    }

    public final void executeRequest(final String method, String url, String body,
                               String postContentType, Map<String, String> headers,
                               Map<String, String> params,
                               final ApiResponse.ApiResultListener listener) {
        // Without credentials the listener fails at once and nothing is built or sent.
        if (!credentials.isAuthenticated()) {
            listener.onFailure(ErrorFactory.createError("No credentials set"));
            return;
        }

        RequestBody requestBody;
        // A null body becomes an empty body with no media type.
        if (body == null) {
            requestBody = RequestBody.create(new byte[0], null);
        } else {
            MediaType mediaType = MediaType.parse(postContentType);
            if (mediaType == null) {
                // A bad content type throws to the caller instead of reaching the listener, unlike
                // an invalid URL.
                throw new IllegalArgumentException("contentType is invalid");
            }
            requestBody = RequestBody.create(body, mediaType);
        }

        HttpUrl uri = buildUrl(url, params);
        if (uri == null) {
            notifyInvalidUrl(url, listener);
            return;
        }

        final Request request = new Request.Builder()
                .url(uri)
                .headers(buildHeaders(headers))
                .method(method, requestBody)
                .build();

        enqueueWithTokenRefresh(request, new ResponseCallback(listener));
    }

    /**
     * Builds a multipart form with one text part for each params entry and one part for each file.
     * Every file part uses the same fileListKey, the file's name and a text/plain type. resource
     * is used as the URL as given, with no query parameters.
     */
    public void uploadFiles(String resource, Map<String, String> params, String fileListKey,
                           List<File> files, final ApiResponse.ApiResultListener listener) {
        if (!credentials.isAuthenticated()) {
            listener.onFailure(ErrorFactory.createError("No credentials set"));
            return;
        }
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        for (File file : files) {
            multipartBuilder.addFormDataPart(fileListKey, file.getName(), RequestBody.create(file, MediaType.parse("text/plain")));
        }

        final Request request = new Request.Builder()
                .url(resource)
                .post(multipartBuilder.build())
                .build();
        enqueueWithTokenRefresh(request, new ResponseCallback(listener));
    }

    /**
     * Adds Accept-Language to the caller's headers map before the URL is checked, so that map must
     * be mutable and is changed even when the URL is invalid.
     */
    public void getWithHeaders(String url, Map<String, String> headers, Map<String, String> params,
                               final ApiResponse.ApiResultListener listener) {
        if (!credentials.isAuthenticated()) {
            listener.onFailure(ErrorFactory.createError("No credentials set"));
            return;
        }
        String acceptLanguageHeader = LanguageProvider.getCurrentLanguage();
        if (acceptLanguageHeader != null) {
            headers.put("Accept-Language", acceptLanguageHeader);
        }
        HttpUrl uri = buildUrl(url, params);
        if (uri == null) {
            notifyInvalidUrl(url, listener);
            return;
        }

        final Request request = new Request.Builder()
                .headers(buildHeaders(headers))
                .url(uri)
                .build();

        enqueueWithTokenRefresh(request, new ResponseCallback(listener));
    }

    /**
     * GETs url with params and no headers; the body (byte[]) or the error goes to callback, an
     * invalid url included. The callers (CachedFetch, CachedDataFetch) check the credentials first.
     */
    public final void getBytes(String url, Map<String, String> params, ApiResponse.Callback callback) {
        HttpUrl requestUrl = buildUrl(url, params);
        if (requestUrl == null) {
            notifyInvalidUrl(url, callback);
            return;
        }
        // Sent with an empty header set; HttpCallbackAdapter passes the body or the error to
        // callback.
        enqueueWithTokenRefresh(new Request.Builder().headers(buildHeaders(Collections.<String, String>emptyMap()))
                .url(requestUrl).build(), new HttpCallbackAdapter(callback));
    }

    /**
     * Expiry is compared in epoch seconds. Example: with expiresAt 1000, a time of 991 gives 990 <
     * 991, so the token is refreshed first; a time of 989 sends the request straight away.
     */
    public final void enqueueWithTokenRefresh(final Request request, final HttpResponseCallback callback) {
        boolean mustRefreshToken;
        long nowSeconds = new Date().getTime() / 1000;

        // The token is read under this object's lock, which is not the AuthManager lock used by
        // fetchAccessToken.
        synchronized (this) {
            AuthToken token = credentials.user;
            // Refresh when there is no token or it expires within 10 seconds
            mustRefreshToken = token == null || token.expiresAt - 10 < nowSeconds;
        }

        if (mustRefreshToken) {
            // If the refresh fails, the request is never sent and callback gets the token error.
            fetchAccessToken(new ApiResponse.ApiResultListener() {
                @Override
                public void onSuccess(Object result) {
                    client.newCall(request).enqueue(callback);
                }

                @Override
                public void onFailure(es.zaltaren.sdk.error.Error error) {
                    callback.onFailure(error);
                }
            });
        } else {
            client.newCall(request).enqueue(callback);
        }
    }
}
