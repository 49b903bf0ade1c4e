/*
 * Stand-in for Media3's androidx.media3.common.C, which no registry here serves: only the constants
 * that MediaLoadTracker reads, with Media3's values.
 */
package androidx.media3.common

object C {
    const val DATA_TYPE_MEDIA = 1
    const val DATA_TYPE_MEDIA_INITIALIZATION = 2
    const val DATA_TYPE_DRM = 3
    const val DATA_TYPE_MANIFEST = 4

    const val TRACK_TYPE_DEFAULT = 0
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
    const val TRACK_TYPE_TEXT = 3
}
