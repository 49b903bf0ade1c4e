/*
 * Stand-in for Media3's androidx.media3.datasource DataSpec and HttpDataSource, which no registry
 * here serves: only the members that MediaLoadTracker and its callers use.
 */
package androidx.media3.datasource

import android.net.Uri
import java.io.IOException

class DataSpec(@JvmField val uri: Uri)

interface HttpDataSource {
    class InvalidResponseCodeException(@JvmField val responseCode: Int) :
        IOException("Response code: $responseCode")
}
