package cache

import app.cache.download.TargetApp

/** What a promoted app's ad may do next. */
object AdAppChecks {
    /** A click may open the app's page: the app is still promoted (not removed or installed). */
    fun canClick(app: TargetApp) = app.isReady()

    /** After a show, the app's icon may be loaded for the screen: it is promoted and has one. */
    fun canReload(app: TargetApp) = app.isReady() && !app.icon.isNullOrEmpty()
}
