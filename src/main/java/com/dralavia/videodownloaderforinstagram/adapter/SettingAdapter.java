/*
 * Shows Setting entries as list rows, each with an icon, a title, an optional subtitle and an
 * optional switch. getView reuses a row's ViewHolder from its tag and rebinds every field on each
 * call. getItem returns null and getItemId returns 0, so callers can only work by position.
 */
package com.dralavia.videodownloaderforinstagram.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.vo.Setting;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Setting> settings;

    public SettingAdapter(Context context, ArrayList<Setting> settings) {
        super();
        this.context = context;
        this.settings = settings;
    }


    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view with no tag is inflated again, since it has no holder to read.
        if (convertView == null || convertView.getTag() == null) {
            // Inflating with a null parent drops the root layout params from the layout file.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_setting, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) (convertView.findViewById(R.id.icon));
            holder.titleView = (TextView) (convertView.findViewById(R.id.title));
            holder.subTitleView = (TextView) (convertView.findViewById(R.id.sub_title));

            holder.switchView = (SwitchCompat) (convertView.findViewById(R.id.switch_compat));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Setting setting = settings.get(position);
        holder.iconView.setImageResource(setting.getIconDrawableId());
        holder.titleView.setText(setting.getTitleId());
        holder.subTitleView.setText(setting.getSubTitle());
        // Visibility is set on every bind so a recycled row never keeps the last setting's
        // subtitle or switch.
        holder.subTitleView.setVisibility(TextUtils.isEmpty(setting.getSubTitle()) ? View.GONE : View.VISIBLE);

        holder.switchView.setVisibility(setting.isHasSwitch() ? View.VISIBLE : View.GONE);
        // The checked state is set even when the switch is hidden, so a recycled switch never
        // shows a stale state.
        holder.switchView.setChecked(setting.isSwitch());

        return convertView;
    }

    /**
     * Caches the four child views of a row so findViewById runs only when the row is inflated.
     */
    private class ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView subTitleView;
        private SwitchCompat switchView;
    }
}
