/*
 * Shows the settings list. Each row is a Setting, and taps are dispatched by the row's title
 * string id. The rows are: language (subtitle shows the current language), an optional video-cover
 * switch, feedback, and request new feature. Picking a language stores it through LanguageUtil and
 * closes the screen. Toggling the cover switch flips and saves the User flag, then redraws the
 * row.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.adapter.SettingAdapter;
import com.dralavia.videodownloaderforinstagram.base.BaseActivity;
import com.dralavia.videodownloaderforinstagram.config.FeatureConfig;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.FeedbackUtil;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.LanguagePreferences;
import com.dralavia.videodownloaderforinstagram.download.LanguageUtil;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.vo.Setting;
import com.dralavia.videodownloaderforinstagram.vo.User;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity {
    private ListView listView;
    private SettingAdapter settingAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    public void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setTitle(getString(R.string.setting));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.list_view);
    }

    @Override
    public void initData() {
        // The list is final because the click listener captures it; its order is the on-screen row
        // order.
        final ArrayList<Setting> settings = new ArrayList<>();
        Setting setting = new Setting();
        setting.setIconDrawableId(R.drawable.btn_nav_language);
        setting.setTitleId(R.string.language_txt);
        setting.setSubTitle(LanguageUtil.getLanguage(this));
        settings.add(setting);

        // The cover row exists only when the feature is enabled, so later rows shift by one
        // position. Dispatch uses the title id, not the position, so it stays correct either way.
        if (FeatureConfig.isVideoCoverOptionEnabled(this)) {
            setting = new Setting();
            setting.setIconDrawableId(R.drawable.btn_nav_download);
            setting.setTitleId(R.string.download_video_cover);
            setting.setHasSwitch(true);
            // The switch starts from the value stored in User.
            setting.setSwitch(User.getInstance(this).isDownloadVideoCover());
            settings.add(setting);
        }

        setting = new Setting();
        setting.setIconDrawableId(R.drawable.btn_nav_feedback);
        setting.setTitleId(R.string.nav_feedback);
        settings.add(setting);

        setting = new Setting();
        setting.setIconDrawableId(R.drawable.btn_nav_request_new_feature);
        setting.setTitleId(R.string.request_new_feature);
        settings.add(setting);

        settingAdapter = new SettingAdapter(this, settings);
        listView.setAdapter(settingAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Setting setting = settings.get(position);
                // Title ids are unique per row, so each one identifies the row that was tapped.
                switch (setting.getTitleId()) {
                    case R.string.request_new_feature:
                        MediaTools.sendFeedbackEmail(SettingActivity.this);
                        GaTracker.trackEvent(SettingActivity.this,"Setting","点击request new feature","");
                        break;
                    case R.string.nav_feedback:
                        FeedbackUtil.sendFeedback(SettingActivity.this);
                        GaTracker.trackEvent(SettingActivity.this,"Setting","点击反馈","");
                        break;
                    case R.string.language_txt:
                        GaTracker.trackEvent(SettingActivity.this,"Setting","点击Languages","");
                        // Reads the saved index under the key "langage_index"; the default -1
                        // makes the dialog start with no item checked.
                        int languageIndex = LanguagePreferences.getLanguageIndex(SettingActivity.this, "langage_index", -1);
                        // Any exception while building or showing the dialog is only printed, and
                        // the tap then does nothing.
                        try
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                            builder.setSingleChoiceItems(LanguageUtil.languageNames, languageIndex, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // which is the index into LanguageUtil.languageNames. Settings
                                    // closes right after the change.
                                    LanguageUtil.setLanguage(SettingActivity.this, which);
                                    dialog.dismiss();
                                    ActivityUtils.showMessage(SettingActivity.this, "change language");
                                    SettingActivity.this.finish();
                                }
                            }).show();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    case R.string.download_video_cover:
                        GaTracker.trackEvent(SettingActivity.this,"Setting","点击download setting","");
                        // Reads the flag, negates it, writes it and saves it; the row's switch is
                        // then set from the saved value, so the two stay in step.
                        User.getInstance(SettingActivity.this).setDownloadVideoCover(!User.getInstance(SettingActivity.this).isDownloadVideoCover());
                        User.getInstance(SettingActivity.this).save(SettingActivity.this);
                        setting.setSwitch(User.getInstance(SettingActivity.this).isDownloadVideoCover());
                        if (User.getInstance(SettingActivity.this).isDownloadVideoCover()) {
                            GaTracker.trackEvent(SettingActivity.this, "download cover", "open", "");
                        } else {
                            GaTracker.trackEvent(SettingActivity.this, "download cover", "close", "");
                        }
                        // Redraws the list so the changed switch state shows.
                        settingAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, so the menu event counts as handled even for ids not
        // matched above.
        return true;
    }
}
