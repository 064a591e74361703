/*
 * Handles any click on its view as an ad click with the clicked view's own context, skipping the
 * full-screen and playback checks of the other click handler, then reports a CLICK interaction
 * when media events are set.
 */
package com.mbridge.msdk.nativex.view;

import android.view.View;

import com.iab.omid.library.mmadbridge.adsession.media.InteractionType;
import com.mbridge.msdk.foundation.tools.LogUtil;
import com.mbridge.msdk.widget.ViewClickHandler;

final class MBMediaView$4 extends ViewClickHandler {
    final MBMediaView mediaView;

    MBMediaView$4(MBMediaView mBMediaView) {
        this.mediaView = mBMediaView;
    }

    @Override
    protected final void onViewClick(View v) {
        try {
            MBMediaView.handleAdClick(this.mediaView, v.getContext());
            if (this.mediaView.mediaEvents != null) {
                this.mediaView.mediaEvents.adUserInteraction(InteractionType.CLICK);
            }
        } catch (Exception e) {
            LogUtil.error("MBMediaView", e.getMessage());
        }
    }
}
