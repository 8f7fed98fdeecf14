package com.dralavia.videodownloaderforinstagram.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Base of the app's tabs: inflates getLayoutId(), keeps the context, then runs findViews and
 * initData, as BaseActivity does for screens.
 */
public abstract class BaseFragment extends Fragment {

    protected WeakReference<Context> contextRef;
    private View rootView;

    public abstract int getLayoutId();

    public abstract void findViews();

    public abstract void initData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        contextRef = new WeakReference<>(getContext());
        findViews();
        initData();
        return rootView;
    }

    protected View findView(int id) {
        return rootView.findViewById(id);
    }
}
