/*
 * Loads numbered quiz pictures through a memory cache, a disk cache in the app's cache directory
 * and two network sources tried in turn. loadImageAsync checks the in-memory LRU cache first; on a
 * miss it moves to a background dispatcher, where it decodes the cached file, or downloads into
 * that file and decodes it, and then stores the result in memory. preloadNext runs the same
 * disk-and-network path without touching the memory cache. Failures never throw to callers: they
 * return null and leave a numeric code in errorCode.
 */
package quiz.ui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.LinkedHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.security.ProviderInstaller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BitmapLoader(private val context: Context) {
    private val memoryCache = MemoryCache()
    private val diskCache = DiskCache()
    private val resources: Resources = context.resources

    /**
     * Only this class sets the value, to the code of the most recent failure. Nothing here resets
     * it to 0, so it keeps the last failure even after later successes.
     */
    var errorCode = 0
        private set

    fun clearCache() {
        memoryCache.clear()
        diskCache.clear()
    }

    /**
     * Decodes in two passes: the first reads only the bounds, and the second decodes with a
     * power-of-two sample size. Any exception, for example from a missing file, sets errorCode to
     * 3 and returns null.
     */
    fun decodeFile(file: File?): Bitmap? {
        try {
            val options = BitmapFactory.Options()
            var scale = 1

            options.inJustDecodeBounds = true
            FileInputStream(file).use { BitmapFactory.decodeStream(it, null, options) }

            var width: Int = options.outWidth
            var height: Int = options.outHeight

            // Both sides are halved while both exceed twice maxDimension. With maxDimension 1000,
            // a 4000x3000 image becomes 2000x1500 after one step (scale 2), then the loop stops
            // because 2000 is not above 2000. A maxDimension of 0 or less keeps full size.
            if (maxDimension > 0) {
                while (width > maxDimension * 2 && height > maxDimension * 2) {
                    width /= 2
                    height /= 2
                    scale *= 2
                }
            }

            val optionsDecode = BitmapFactory.Options()
            optionsDecode.inSampleSize = scale

            return FileInputStream(file).use { BitmapFactory.decodeStream(it, null, optionsDecode) }
        } catch (e: Exception) {
            errorCode = 3
            e.printStackTrace()
        }
        return null
    }

    /**
     * The match is by file-name prefix only, so a file found here may still be empty or fail to
     * decode.
     */
    fun isCached(name: String): Boolean {
        return diskCache.find(name) != null
    }

    private fun loadImage(number: Int): Bitmap? {
        // The disk key comes from number xor 123, while the memory key uses number directly.
        // getOrCreate returns the existing file or a new empty one, and returns null only if
        // creation fails. An empty file yields no bitmap, which sends control on to the downloads.
        val file = diskCache.getOrCreate(toHex4(number xor 123)) ?: return null
        var image = decodeFile(file)
        if (image == null) {
            // The second source is tried only if the first yields no bitmap. Both downloads write
            // into the same file, so the second overwrites whatever the first left.
            image = download(
                file, "ipfs.sweb.ru/ipfs/QmYKUZUSPM1HTzeRzUTy8fZLe3rp6GfnVv4NRqHUZG4Zsj/SITRA",
                toRadixString((number shl 2), 9)
            )
            if (image == null) {
                image = download(
                    file,
                    "images.example/arts",
                    toHexPadded((3 * number shr 1), 3).uppercase() + ".art"
                )
            }
        }
        return image
    }

    /**
     * Fetches picture number into the disk cache in the background, ahead of its question.
     */
    fun preloadNext(number: Int) = CoroutineScope(Dispatchers.IO).launch { loadImage(number) }

    /**
     * A memory hit returns at once on the caller's thread. A miss loads on Dispatchers.Default and
     * is cached only if decoding succeeds.
     */
    suspend fun loadImageAsync(number: Int): BitmapDrawable? {
        val bmp = memoryCache.get(toHex4(number))
        return if (bmp != null) BitmapDrawable(resources, bmp) else
            withContext(Dispatchers.Default) {
                loadImage(number)?.let { bitmap ->
                    memoryCache.put(toHex4(number), bitmap)
                    BitmapDrawable(resources, bitmap)
                }
            }
    }

    /**
     * Streams the response into file and then decodes that file. Every failure is caught, recorded
     * in errorCode and yields null. Inside the inner block, UnknownHostException maps to 1,
     * FileNotFoundException (as HttpURLConnection throws for an error status) to 6 and
     * SSLException to 5. Outside that block, OutOfMemoryError maps to 2 and any other IOException
     * to 1.
     */
    fun download(file: File?, host: String, path: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val connection =
                URL("$scheme://$host/$path").openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.instanceFollowRedirects = true
            connection.doInput = true

            try {
                val stream = connection.inputStream
                // Disk space is freed before writing. contentLength is -1 when the server sends no
                // length, so trimming then happens only if the cache is already over its limit.
                diskCache.trim(connection.contentLength)
                val output = FileOutputStream(file)
                try {
                    val buffer = ByteArray(1024)
                    var read: Int
                    while (stream.read(buffer, 0, 1024).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                    }
                } catch (e: Exception) {
                    errorCode = 4
                    e.printStackTrace()
                }
                output.close()
                bitmap = decodeFile(file)
            } catch (e: Exception) {
                when (e) {
                    is UnknownHostException -> errorCode = 1
                    is FileNotFoundException -> errorCode = 6
                    is SSLException -> {
                        errorCode = 5
                        try {
                            // Updates the security provider through Play services and builds a
                            // TLSv1.2 context. The picture is not fetched again here, so this call
                            // still returns null.
                            ProviderInstaller.installIfNeeded(context)
                            val sslContext = SSLContext.getInstance("TLSv1.2")
                            sslContext.init(null, null, null)
                            sslContext.createSSLEngine()
                        } catch (e: GooglePlayServicesRepairableException) {
                            // The cast requires context to be an Activity. Any other context
                            // throws ClassCastException, which reaches the outer catch while
                            // errorCode stays 5.
                            GooglePlayServicesUtil.showErrorDialogFragment(e.connectionStatusCode, context as Activity, 0)
                        } catch (e: GooglePlayServicesNotAvailableException) {
                            // Without Play services the picture stays unloaded; it is never fetched
                            // over plain http.
                        }
                    }
                }
                e.printStackTrace()
            } finally {
                connection.disconnect()
            }
        } catch (e: Throwable) {
            when (e) {
                is OutOfMemoryError -> {
                    // Dropping the in-memory bitmaps frees heap for later loads.
                    errorCode = 2
                    memoryCache.clear()
                }
                is IOException -> errorCode = 1
            }
            e.printStackTrace()
        }
        return bitmap
    }
    /**
     * Files sit directly in the app cache directory and are matched by the first four characters
     * of their names.
     */
    private inner class DiskCache {
        private val dir: File?

        init {
            dir = context.cacheDir
            if (dir != null && dir.exists()) dir.mkdirs()
        }

        fun clear() {
            dir ?: return
            val files = dir.listFiles() ?: return
            for (f in files) f.delete()
        }

        fun find(name: String): File? {
            dir ?: return null
            val files = dir.listFiles() ?: return null
            for (f in files) if (f.name.take(4) == name) return f
            return null
        }

        /**
         * createTempFile puts name at the start of a generated unique file name, so find()
         * recognises the file later by that prefix.
         */
        fun getOrCreate(name: String): File? {
            val file = find(name)
            try {
                return file ?: File.createTempFile(name, null, dir)
            } catch (e: IOException) {
                errorCode = 4
            }
            return null
        }

        /**
         * Caps the cache at the smaller of free space and 100,000,000 bytes. Empty files are
         * deleted while the sizes are summed. If needed exceeds the remaining room, files are
         * deleted oldest-first by modification time until it fits. For example, with a limit of
         * 100 MB, 98 MB used and 5 MB needed, the oldest files are removed until at least 5 MB is
         * free.
         */
        fun trim(needed: Int) {
            dir ?: return
            val files = dir.listFiles() ?: return
            val limit = dir.usableSpace.coerceAtMost(100000000L)
            var size = 0L
            for (f in files) {
                val len = f.length()
                if (len < 1) f.delete()
                size += len
            }

            if (needed > limit - size) files.sortedWith { f1, f2 ->
                f1.lastModified().compareTo(f2.lastModified())
            }.forEach { file ->
                // Only the oldest files that the download needs room for are deleted.
                if (needed <= limit - size) return
                // Because forEach is inline, the return above leaves trim itself, and no further
                // files are examined.
                size -= file.length()
                file.delete()
            }
        }
    }

    /**
     * An LRU cache of decoded bitmaps, bounded by a quarter of the maximum heap and counted in
     * bytes as rowBytes times height.
     */
    private class MemoryCache {
        private val maxSize = Runtime.getRuntime().maxMemory() / 4
        private var currentSize = 0L
        /**
         * With access order set to true, iteration starts at the least recently read or written
         * entry, which put evicts first.
         */
        private val map: MutableMap<String, Bitmap?> = Collections.synchronizedMap(
            LinkedHashMap(10, 1.5f, true)
        )

        @Synchronized
        fun clear() {
            try {
                map.clear()
                currentSize = 0
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }

        @Synchronized
        fun get(id: String): Bitmap? {
            return try {
                if (!map.containsKey(id)) null else map[id]
            } catch (e: NullPointerException) {
                e.printStackTrace()
                null
            }
        }

        private fun sizeOf(bitmap: Bitmap?): Long {
            return if (bitmap != null) (bitmap.rowBytes * bitmap.height).toLong() else 0
        }

        @Synchronized
        fun put(id: String, bitmap: Bitmap) {
            try {
                // Replacing an entry first subtracts the old bitmap's size, so currentSize stays
                // equal to the sum of the stored sizes.
                if (map.containsKey(id)) currentSize -= sizeOf(map[id])
                map[id] = bitmap
                currentSize += sizeOf(bitmap)
                // If the new bitmap alone exceeds maxSize, eviction empties the whole map,
                // including the new entry, since that entry is last in access order.
                if (currentSize > maxSize) {
                    val it: MutableIterator<Map.Entry<String?, Bitmap?>> = map.iterator()
                    while (it.hasNext() && currentSize > maxSize) {
                        currentSize -= sizeOf(it.next().value)
                        it.remove()
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private val scheme = "https"
        /**
         * At 0 or less, decodeFile applies no downsampling.
         */
        var maxDimension: Int = 0
    }
}
