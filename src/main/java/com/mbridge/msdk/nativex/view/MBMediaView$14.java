/*
 * Listens for redirection of the media view's campaign and leaves the download and loading
 * callbacks empty. Starting a redirection shows a loading indicator, marks the view as redirecting
 * and forwards the event. Finishing and failing both hide the indicator, clear the mark and
 * forward their own event. Each redirection callback catches exceptions and logs only the message,
 * so a failing step skips the steps after it.
 */
package com.mbridge.msdk.nativex.view;

import com.mbridge.msdk.foundation.tools.LogUtil;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.NativeListener;

final class MBMediaView$14 implements NativeListener.NativeTrackingListener {
    final MBMediaView mediaView;

    @Override
    public final void onDownloadStart(Campaign campaign) {
    }

    @Override
    public final void onDownloadFinish(Campaign campaign) {
    }

    @Override
    public final void onDownloadProgress(int i) {
    }

    // Suppresses the default loading dialog
    @Override
    public final boolean onInterceptDefaultLoadingDialog() {
        return true;
    }

    @Override
    public final void onShowLoading(Campaign campaign) {
    }

    @Override
    public final void onDismissLoading(Campaign campaign) {
    }

    MBMediaView$14(MBMediaView mBMediaView) {
        this.mediaView = mBMediaView;
    }

    @Override
    public final void onStartRedirection(Campaign campaign, String str) {
        try {
            MBMediaView.showRedirectionLoading(this.mediaView);
            // The mark is set before the outside notification, so if notifying throws, the view
            // still stays marked as redirecting.
            MBMediaView.markRedirecting(this.mediaView);
            MBMediaView.notifyStartRedirection(this.mediaView, campaign, str);
        } catch (Exception e) {
            LogUtil.error("MBMediaView", e.getMessage());
        }
    }

    @Override
    public final void onFinishRedirection(Campaign campaign, String str) {
        try {
            // Finish and failure reset the same state in the same order, differing only in which
            // event they forward.
            MBMediaView.hideRedirectionLoading(this.mediaView);
            MBMediaView.clearRedirecting(this.mediaView);
            MBMediaView.notifyFinishRedirection(this.mediaView, campaign, str);
        } catch (Exception e) {
            LogUtil.error("MBMediaView", e.getMessage());
        }
    }

    @Override
    public final void onRedirectionFailed(Campaign campaign, String str) {
        try {
            MBMediaView.hideRedirectionLoading(this.mediaView);
            MBMediaView.clearRedirecting(this.mediaView);
            MBMediaView.notifyRedirectionFailed(this.mediaView, campaign, str);
        } catch (Exception e) {
            LogUtil.error("MBMediaView", e.getMessage());
        }
    }
}
