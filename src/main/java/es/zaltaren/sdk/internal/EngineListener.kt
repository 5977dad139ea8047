package es.zaltaren.sdk.internal

import es.zaltaren.sdk.v1.messages.Messages
import es.zaltaren.sdk.v1.messages.Responses

/**
 * Listens to the positioning engine: the messages it was told and the responses it gives.
 */
interface EngineListener {
    fun onMessage(message: Messages.ZaltarenMessage)

    fun onResponse(response: Responses.Response)
}
