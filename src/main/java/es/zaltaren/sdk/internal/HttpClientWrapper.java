package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.ZaltarenSdk;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Every request fails through its listener when no credentials are set. It may wait for an access
 * token refresh before being sent.
 */
public class HttpClientWrapper {

    public final AuthManager credentials;
    public static final vd.w_2 JSON_TYPE = vd.w_2.f("application/json; charset=utf-8");


    public vd.y_2 client;
    public boolean tokenRefreshing;

    /**
     * The client is built once, from this instance's AuthManager.
     */
    public HttpClientWrapper() {
        this.credentials = new AuthManager();
        createClient();
    }

    /**
     * Each map entry becomes one header, and an empty map yields none.
     */
    public final vd.t_2 buildHeaders(Map<String, String> params) {
        vd.t_2.a_2 requestHeadersBuilder = new vd.t_2.a_2();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestHeadersBuilder.a(entry.getKey(), entry.getValue());
        }
        return requestHeadersBuilder.e();
    }

    /**
     * Returns null when urlString cannot be parsed; callers report that through notifyInvalidUrl.
     */
    public final vd.u_2 buildUrl(String urlString, Map<String, String> params) {
        vd.u_2 httpUrl = vd.u_2.l(urlString);
        if (httpUrl == null) {
            return null;
        }
        vd.u_2.a_2 uriBuilder = httpUrl.j();
        for (Map.Entry<String, String> param : params.entrySet()) {
            uriBuilder.a(param.getKey(), param.getValue());
        }
        return uriBuilder.b();
    }

    /**
     * Combines the credentials' authenticator and interceptor with a RequestInterceptor and the
     * shared logger. The result replaces client.
     */
    public final vd.y_2 createClient() {
        vd.y_2.a_2 clientBuilder = new vd.y_2.a_2()
            .d(20, TimeUnit.SECONDS)
            .L(30, TimeUnit.SECONDS)
            .J(40, TimeUnit.SECONDS)
            .b(credentials.authenticator)
            .a(new RequestInterceptor())
            .a(credentials.interceptor);
        HttpLoggerHolder.LOGGER.c(ie.a_2.a_3.NONE);
        client = clientBuilder.a(HttpLoggerHolder.LOGGER).c();
        return client;
    }

    /**
     * Requests a new access token with the stored credentials.
     */
    public void fetchAccessToken(final ApiResponse.ApiResultListener listener) {
        AuthManager authManager = this.credentials;
        // The caller is notified before any remote config load, and that load runs only when the
        // configuration enables it.
        ApiResponse.ApiResultListener tokenListener = new ApiResponse.ApiResultListener() {
            @Override
            public void onSuccess(Object result) {
                String response = (String) result;
                listener.onSuccess(response);
                if (ZaltarenSdk.configuration().isUseRemoteConfig()) {
                    SdkState.buildingLoader.loadRemoteConfig(new RemoteConfigCallback(this));
                }
            }

            @Override
            public void onFailure(es.zaltaren.sdk.error.Error error) {
                listener.onFailure(error);
            }
        };

        // The credentials check and the token request construction both run under the
        // AuthManager's lock.
        synchronized (authManager) {
            if (!authManager.isAuthenticated()) {
                listener.onFailure(ErrorFactory.createError("No credentials set"));
            } else {
                vd.a0_2 tokenRequest = authManager.buildTokenRequest();
                authManager.authClient.E(tokenRequest).i(new TokenResponseCallback(authManager, tokenListener));
            }
        }
    }

    /**
     * Reports error code 4011 through the listener instead of throwing. The DETAILED_MESSAGE extra
     * names the rejected url.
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
     * Sends json with JSON_TYPE, no extra headers and no params.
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
        if (!credentials.isAuthenticated()) {
            listener.onFailure(ErrorFactory.createError("No credentials set"));
            return;
        }

        vd.b0_2 requestBody;
        // A null body becomes an empty body with no media type. An invalid content type throws
        // IllegalArgumentException to the caller instead of reaching the listener.
        if (body == null) {
            requestBody = vd.b0_2.e(new byte[0], null);
        } else {
            vd.w_2 mediaType = vd.w_2.f(postContentType);
            if (mediaType == null) {
                throw new IllegalArgumentException("contentType is invalid");
            }
            requestBody = vd.b0_2.d(body, mediaType);
        }

        vd.u_2 uri = buildUrl(url, params);
        if (uri == null) {
            notifyInvalidUrl(url, listener);
            return;
        }

        final vd.a0_2 request = new vd.a0_2.a_2()
                .j(uri)
                .c(buildHeaders(headers))
                .d(method, requestBody)
                .a();

        enqueueWithTokenRefresh(request, new ResponseCallback(listener));
    }

    public void uploadFiles(String resource, Map<String, String> params, String fileListKey,
                           List<File> files, final ApiResponse.ApiResultListener listener) {
        if (!credentials.isAuthenticated()) {
            listener.onFailure(ErrorFactory.createError("No credentials set"));
            return;
        }
        vd.x_2.a_2 multipartBuilder = new vd.x_2.a_2()
                .e(vd.x_2.k);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            multipartBuilder.a(entry.getKey(), entry.getValue());
        }
        for (File file : files) {
            multipartBuilder.b(fileListKey, file.getName(), vd.b0_2.c(file, vd.w_2.f("text/plain")));
        }

        final vd.a0_2 request = new vd.a0_2.a_2()
                .i(resource)
                .e(multipartBuilder.d())
                .a();
        enqueueWithTokenRefresh(request, new ResponseCallback(listener));
    }

    public void getWithHeaders(String url, Map<String, String> headers, Map<String, String> params,
                               final ApiResponse.ApiResultListener listener) {
        if (!credentials.isAuthenticated()) {
            listener.onFailure(ErrorFactory.createError("No credentials set"));
            return;
        }
        // This writes into the caller's headers map, which must be mutable whenever a language is
        // available.
        String acceptLanguageHeader = LanguageProvider.getCurrentLanguage();
        if (acceptLanguageHeader != null) {
            headers.put("Accept-Language", acceptLanguageHeader);
        }
        vd.u_2 uri = buildUrl(url, params);
        if (uri == null) {
            notifyInvalidUrl(url, listener);
            return;
        }

        final vd.a0_2 request = new vd.a0_2.a_2()
                .c(buildHeaders(headers))
                .j(uri)
                .a();

        enqueueWithTokenRefresh(request, new ResponseCallback(listener));
    }

    /**
     * The request waits for a token fetch when there is no token or it expires within 10 seconds;
     * for example, expiresAt 1000 at time 991 refreshes. If the fetch fails, the request is never
     * sent and callback gets the error.
     */
    public final void enqueueWithTokenRefresh(final vd.a0_2 request, final HttpResponseCallback callback) {
        boolean mustRefreshToken;
        long nowSeconds = new Date().getTime() / 1000;

        synchronized (this) {
            AccessToken token = credentials.accessToken;
            // Refresh when there is no token or it expires within 10 seconds
            mustRefreshToken = token == null || token.expiresAt - 10 < nowSeconds;
        }

        if (mustRefreshToken) {
            fetchAccessToken(new ApiResponse.ApiResultListener() {
                @Override
                public void onSuccess(Object result) {
                    client.E(request).i(callback);
                }

                @Override
                public void onFailure(es.zaltaren.sdk.error.Error error) {
                    callback.onFailure(error);
                }
            });
        } else {
            client.E(request).i(callback);
        }
    }
}
