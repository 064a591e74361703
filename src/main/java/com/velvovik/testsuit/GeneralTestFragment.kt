/*
 * Binds the controls of the general settings page to CAS.settings and to the manager from
 * TestSuit.manager. Each control first gets its current value and then its listener, so setting
 * the initial value does not write back through the listener. Switches and the spinner report
 * changes to this fragment or to small listener classes, which write the new value into the
 * settings or the manager. The three ad-type switches are bound in a separate step through
 * CASHandler.main.
 */
package com.velvovik.testsuit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS

class GeneralTestFragment : BaseTestFragment("General", R.layout.cas_testsuit_fragment_general),
    CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows no text when TestSuit.manager is null.
        view.findViewById<TextView>(R.id.labelCASID)?.text = TestSuit.manager?.managerID
        view.findViewById<TextView>(R.id.labelCASVersion)?.text = CAS.getSDKVersion()

        view.findViewById<Button>(R.id.buttonConsentFlow)?.setOnClickListener(this)

        view.findViewById<SwitchCompat>(R.id.switchDebugMode)?.apply {
            // Set before the listener is attached so this assignment does not trigger
            // onCheckedChanged.
            isChecked = CAS.settings.debugMode
            setOnCheckedChangeListener(this@GeneralTestFragment)
        }

        view.findViewById<SwitchCompat>(R.id.switchMute)?.apply {
            isChecked = CAS.settings.mutedAdSounds
            setOnCheckedChangeListener(this@GeneralTestFragment)
        }

        view.findViewById<EditText>(R.id.editBannerRefresh)?.apply {
            setText(CAS.settings.bannerRefreshInterval.toString())
            // Each edit is parsed and written at once by IntervalWatcher.
            addTextChangedListener(IntervalWatcher(this, false))
        }

        view.findViewById<EditText>(R.id.editInterInterval)?.apply {
            setText(CAS.settings.interstitialInterval.toString())
            addTextChangedListener(IntervalWatcher(this, true))
        }

        view.findViewById<Spinner>(R.id.managerMode)?.apply {
            // The entry order matters: the selected position is written directly as loadingMode,
            // so index 0 to 5 maps to these labels.
            adapter = ArrayAdapter(
                requireContext(), android.R.layout.simple_spinner_dropdown_item, arrayOf(
                    "FastestRequests", "FastRequests", "Optimal",
                    "HighPerformance", "HighestPerformance", "Manual"
                )
            )
            setSelection(CAS.settings.loadingMode)
            onItemSelectedListener = LoadingModeListener()
        }

        // Binds the ad-type switches through CASHandler.main with an argument of 1000, passing
        // this fragment as their listener.
        CASHandler.main(1000) {
            bindSwitches(view, this)
        }
    }

    private fun bindSwitches(view: View, listener: GeneralTestFragment) {
        view.findViewById<SwitchCompat>(R.id.switchBannerEnabled)?.apply {
            // Comparing with true makes a missing manager show the switch as off.
            isChecked = TestSuit.manager?.isEnabled(AdType.Banner) == true
            setOnCheckedChangeListener(listener)
        }

        view.findViewById<SwitchCompat>(R.id.switchInterEnabled)?.apply {
            isChecked = TestSuit.manager?.isEnabled(AdType.Interstitial) == true
            setOnCheckedChangeListener(listener)
        }

        view.findViewById<SwitchCompat>(R.id.switchRewardedEnabled)?.apply {
            isChecked = TestSuit.manager?.isEnabled(AdType.Rewarded) == true
            setOnCheckedChangeListener(listener)
        }
    }

    /**
     * Dispatches by view id; ids not listed here are ignored.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.switchDebugMode -> CAS.settings.debugMode = isChecked
            R.id.switchMute -> CAS.settings.mutedAdSounds = isChecked
            R.id.switchBannerEnabled -> TestSuit.manager?.setEnabled(AdType.Banner, isChecked)
            R.id.switchInterEnabled -> TestSuit.manager?.setEnabled(AdType.Interstitial, isChecked)
            R.id.switchRewardedEnabled -> TestSuit.manager?.setEnabled(AdType.Rewarded, isChecked)
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.buttonConsentFlow) {
            // Runs the consent flow on the hosting activity, and the dismiss listener only logs
            // the resulting status.
            ConsentFlow().withUIContext(requireActivity())
                .withDismissListener(this::onConsentFlowClosed)
                .show()
        }
    }

    private fun onConsentFlowClosed(status: Int) {
        Log.d("CAS.AI", "Test suit consent flow closed with status $status")
    }

    private class LoadingModeListener : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // For example, choosing "Optimal" at index 2 sets loadingMode to 2.
            CAS.settings.loadingMode = position
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    private class IntervalWatcher(
        private val editText: EditText, private val isInterstitial: Boolean
    ) : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        /**
         * Empty, non-numeric or out-of-range text makes toInt throw, which is caught so the
         * setting keeps its last value; "30" sets the interval to 30, and a negative number is
         * passed on unchanged.
         */
        override fun afterTextChanged(s: Editable?) {
            try {
                val seconds = editText.text.toString().toInt()
                if (isInterstitial) {
                    CAS.settings.interstitialInterval = seconds
                } else {
                    CAS.settings.bannerRefreshInterval = seconds
                }
            } catch (ignored: Throwable) {
            }
        }
    }
}
