package es.zaltaren.sdk.internal

import android.content.Context
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.v1.messages.Messages
import java.io.File
import java.util.Date

internal object Converters {
    /**
     * A session's header: the configuration message of its request, with the model's directory
     * name as model identifier and the model's date as training date.
     */
    fun toSessionHeader(
        context: Context, request: LocationRequest, timestampSession: Long,
        modelPath: String, modelDate: Date?
    ): Messages.ZaltarenMessage =
        ZaltarenUtils.buildLocationMessage(context, request, timestampSession, File(modelPath).name, modelDate)
}
