/*
 * Checks MediaLoadTracker through the same three entry points the host uses: load callbacks,
 * OkHttp calls from a client carrying its listener factory, and buildReport read back with
 * toHashMap. MockWebServer replies after a chosen wait and with a chosen status sequence.
 * Robolectric's clock moves only on SystemClock.sleep, so those waits fix the timings the
 * assertions expect. Each test first calls setSourceUri to begin a session. play() pairs one start
 * and completion with one real fetch, and entries() returns the report's rows in the order their
 * loads started.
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
import java.io.IOException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives MediaLoadTracker as the player, the OkHttp client and the React Native module do. The call
 * queue is shared by every test, so each test loads its own URLs.
 */
@RunWith(RobolectricTestRunner::class)
class MediaLoadTrackerTest {
    /**
     * JUnit builds a fresh instance per test, so each test gets its own server, client and
     * tracker.
     */
    private val server = MockWebServer()
    /**
     * A var so the TLS test can swap in a client with its own socket factory; newBuilder keeps the
     * listener factory.
     */
    private var client = OkHttpClient.Builder().eventListenerFactory(MediaLoadTracker.listenerFactory).build()
    private val tracker = MediaLoadTracker()
    private val event = EventTime()

    @After
    fun stopServer() = server.shutdown()

    /**
     * The start time defaults to now, which falls inside a session begun just before.
     */
    private fun info(id: Long, url: String, at: Long = SystemClock.elapsedRealtime(), duration: Long = 0, bytes: Long = 0) =
        LoadEventInfo(id, DataSpec(Uri.parse(url)), at, duration, bytes)

    private fun media(type: Int = C.DATA_TYPE_MEDIA, track: Int = C.TRACK_TYPE_VIDEO) = MediaLoadData(type, track)

    /** Answers each request with the next code after a wait, so the virtual clock moves. */
    private fun serve(waitMs: Long, vararg codes: Int) {
        var next = 0
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                SystemClock.sleep(waitMs)
                // The codes are used in request order, and any request past the last code gets
                // 200; every body is the 4-byte "data".
                return MockResponse().setResponseCode(codes.getOrElse(next++) { 200 }).setBody("data")
            }
        }
    }

    private fun fetch(url: String) = client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /** One load as the player reports it, with a real call in between. */
    private fun play(id: Long, url: String) {
        // The start callback is reported before the call is made, so the call counts as starting
        // no earlier than the load.
        tracker.onLoadStarted(event, info(id, url), media(), 0)
        val size = fetch(url).size.toLong()
        // The duration is fixed at 5; the byte count is the real body size.
        tracker.onLoadCompleted(event, info(id, url, duration = 5, bytes = size), media())
    }

    /**
     * The report's entries come back as an untyped list, hence the unchecked cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun entries() = tracker.buildReport().toHashMap()["entries"] as List<Map<String, Any?>>

    @Test
    fun timesCallsAndMarksTheReusedConnection() {
        // A 5 ms server wait is why ttfbMs is asserted to be at least 5.
        serve(5)
        tracker.setSourceUri(Uri.parse(server.url("/plain/top.m3u8").toString()))
        play(1, server.url("/plain/seg1.ts").toString())
        play(2, server.url("/plain/seg2.ts").toString())

        // The second fetch goes to the same server and reuses the kept-alive connection from the
        // first.
        val (fresh, reused) = entries()
        assertEquals(200, fresh["status"])
        assertEquals("h1", fresh["proto"])
        assertEquals(false, fresh["reused"])
        assertTrue(fresh.containsKey("dnsMs") && fresh.containsKey("tcpMs"))
        // Plain HTTP still reports tlsMs, as 0.0.
        assertEquals(0.0, fresh["tlsMs"])
        assertTrue(fresh["ttfbMs"] as Double >= 5.0)
        assertEquals(true, reused["reused"])
        // A reused connection has no DNS, TCP or TLS phase, and the keys for them are left out
        // rather than set to zero.
        assertFalse(reused.keys.any { it in setOf("dnsMs", "tcpMs", "tlsMs") })
    }

    @Test
    fun measuresTlsAndEndsTcpWhereTlsBegins() {
        // The certificate names the server's host, so hostname checks pass.
        val held = HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).build()
        // Serves HTTPS directly, not as a tunneling proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build().trustManager
        // Checking the server's chain is part of the handshake, so a wait there is TLS time.
        val slowTrust = object : X509TrustManager by trusted {
            // The 7 ms sleep inside the trust check is the only time the handshake takes.
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                SystemClock.sleep(7)
                trusted.checkServerTrusted(chain, authType)
            }
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(slowTrust), null) }
        // The client must trust the held certificate through slowTrust, or the handshake fails and
        // the wait is never timed.
        client = client.newBuilder().sslSocketFactory(tls.socketFactory, slowTrust).build()
        serve(0)
        tracker.setSourceUri(Uri.parse(server.url("/tls/top.m3u8").toString()))
        play(1, server.url("/tls/seg1.ts").toString())

        val entry = entries().single()
        // The TLS time equals the trust-check sleep, and TCP time ends where TLS begins, so
        // nothing leaks into tcpMs.
        assertEquals(7.0, entry["tlsMs"])
        assertEquals(0.0, entry["tcpMs"])
        assertEquals(200, entry["status"])
    }

    @Test
    fun sourceUriStartsANewSession() {
        tracker.setSourceUri(Uri.parse("http://session.test/one.m3u8"))
        tracker.onLoadStarted(event, info(1, "http://session.test/a.ts"), media(), 0)
        // A second source URI on the same tracker drops the load started under the first.
        tracker.setSourceUri(Uri.parse("http://session.test/two.m3u8"))

        assertSame(tracker, MediaLoadTracker.findCurrent())
        assertTrue(entries().isEmpty())
        // Any tracker that sets a source, even a null one, becomes the current one in place of
        // this tracker.
        MediaLoadTracker().setSourceUri(null)
        assertFalse(MediaLoadTracker.findCurrent() === tracker)
    }

    @Test
    fun recordsKindTrackAndTail() {
        // Per the expected rows, a manifest at the source URL is "top" and any other manifest is
        // "list". This source differs from the first load only in scheme and host case and its
        // explicit port 80, and that load still comes out as "top".
        tracker.setSourceUri(Uri.parse("HTTP://Rec.test:80/hls/top.m3u8"))
        val loads = listOf(
            "http://rec.test/hls/top.m3u8" to media(C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_DEFAULT),
            "http://rec.test/hls/v1/list.m3u8" to media(C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_VIDEO),
            "http://rec.test/hls/a1/seg1.aac" to media(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_AUDIO),
            "http://rec.test/key" to media(C.DATA_TYPE_DRM, C.TRACK_TYPE_TEXT),
            "http://rec.test/hls/v1/init.mp4" to media(C.DATA_TYPE_MEDIA_INITIALIZATION, C.TRACK_TYPE_VIDEO),
            "http://rec.test" to media(5, 99)
        )
        loads.forEachIndexed { id, (url, data) -> tracker.onLoadStarted(event, info(id.toLong(), url), data, 0) }

        val rows = entries().map { listOf(it["kind"], it["track"], it["tail"]) }
        // The tail is at most the last two path segments, so /hls/v1/init.mp4 gives v1/init.mp4
        // and a bare host gives "". The unknown type 5 and track 99 give "misc" and "".
        assertEquals(
            listOf(
                listOf("top", "av", "hls/top.m3u8"),
                listOf("list", "v", "v1/list.m3u8"),
                listOf("chunk", "a", "a1/seg1.aac"),
                listOf("key", "t", "key"),
                listOf("init", "v", "v1/init.mp4"),
                listOf("misc", "", "")
            ),
            rows
        )
    }

    @Test
    fun skipsOldAndRepeatedLoadsAndKeepsTheNewest150() {
        // Moves the clock first so that start - 1 is still a positive time.
        SystemClock.sleep(100)
        tracker.setSourceUri(Uri.parse("http://keep.test/top.m3u8"))
        val start = SystemClock.elapsedRealtime()
        // This load starts before the session began, so it is skipped.
        tracker.onLoadStarted(event, info(1, "http://keep.test/old.ts", at = start - 1), media(), 0)
        tracker.onLoadStarted(event, info(2, "http://keep.test/first.ts"), media(), 0)
        // A second start with load id 2 is skipped, even though its URL differs.
        tracker.onLoadStarted(event, info(2, "http://keep.test/again.ts"), media(), 0)
        assertEquals(listOf("first.ts"), entries().map { it["tail"] })

        (3L..152L).forEach { tracker.onLoadStarted(event, info(it, "http://keep.test/s$it.ts"), media(), 0) }
        val tails = entries().map { it["tail"] }
        // Ids 2 to 152 are 151 accepted loads; the cap of 150 drops the oldest, first.ts, leaving
        // s3.ts to s152.ts.
        assertEquals(150, tails.size)
        assertEquals("s3.ts", tails.first())
        assertEquals("s152.ts", tails.last())
    }

    @Test
    fun finishingFillsDurationBytesErrorAndStatus() {
        tracker.setSourceUri(Uri.parse("http://end.test/top.m3u8"))
        val urls = (1L..4L).map { "http://end.test/s$it.ts" }
        urls.forEachIndexed { i, url -> tracker.onLoadStarted(event, info(i + 1L, url), media(), 0) }
        // Completion sets totalMs and bytes from the load's duration and bytesLoaded.
        tracker.onLoadCompleted(event, info(1, urls[0], duration = 40, bytes = 1000), media())
        tracker.onLoadCanceled(event, info(2, urls[1], duration = 10, bytes = 20), media())
        tracker.onLoadError(event, info(3, urls[2], duration = 5), media(), InvalidResponseCodeException(403), false)
        // The error key holds the exception's simple class name, and only
        // InvalidResponseCodeException adds a status.
        tracker.onLoadError(event, info(4, urls[3], duration = 5), media(), IOException("reset"), false)

        val (done, canceled, refused, broken) = entries()
        assertEquals(40.0, done["totalMs"])
        assertEquals(1000.0, done["bytes"])
        assertFalse(done.containsKey("error") || done.containsKey("status"))
        assertEquals("canceled", canceled["error"])
        assertEquals(20.0, canceled["bytes"])
        assertEquals("InvalidResponseCodeException", refused["error"])
        assertEquals(403, refused["status"])
        assertEquals("IOException", broken["error"])
        assertFalse(broken.containsKey("status"))
    }

    @Test
    fun pairsEachLoadWithTheNewestUnusedCallStartedNoEarlier() {
        // The first fetch of seg.ts gets 201, the next two 202 and 203, and other.ts gets 200.
        serve(10, 201, 202, 203, 200)
        val url = server.url("/pair/seg.ts").toString()
        tracker.setSourceUri(Uri.parse(server.url("/pair/top.m3u8").toString()))
        // This call starts before any of the loads, so no load may take it.
        fetch(url)
        (1L..3L).forEach { tracker.onLoadStarted(event, info(it, url), media(), 0) }
        fetch(url)
        fetch(url)
        fetch(server.url("/pair/other.ts").toString())
        (1L..3L).forEach { tracker.onLoadCompleted(event, info(it, url), media()) }

        val (newest, older, none) = entries()
        assertEquals(203, newest["status"])
        assertEquals(202, older["status"])
        assertFalse(none.containsKey("status") || none.containsKey("reused"))
        // Without a paired call, ttfbMs is -1 and the status and reuse keys are absent.
        assertEquals(-1.0, none["ttfbMs"])
    }

    @Test
    fun keepsOnlyTheNewest300Calls() {
        tracker.setSourceUri(Uri.parse("http://queue.test/top.m3u8"))
        tracker.onLoadStarted(event, info(1, "http://queue.test/seg.ts"), media(), 0)
        client.newCall(Request.Builder().url("http://queue.test/seg.ts").build())
        // Three hundred newer calls push the seg.ts call out of the shared queue before the load
        // ends.
        repeat(300) { client.newCall(Request.Builder().url("http://queue.test/other.ts").build()) }
        tracker.onLoadCompleted(event, info(1, "http://queue.test/seg.ts"), media())

        assertFalse(entries().single().containsKey("reused"))
    }

    @Test
    fun rebuildsALoadWhoseStartWasNotSeen() {
        SystemClock.sleep(100)
        tracker.setSourceUri(Uri.parse("http://late.test/top.m3u8"))
        val start = SystemClock.elapsedRealtime()
        // Rebuilt from its end: 50 - 30 gives an atMs of 20 after the session start.
        tracker.onLoadCompleted(event, info(1, "http://late.test/a.ts", at = start + 50, duration = 30), media())
        // This end implies a start 20 ms before the session began, so the load is dropped.
        tracker.onLoadCompleted(event, info(2, "http://late.test/b.ts", at = start + 10, duration = 30), media())

        val entry = entries().single()
        assertEquals("a.ts", entry["tail"])
        assertEquals(20.0, entry["atMs"])
        assertEquals(30.0, entry["totalMs"])
    }

    @Test
    fun reportCarriesSourceStartAndEntries() {
        val before = System.currentTimeMillis()
        tracker.setSourceUri(Uri.parse("http://report.test/top.m3u8"))
        tracker.onLoadStarted(event, info(1, "http://report.test/top.m3u8"), media(C.DATA_TYPE_MANIFEST), 0)
        tracker.onLoadStarted(event, info(2, "http://report.test/seg.ts"), media(), 0)
        // A call that was created but never sent has no request or response times.
        client.newCall(Request.Builder().url("http://report.test/seg.ts").build())
        tracker.onLoadCompleted(event, info(2, "http://report.test/seg.ts", duration = 3, bytes = 9), media())

        val report = MediaLoadTracker.findCurrent()!!.buildReport().toHashMap()
        assertEquals("media3", report["source"])
        // loadAt is wall-clock milliseconds taken at setSourceUri.
        assertTrue(report["loadAt"] as Double in before.toDouble()..System.currentTimeMillis().toDouble())
        val (running, paired) = entries()
        // A load still running has totalMs and ttfbMs of -1 and bytes 0.
        assertEquals(
            mapOf("kind" to "top", "track" to "v", "tail" to "top.m3u8", "atMs" to 0.0, "totalMs" to -1.0, "bytes" to 0.0, "ttfbMs" to -1.0),
            running
        )
        assertEquals(-1.0, paired["ttfbMs"])
        // The unsent call still pairs, as the reused key shows, yet it has no time to first byte,
        // protocol or status.
        assertEquals(true, paired["reused"])
        assertFalse(paired.containsKey("proto") || paired.containsKey("status"))
    }
}
