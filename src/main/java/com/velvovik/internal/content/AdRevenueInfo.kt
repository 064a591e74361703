package com.velvovik.internal.content

/** The impression under its other name. */
internal typealias AdRevenueInfo = AdImpressionInfo
