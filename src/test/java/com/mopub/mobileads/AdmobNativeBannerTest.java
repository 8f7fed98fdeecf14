/*
 * Loads an AdmobNativeBanner with ad unit id "unit" and empty local extras. A listener records
 * every failure code it receives, and the test then checks that exactly one NETWORK_NO_FILL
 * arrived within two seconds.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dralavia.videodownloaderforinstagram.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdmobNativeBannerTest {

    @Test
    public void aBannerWithNoAdToShowReportsNoFill() {
        // Only onBannerFailed writes to this list; the listener's other callbacks do nothing.
        final List<MoPubErrorCode> failures = new ArrayList<>();
        new AdmobNativeBanner().loadBanner(RuntimeEnvironment.getApplication(), new CustomEventBanner.CustomEventBannerListener() {
            @Override
            public void onBannerLoaded(View bannerView) {
            }

            @Override
            public void onBannerFailed(MoPubErrorCode errorCode) {
                failures.add(errorCode);
            }

            @Override
            public void onBannerClicked() {
            }

            @Override
            public void onBannerExpanded() {
            }

            @Override
            public void onLeaveApplication() {
            }
        }, new HashMap<String, Object>(), Collections.singletonMap("adUnitID", "unit"));

        // The wait's result is not asserted; a timeout, or more than one failure, makes the
        // equality check below fail instead.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !failures.isEmpty();
            }
        }, 2000);
        assertEquals(Collections.singletonList(MoPubErrorCode.NETWORK_NO_FILL), failures);
    }
}
