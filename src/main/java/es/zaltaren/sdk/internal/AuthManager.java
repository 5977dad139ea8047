/*
 * Holds the SDK's sign-in state and keeps a bearer token for OkHttp requests. setApiKey or
 * setUserPass stores credentials and marks the manager as authenticated. On a 401 reply,
 * authenticator calls refreshToken, which posts the credentials built by buildRequest on
 * httpClient and passes the returned access_token to setToken. setToken decodes the JWT payload
 * through parseUser into user and session, and stores the Bearer header that authenticator and
 * interceptor attach. refreshToken and the synchronized instance methods all lock the manager
 * itself while reading or changing authHeader, currentAuthType and the credentials.
 */
package es.zaltaren.sdk.internal;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager {
    public static final String TAG = "AuthManager";

    public String email, apiKey;
    public String basicAuth = "", authHeader = "";
    /**
     * authType is the credential kind picked by setApiKey or setUserPass and chooses
     * buildRequest's headers; currentAuthType starts equal to it, becomes TOKEN once setToken
     * stores a token, and becomes NONE when the token or the credentials are cleared.
     */
    public AuthType authType = AuthType.NONE, currentAuthType = AuthType.NONE;
    public OkHttpClient httpClient;
    /**
     * setUser and clearAuth change user and session together, so both are null or both describe
     * the same token.
     */
    public AuthToken user;
    public Session session;

    public AuthManager() {
        this.initClient();
    }

    /**
     * Runs under the manager's lock and only when authenticated. A 2xx with no access_token still
     * counts as success and clears the user via setToken(null). A non-2xx response, or a token
     * that cannot be parsed, leaves state unchanged and returns false.
     */
    public static boolean refreshToken(AuthManager authManager) {
        // Holding the manager's monitor keeps a refresh from interleaving with setToken, clearAuth
        // or a credential change, which lock the same object.
        synchronized (authManager) {

            boolean updateSuccess = false;

            if (authManager.isAuthenticated()) {

                final Request request = authManager.buildRequest();
                final Response response;
                try {
                    response = authManager.httpClient.newCall(request).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                int code = response.code();

                if (code >= 200 && code < 300) {

                    try {
                        final String responseString = response.body().string();
                        String jwt = null;

                        if (responseString != null && !responseString.trim().isEmpty()) {
                            JSONObject infoJson = new JSONObject(responseString);

                            if (!infoJson.isNull("access_token")) {
                                jwt = infoJson.optString("access_token", null);
                            }
                        }

                        authManager.setToken(jwt);
                        // A token setToken could not parse leaves the old header, so it is no refresh.
                        updateSuccess = jwt == null || authManager.authHeader.equals("Bearer " + jwt);

                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on every path that got a response, including non-2xx codes and parse
                // failures, because those exceptions are caught above.
                response.close();
            }

            return updateSuccess;
        }
    }

    public Authenticator authenticator = new Authenticator() {

        // The attempt number travels in each request's tag, not in this object, so one counter
        // serves every call.
        public AuthManager.RetryCounter retryCounter = new AuthManager.RetryCounter(2);

        public final Request withAuthorization(Response response) {
            if (!refreshToken(AuthManager.this))
                return null;
            return response.request().newBuilder()
                    .header("Authorization", authHeader)
                    .build();
        }

        // Synchronized on this authenticator, so concurrent rejected requests are handled one at a
        // time; OkHttp resends the returned request or gives up on null.
        @Override
        public synchronized Request authenticate(Route route, Response response) {
            // Caps retries at two per original request: the first request has no tag and counts as
            // 0, its retries carry 1 and 2, and a rejection of the tag-2 request returns null.
            if (retryCounter.getRetryCount(response) >= 2)
                return null;

            int retry = retryCounter.getRetryCount(response);
            Request request = response
                    .request()
                    .newBuilder()
                    .tag(retry + 1)
                    .build();

            // The response is rebuilt around the tagged request so that withAuthorization copies
            // the new tag into the retry.
            Response taggedResponse = response
                    .newBuilder()
                    .request(request)
                    .build();

            if(authHeader.equals(taggedResponse.request().header("Authorization"))) {
                // The request already carried the current header, so the token is refreshed
                return withAuthorization(taggedResponse);
            } else {
               // The failed request carried a different header, for example one from before
               // another thread's refresh; without credentials there is nothing to resend.
               if (!isAuthenticated()) {
                    return null;
                }
            }

            // USERPASS and APIKEY mean no token has been fetched yet, so one is requested first;
            // TOKEN means a newer header already exists, and the request is resent with it without
            // a refresh.
            switch (currentAuthType) {
                case NONE:
                    return null;
                case USERPASS:
                    return withAuthorization(taggedResponse);
                case APIKEY:
                    return withAuthorization(taggedResponse);
                case TOKEN:
                    return taggedResponse.request().newBuilder()
                            .header("Authorization", authHeader)
                            .build();
            }

            return null;
        }
    };

    public final Request buildRequest() {
        Request.Builder requestBuilder;
        String url;

        // Both kinds POST an empty body to the same auth URL and differ only in headers; any
        // authType other than USERPASS, including NONE, sends the API-key headers.
        if (authType == AuthType.USERPASS) {
            requestBuilder = new Request.Builder()
                    .post(RequestBody.create("", null))
                    .header("Authorization", basicAuth);
            url = PoiCacheConfig.AUTH.url();

        } else {
            requestBuilder = new Request.Builder()
                    .post(RequestBody.create("", null))
                    .header("X-API-EMAIL", email)
                    .header("X-API-KEY", apiKey);
            url = PoiCacheConfig.AUTH.url();
        }
        return requestBuilder
                .url(url)
                .build();
    }

    public synchronized AuthToken parseUser(String jwt) throws UnsupportedEncodingException, JSONException {
        // The payload is the second dot-separated segment, base64url-decoded; a string without a
        // dot throws ArrayIndexOutOfBoundsException, which setToken catches.
        final String[] parts = jwt.split("\\.");
        final byte[] data = Base64.decode(parts[1], Base64.URL_SAFE);
        String bodyString = new String(data, "UTF-8");
        AuthToken token = null;

        if (!bodyString.isEmpty()) {
            JSONObject body = new JSONObject(bodyString);
            // Missing claims become empty strings, and a missing iat or exp reads as 0.
            final String uuid = body.optString("sub", ""),
                    userEmail = body.optString("email", ""),
                    organizationUuid = body.optString("organization_uuid", "");
            final long deltaTime, issuedAt, expiresAt;

            issuedAt = body.optLong("iat");
            final long now = (new Date().getTime()) / 1000;

            // Expiry is shifted onto the device clock by its offset from the issuer: with iat
            // 1000, exp 4600 and a local time of 1010, deltaTime is 10 and expiresAt is 4610
            // seconds, while issuedAt keeps the issuer's value.
            deltaTime = now - issuedAt;
            expiresAt = body.optLong("exp") + deltaTime;

            token = new AuthToken(uuid, userEmail, organizationUuid, issuedAt, expiresAt);

        }

        return token;
    }

    public final void initClient() {

        final OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(new RequestInterceptor());

        SharedInterceptors.logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        httpClient = builder.addInterceptor(SharedInterceptors.logging).build();
    }

    public void setUser(AuthToken authToken) {
        user = authToken;
        this.session = authToken != null ? new Session(authToken.uuid, authToken.email) : null;
    }

    public synchronized void setToken(String jwt) {
        try {
            String value = "";
            if (jwt != null) {

                // Parsing runs first, so a token that fails to parse throws before user,
                // currentAuthType or authHeader change.
                final AuthToken token = this.parseUser(jwt);

                this.setUser(token);
                currentAuthType = AuthType.TOKEN;
                value = "Bearer " + jwt;

            } else {
                this.setUser(null);
                currentAuthType = AuthType.NONE;
            }

            // A null token reaches this with the empty value, so clearing the token also drops the
            // header.
            authHeader = value;

        } catch (UnsupportedEncodingException | JSONException | NullPointerException | IndexOutOfBoundsException e) {
        }
    }

    public boolean isAuthenticated() {

        // clearAuth leaves email empty, which would pass the email check below; this NONE test
        // returns false first.
        if (currentAuthType == AuthType.NONE)
            return false;
        if (email != null) {
            return !email.equals(" ");
        } else {
            return false;
        }
    }

    /**
     * Signs in with the account's email and API key (sent as X-API-EMAIL and X-API-KEY); the
     * token is fetched by the first request.
     */
    public synchronized void setApiKey(String email, String apiKey) {
        setCredentials(email, AuthType.APIKEY);
        this.apiKey = apiKey;
    }

    /**
     * Signs in with the account's email and password, sent as basic auth.
     */
    public synchronized void setUserPass(String email, String password) {
        // basicAuth is built after setCredentials because the clearAuth inside it empties
        // basicAuth.
        setCredentials(email, AuthType.USERPASS);
        basicAuth = Credentials.basic(email, password);
    }

    private void setCredentials(String email, AuthType type) {
        clearAuth();
        this.email = email;
        authType = type;
        // Setting currentAuthType to the credential kind makes isAuthenticated true before any
        // token exists, which lets the first rejected request trigger a refresh.
        currentAuthType = type;
    }

    public synchronized void clearAuth() {
        currentAuthType = AuthType.NONE;
        this.authType = AuthType.NONE;
        this.email = "";
        basicAuth = "";
        authHeader = "";
        session = null;
        user = null;
    }

    public Interceptor interceptor = new Interceptor() {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            final Request.Builder requestBuilder = chain.request().newBuilder();
            final Request originalRequest = chain.request();

            // Only hosts containing this suffix, or the configured server's host, get the header.
            // It is the empty string when no token is held.
            HttpUrl dashboardUrl = HttpUrl.parse(PoiCacheConfig.dashboardUrl());
            if(originalRequest.url().host().contains(".maps-platform.example")
                    || (dashboardUrl != null && originalRequest.url().host().equals(dashboardUrl.host()))) {
                requestBuilder.header("Authorization", authHeader);
            }
            final Request newRequest = requestBuilder
                    .build();

            return chain.proceed(newRequest);
        }
    };

    public enum AuthType {
        NONE,
        USERPASS,
        APIKEY,
        TOKEN,
    }

    public static class RetryCounter {
        public RetryCounter(int baseValue) {
        }

        public int getRetryCount(Response response) {
            return response.request().tag() == null ? 0 : (int) response.request().tag();
        }
    }

}
