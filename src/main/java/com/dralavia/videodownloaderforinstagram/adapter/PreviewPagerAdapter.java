/*
 * Pages the given fragment list in order. The list is stored by reference, so the caller's later
 * changes alter the count once the pager is notified.
 */
package com.dralavia.videodownloaderforinstagram.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class PreviewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    public PreviewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
