/*
 * Routes a click on the media view to one of three outcomes: entering full screen, refreshing the
 * full-screen UI, or handling it as an ad click. A click made outside full screen is recorded
 * first, and the sound indicator and progress view are shown whichever path follows. Ad clicks use
 * the stored click context when one is set, otherwise the clicked view's context.
 */
package com.mbridge.msdk.nativex.view;

import android.view.View;

import com.iab.omid.library.mmadbridge.adsession.media.InteractionType;
import com.mbridge.msdk.foundation.tools.LogUtil;
import com.mbridge.msdk.widget.ViewClickHandler;

final class MBMediaView$11 extends ViewClickHandler {
    final MBMediaView mediaView;

    MBMediaView$11(MBMediaView mBMediaView) {
        this.mediaView = mBMediaView;
    }

    @Override
    protected final void onViewClick(View v) {
        try {
            if (!this.mediaView.isFullScreen) {
                MBMediaView.recordClick(this.mediaView);
            }
            this.mediaView.videoView.showSoundIndicator(true);
            this.mediaView.videoView.showProgressView(true);
            // Enter full screen only when allowed and the full screen view is not attached yet
            if (this.mediaView.allowFullScreen && !this.mediaView.isFullScreen && (this.mediaView.fullScreenView == null || this.mediaView.fullScreenView.getParent() == null)) {
                // While loading or not playing, this returns and drops the click rather than
                // falling through to the ad-click handling below.
                if (this.mediaView.videoView.halfLoadingViewisVisible() || !this.mediaView.videoView.isPlaying()) {
                    LogUtil.debug("MBMediaView", "is loading or no playing return;");
                    return;
                } else {
                    MBMediaView.enterFullScreen(this.mediaView);
                    return;
                }
            }
            if (this.mediaView.isFullScreen) {
                LogUtil.debug("MBMediaView", "fullScreenShowUI");
                MBMediaView.showFullScreenUI(this.mediaView);
                return;
            }
            if (this.mediaView.clickContext != null) {
                MBMediaView.handleAdClick(this.mediaView, this.mediaView.clickContext);
            } else {
                MBMediaView.handleAdClick(this.mediaView, v.getContext());
            }
            // The CLICK interaction is reported only on the ad-click path, never after entering
            // full screen or refreshing its UI.
            if (this.mediaView.mediaEvents != null) {
                this.mediaView.mediaEvents.adUserInteraction(InteractionType.CLICK);
            }
        } catch (Throwable th) {
            LogUtil.debug("MBMediaView", th.getMessage(), th);
        }
    }
}
