package com.velvovik.internal.content

/** The full-screen impression under its other name. */
internal typealias FullScreenContentWrapper = ContentSettings
