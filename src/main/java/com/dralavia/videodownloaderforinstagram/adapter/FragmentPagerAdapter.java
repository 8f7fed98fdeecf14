package com.dralavia.videodownloaderforinstagram.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.p;
import android.support.v4.app.r;

import java.util.ArrayList;

/**
 * Serves pages straight from the list it was given. The list is held, not copied, so later edits
 * to it change the pages.
 */
public class FragmentPagerAdapter extends r {

    private ArrayList<Fragment> fragments;

    public FragmentPagerAdapter(p fm, ArrayList<Fragment> fragments) {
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
