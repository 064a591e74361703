/*
 * Tests ConsentFlow's dialog and the status codes passed to its dismiss listener. setUp
 * initializes a manager whose config carries "gdpr" so the privacy services are in place, then
 * resets the consent status; reset clears regulation and status after each test because
 * Services.privacySettings is shared. show() builds a flow with a privacy policy, records every
 * dismiss status in order and runs the looper. The tests observe status 13 for a flow started
 * while a dialog is up, 3 after a choice, 4 with no regulation and 12 for a finishing UI context.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.PrivacySettings
import com.velvovik.internal.services.Services
import com.velvovik.sdk.android.R
import com.velvovik.testing.SdkTestSupport.idle
import com.velvovik.testing.SdkTestSupport.setMetaData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {
    private lateinit var activity: Activity
    private val statuses = ArrayList<Int>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The configuration asks for consent
        setMetaData("testMediationData" to """{"providers":[],"gdpr":1}""")
        CAS.buildManager().withCasId("consent").withTestAdMode(true).initialize(activity)
        idle()
        // Initialization may touch the consent status, so it is reset after the manager starts.
        Services.privacySettings.consentStatus = 0
    }

    @After
    fun reset() {
        Services.privacySettings.regulation = null
        Services.privacySettings.consentStatus = 0
    }

    private fun show(context: Activity? = activity) {
        // A null context skips withUIContext, leaving the flow without a UI context.
        ConsentFlow().apply { context?.let { withUIContext(it) } }
            .withPrivacyPolicy("https://example.com/policy")
            .withDismissListener { statuses.add(it) }
            .show()
        idle()
    }

    @Test
    fun simpleDialogUnderGdprStoresTheChoice() {
        Services.privacySettings.regulation = PrivacySettings.GDPR
        show()
        val dialog = ShadowDialog.getLatestDialog()
        val body = dialog.findViewById<TextView>(R.id.cas_consent_body)!!.text.toString()
        assertTrue(body.contains("Privacy Policy"))
        // The GDPR dialog shows three agreement rows.
        assertEquals(3, dialog.findViewById<LinearLayout>(R.id.cas_consent_agrees)!!.childCount)

        // A second flow while the dialog is on screen
        show()
        // The second flow is dismissed at once with 13 and leaves the first dialog on screen.
        assertEquals(listOf(13), statuses)

        dialog.findViewById<android.view.View>(R.id.cas_consent_accept)!!.performClick()
        idle()
        // Accepting dismisses with 3, closes the dialog and stores consent status 1.
        assertEquals(listOf(13, 3), statuses)
        assertTrue(!dialog.isShowing)
        assertEquals(1, Services.privacySettings.consentStatus)
        assertEquals(true, Services.privacySettings.hasConsentGDPR(""))
    }

    @Test
    fun ccpaDeclineIsDoNotSell() {
        Services.privacySettings.regulation = PrivacySettings.CCPA
        show()
        val decline = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.cas_consent_decline)!!
        // Under CCPA the decline button carries the do-not-sell text.
        assertEquals(activity.getString(R.string.cas_consent_do_not_sell), decline.text.toString())
        decline.performClick()
        idle()
        assertEquals(listOf(3), statuses)
        // Declining stores the US privacy string asserted here.
        assertEquals("1YYN", Services.privacySettings.getUSPrivacy(""))
    }

    @Test
    fun statusesWithoutDialog() {
        // No regulation where the user is
        show()
        // A UI context that is finishing
        Services.privacySettings.regulation = PrivacySettings.GDPR
        // The activity is finished before the flow gets it as its UI context.
        val gone = Robolectric.buildActivity(Activity::class.java).setup().get().apply { finish() }
        show(gone)
        // 4 comes from the flow with no regulation, 12 from the one with a finishing context.
        assertEquals(listOf(4, 12), statuses)
    }

    @Test
    fun presentedAfterInitializationWhenTheConfigAsks() {
        // A process presents automatically once: a fresh manager stands for a new process
        val pending = ConsentFlowManager::class.java.getDeclaredField("pendingFlow")
        // pendingFlow is private, so reflection with isAccessible set is needed to write it.
        pending.isAccessible = true
        pending.set(Services.consentFlowManager, ConsentFlow())

        val results = ArrayList<InitialConfiguration>()
        // A "gdpr" value of 2 with region "eu" makes initialization present the flow itself.
        setMetaData("testMediationData" to """{"providers":[],"region":"eu","gdpr":2}""")
        CAS.buildManager().withCasId("consentauto").withTestAdMode(true)
            .withConsentFlow(ConsentFlow().withDismissListener { statuses.add(it) })
            .withCompletionListener { results.add(it) }
            .initialize(activity)
        idle()
        // Google's form (stand-in) is up and the initialization waits for it
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        // The completion listener has not fired while the form is up.
        assertEquals(0, results.size)
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(3), statuses)
        // Dismissing the form with status 3 lets initialization finish, and the completion
        // listener fires once.
        assertEquals(1, results.size)
    }
}
