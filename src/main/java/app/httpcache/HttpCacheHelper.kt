package app.httpcache

import android.content.Context
import com.ashwin.android.theformulabook.TfbApplication
import com.ashwin.android.theformulabook.cache.CacheDatabase
import config.httpCacheOn
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object HttpCacheHelper {
    // Modes accepted by open().
    private const val MODE_FORCE_CACHE_ONLY = 0
    private const val MODE_FORCE_REFRESH = 1
    private const val MODE_CACHE_FIRST = 2
    private const val MODE_REFRESH_THEN_CACHE = 3

    /**
     * Locale.US keeps day and month names in English, as HTTP dates need, whatever the device
     * locale, and the GMT zone keeps formatted dates in GMT, as HTTP dates are, whatever the device
     * zone. SimpleDateFormat is not thread-safe, and this one instance is shared.
     */
    val httpDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }

    fun fetch(context: Context, url: String): InputStream? {
        val mode = if (httpCacheOn > 0) {
            // This URL skips the staleness check and always downloads first; when that download
            // fails, open() returns null even if a cached copy exists.
            if (url == "https://gist.example/demo-user/0123456789abcdef/raw/tfbconfig.json") {
                // The config document is always downloaded first.
                MODE_FORCE_REFRESH
            } else {
                val record = CacheDatabase.get(context).cacheDao().get(url)
                if (record == null) {
                    MODE_CACHE_FIRST
                } else {
                    // Found record in database.
                    val now = Date().time
                    val downloadedAt = record.downloadedAtUtcMs
                    // Today at 6am (local time).
                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.HOUR_OF_DAY, 6)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    // Equivalent to downloadedAt < today's 06:00 local. Example: fetched yesterday
                    // 22:00, now 09:00 gives 11h > 3h, so refresh. Before 06:00 the cutoff lies in
                    // the future, so every record downloaded up to now counts as stale.
                    if (now - downloadedAt > now - calendar.time.time) {
                        // Downloaded before today's 6am - re-fetch.
                        MODE_REFRESH_THEN_CACHE
                    } else {
                        MODE_CACHE_FIRST
                    }
                }
            }
        } else {
            // With httpCacheOn at zero or below, a cached file is always served as is and the
            // network is used only when no file exists.
            MODE_CACHE_FIRST
        }
        return open(mode, context, url)
    }

    fun open(mode: Int, context: Context, urlString: String): InputStream? {
        return when (mode) {
            MODE_FORCE_CACHE_ONLY -> {
                val filename = urlString.hashCode().toString()
                val cacheRoot = getCacheDir(context)
                File(cacheRoot, filename).let {
                    if (it.exists()) {
                        // Each cache read records its time through registerUsage.
                        CacheDatabase.get(context).cacheDao().registerUsage(urlString, Date().time)
                        FileInputStream(it)
                    } else {
                        null
                    }
                }
            }

            MODE_FORCE_REFRESH -> {
                // Return null if the download failed.
                if (!download(context, urlString)) return null

                // Re-open in cache-only mode to return input-stream from the cached file.
                open(MODE_FORCE_CACHE_ONLY, context, urlString)
            }

            MODE_CACHE_FIRST -> {
                // cached file returned from the previous step is good - return that.
                open(MODE_FORCE_CACHE_ONLY, context, urlString)
                    ?:
                    // No cached file - download it, then read from the cache.
                    open(MODE_REFRESH_THEN_CACHE, context, urlString)
            }

            MODE_REFRESH_THEN_CACHE -> {
                // The cache is read whether or not the download succeeded.
                download(context, urlString)
                open(MODE_FORCE_CACHE_ONLY, context, urlString)
            }

            else -> open(MODE_FORCE_CACHE_ONLY, context, urlString)
        }
    }

    fun download(appContext: Context, urlString: String): Boolean  {
        try {
            val fetchUrl = URL(urlString)
            val urlConnection = fetchUrl.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.connectTimeout = 10000
            urlConnection.readTimeout = 10000

            val cacheDao = CacheDatabase.get(appContext).cacheDao()
            val cacheRecord =  cacheDao.get(urlString)
            if (cacheRecord != null) {
                // Only one validator is sent: the ETag when present, otherwise Last-Modified,
                // otherwise the stored download time in HTTP date format.
                if (cacheRecord.eTag != null) {
                    urlConnection.setRequestProperty("If-None-Match", cacheRecord.eTag)
                } else if (cacheRecord.lastModifiedHeader != null) {
                    urlConnection.setRequestProperty("If-Modified-Since", cacheRecord.lastModifiedHeader)
                } else {
                    //If no etag and last-modified headers are available, send the downloadedDateTime
                    val dateInHttpFormat = httpDateFormat.format(Date(cacheRecord.downloadedAtUtcMs))
                    urlConnection.setRequestProperty("If-Modified-Since", dateInHttpFormat)
                }
            }

            // Reading inputStream sends the request; a 304 Not Modified reply lands here as a
            // non-200 code, so the existing cached file and record stay untouched.
            val inputStream = urlConnection.inputStream
            try {
                // A 304 returns true, as the cached copy is still good; any other non-200 status
                // returns false. The inner finally still closes the stream.
                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    return urlConnection.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED
                }

                // The cached file is named after the hash code of the URL.
                val filename = urlString.hashCode().toString()
                val file = File(getCacheDir(appContext), filename)
                // The body is written to a separate file first, so a failed download leaves the
                // old cached copy in place; only a complete one replaces it.
                val partFile = File(file.path + ".part")

                FileOutputStream(partFile).use { outputStream ->
                    val dataBuffer = ByteArray(4096)
                    var bytesRead = 0
                    while (bytesRead != -1) {
                        bytesRead = inputStream.read(dataBuffer)
                        if (bytesRead == -1) {
                            break
                        }
                        outputStream.write(dataBuffer, 0, bytesRead)
                    }
                    outputStream.flush()
                }
                if (file.exists()) {
                    file.delete()
                }
                partFile.renameTo(file)

                var dateHeader: String? = null
                var lastModifiedHeader: String? = null
                var eTagHeader: String? = null
                val headers = urlConnection.headerFields
                if (headers != null) {
                    // Only the first value of each header is kept; the null key of the status line
                    // fails every equals check and is skipped.
                    for ((key, values) in headers) {
                        if (key.equals("date", ignoreCase = true) && values != null && values.isNotEmpty()) {
                            dateHeader = values[0]
                        } else if (key.equals("last-modified", ignoreCase = true) && values != null && values.isNotEmpty()) {
                            lastModifiedHeader = values[0]
                        } else if (key.equals("etag", ignoreCase = true) && values != null && values.isNotEmpty()) {
                            eTagHeader = values[0]
                        }
                    }
                }
                val headerDate = if (dateHeader != null && !dateHeader.isBlank()) {
                    try {
                        httpDateFormat.parse(dateHeader) ?: Date()
                    } catch (ex: Exception) {
                        Date()
                    }
                } else {
                    Date()
                }
                // The stored time follows the server's Date header when it parses, so staleness
                // and If-Modified-Since use the server's clock; an absent, blank or unparseable
                // header falls back to the device's current time.
                val downloadedAtUtcMs = headerDate.time

                var cacheOnValue = 0
                val tfbAppContext = TfbApplication.appContext
                if (tfbAppContext != null) {
                    val prefs = tfbAppContext.getSharedPreferences("tfb_prefs", Context.MODE_PRIVATE)
                    val cacheOnUrls = prefs.getStringSet("cache_url_set", null)
                    if (cacheOnUrls != null) {
                        if (cacheOnUrls.contains(urlString)) {
                            // state is recomputed on every download, so a URL removed from
                            // cache_url_set goes back to 0 on its next refresh.
                            cacheOnValue = 1
                        }
                    }
                }

                if (cacheRecord == null) {
                    val cacheEntity = CacheEntity(
                            absoluteUrl = urlString,
                            fileName = filename,
                            fileSize = file.length(),
                            downloadedAtUtcMs = downloadedAtUtcMs,
                            expiresAtUtcMs = 0L,
                            state = cacheOnValue,
                            eTag = eTagHeader,
                            lastModifiedHeader = lastModifiedHeader)
                    cacheDao.insert(cacheEntity)
                } else {
                    val cacheEntity = cacheRecord.copy(
                        fileSize = file.length(),
                        downloadedAtUtcMs = downloadedAtUtcMs,
                        state = cacheOnValue,
                        eTag = eTagHeader,
                        lastModifiedHeader = lastModifiedHeader
                    )
                    // Both branches call insert; the update path relies on insert replacing the
                    // row with the same absoluteUrl.
                    cacheDao.insert(cacheEntity)
                }

                return true
            } finally {
                try {
                    inputStream?.close()
                } catch (e: Throwable) {
                }
            }
        } catch (e: Exception) {
            // Any exception, including a timeout after 10 s connect or 10 s read, gives false; the
            // old cached copy stays, and a partly written .part file may remain.
            return false
        }
    }

    fun getCacheDir(context: Context): File {
        // Up to three attempts are made to create the directory.
        val cacheDirName = "tfb_http"
        val cacheDir = File(context.filesDir, cacheDirName)
        var count = 0
        // When the directory already exists, no attempt is made; after three failed mkdir calls
        // the path is returned anyway and later file writes fail.
        while (!cacheDir.exists() && count < 3) {
            if (cacheDir.mkdir()) {
                break
            }
            count++
        }
        return cacheDir
    }
}
