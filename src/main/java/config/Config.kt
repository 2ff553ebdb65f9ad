package config

/** Above zero, HttpCacheHelper.fetch applies its freshness rules; at zero or below it serves any cached copy. */
var httpCacheOn = 1
