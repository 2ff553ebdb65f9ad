package app.httpcache

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Fetches each URL of the `urls` system property, in order, and prints its body. */
@RunWith(RobolectricTestRunner::class)
class FetchExample {
    @Test
    fun fetchUrls() {
        val app = RuntimeEnvironment.getApplication()
        // An unset property gives no URLs; the filter drops blanks, as in "a,,b,".
        for (url in System.getProperty("urls", "").split(',').filter { it.isNotBlank() }) {
            println(HttpCacheHelper.fetch(app, url)?.use { it.readBytes().decodeToString() } ?: "no copy of $url")
        }
    }
}
