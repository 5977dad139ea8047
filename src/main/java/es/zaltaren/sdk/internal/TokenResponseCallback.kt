package es.zaltaren.sdk.internal

import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Reads the access token from the token response ({"access_token": jwt}) and stores it in the
 * AuthManager before the listener hears of it, so the requests the listener sends carry it. A
 * response without a readable token is a failure.
 */
internal class TokenResponseCallback(
    private val authManager: AuthManager,
    listener: ApiResponse.ApiResultListener
) : HttpResponseCallback<Any, ApiResponse.ApiResultListener>(listener) {

    override fun parseResponse(response: Response): Any {
        val body = response.body?.string() ?: ""
        val jwt = try {
            JSONObject(body).optString("access_token", "")
        } catch (e: JSONException) {
            throw IOException("Invalid token response", e)
        }
        synchronized(authManager) {
            if (jwt.isNotEmpty()) {
                authManager.setToken(jwt)
            }
            if (jwt.isEmpty() || authManager.authHeader != "Bearer $jwt") {
                throw IOException("Invalid token response")
            }
        }
        return body
    }

    override fun onSuccess(result: Any) = callback.onSuccess(result)

    override fun onFailure(error: es.zaltaren.sdk.error.Error) = callback.onFailure(error)
}
