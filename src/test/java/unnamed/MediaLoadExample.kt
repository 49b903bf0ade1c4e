/*
 * Runs one scripted playback end to end and prints the tracker's report instead of asserting on
 * it. A MockWebServer serves a fixed map of playlist, init and segment bodies. Because the
 * Robolectric clock moves only on SystemClock.sleep, the server sleeps before each reply. An
 * OkHttp client built with MediaLoadTracker.listenerFactory fetches each path, and the loop
 * reports every fetch to the tracker as the player would: a start before the call, then one end
 * callback after the body is read.
 */
package unnamed

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays the host's part once: a local server with a small HLS-like set, an OkHttp client carrying
 * the tracker's listener factory, and the player's load callbacks, then prints the report. Run it
 * with the README's example command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class MediaLoadExample {
    @Test
    fun run() {
        // Bodies are repeated words so their sizes differ: seg1.m4s is 5 × 4000 = 20000 bytes,
        // seg2.m4s 25000 and init.mp4 200.
        val files = mapOf(
            "/hls/master.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nv1/list.m3u8\n",
            "/hls/v1/list.m3u8" to "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\nseg1.m4s\nseg2.m4s\n",
            "/hls/v1/init.mp4" to "init".repeat(50),
            "/hls/v1/seg1.m4s" to "video".repeat(4000),
            "/hls/v1/seg2.m4s" to "video".repeat(5000),
            "/hls/a1/seg1.aac" to "audio".repeat(1000)
        )
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // The wait starts at 15 ms and grows by 5 ms with the request's sequence number, so
            // later loads show longer times to first byte.
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The host's clock stands still unless advanced, so the server takes its time here.
                SystemClock.sleep(15 + request.sequenceNumber * 5L)
                // /hls/a1/seg2.aac has no body here, so it gets a 404, which the loop below
                // reports through onLoadError.
                val body = files[request.path] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(body)
            }
        }
        // The tracker pairs calls made through this client with the load callbacks below.
        val client = OkHttpClient.Builder().eventListenerFactory(MediaLoadTracker.listenerFactory).build()
        val tracker = MediaLoadTracker()
        // Starts the tracker's session; the tests show that this is also what makes findCurrent
        // return this tracker.
        tracker.setSourceUri(Uri.parse(server.url("/hls/master.m3u8").toString()))

        // The list index becomes the load id. The audio seg2.aac is the one path the server lacks,
        // and the last load is reported as canceled, so the report holds completed, errored and
        // canceled entries.
        val loads = listOf(
            "/hls/master.m3u8" to MediaLoadData(C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_DEFAULT),
            "/hls/v1/list.m3u8" to MediaLoadData(C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_VIDEO),
            "/hls/v1/init.mp4" to MediaLoadData(C.DATA_TYPE_MEDIA_INITIALIZATION, C.TRACK_TYPE_VIDEO),
            "/hls/v1/seg1.m4s" to MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_VIDEO),
            "/hls/a1/seg1.aac" to MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_AUDIO),
            "/hls/a1/seg2.aac" to MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_AUDIO),
            "/hls/v1/seg2.m4s" to MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_VIDEO)
        )
        val event = EventTime()
        loads.forEachIndexed { id, (path, data) ->
            val uri = Uri.parse(server.url(path).toString())
            // Read before the call, so endMs - startMs covers the server's sleep and the transfer.
            val startMs = SystemClock.elapsedRealtime()
            tracker.onLoadStarted(event, LoadEventInfo(id.toLong(), DataSpec(uri), startMs, 0, 0), data, 0)
            client.newCall(Request.Builder().url(uri.toString()).build()).execute().use { response ->
                val bytes = response.body!!.bytes().size.toLong()
                val endMs = SystemClock.elapsedRealtime()
                val ended = LoadEventInfo(id.toLong(), DataSpec(uri), endMs, endMs - startMs, bytes)
                when {
                    // The status check comes first, so an error outranks the cancel of the last
                    // load.
                    response.code != 200 ->
                        tracker.onLoadError(event, ended, data, InvalidResponseCodeException(response.code), false)
                    // The player drops the last segment, as when the viewer seeks away.
                    id == loads.lastIndex -> tracker.onLoadCanceled(event, ended, data)
                    else -> tracker.onLoadCompleted(event, ended, data)
                }
            }
        }
        server.shutdown()

        // toHashMap turns the nested arrays and maps into plain lists and maps that print
        // readably.
        val report = MediaLoadTracker.findCurrent()!!.buildReport().toHashMap()
        println("source=${report["source"]} loadAt=${report["loadAt"]}")
        (report["entries"] as List<*>).forEach { println(it) }
    }
}
