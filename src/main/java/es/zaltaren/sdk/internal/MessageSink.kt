package es.zaltaren.sdk.internal

import es.zaltaren.sdk.v1.messages.Messages

/**
 * Where the status messages of a positioning session go.
 */
interface MessageSink {
    fun send(message: Messages.ZaltarenMessage)
}

/**
 * Hands each status message to the session's message log (ServerDispatcher.onMessage).
 */
internal class StatusMessageSender(private val listener: EngineListener) : MessageSink {
    override fun send(message: Messages.ZaltarenMessage) {
        listener.onMessage(message)
    }
}
