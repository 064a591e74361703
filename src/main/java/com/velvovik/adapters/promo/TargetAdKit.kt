package com.velvovik.adapters.promo

import com.velvovik.mediation.MediationInfo
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

/**
 * A promoted app as the settings of a PSVTarget entry give it (a JSON object): "alias" (the app's
 * package, or "any": whichever known app comes next), "suffix" (its creative set), "name", the
 * creatives' addresses "icon", "promo" (an image) and "video", "screen" (the orientations the
 * creatives allow: 1 portrait, 2 landscape, 0 both), "limit" (shows per format and session) and
 * the addresses a click opens, "inter_url", "reward_url", "banner_url" (else its store page).
 */
open class TargetAdKit(val settings: String) : Serializable {
    val alias: String
    val suffix: String
    val name: String
    val icon: String?
    val promo: String?
    val video: String?
    val screen: Int
    val limit: Int
    var inter_url: String?
    var reward_url: String?
    var banner_url: String?

    init {
        val json = try {
            JSONObject(settings)
        } catch (e: JSONException) {
            // Unparsable settings give an empty object, so every field takes its default.
            JSONObject()
        }
        // An absent or empty alias means any, and so do unparsable settings.
        alias = json.optString("alias").ifEmpty { "any" }
        suffix = json.optString("suffix")
        name = json.optString("name", alias)
        // A missing key yields an empty string here, not null.
        icon = json.optString("icon")
        promo = json.optString("promo")
        video = json.optString("video")
        screen = json.optInt("screen")
        // 5 shows when limit is missing.
        limit = json.optInt("limit", 5)
        inter_url = json.optString("inter_url")
        reward_url = json.optString("reward_url")
        banner_url = json.optString("banner_url")
    }

    companion object {
        private const val serialVersionUID = 1L

        /**
         * Built from empty settings, so its alias is any.
         */
        private val anyApp = TargetAdKit("")

        fun of(info: MediationInfo) = TargetAdKit(info.settings)

        /** The kit that takes the next known app in turn ("any"). */
        fun next(): TargetAdKit = anyApp
    }
}
