package com.cleversolutions.ads

/**
 * The app's own ad, shown when no network has an ad: a click opens [destinationURL].
 */
data class LastPageAdContent(
    val title: String = "",
    val contentText: String = "",
    val destinationURL: String? = null,
    val imageURL: String? = null,
    val iconURL: String? = null
)
