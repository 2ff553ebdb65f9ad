package app.httpcache

/** One cached URL: its file under the cache directory and the headers kept for revalidation. */
data class CacheEntity(
    val absoluteUrl: String,
    val fileName: String,
    val fileSize: Long,
    val downloadedAtUtcMs: Long,
    val expiresAtUtcMs: Long,
    val state: Int,
    val eTag: String?,
    val lastModifiedHeader: String?,
    val lastUsedAtUtcMs: Long = 0L
)
