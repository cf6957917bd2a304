/*
 * Acts as many small callback adapters in one class: the kind value, fixed at construction, picks
 * which branch each interface method runs, and target is cast to the type that branch expects. The
 * message-channel handler passes identifiers to an instance manager and sends back either a short
 * success list or a three-element error list. e() runs database maintenance inside transactions,
 * and postRequest sends a gzip-compressed JSON body over HTTP. onMethodCall serves a hashed device
 * ID, audio export and speech-recording calls. No state is shared beyond target and kind, so
 * pairing a kind with the wrong target type fails with a ClassCastException at the first cast.
 */
package app.channel

import F0.K_2

import S3.q_2
import S3.z_2

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall

import Z1.s_2

import a0.F_2
import a0.m_2

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.net.http.SslError
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.WebStorage

import audio.AudioExporter

import e0.p_2

import app.channel.a_2
import app.channel.j_2
import app.work.scheduling.TaskRunnable
import app.work.scheduling.TaskRunnable2

import j5.D_2
import j5.H_2

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import q0.x_2
import q0.y_2

import zaltavia.kz.telegei.MainActivity

import app.asr.SpeechRecorder
import io.flutter.plugin.common.MethodChannel

/**
 * Both fields are immutable and set once. Every method reads target through a cast, and only a(),
 * onMessage, e() and onMethodCall also branch on kind.
 */
class CallHandler(val target: Any?, val kind: Int) :
    d0.h_2,
    BasicMessageChannel.MessageHandler<Any?>,
    BasicMessageChannel.Reply<Any?>,
    k5.c_2,
    p_2,
    MethodChannel.MethodCallHandler,
    x_2,
    x2.b_2 {

    /**
     * Drops owner and keeps only target and kind, so the result is the same as calling the primary
     * constructor directly.
     */
    constructor(owner: a_2?, target: Any?, kind: Int) : this(target, kind)

    /**
     * Keeps only priority and fixes kind at 2. Because a() has no branch for 2, such an instance
     * takes a()'s else branch, which copies priority.s into j_2.v.
     */
    constructor(
        owner: a_2?,
        node: x0.y_2?,
        priority: u0.g_2?,
        error: IOException?,
        flag: Boolean
    ) : this(priority, 2)

    /**
     * Changes the j_2 passed in and returns nothing. Kind 0 shifts it by an offset: with pair.g =
     * 3 and pair.e = -2, an x of 10 becomes 13 and a y of 5 becomes 3. Kind 1 stores the source in
     * n, and any other kind copies priority.s into v.
     */
    override fun a(value: Any?) {
        when (kind) {
            0 -> {
                val pair = target as h0.h_2
                val canvas = value as j_2

                canvas.x += pair.g
                canvas.y += pair.e
            }
            1 -> {
                val source = target as F_2
                val data = value as j_2

                data.n = source
            }
            else -> {
                val priority = target as u0.g_2
                val data = value as j_2

                data.v = priority.s
            }
        }
    }

    /**
     * Returns true as soon as the view is an instance of any class in the array, checking
     * subclasses through isInstance. An empty array gives false.
     */
    override fun b(view: View): Boolean {
        val classes = target as Array<Class<*>>

        for (clazz in classes) {
            if (clazz.isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * Gives 1 or 0 instead of a Boolean. A request only reaches request.c when its b equals item.n
     * or the value y_2.b derives from item; any other b gives 0 at once.
     */
    override fun c(value: Any?): Int {
        val item = target as m_2
        val request = value as q0.o_2

        if (request.b != item.n && request.b != y_2.b(item)) {
            return 0
        }
        return if (request.c(item, false)) 1 else 0
    }

    /**
     * Every branch replies exactly once. Success is a one-element list, either [null] or
     * [Boolean], and failure is a three-element list of code, message and details, so the receiver
     * can tell them apart by size.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            5 -> {
                val instanceManager = target as j5.m_2
                val args = message as List<*>
                val identifier = args[0] as Long
                reply.reply(
                    try {
                        (instanceManager.a.u as j5.b_2).a(
                            identifier,
                            j5.l_2(instanceManager)
                        )
                        listOf(null)
                    } catch (e: Throwable) {
                        // j5.a_2 already carries its own code, message and details. Any other
                        // Throwable is turned into its simple class name, its toString text, and
                        // its cause joined with the full stack trace.
                        if (e is j5.a_2) {
                            listOf(e.s, e.t, e.u)
                        } else {
                            listOf(
                                e.javaClass.simpleName,
                                e.toString(),
                                "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(
                                    e
                                )
                            )
                        }
                    }
                )
            }
            6 -> {
                // Works like kind 5, except the second argument, a String key, is passed into the
                // j5.p_2 object that is registered under the identifier.
                val instanceManager = target as j5.m_2
                val args = message as List<*>
                val identifier = args[0] as Long
                val finalizationMessageKey = args[1] as String
                reply.reply(
                    try {
                        (instanceManager.a.u as j5.b_2).a(
                            identifier,
                            j5.p_2(finalizationMessageKey, instanceManager)
                        )
                        listOf(null)
                    } catch (e: Throwable) {
                        if (e is j5.a_2) {
                            listOf(e.s, e.t, e.u)
                        } else {
                            listOf(
                                e.javaClass.simpleName,
                                e.toString(),
                                "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(
                                    e
                                )
                            )
                        }
                    }
                )
            }
            7 -> {
                val instanceManager = target as j5.m_2
                val args = message as List<*>
                val error = args[0] as SslError
                val flutterSslError = args[1] as H_2
                reply.reply(
                    try {
                        // Maps the Dart-side error type (by ordinal) to the SslError constant.
                        val sslErrorId: Int = when (flutterSslError.ordinal) {
                            0 -> 4
                            1 -> 1
                            2 -> 2
                            3 -> 5
                            4 -> 0
                            5 -> 3
                            // Ordinal 6 has no native counterpart, so it throws inside the try.
                            // The catch below turns that into an error reply instead of letting it
                            // escape the handler.
                            6 -> {
                                throw IllegalArgumentException("$flutterSslError doesn't represent a native value.")
                            }
                            else -> -1
                        }
                        // Ordinals past 6 map to -1, which is passed to hasError unchanged. For
                        // example, ordinal 0 maps to 4, and the reply is [true] only if the
                        // SslError carries error 4.
                        listOf(error.hasError(sslErrorId))
                    } catch (e: Throwable) {
                        if (e is j5.a_2) {
                            listOf(e.s, e.t, e.u)
                        } else {
                            listOf(
                                e.javaClass.simpleName, e.toString(),
                                "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(
                                    e
                                )
                            )
                        }
                    }
                )
            }
            else -> {
                // Every kind other than 5, 6 and 7 lands here, so target must be a j5.f_2. The
                // WebStorage singleton is registered under the identifier Dart sent.
                val instanceManager = target as j5.f_2
                val args = message as List<*>
                val identifier = args[0] as Long
                reply.reply(
                    try {
                        (instanceManager.a.u as j5.b_2).a(
                            identifier, WebStorage
                                .getInstance()
                        )
                        listOf(null)
                    } catch (e: Throwable) {
                        if (e is j5.a_2) {
                            listOf(e.s, e.t, e.u)
                        } else {
                            listOf(
                                e.javaClass.simpleName, e.toString(),
                                "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(
                                    e
                                )
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * Kind 17 loads dropped-event counts, 18 removes expired events, 19 clears the dropped-event
     * table and stamps the upload time, and any other kind resends each item from a backend query.
     * Kinds 19 and the else branch return null.
     */
    override fun e(): Any? {
        when (kind) {
            17 -> {
                val store = target as w2.g_2
                // The builder starts with an empty list, null fields and an empty string. Its q_2
                // callback, which also gets the droppedEvents map, is handed to w2.g_2.j together
                // with the cursor over the dropped-event rows.
                val metricsBuilder = z_2()
                metricsBuilder.t = null
                metricsBuilder.u = ArrayList()
                metricsBuilder.v = null
                metricsBuilder.s = ""
                val droppedEvents = HashMap<Any?, Any?>()

                val database = store.a()
                // setTransactionSuccessful is only reached if the query and fold return normally.
                // If anything throws, the finally block ends the transaction without it, so the
                // transaction is rolled back.
                database.beginTransaction()
                val metrics = try {
                    val loaded = w2.g_2.j(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        q_2(
                            store,
                            droppedEvents,
                            metricsBuilder,
                            5
                        )
                    ) as s2.a_2
                    database.setTransactionSuccessful()
                    loaded
                } finally {
                    database.endTransaction()
                }

                return metrics
            }

            18 -> {
                val store = target as w2.g_2
                // The cutoff is store.t.n() minus store.v.d. For example, with n() = 100000 and d
                // = 40000, events whose timestamp_ms is below 60000 are counted and then deleted.
                val getEventsBeforeTime =
                    store.t.n() - store.v.d

                val database = store.a()
                database.beginTransaction()
                val deleted = try {
                    val maxTime = getEventsBeforeTime.toString()
                    val selectionArgs = arrayOf(maxTime)

                    // Counts are grouped per transport and reported through store.f with
                    // MESSAGE_TOO_OLD before the rows are deleted. Both steps use the same cutoff
                    // inside one transaction, so the counts match the deletion, or neither
                    // happens.
                    database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        selectionArgs
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            val eventsDeleted = cursor.getInt(0)
                            val transportName = cursor.getString(1)

                            store.f(
                                eventsDeleted,
                                s2.c_2.MESSAGE_TOO_OLD,
                                transportName
                            )
                        }
                    }

                    // The number of rows removed is returned as the Int result of e().
                    val count = database.delete("events", "timestamp_ms < ?", selectionArgs)
                    database.setTransactionSuccessful()
                    count
                } finally {
                    database.endTransaction()
                }

                return deleted
            }
            19 -> {
                val instance = target as v2.h_2
                val store = instance.i as w2.g_2

                val database = store.a()
                database.beginTransaction()
                try {
                    // Both statements run in one transaction, so clearing the dropped-event counts
                    // and recording the new upload time succeed or fail together. The time is a
                    // Long concatenated into the SQL text.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()

                    database.compileStatement(
                            "UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.t.n()
                        )
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }

                return null
            }

            else -> {
                val instance = target as v2.i_2
                val backend = instance.b as w2.g_2

                // Runs the D_2(27) query through backend.c, then hands each row to instance.c.a
                // with 1 and false, one item at a time, in iteration order.
                val list = backend.c(
                    D_2(27)
                ) as MutableIterable<p2.i_2>

                for (next in list) {
                    instance.c.a(next, 1, false)
                }

                return null
            }
        }
    }

    /**
     * Only forwards: tasks.t is cast to an Array of K_2 and passed to F0.b_2.f with the value and
     * scope unchanged.
     */
    override fun f(value: Long, scope: d0.o_2) {
        val tasks = target as s_2

        F0.b_2.f(value, scope, tasks.t as Array<K_2>)
    }

    /**
     * Posts the request as gzip-compressed JSON.
     *
     * @param request holds the target URL, the request body and an optional API key.
     * @return the response code, the redirect location for 301/302/307 responses and the
     * value read from a successful response body; 500 if the connection can't be opened
     * and 400 if the request can't be encoded.
     */
    @Throws(IOException::class)
    fun postRequest(request: s_2): n2.b_2 {
        val backend = target as n2.c_2
        val targetUrl = request.s as URL

        val tag = android.support.v4.media.session.m_2.y("CctTransportBackend")
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", targetUrl))
        }

        val urlConnection = targetUrl.openConnection() as HttpURLConnection
        // Connecting may take up to 30 seconds, while the read timeout comes from backend.g, so
        // each backend can set how long to wait for a response.
        urlConnection.setConnectTimeout(30000)
        urlConnection.setReadTimeout(backend.g)
        urlConnection.doOutput = true
        // Redirects are not followed, so a 301, 302 or 307 reaches the check further down and is
        // returned to the caller with its Location.
        urlConnection.setInstanceFollowRedirects(false)
        urlConnection.setRequestMethod("POST")
        urlConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        urlConnection.setRequestProperty("Content-Encoding", "gzip")
        urlConnection.setRequestProperty("Content-Type", "application/json")
        urlConnection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is only set when the request carries a key; otherwise the request
        // goes out without it.
        val apiKey = request.u as String?
        if (apiKey != null) {
            urlConnection.setRequestProperty(
                "X-Goog-Api-Key",
                apiKey
            )
        }
        try {
            // The nested use blocks close the gzip stream before the connection's output stream,
            // so the gzip trailer is written first. The writer is flushed into the gzip stream
            // before either is closed.
            urlConnection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream)
                    .use { gzipOutputStream ->
                        val encoder = backend.a
                        val body = request.t as o2.i_2
                        val writer = BufferedWriter(OutputStreamWriter(gzipOutputStream))
                        val config = encoder.t as H3.d_2
                        val jsonWriter = H3.e_2(writer, config.a, config.b, config.c, config.d)
                        jsonWriter.f(body)
                        jsonWriter.h()
                        jsonWriter.b.flush()
                    }
            }
        } catch (e: ConnectException) {
            android.support.v4.media.session.m_2.q(
                "CctTransportBackend",
                "Couldn't open connection, returning with 500",
                e
            )
            return n2.b_2(500, null, 0)
        } catch (e: UnknownHostException) {
            android.support.v4.media.session.m_2.q(
                "CctTransportBackend",
                "Couldn't open connection, returning with 500",
                e
            )
            return n2.b_2(500, null, 0)
        } catch (e: F3.b_2) {
            android.support.v4.media.session.m_2.q(
                "CctTransportBackend",
                "Couldn't encode request, returning with 400",
                e
            )
            return n2.b_2(400, null, 0)
        } catch (e: IOException) {
            android.support.v4.media.session.m_2.q(
                "CctTransportBackend",
                "Couldn't encode request, returning with 400",
                e
            )
            return n2.b_2(400, null, 0)
        }
        // The response code is read only after the body has been written and closed. An
        // IOException from here on is not caught and leaves the method through its throws clause.
        val responseCode: Int = urlConnection.getResponseCode()

        val statusTag = android.support.v4.media.session.m_2.y("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        android.support.v4.media.session.m_2.d(
            "CctTransportBackend",
            "Content-Type: %s",
            urlConnection.getHeaderField("Content-Type")
        )
        android.support.v4.media.session.m_2.d(
            "CctTransportBackend",
            "Content-Encoding: %s",
            urlConnection.getHeaderField("Content-Encoding")
        )

        // A redirect returns at once with the Location header parsed as a URL and 0 as the third
        // value, and the response body is never read.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val redirect: String? = urlConnection.getHeaderField("Location")
            return n2.b_2(
                responseCode,
                URL(redirect), 0
            )
        }

        // Any status other than 200 and the three redirects gives the code alone, with no URL and
        // 0.
        if (responseCode != 200) {
            return n2.b_2(responseCode, null, 0)
        }

        urlConnection.inputStream.use { inputStream ->
            val stream =
                if ("gzip" == urlConnection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
            // o2.m_2.a parses the buffered reader, and its a field becomes the third value of the
            // result, next to the 200 code.
            return stream.use { inputStream ->
                n2.b_2(
                    responseCode, null, o2.m_2.a(
                        BufferedReader(InputStreamReader(inputStream))
                    ).a
                )
            }
        }
    }

    /**
     * Kind 12 handles the device ID, kind 13 handles audio export, and every other kind falls
     * through to the speech-recorder handling below the when.
     */
    @Throws(NoSuchAlgorithmException::class)
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            12 -> {
                val activity = target as MainActivity
                if (call.method == "getStableDeviceId") {
                    val androidId = Settings.Secure.getString(
                        activity.contentResolver, Settings.Secure.ANDROID_ID
                    )
                    // A null or blank ANDROID_ID gives a successful null result, not an error.
                    if (androidId != null && !androidId.isBlank()) {
                        // The ID, with a fixed prefix added, is hashed with SHA-256 as UTF-8. Each
                        // of the 32 bytes becomes two lowercase hex digits, so the result is a
                        // 64-character string that stays the same for the same ID.
                        val bytes = MessageDigest.getInstance("SHA-256")
                            .digest("telegei:$androidId".toByteArray(Charsets.UTF_8))

                        result.success(bytes.joinToString("") { "%02x".format(it) })
                    } else {
                        result.success(
                            null
                        )
                    }
                } else {
                    result.notImplemented()
                }
                return
            }
            13 -> {
                val export = target as AudioExporter
                val jobCancelled = export.cancelled as AtomicBoolean
                when (call.method) {
                    "mergeAudio" -> {
                        val paths = call.argument<Any>("paths") as List<*>?

                        if (export.exporting || paths == null || paths.isEmpty() || paths.size > 1000) {
                            result.error(
                                "audio_export",
                                "Аудиоларды таңдаңыз немесе шығарудың аяқталуын күтіңіз.",
                                null
                            )
                            return
                        }

                        // exporting is set before the job is queued, so a second mergeAudio call
                        // is rejected at once. The cancel flag is cleared so an earlier cancel
                        // doesn't stop the new job. The task gets the result and answers it later.
                        export.exporting = true
                        jobCancelled.set(false)
                        (export.executor as ExecutorService).execute(
                            TaskRunnable(
                                export,
                                paths,
                                result,
                                8
                            )
                        )
                    }
                    "cancelExport" -> {
                        // Only raises the shared flag and replies at once, without waiting for a
                        // running export to stop.
                        jobCancelled.set(true)
                        result.success(
                            null
                        )
                    }
                    else -> result.notImplemented()
                }
                return
            }
            else -> {
            }
        }

        // Reached only for kinds other than 12 and 13, which return above, so target must be a
        // SpeechRecorder.
        val channel = target as SpeechRecorder
        val cancelled = channel.running
        val executor = channel.executor
        val activity = channel.activity
        when (call.method) {
            "prepare" -> {
                val info = ActivityManager.MemoryInfo()
                (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                    .getMemoryInfo(info)
                // Requires a 64-bit process and at least 3,500,000,000 bytes of total memory, as
                // reported by ActivityManager; either shortfall returns memory_required.
                if (!Process.is64Bit() || info.totalMem < 3500000000L) {
                    result.error(
                        "memory_required",
                        "Тану үшін 64 биттік Android және кемінде 4 ГБ жедел жад қажет.",
                        null
                    )
                    return
                }
                // modelDirectory is required, and a missing one ends with model_missing. modelName
                // is optional and falls back to a default display name.
                val directory = call.argument<Any>("modelDirectory") as String? ?: run {
                    result.error("model_missing", "Модель таңдалмаған.", null)
                    return
                }
                val modelName = call.argument<Any>("modelName") as String?
                val displayName = modelName ?: "Тану моделі"
                executor.execute(
                    TaskRunnable2(
                        directory,
                        channel,
                        displayName,
                        result,
                        9
                    )
                )
                return
            }

            "transcribeFile" -> {
                val path = call.argument<Any>("path") as String? ?: run {
                    result.error("file_missing", "Аудио файл таңдалмаған.", null)
                    return
                }
                // The cancel flag is cleared before the job is queued, so an earlier cancel
                // doesn't stop this transcription. The task answers the result later.
                val transcribeTask = B4.AudioFileSource(path, 6)
                cancelled.set(false)
                executor.execute(
                    TaskRunnable(
                        transcribeTask,
                        channel,
                        result,
                        10
                    )
                )
                return
            }

            "startRecording" -> {
                // A start is allowed only when no permission request is pending and no session
                // exists; otherwise the call gets already_recording.
                if (channel.pendingResult == null && channel.session == null) {
                    if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                        channel.start(result)
                    } else {
                        // Without permission, the result is parked in pendingResult. This
                        // also blocks further starts until it is cleared. 24681 is the request
                        // code that the permission result comes back with.
                        channel.pendingResult = result
                        activity.requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 24681)
                    }
                    return
                }
                result.error(
                    "already_recording",
                    "Дыбыс жазу басталып жатыр.",
                    null
                )
                return
            }
            "stopRecording" -> {
                val session = channel.session
                if (session != null) {
                    // session is cleared first so a repeated stopRecording gets not_recording
                    // instead of stopping the same recorder twice.
                    channel.session = null
                    (session.recordingFlag as AtomicBoolean).set(false)
                    try {
                        (session.audioRecord as AudioRecord?)?.stop()
                    } catch (ignored: IllegalStateException) {
                        // The recorder was not recording; nothing to stop.
                    }
                    // The stopped session is processed on the executor with the cancel flag
                    // cleared, and the queued task answers the result.
                    val stopTask = B4.AudioFileSource(session, 5)
                    cancelled.set(false)
                    executor.execute(
                        TaskRunnable(
                            stopTask,
                            channel,
                            result,
                            10
                        )
                    )
                } else {
                    result.error(
                        "not_recording",
                        "Дыбыс жазу басталмаған.",
                        null
                    )
                }
                return
            }

            "cancelRecording" -> {
                // Cancelling replies with success at once, whether or not a recording was active.
                channel.cancel()
                result.success(null)
                return
            }

            "dispose" -> {
                // Increments generation and raises the cancel flag before calling cancel() and
                // queuing the dispose task. The result is answered by DisposeTask, not here.
                channel.generation++
                cancelled.set(true)
                channel.cancel()
                executor.execute(
                    o0.DisposeTask(channel, result)
                )
                return
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Handles the reply to the removeStrongReference call. A list with more than one element
     * counts as an error, and a non-list means the channel failed; both cases log the identifier.
     * A list with one element or none counts as success and logs nothing.
     */
    override fun reply(response: Any?) {
        val identifier = (target as K3.j_2).t
        if (response is List<*>) {
            if (response.size > 1) {
                val code = response[0] as String
                val message = response[1] as String
                val details = response[2] as String?

                Result.failure<Unit>(j5.a_2(code, message, details))
                Log.e(
                    "PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier"
                )
            }
        } else {
            Result.failure<Unit>(
                j5.a_2(
                    "channel-error",
                    "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                    ""
                )
            )
            Log.e(
                "PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier"
            )
        }
    }
}
