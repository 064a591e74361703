/*
 * Shows a built-in consent dialog and turns the user's choice into a result code for
 * ConsentPlatform. presentOn replaces any earlier dialog with a fresh one, and populateDialog
 * fills in its text, buttons and info rows. Both buttons route to onClick, which maps them to 1 or
 * 2. Every result goes through notifyResult, so the dialog is dismissed before the base class
 * handles it. The status getter reads the same dialog field to tell whether a dialog is on screen.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.services.Services
import com.velvovik.sdk.android.R

internal class SimpleGdprPlatform : ConsentPlatform(), View.OnClickListener {

    private var dialog: Dialog? = null

    override val status: Int
        get() = when {
            Services.privacySettings.consentStatus == 1 ->
                5

            dialog?.isShowing == true -> {
                0
            }
            IabConsentPrefs.hasVendorConsents() -> {
                3
            }
            !Services.privacySettings.isAppliesGDPR &&
                    !Services.privacySettings.isAppliesCCPA &&
                    !Services.isConsentDisabled() -> {
                4
            }
            else -> {
                val status = Services.privacySettings.forcedStatus
                if (status != 0) status
                else 0
            }
        }

    private fun createInfoRow(context: Context, text: String, icon: Int): TextView {
        return TextView(context).apply {
            this.text = text
            setTextColor(Color.BLACK)
            val density = context.resources.displayMetrics.density
            // Converts 5 dp to pixels with rounding: for example, density 2.625 gives 5 * 2.625 +
            // 0.5 = 13.625, which truncates to 13 px.
            compoundDrawablePadding = (5 * density + 0.5f).toInt()
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        }
    }

    private fun populateDialog(dialog: Dialog, context: Context) {
        dialog.findViewById<TextView>(R.id.cas_consent_body)?.apply {
            val applicationName = context.packageManager.getApplicationLabel(context.applicationInfo)
            val policyURL = privacyPolicyUrl
            val bodyText = "$applicationName personalizes your advertising experience by showing you ads that our partners believe " +
                    "are more relevant and useful to you. Refer to our " +
                    """<a href="${if (policyURL.isNullOrEmpty()) "https://policy.example/privacy.html" else policyURL}">Privacy Policy</a> for details."""

            // The flag overload of Html.fromHtml exists only from API 24, so older devices use the
            // single-argument form.
            text = if (Build.VERSION.SDK_INT >= 24
            ) Html.fromHtml(bodyText, Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE)
            else Html.fromHtml(bodyText)
            // Without LinkMovementMethod the Privacy Policy anchor would render but would not open
            // on tap.
            movementMethod = LinkMovementMethod.getInstance()
        }

        dialog.findViewById<Button>(R.id.cas_consent_accept)?.apply {
            setOnClickListener(this@SimpleGdprPlatform)
            backgroundTintList = null
        }
        dialog.findViewById<TextView>(R.id.cas_consent_decline)?.apply {
            setOnClickListener(this@SimpleGdprPlatform)
            // Under CCPA the decline label becomes the do-not-sell text, while other regulations
            // keep the layout's own label.
            if (Services.privacySettings.regulation == "ccpa") {
                setText(resources.getText(R.string.cas_consent_do_not_sell))
            }
        }

        (dialog.findViewById<LinearLayout>(R.id.cas_consent_agrees) as? ViewGroup)?.apply {
            // Rows are appended rather than replaced, so this relies on each call getting a newly
            // created dialog, which presentOn provides.
            addView(createInfoRow(context, "You would like a personalized ad experience",
                    R.drawable.cas_megaphone))
            addView(createInfoRow(context, "You help to keep our content free for everyone",
                    R.drawable.cas_heart))
            if (Services.privacySettings.regulation == "ccpa") {
                addView(createInfoRow(context, "You authorize the sale or sharing of device information",
                        R.drawable.cas_file))
            } else {
                addView(createInfoRow(context, "You authorize the store or access to device information",
                        R.drawable.cas_file))
            }
        }
    }

    override fun onClick(view: View?) {
        val resultCode = when (view?.id) {
            R.id.cas_consent_accept -> 1
            R.id.cas_consent_decline -> 2
            else -> return
        }
        // Disabling the tapped button keeps a second tap from reporting the result again.
        view?.isEnabled = false
        notifyResult(resultCode)
    }

    override fun notifyResult(resultCode: Int) {
        dialog?.dismiss()
        super.notifyResult(resultCode)
    }

    override fun presentOn(activity: Activity) {
        dialog?.dismiss()
        // Clearing the field first means that if creating or showing the new dialog throws, dialog
        // stays null, so neither status nor notifyResult sees a stale dialog.
        dialog = null
        try {
            dialog = activity.createDialog().apply {
                populateDialog(this, activity)
                show()
            }
        } catch (e: Throwable) {
            Log.e("MediationSdk", "Create GDPR dialog failed: ${e.javaClass.name}", e)
            // A failure to build or show the dialog is still answered, with result code 10.
            notifyResult(10)
        }
    }
}
