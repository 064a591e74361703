package com.velvovik.mediation.bidding

/** A bid: its price per thousand impressions in US dollars. */
class BidResponse(val price: Double)

/** Why a network made no bid. */
class BiddingError(val code: Int, val message: String, val extra: Any?)
