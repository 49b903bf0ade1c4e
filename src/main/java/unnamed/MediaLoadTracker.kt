/*
 * Records each load the player reports as an entry with kind, track label and URL tail, then fills
 * in duration, bytes, error and status when the load ends. A shared OkHttp event listener factory
 * separately logs each call's DNS, connect, TLS and response times into a bounded queue. When a
 * load finishes, it is paired with the newest unused call for the same cleaned URL that started no
 * earlier than the load. One companion lock guards the entries, the queue and every timing field,
 * because both OkHttp listeners and player callbacks write them. setSourceUri starts a new session
 * and makes the instance reachable through findCurrent, and buildReport turns the entries into a
 * React Native map.
 */
package unnamed

import android.net.Uri
import android.os.SystemClock

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

import java.io.IOException
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Collects Media3 player load timings and combines them with OkHttp request timings.
 */
class MediaLoadTracker : AnalyticsListener {
    /**
     * One player load, keyed by the player's load task id, which addEntry uses to reject
     * duplicates and finishLoad uses to find the entry again.
     */
    class MediaLoadEntry(
        val loadId: Long,
        val startMs: Long,
        val kind: String,
        val track: String,
        val link: String,
        val tail: String
    ) {
        /**
         * Stays -1 until finishLoad runs, so a report can tell a load that is still running from
         * one that took 0 ms.
         */
        var totalMs: Long = -1
        var bytes: Long = 0
        var statusCode: Int = 0
        var error: String = ""
        /**
         * Set by finishLoad to the matched OkHttp call, or left null when no call qualifies.
         */
        var timing: TimingEntry? = null
    }

    /**
     * Times for one OkHttp call, all SystemClock.elapsedRealtime values, with -1 meaning the event
     * was never seen; startMs is taken when the factory creates the listener.
     */
    class TimingEntry(val link: String, val startMs: Long) {
        var dnsStart = -1L
        var dnsEnd = -1L
        var tcpStart = -1L
        var connectEnd = -1L
        var tlsStart = -1L
        var tlsEnd = -1L
        var requestEnd = -1L
        var responseStart = -1L
        var protocol = ""
        /**
         * Holds the HTTP response code written by responseHeadersEnd, which finishLoad uses as a fallback
         * status.
         */
        var responseCode = 0
        /**
         * Set once a load claims this call, so no second load can be paired with the same call.
         */
        var consumed = false
    }

    private class TimingListener(private val timing: TimingEntry) : EventListener() {
        override fun dnsStart(call: Call, domainName: String) {
            update {
                // Only the first DNS lookup of a call is kept, so later lookups in the same call
                // cannot move the start forward.
                if (timing.dnsStart < 0) {
                    timing.dnsStart = now()
                }
            }
        }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            update { timing.dnsEnd = now() }
        }

        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            update {
                // Keeps the first connect attempt, so a call that tries several addresses reports
                // TCP time from the earliest attempt.
                if (timing.tcpStart < 0) {
                    timing.tcpStart = now()
                }
            }
        }

        override fun secureConnectStart(call: Call) {
            update { timing.tlsStart = now() }
        }

        override fun secureConnectEnd(call: Call, handshake: Handshake?) {
            update { timing.tlsEnd = now() }
        }

        override fun connectEnd(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?
        ) {
            update { timing.connectEnd = now() }
        }

        override fun requestHeadersEnd(call: Call, request: Request) {
            update { timing.requestEnd = now() }
        }

        override fun responseHeadersStart(call: Call) {
            update {
                // Only the first occurrence is kept; later ones would overwrite it with a later
                // time.
                if (timing.responseStart < 0) {
                    timing.responseStart = now()
                }
            }
        }

        /**
         * Records the response code and a short protocol name on the call's timing.
         */
        override fun responseHeadersEnd(call: Call, response: Response) {
            update {
                timing.responseCode = response.code
                timing.protocol = UrlFormatter.protocolName(response.protocol)
            }
        }

        /**
         * Uses the companion lock shared with MediaLoadTracker, so readers in finishLoad and
         * entryMap never see a half-written entry.
         */
        private fun update(block: () -> Unit) {
            synchronized(lock) {
                block()
            }
        }

        private fun now(): Long = SystemClock.elapsedRealtime()
    }

    companion object {
        private val lock = Any()
        /**
         * Shared by every tracker instance; capped at 300 calls, dropping the oldest, so unmatched
         * calls cannot grow it without bound.
         */
        private val recentRequests = ArrayDeque<TimingEntry>()

        /**
         * Weak so the companion never keeps a released tracker alive; written outside the lock,
         * hence volatile.
         */
        @Volatile
        private var latestInstance: WeakReference<MediaLoadTracker>? = null

        // Remembers the most recent OkHttp calls so finished media loads can be matched to their timings.
        @JvmField
        val listenerFactory = EventListener.Factory { call ->
            val entry = TimingEntry(
                link = UrlFormatter.cleanUrl(call.request().url.toString()),
                startMs = SystemClock.elapsedRealtime()
            )
            // The lock also guards recentRequests, so a new call cannot be added while finishLoad
            // is scanning it.
            synchronized(lock) {
                recentRequests.addLast(entry)
                while (recentRequests.size > 300) {
                    recentRequests.removeFirst()
                }
            }
            TimingListener(entry)
        }

        /**
         * Null until some instance calls setSourceUri, or after that instance has been collected.
         */
        fun findCurrent(): MediaLoadTracker? = latestInstance?.get()
    }

    private object UrlFormatter {
        /**
         * Normalises through the HttpUrl parser so player URIs and OkHttp URLs compare equal; a
         * string that does not parse is returned unchanged.
         */
        fun cleanUrl(url: String): String {
            val parsed = url.toHttpUrlOrNull() ?: return url
            return parsed.toString()
        }

        /**
         * Keeps at most the last two path segments, e.g. /hls/v1/seg5.ts gives v1/seg5.ts, a
         * single segment gives itself, and no segments give an empty string.
         */
        fun uriTail(uri: Uri): String {
            val segments = uri.pathSegments
            return segments.subList(maxOf(0, segments.size - 2), segments.size).joinToString("/")
        }

        /**
         * Yields -1.0 if either time is unset, else the difference floored at 0, e.g. 100 and 130
         * give 30.0, while 130 and 100 give 0.0.
         */
        fun elapsedMs(start: Long, end: Long): Double =
            if (start < 0 || end < 0) -1.0 else (end - start).coerceAtLeast(0).toDouble()

        fun protocolName(protocol: Protocol): String =
            when (protocol) {
                Protocol.HTTP_2, Protocol.H2_PRIOR_KNOWLEDGE -> "h2"
                Protocol.HTTP_1_1, Protocol.HTTP_1_0 -> "h1"
                else -> protocol.toString()
            }
    }

    private val entries = ArrayList<MediaLoadEntry>()
    /**
     * Cleaned URL of the current source, used by classifyDataType to tell the top manifest from
     * other playlists.
     */
    private var sourceUrl: String? = null
    private var startWallMs = System.currentTimeMillis()
    private var startElapsedMs = SystemClock.elapsedRealtime()

    /**
     * Starts a new session: both clocks are reset and earlier entries dropped, and addEntry then
     * ignores loads that started before this moment.
     */
    fun setSourceUri(uri: Uri?) {
        synchronized(lock) {
            startWallMs = System.currentTimeMillis()
            startElapsedMs = SystemClock.elapsedRealtime()
            sourceUrl = uri?.toString()?.let(UrlFormatter::cleanUrl)
            entries.clear()
        }
        latestInstance = WeakReference(this)
    }

    fun buildReport(): WritableMap {
        val root = Arguments.createMap()
        val mediaEntries = Arguments.createArray()
        synchronized(lock) {
            root.putString("source", "media3")
            root.putDouble("loadAt", startWallMs.toDouble())
            entries.forEach { mediaEntries.pushMap(entryMap(it)) }
        }
        root.putArray("entries", mediaEntries)
        return root
    }

    private fun entryMap(entry: MediaLoadEntry): WritableMap {
        val output = Arguments.createMap()
        output.putString("kind", entry.kind)
        output.putString("track", entry.track)
        output.putString("tail", entry.tail)
        // Relative to the session start, e.g. a session started at 10000 and a load at 10250 gives
        // 250.
        output.putDouble("atMs", entry.startMs - startElapsedMs.toDouble())
        output.putDouble("totalMs", entry.totalMs.toDouble())
        output.putDouble("bytes", entry.bytes.toDouble())
        val timing = entry.timing
        // Without a paired call the value is -1, the same marker elapsedMs uses for unset times.
        output.putDouble("ttfbMs", if (timing == null) -1.0 else UrlFormatter.elapsedMs(timing.requestEnd, timing.responseStart))
        if (timing != null) {
            // No connect start means OkHttp reused an existing connection.
            val reused = timing.tcpStart < 0
            output.putBoolean("reused", reused)
            if (!reused) {
                output.putDouble("dnsMs", UrlFormatter.elapsedMs(timing.dnsStart, timing.dnsEnd))
                // TCP time ends where TLS begins when there is a handshake, otherwise at connect
                // end.
                val tcpEnd = if (timing.tlsStart >= 0) timing.tlsStart else timing.connectEnd
                output.putDouble("tcpMs", UrlFormatter.elapsedMs(timing.tcpStart, tcpEnd))
                // Plain connections report 0 rather than -1, so no TLS is distinct from TLS with
                // missing times.
                output.putDouble("tlsMs", if (timing.tlsStart >= 0) UrlFormatter.elapsedMs(timing.tlsStart, timing.tlsEnd) else 0.0)
            }
            if (timing.protocol.isNotEmpty()) {
                output.putString("proto", timing.protocol)
            }
        }
        // 0 means no status was learned from either the player error or the paired call, so the
        // key is omitted.
        if (entry.statusCode > 0) {
            output.putInt("status", entry.statusCode)
        }
        if (entry.error.isNotEmpty()) {
            output.putString("error", entry.error)
        }
        return output
    }

    private fun classifyDataType(loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData): String {
        return when (mediaLoadData.dataType) {
            C.DATA_TYPE_MEDIA -> "chunk"
            // A manifest whose cleaned URI equals the current source is the top-level one; any
            // other manifest is a nested list.
            C.DATA_TYPE_MANIFEST -> {
                val source = sourceUrl
                if (source != null && UrlFormatter.cleanUrl(loadEventInfo.dataSpec.uri.toString()) == source) {
                    "top"
                } else {
                    "list"
                }
            }
            C.DATA_TYPE_DRM -> "key"
            C.DATA_TYPE_MEDIA_INITIALIZATION -> "init"
            else -> "misc"
        }
    }

    private fun trackTypeLabel(trackType: Int): String =
        when (trackType) {
            C.TRACK_TYPE_DEFAULT -> "av"
            C.TRACK_TYPE_AUDIO -> "a"
            C.TRACK_TYPE_VIDEO -> "v"
            C.TRACK_TYPE_TEXT -> "t"
            else -> ""
        }

    /**
     * The start time is the player's own event time, so a load begun before setSourceUri is
     * skipped.
     */
    override fun onLoadStarted(
        eventTime: EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        retryCount: Int
    ) {
        addEntry(loadEventInfo, mediaLoadData, loadEventInfo.elapsedRealtimeMs)
    }

    override fun onLoadCompleted(eventTime: EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        finishLoad(loadEventInfo, mediaLoadData, error = null, canceled = false)
    }

    override fun onLoadCanceled(eventTime: EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        finishLoad(loadEventInfo, mediaLoadData, error = null, canceled = true)
    }

    override fun onLoadError(
        eventTime: EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        finishLoad(loadEventInfo, mediaLoadData, error, canceled = false)
    }

    private fun addEntry(loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, startMs: Long) {
        synchronized(lock) {
            // Loads older than the session are dropped, and a load already recorded is left as it
            // is.
            if (startMs < startElapsedMs || entries.any { it.loadId == loadEventInfo.loadTaskId }) {
                return
            }
            val uri = loadEventInfo.dataSpec.uri
            entries.add(
                MediaLoadEntry(
                    loadId = loadEventInfo.loadTaskId,
                    startMs = startMs,
                    kind = classifyDataType(loadEventInfo, mediaLoadData),
                    track = trackTypeLabel(mediaLoadData.trackType),
                    link = UrlFormatter.cleanUrl(uri.toString()),
                    tail = UrlFormatter.uriTail(uri)
                )
            )
            // Caps the list at 150 by dropping the oldest entry.
            if (entries.size > 150) {
                entries.removeAt(0)
            }
        }
    }

    private fun finishLoad(loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException?, canceled: Boolean) {
        // Covers loads whose start was never seen: the start is rebuilt from end time minus
        // duration, e.g. 5000 and 1200 give 3800; an existing entry is left untouched.
        addEntry(loadEventInfo, mediaLoadData, loadEventInfo.elapsedRealtimeMs - loadEventInfo.loadDurationMs)
        synchronized(lock) {
            // Null when addEntry rejected the load, for instance because it began before the
            // session.
            val entry = entries.lastOrNull { it.loadId == loadEventInfo.loadTaskId } ?: return
            entry.totalMs = loadEventInfo.loadDurationMs
            entry.bytes = loadEventInfo.bytesLoaded
            // A cancel wins over an error; the error is stored as the exception's simple class
            // name, with its response code when the exception carries one.
            when {
                canceled -> entry.error = "canceled"
                error != null -> {
                    entry.error = error.javaClass.simpleName
                    (error as? InvalidResponseCodeException)?.let { entry.statusCode = it.responseCode }
                }
            }
            // Pair the load with the newest unused OkHttp call for the same URL that started after it.
            val timing = recentRequests.lastOrNull { candidate ->
                !candidate.consumed &&
                    candidate.link == entry.link &&
                    candidate.startMs >= entry.startMs
            }
            if (timing != null) {
                timing.consumed = true
            }
            entry.timing = timing
            // The player's own status from an error is kept; the call's response code fills in
            // only when none was set.
            if (timing != null && entry.statusCode == 0) {
                entry.statusCode = timing.responseCode
            }
        }
    }
}
