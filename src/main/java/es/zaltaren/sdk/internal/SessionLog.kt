package es.zaltaren.sdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.v1.messages.Messages
import es.zaltaren.sdk.v1.messages.Responses
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Date

/**
 * The record of a positioning session: what the engine was told and what it answered.
 */
interface SessionLog {
    interface Listener {
        fun onSessionLogChanged()
    }

    companion object {
        @JvmStatic
        fun notifyListener(listener: Listener?) {
            listener?.onSessionLogChanged()
        }
    }
}

/**
 * Writes a session's engine messages to "<session>_<index>.proto.sim" and its responses to
 * "<session>_<index>_loc.proto.sim" in directory, as length-delimited protobuf. Every upload
 * interval the pair is closed, zipped into archiveDirectory and a new pair begins with the start
 * message; the archived zips are uploaded as the building's sim files and deleted once sent.
 */
class SessionLogWriter(val directory: File, private val archiveDirectory: File) : SessionLog {
    var request: LocationRequest? = null
    var uploadInterval = 900000
    var sessionTimestamp = 0L
    var cachePath = ""
    var cacheLastModified: Date? = null
    var fileIndex = 1
    var listener: SessionLog.Listener? = null
    var running = false
    val handler = Handler(Looper.getMainLooper())
    lateinit var messageStream: OutputStream
    lateinit var responseStream: OutputStream

    /**
     * The message that configured the engine; each message file begins with it.
     */
    var startMessage: Messages.ZaltarenMessage? = null
        set(value) {
            field = value
            value?.let { writeMessage(it) }
        }

    val messageFile: File
        get() = File(directory, fileName(fileIndex) + ".proto.sim")
    val responseFile: File
        get() = File(directory, fileName(fileIndex) + "_loc.proto.sim")

    val uploadTask: Runnable = object : Runnable {
        override fun run() {
            synchronized(this@SessionLogWriter) {
                if (!running) return
                close()
                archive(arrayOf(messageFile, responseFile), fileName(fileIndex))
                fileIndex++
                openFiles()
                startMessage?.let { writeMessage(it) }
            }
            upload()
            handler.postDelayed(this, uploadInterval.toLong())
        }
    }

    fun fileName(index: Int) = "${sessionTimestamp}_$index"

    @Synchronized
    fun openFiles() {
        directory.mkdirs()
        messageStream = FileOutputStream(messageFile, true).buffered()
        responseStream = FileOutputStream(responseFile, true).buffered()
    }

    @Synchronized
    fun writeMessage(message: Messages.ZaltarenMessage) {
        if (!running) return
        try {
            message.writeDelimitedTo(messageStream)
        } catch (e: IOException) {
        }
    }

    @Synchronized
    fun writeResponse(response: Responses.Response, stream: OutputStream) {
        if (!running) return
        try {
            response.writeDelimitedTo(stream)
        } catch (e: IOException) {
        }
    }

    private fun close() {
        try {
            messageStream.close()
            responseStream.close()
        } catch (e: IOException) {
        }
    }

    /**
     * Zips the files into "<name>.zip" of the archive directory and deletes them.
     */
    @Synchronized
    fun archive(files: Array<File>, name: String) {
        archiveDirectory.mkdirs()
        try {
            ZipUtils.zipFiles(files.filter { it.exists() }.toTypedArray(), File(archiveDirectory, "$name.zip"))
            files.forEach { it.delete() }
        } catch (e: IOException) {
        }
    }

    private fun upload() {
        val buildingId = request?.buildingIdentifier ?: return
        for (zip in archiveDirectory.listFiles() ?: return) {
            SdkState.buildingLoader.uploadSimFile(buildingId, listOf(zip), object : es.zaltaren.sdk.utils.Handler<ByteArray?> {
                override fun onSuccess(result: ByteArray?) {
                    zip.delete()
                }

                override fun onFailure(error: Error) {
                }
            })
        }
    }
}

/**
 * Where each session's header goes: the configuration message, one file a session.
 */
interface SessionHeaderSink

/**
 * Writes headers named "<filePrefix>_<session>" into directory, keeping the newest MAX_HEADERS.
 */
class SessionHeaderWriter(val context: Context, val directory: File, val filePrefix: String) : SessionHeaderSink {

    fun onHeaderWritten() {
        val headers = directory.listFiles { file -> file.name.startsWith(filePrefix + "_") } ?: return
        headers.sortedByDescending { it.lastModified() }.drop(MAX_HEADERS).forEach { it.delete() }
    }

    companion object {
        const val MAX_HEADERS = 10
    }
}

/**
 * Records the inertial samples of a session, when debug logs are saved: one line a sample
 * ("type,timestamp,values...") in the writer's file.
 */
class InertialSensorRecorder(val sensorHub: LocationSensors) : LocationSensors.SensorListener {
    val enabled = SdkState.options.saveDebugLogs()
    val writer = InertialWriter()

    class InertialWriter {
        var startTime = 0L
        var file: File? = null
        var recording = false
        val pendingData = StringBuilder()

        @Synchronized
        fun add(type: String, timestamp: Long, values: FloatArray) {
            if (!recording) return
            pendingData.append(type).append(',').append(timestamp)
            values.forEach { pendingData.append(',').append(it) }
            pendingData.append('\n')
            if (pendingData.length > 8192) flush(pendingData)
        }

        @Synchronized
        fun flush(data: StringBuilder) {
            val target = file ?: return
            try {
                target.parentFile?.mkdirs()
                target.appendText(data.toString())
            } catch (e: IOException) {
            }
            data.setLength(0)
        }
    }

    override fun onGyroscope(gyroscope: GyroscopeData) =
        writer.add("gyro", gyroscope.timestamp, gyroscope.values)

    override fun onAcceleration(acceleration: SensorSample) =
        writer.add("acc", acceleration.timestamp, acceleration.values)

    override fun onMagneticField(magneticField: MagneticFieldData) =
        writer.add("mag", magneticField.timestamp, magneticField.values)

    override fun onAltitude(altitude: AltitudeData) =
        writer.add("baro", altitude.timestamp, floatArrayOf(altitude.pressure))

    override fun onWifiScan(wifiScan: WifiScanData) {}
    override fun onBleScan(bleScan: BleScanData) {}
    override fun onEnvironment(environment: ArDataSample) {}
    override fun onAltimeter(altimeter: AltimeterData) {}
    override fun onOrientation(orientationData: OrientationData) {}
    override fun onLocation(location: android.location.Location) {}
}

/**
 * The model the running session positions with: its directory.
 */
class CartographyStore {
    var currentModel: Model? = null

    class Model(val cachePath: String) {
        fun lastModified() = Date(File(cachePath).lastModified())
    }
}

/**
 * The SDK's own directories under the app's files directory.
 */
object StorageDirs {
    @JvmStatic
    fun directory(name: String) = File(SdkState.appContext.filesDir, name).apply { mkdirs() }
}
