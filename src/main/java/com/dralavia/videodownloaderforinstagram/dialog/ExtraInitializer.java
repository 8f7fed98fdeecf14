/*
 * Reads the "update" object from the stored server configuration and shows a dialog pointing to a
 * store link. It does so only when the config names a newer version and a package that is not
 * installed. checkUpdate decides and keeps count, while showUpdateDialog only builds the dialog
 * and reports button taps. The count lives in User and is saved on every qualifying call, so the
 * prompt appears on every fifth one.
 */
package com.dralavia.videodownloaderforinstagram.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.cc.promote.prefs.AdChannelUtils;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.StoreLauncher;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.json.JSONObject;

public class ExtraInitializer {

    /**
     * 更新功能 检测
     */
    public void checkUpdate(final Context context) {

        // With no stored config there is nothing to compare, so no check runs.
        String updateResponse = AdChannelUtils.getServerConfig(context);
        if (TextUtils.isEmpty(updateResponse)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(updateResponse);
            if (jsonObject.has("update")) {
                JSONObject updateObject = jsonObject.optJSONObject("update");

                final int version = updateObject.optInt("app_ver", 0);
                final String url_package = updateObject.optString("package", "");
                final String url_market = updateObject.optString("url_market", "");
                final String url_info = updateObject.optString("info", "");
                // All four values must be present and app_ver must exceed the installed
                // versionCode. For example, app_ver 12 against versionCode 10 qualifies, while 10
                // against 10 does not.
                if (version != 0 && !TextUtils.isEmpty(url_package) && !TextUtils.isEmpty(url_market) && !TextUtils.isEmpty(url_info) && version > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) {
                    // If the package named in the config is already installed, no prompt is shown
                    // and the counter is left unchanged.
                    if (!MediaTools.isPackageInstalled(context, url_package)) {

                        // The dialog shows on counts 0, 5, 10 and so on. A count of 3 saves 4 with
                        // no dialog, and a count of 5 shows it and saves 6. At 10000 the counter
                        // wraps to 0 so it stays bounded.
                        int number = User.getInstance(context).getShowUpdateDialogNumber();
                        if (number % 5 == 0) {
                            showUpdateDialog(context, url_market, url_info);
                        }
                        User.getInstance(context).setShowUpdateDialogNumber(number + 1);
                        if (User.getInstance(context).getShowUpdateDialogNumber() == 10000) {
                            User.getInstance(context).setShowUpdateDialogNumber(0);
                        }
                        User.getInstance(context).save(context);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            GaTracker.sendEvent(context, "update dialog", "exception", "");
            GaTracker.sendException(context, "update dialog exception", e, false);
        }
    }

    private void showUpdateDialog(final Context context, final String url, String info) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.tip));
            builder.setMessage(info);
            // Update opens the store at the configured url and later only dismisses the dialog.
            // Both buttons send a tracking event.
            builder.setPositiveButton(context.getString(R.string.update),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            StoreLauncher.getInstance().openStore(context, url);
                            GaTracker.sendEvent(context, "update dialog", "点击 update", "");
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(context.getString(R.string.later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    GaTracker.sendEvent(context, "update dialog", "点击 later", "");
                    dialogInterface.dismiss();
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
