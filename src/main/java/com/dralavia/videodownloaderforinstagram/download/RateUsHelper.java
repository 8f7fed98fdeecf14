/*
 * Counts calls to checkRateUs in RatePreferences and shows a rating dialog on two of them; a
 * stored count of 0 also turns off the Facebook guide on User. Trace: counts 0 to 3 just
 * increment, at 4 and 9 the dialog is shown and the count still moves on, 10 becomes 11 and then
 * stays. A rated, feedback or declined answer sets 100, which stops both prompts and counting.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.app.Activity;

import com.dralavia.videodownloaderforinstagram.vo.User;

public class RateUsHelper {

    public void checkRateUs(Activity context) {
        final RatePreferences ratePreferences = new RatePreferences(context);
        int rateCount = ratePreferences.getRateCount();
        if (rateCount == 0) {
            User.getInstance(context).setGuideFacebook(false);
            User.getInstance(context).save(context);
        }
        if (rateCount == 4 || rateCount == 9) {
            new com.rateus.lib.RateDialog("UA-00000000-0")
                    .show(context, new com.rateus.lib.RateListener() {
                        @Override
                        public void onRated() {
                            ratePreferences.setRateCount(100);
                        }

                        @Override
                        public void onFeedback() {
                            ratePreferences.setRateCount(100);
                        }

                        @Override
                        public void onDeclined() {
                            ratePreferences.setRateCount(100);
                        }

                        @Override
                        public void onShown() {
                        }
                    });
            rateCount += 1;
            ratePreferences.setRateCount(rateCount);
        } else {
            if (rateCount <= 10) {
                rateCount += 1;
                ratePreferences.setRateCount(rateCount);
            }
        }
    }
}
