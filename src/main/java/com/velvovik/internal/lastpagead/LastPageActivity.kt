/*
 * Full-screen activity that shows a LastPageAdAgent's content. An Intent can't carry the agent, so
 * it is passed through the static weak pending reference that show() sets. onCreate takes the
 * agent and clears the field, so each show() reaches at most one activity. onCreate reports shown
 * after it builds the layout, and onDestroy reports closed, so the impression ends however the
 * activity is closed.
 */
package com.velvovik.internal.lastpagead

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.internal.ImageLoader
import java.lang.ref.WeakReference

/**
 * The full-screen last-page ad: the content's icon, title, text and image; a tap opens its
 * destination, the close button ends the impression.
 */
class LastPageActivity : Activity() {
    private var agent: LastPageAdAgent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val agent = pending?.get()
        pending = null
        // Finishes at once when show() was not called or the agent has been collected.
        if (agent == null) {
            finish()
            return
        }
        this.agent = agent
        val content = agent.content
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            // A tap anywhere outside the close button opens the destination.
            setOnClickListener { agent.openDestination(this@LastPageActivity) }
            addView(Button(this@LastPageActivity).apply {
                id = android.R.id.closeButton
                text = "Close"
                // The close button only finishes the activity. The closed report comes from
                // onDestroy.
                setOnClickListener { finish() }
            })
            // The icon is added only when there is a URL, as a 64 dp square.
            content.iconURL?.let { url ->
                addView(ImageView(this@LastPageActivity).apply {
                    id = android.R.id.icon
                    ImageLoader.loadImage(url, this)
                }, LinearLayout.LayoutParams(dp(64), dp(64)))
            }
            addView(TextView(this@LastPageActivity).apply {
                id = android.R.id.title
                text = content.title
                setTextColor(Color.BLACK)
                textSize = 22f
            })
            addView(TextView(this@LastPageActivity).apply {
                id = android.R.id.text1
                text = content.contentText
                setTextColor(Color.DKGRAY)
            })
            content.imageURL?.let { url ->
                addView(ImageView(this@LastPageActivity).apply {
                    id = android.R.id.background
                    adjustViewBounds = true
                    ImageLoader.loadImage(url, this)
                })
            }
        })
        agent.onAdShown()
    }

    /**
     * Example: density 2.0 turns 64 into 128 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        super.onDestroy()
        agent?.onAdClosed()
        agent = null
    }

    companion object {
        /**
         * Held weakly, so an agent that never reaches onCreate is not kept alive.
         */
        private var pending: WeakReference<LastPageAdAgent>? = null

        fun show(activity: Activity, agent: LastPageAdAgent) {
            pending = WeakReference(agent)
            activity.startActivity(Intent(activity, LastPageActivity::class.java))
        }
    }
}
