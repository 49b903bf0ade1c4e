/*
 * Stand-in for Media3's androidx.media3.exoplayer.source LoadEventInfo and MediaLoadData, which no
 * registry here serves: only the fields that MediaLoadTracker reads.
 */
package androidx.media3.exoplayer.source

import androidx.media3.datasource.DataSpec

class LoadEventInfo(
    @JvmField val loadTaskId: Long,
    @JvmField val dataSpec: DataSpec,
    @JvmField val elapsedRealtimeMs: Long,
    @JvmField val loadDurationMs: Long,
    @JvmField val bytesLoaded: Long
)

class MediaLoadData(@JvmField val dataType: Int, @JvmField val trackType: Int)
