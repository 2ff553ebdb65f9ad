/*
 * Runs HttpCacheHelper under Robolectric against a local HttpServer. Each test sets the server's
 * reply and then checks the request headers the server recorded. Copies are planted directly as a
 * file in the helper's cache directory plus a CacheDao record, to set up fresh, stale or missing
 * entries. setUp changes the process-wide default time zone, and tearDown restores it and resets
 * httpCacheOn, so tests don't leak state into each other.
 */
package app.httpcache

import android.content.Context
import com.ashwin.android.theformulabook.cache.CacheDatabase
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import config.httpCacheOn
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Calendar
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpCacheHelperTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val requests = mutableListOf<Headers>()
    /**
     * Tests replace this before making requests; by default the server answers 200 with "body".
     */
    private var reply: (HttpExchange) -> Unit = { respond(it, 200, "body") }
    private val defaultZone = TimeZone.getDefault()
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun setUp() {
        // Local noon, in a zone other than GMT, so that a record downloaded now is past today's 06:00.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY)
        // The offset brings local time near noon. When UTC is already at hour 12, the offset would
        // be 0, so 1 is used to keep the zone off GMT. At 15:xx UTC, for example, the offset is -3
        // hours.
        val offsetHours = (12 - utcHour).takeIf { it != 0 } ?: 1
        TimeZone.setDefault(SimpleTimeZone(offsetHours * 3_600_000, "test"))
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler runs on a server thread, so it adds to the list under a lock.
        server.createContext("/") { synchronized(requests) { requests.add(it.requestHeaders) }; reply(it) }
        server.start()
        base = "http://127.0.0.1:${server.address.port}/"
    }

    @After
    fun tearDown() {
        server.stop(0)
        TimeZone.setDefault(defaultZone)
        httpCacheOn = 1
    }

    private fun respond(exchange: HttpExchange, code: Int, body: String, vararg headers: Pair<String, String>) {
        headers.forEach { exchange.responseHeaders.add(it.first, it.second) }
        val bytes = body.toByteArray()
        // A length of -1 means no body, which a 304 needs; otherwise the exact byte count is
        // declared.
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun text(stream: InputStream?) = stream?.use { it.readBytes().decodeToString() }

    private fun read(url: String) = text(HttpCacheHelper.fetch(context, url))

    private fun dao() = CacheDatabase.get(context).cacheDao()

    /** A copy of [url] on disk and its record, downloaded at [downloadedAt]. */
    private fun cache(url: String, body: String, downloadedAt: Long, eTag: String? = null, lastModified: String? = null) {
        val name = url.hashCode().toString()
        File(HttpCacheHelper.getCacheDir(context), name).writeText(body)
        dao().insert(CacheEntity(url, name, body.length.toLong(), downloadedAt, 0L, 0, eTag, lastModified))
    }

    @Test
    fun newUrlIsDownloadedOnceThenReadFromDisk() {
        val url = base + "new"
        val before = Date().time
        assertEquals("body", read(url))
        assertEquals("body", read(url))
        assertEquals(1, requests.size)
        assertTrue(dao().get(url)!!.lastUsedAtUtcMs >= before)
    }

    @Test
    fun recordFromBeforeSixIsRevalidatedWithOneValidator() {
        reply = { respond(it, 304, "") }
        // Downloaded at epoch 0, so revalidation is due. With both validators present, only
        // If-None-Match is sent.
        cache(base + "etag", "old", 0L, "\"v1\"", "Wed, 01 Jan 2025 00:00:00 GMT")
        assertEquals("old", read(base + "etag"))
        assertEquals("\"v1\"", requests.last().getFirst("If-None-Match"))
        assertNull(requests.last().getFirst("If-Modified-Since"))

        // 86_400_000 ms is one day after the epoch. With no validators, that download time goes
        // out as If-Modified-Since.
        cache(base + "none", "old", 86_400_000L)
        assertEquals("old", read(base + "none"))
        assertEquals("Fri, 02 Jan 1970 00:00:00 GMT", requests.last().getFirst("If-Modified-Since"))
        assertNull(requests.last().getFirst("If-None-Match"))

        // A 200 replaces the copy, and the record takes the new body's size of 3 and the new ETag.
        reply = { respond(it, 200, "new", "ETag" to "\"v2\"") }
        cache(base + "modified", "old", 0L, lastModified = "Wed, 01 Jan 2025 00:00:00 GMT")
        assertEquals("new", read(base + "modified"))
        assertEquals("Wed, 01 Jan 2025 00:00:00 GMT", requests.last().getFirst("If-Modified-Since"))
        assertNull(requests.last().getFirst("If-None-Match"))
        val record = dao().get(base + "modified")!!
        assertEquals("\"v2\"", record.eTag)
        assertEquals(3L, record.fileSize)
        assertEquals(3, requests.size)
    }

    @Test
    fun configDocumentGivesNullWhenItsDownloadFailsAndItsCopyWhenNotModified() {
        val url = "https://gist.example/demo-user/0123456789abcdef/raw/tfbconfig.json"
        cache(url, "cached", Date().time)
        // Although the copy was cached just now, this URL gets null when its download fails.
        assertNull(read(url))
        // The config document's mode, against this machine's server.
        reply = { respond(it, 304, "") }
        cache(base + "config", "cached", Date().time, "\"v1\"")
        assertEquals("cached", text(HttpCacheHelper.open(1, context, base + "config")))
    }

    @Test
    fun cacheOffServesStaleCopyWithoutRequest() {
        httpCacheOn = 0
        cache(base + "stale", "old", 0L)
        assertEquals("old", read(base + "stale"))
        assertTrue(requests.isEmpty())
    }

    @Test
    fun downloadSetsStateFromPrefsAndFailsOnErrors() {
        // A URL in this preference set is stored with state 1; any other URL gets state 0.
        context.getSharedPreferences("tfb_prefs", Context.MODE_PRIVATE).edit()
            .putStringSet("cache_url_set", setOf(base + "on")).commit()
        reply = { respond(it, if (it.requestURI.path == "/missing") 404 else 200, "body") }
        assertTrue(HttpCacheHelper.download(context, base + "on"))
        assertEquals(1, dao().get(base + "on")!!.state)
        assertTrue(HttpCacheHelper.download(context, base + "off"))
        assertEquals(0, dao().get(base + "off")!!.state)
        assertFalse(HttpCacheHelper.download(context, base + "missing"))
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertFalse(HttpCacheHelper.download(context, "http://127.0.0.1:$closedPort/"))
        // The connection drops partway through the body: the old copy stays.
        cache(base + "drop", "old", 0L)
        // A length of 0 declares a chunked body; after two bytes, the throw cuts the connection.
        reply = { it.sendResponseHeaders(200, 0); it.responseBody.write("ne".toByteArray()); it.responseBody.flush(); throw IllegalStateException() }
        assertFalse(HttpCacheHelper.download(context, base + "drop"))
        assertEquals("old", text(HttpCacheHelper.open(0, context, base + "drop")))
    }

    @Test
    fun unknownModeReadsTheCacheOnly() {
        // Mode 99 gives null when there is no record, and neither call reaches the server.
        assertNull(HttpCacheHelper.open(99, context, base + "absent"))
        cache(base + "present", "old", 0L)
        assertEquals("old", text(HttpCacheHelper.open(99, context, base + "present")))
        assertTrue(requests.isEmpty())
    }
}
