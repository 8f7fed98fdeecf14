/*
 * Shows saved download history as a paged list that grows as the user scrolls to the bottom, mixes
 * in ad placeholder rows, and offers a menu for multi-select delete. fileList is created empty and
 * filled in onCreateView, then changed in place by the scroll listener, the event-bus handlers and
 * the delete path. The adapter shares fileList and selectedFiles. Each add or removal of rows ends
 * with updateAdItems, which strips the placeholders and inserts them again. The menu switches
 * editMode between normal and edit, and confirming a delete runs the deletions on a background
 * thread and then reloads through the handler.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.promote.mobvista.MobvistaHelper;

import com.bumptech.glide.Glide;
import com.dralavia.videodownloaderforinstagram.MainTabActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.FunnyAdActivity;
import com.dralavia.videodownloaderforinstagram.adapter.FileListAdapter;
import com.dralavia.videodownloaderforinstagram.ads.HistoryAdManager;
import com.dralavia.videodownloaderforinstagram.ads.HistoryNativeAdCache;
import com.dralavia.videodownloaderforinstagram.config.AdConfigUtils;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AdConfig;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.LoadingDialog;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.event.AdEventMessage;
import com.dralavia.videodownloaderforinstagram.event.DownloadProgressEvent;
import com.dralavia.videodownloaderforinstagram.event.HistoryEvent;
import com.dralavia.videodownloaderforinstagram.event.RemoveEvent;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryFragment extends Fragment {

    private ListView listView;
    private FileListAdapter adapter;

    /**
     * These are the two values of editMode. modeEdit makes onCreateOptionsMenu build the cancel,
     * select all and confirm items.
     */
    public final int modeNormal = 0;
    public final int modeEdit = 1;
    /**
     * Reset to modeNormal every time the view is made, and switched by the delete, cancel and
     * confirm menu items.
     */
    public int editMode = modeNormal;
    /**
     * Set when the ad preload runs on the first scroll to the bottom, so the preload happens at
     * most once per fragment instance.
     */
    private boolean hasShownAd = false;

    /**
     * Rows per page. reloadData asks for pageSize * (page + 1) rows, for example 24 when page is
     * 2.
     */
    private final int pageSize = 8;
    /**
     * Updated on every scroll. An empty list counts as at the bottom too, since 0 + 0 == 0.
     */
    private boolean atBottom = false;
    /**
     * Starts at 0 and grows by one each time scrolling stops at the bottom, even when no new rows
     * arrive.
     */
    private int page;
    /**
     * The value page takes after the first stop at the bottom, which is the moment the ad preload
     * is triggered.
     */
    private final int firstPage = 1;
    /**
     * Holds data rows plus placeholders of file type 1000. HistoryEvent inserts new rows at the
     * front and reloadData appends at the end.
     */
    private ArrayList<FileInfo> fileList = new ArrayList<>();
    /**
     * Rows picked in edit mode. It is emptied on entering edit mode, on cancel, and after a
     * confirmed delete finishes.
     */
    private ArrayList<FileInfo> selectedFiles = new ArrayList<>();
    /**
     * The lighthouse menu icon. It is null until the menu is first built and is replaced every
     * time the menu is rebuilt.
     */
    private AnimationDrawable loadingAnimation;

    /**
     * Stores the given number under the argument key "index". onCreateView only checks that some
     * arguments exist.
     */
    public static HistoryFragment newInstance(int page) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", page);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not run for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_finish_file_list, null);
        // Without a view or an activity, the error is reported and the view is returned with no
        // adapter or bus registration. The later handlers then see a null adapter and do nothing.
        if (convertView == null || getActivity() == null) {
            ActivityUtils.reportError(getActivity(), convertView == null ? "finished fragment view=null" : "finished getActivity = null");
            return convertView;
        }
        // A fragment made without newInstance has null arguments and takes the same early return.
        if (getArguments() == null) {
            ActivityUtils.reportError(getActivity(), "finished fragment getArguments = null");
            return convertView;
        }

        // Reads pageSize rows for the current page. page is 0 on the first view, which gives the
        // first 8 rows.
        List<HistoryVo> historyVos = HistoryManager.getInstance().findPage(getActivity(), pageSize, page);
        // A view made again for the same fragment keeps the rows already listed.
        if (historyVos != null && fileList.isEmpty()) {
            for (HistoryVo historyVo : historyVos) {
                if (historyVo != null) {
                    fileList.add(ActivityUtils.toFileInfo(getActivity(), historyVo));
                }
            }
        }

        editMode = modeNormal;
        TextView emptyView = (TextView) convertView.findViewById(R.id.tv_empty);
        listView = (ListView) convertView.findViewById(R.id.list_view);
        listView.setEmptyView(emptyView);
        // The adapter receives this fragment and both shared lists, so later changes to them show
        // up after notifyDataSetChanged.
        adapter = new FileListAdapter(this, fileList, selectedFiles);
        listView.setAdapter(adapter);
        // Places ad rows now if an ad is already cached. Otherwise a later AdEventMessage with
        // progress 0 triggers this again.
        updateAdItems();
        // Registered only after listView and adapter exist, since the handlers use them.
        // Unregistered in onDestroy, so a view made again finds it registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.onItemAction(position);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page loads only when scrolling stops with the last row visible.
                if (atBottom && scrollState == SCROLL_STATE_IDLE) {
                    // page increases on every stop at the bottom, so repeated stops with no new
                    // rows still widen the next query.
                    page++;
                    reloadData();
                    // page equals firstPage only after the first such stop, and hasShownAd keeps
                    // the preload to one run.
                    if (page == firstPage && !hasShownAd) {
                        hasShownAd = true;
                        HistoryAdManager.getInstance().preload(MainTabActivity.resolveActivity(getActivity()));
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, rows 5 to 7 visible out of 8 gives 5 + 3 == 8, so atBottom becomes
                // true.
                atBottom = (firstVisibleItem + visibleItemCount) == totalItemCount;
            }
        });

        return convertView;
    }

    /**
     * Reads every row up to the end of this page, since deleted rows move later ones up, and skips
     * entries whose date is already listed, so the date acts as identity. An empty or null page
     * changes nothing.
     */
    private void reloadData() {
        // With page 1 this asks for 16 rows starting at 0; rows already listed are filtered out
        // below.
        List<HistoryVo> historyVos = HistoryManager.getInstance().findPage(getActivity(), pageSize * (page + 1), 0);
        if (historyVos != null && historyVos.size() > 0) {
            // Holds the dates of every listed entry, ad placeholders included. Each contains check
            // scans the whole list, so the cost grows with rows fetched times rows listed.
            ArrayList<Long> dates = new ArrayList<>();
            for (FileInfo fileInfo : fileList) {
                dates.add(fileInfo.getDate());
            }
            for (HistoryVo historyVo : historyVos) {
                if (historyVo != null && !dates.contains(historyVo.getDate())) {
                    // New rows are appended at the end whatever their date.
                    fileList.add(ActivityUtils.toFileInfo(getActivity(), historyVo));
                }
            }
            adapter.notifyDataSetChanged();
            // Appended rows change where the ads belong, so ads are placed again. Glide's memory
            // cache is then cleared after each load that adds anything.
            updateAdItems();
            Glide.get(getContext()).clearMemory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is null when onCreateView returned early, and in that case nothing here runs.
        if (fileList != null && adapter != null) {
            // Restarts the menu icon animation that onPause stopped.
            startLoadingAnimation();
            adapter.notifyDataSetChanged();
            HistoryNativeAdCache.getInstance().onResume();
            HistoryAdManager.getInstance().resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlike onResume, this runs without checking the adapter, so both ad managers are paused
        // even when the view was never set up.
        stopLoadingAnimation();
        HistoryNativeAdCache.getInstance().onPause();
        HistoryAdManager.getInstance().pause();
    }

    private void startLoadingAnimation() {
        // The start is posted to handler, so it runs after the work already queued on that looper,
        // and only if an animation exists and is not already running.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadingAnimation != null && !loadingAnimation.isRunning()) {
                        loadingAnimation.start();
                    }
                }
            });
        }
    }

    private void stopLoadingAnimation() {
        // Posted the same way as the start, and stops the animation only while it runs.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadingAnimation != null && loadingAnimation.isRunning()) {
                        loadingAnimation.stop();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Glide.get(getContext()).clearMemory();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RemoveEvent event) {
        long date = event.date;
        if (getActivity() != null
                && date != 0
                && fileList != null
                && adapter != null) {
            for (FileInfo info : fileList) {
                if (info.getDate() == date) {
                    fileList.remove(info);
                    adapter.notifyDataSetChanged();
                    // Breaking right after the remove is required, because continuing a for-each
                    // over a list that just changed would throw ConcurrentModificationException.
                    break;
                }
            }
            updateAdItems();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadProgressEvent event) {
        String fileName = event.fileName;
        // Events without a file name are dropped; the rest go to the adapter together with the
        // list view.
        if (getActivity() != null
                && !TextUtils.isEmpty(fileName)
                && fileList != null
                && adapter != null
                && listView != null) {
            adapter.onDownloadUpdate(event, listView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HistoryEvent event) {
        if (getActivity() != null
                && fileList != null
                && adapter != null) {
            // The new record goes to the front of fileList, and a null record changes nothing.
            if (event.history != null) {
                fileList.add(0, ActivityUtils.toFileInfo(getActivity(), event.history));
                adapter.notifyDataSetChanged();
                updateAdItems();
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdEventMessage event) {
        // Only progress 0 places ads again; any other value is ignored.
        if(event.progress == 0){
            updateAdItems();
        }
    }

    // FileInfo entries of type 1000 are ad placeholders in the list
    private void updateAdItems() {
        // Runs only when either ad manager holds a cached ad. Otherwise any placeholders already
        // in the list stay where they are.
        if (getActivity() != null && fileList != null && adapter != null &&
                (HistoryAdManager.getInstance().hasCachedAd() || HistoryNativeAdCache.getInstance().hasCachedAd())) {
            // 先删除所有广告
            for (int i = 0; i < fileList.size(); i++) {
                // After each removal i is set to -1, so the loop restarts at 0. The scan ends only
                // after a full pass finds no type 1000 row.
                if (i >= 0 && fileList.get(i).getFileType() == 1000) {
                    fileList.remove(i);
                    i = -1;
                }
            }
            // 再添加进广告
            int size = fileList.size();
            // size counts data rows only. With up to 2 rows one ad goes at the end, as in [r0, r1,
            // ad]. With 3 to 5 rows one ad goes at index 2.
            if (size <= 2) {
                FileInfo empty = new FileInfo();
                empty.setFileType(1000);
                fileList.add(empty);
            } else if (size < 6) {
                FileInfo empty = new FileInfo();
                empty.setFileType(1000);
                fileList.add(2, empty);
            } else {
                // From 6 rows on, an ad goes before r2 and before each later data row r6, r10, r14
                // that exists.
                FileInfo empty = new FileInfo();
                empty.setFileType(1000);
                fileList.add(2, empty);
                // distance counts the ads already inserted, which puts data row ri at index i +
                // distance. For example, with 11 rows ads land at 2, 7 and 12, before r2, r6 and
                // r10, giving 14 entries.
                int distance = 1;
                for (int i = 0; i < size; i++) {
                    if (i > 2 && (i - 2) % 4 == 0) {
                        FileInfo temp = new FileInfo();
                        temp.setFileType(1000);
                        fileList.add(i + distance, temp);
                        distance++;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * These are ids for the items added in onCreateOptionsMenu. As constant variables they can
     * serve as the switch's case labels, and they must stay distinct.
     */
    private final int menuDeleteId = 1;
    private final int menuConfirmDeleteId = 5;
    private final int menuCancelId = 6;
    private final int menuInstagramId = 2;
    private final int menuLighthouseId = 3;
    private final int menuSelectAllId = 4;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Enters edit mode with an empty selection and rebuilds the menu to show cancel,
            // select all and confirm.
            case menuDeleteId:
                editMode = modeEdit;
                selectedFiles.clear();
                GaTracker.sendEvent(getActivity(), "Finished Fragment", "Multi delete icon", "");
                adapter.notifyDataSetChanged();
                refreshOptionsMenu();
                break;
            case menuInstagramId:
                // Launches the app by its package name when it is installed; otherwise it shows a
                // toast.
                if (MediaTools.isPackageInstalled(getContext(), "com.instagram.android")) {
                    MediaTools.launchApp(getContext(), "com.instagram.android");
                } else {
                    Toast.makeText(getActivity(), getString(R.string.not_install_instagram_tip), Toast.LENGTH_SHORT).show();
                }
                GaTracker.sendEvent(getActivity(), "首页", "点击顶部instagram", "");
                break;
            case menuLighthouseId:
                // When AdConfig.shouldShowFunny returns false, FunnyAdActivity opens. When it
                // returns true, Mobvista is initialized and opened, and any failure there is only
                // printed.
                if (!AdConfig.shouldShowFunny(getActivity())) {
                    Intent intent = new Intent(getContext(), FunnyAdActivity.class);
                    startActivity(intent);
                } else {
                    try {
                        AdManager.initMobvista(getContext(), getContext().getPackageName());
                        MobvistaHelper.open(MainTabActivity.resolveActivity(getActivity()));
                        ActivityUtils.markExternalLaunch();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                GaTracker.sendEvent(getActivity(), "首页", "点击顶部灯塔", "");
                break;
            case menuSelectAllId:
                GaTracker.sendEvent(getActivity(), "Finished Fragment", "Select All", "");
                // 获取的到的有效的点击总数
                int validCount = 0;
                for (FileInfo fileInfo : fileList) {
                    if (fileInfo.getFileType() != 1000) {
                        validCount++;
                    }
                }
                if (selectedFiles.size() == validCount) {
                    selectedFiles.clear();
                } else {
                    for (FileInfo info : fileList) {
                        if (info.getFileType() != 1000 && !selectedFiles.contains(info)) {
                            selectedFiles.add(info);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case menuConfirmDeleteId:
                GaTracker.sendEvent(getActivity(), "Finished Fragment", "Multi Select Delete", "");
                // Edit mode ends and the menu is rebuilt before any deletion starts.
                editMode = modeNormal;
                adapter.notifyDataSetChanged();
                refreshOptionsMenu();
                // With an empty selection nothing is deleted and no dialog appears.
                if (selectedFiles.size() != 0) {
                    LoadingDialog.showOrUpdateDialog(getContext(), getString(R.string.delete_first_up).toLowerCase() + "...", false);
                    // Deletes run off the main thread through the adapter, and an exception stops
                    // the remaining deletes. finally still asks the handler to dismiss the dialog
                    // and reload, then clears the selection.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                for (int i = 0; i < selectedFiles.size(); i++) {
                                    adapter.deleteItem(selectedFiles.get(i));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (handler != null) {
                                    handler.sendEmptyMessage(1);
                                }
                                selectedFiles.clear();
                            }
                        }
                    };
                    thread.start();
                }
                break;
            case menuCancelId:
                // Leaves edit mode and drops the selection without deleting anything.
                editMode = modeNormal;
                selectedFiles.clear();
                GaTracker.sendEvent(getActivity(), "Finished Fragment", "Multi delete back", "");
                adapter.notifyDataSetChanged();
                refreshOptionsMenu();
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
        }
        // Every item, including unknown ids, is reported as handled.
        return true;
    }


    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * fragment. Message 1 comes from the delete thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Dismisses the delete dialog, then reloads and places the ads. reloadData
                    // skips updateAdItems when no rows come back, so the second call covers that
                    // case.
                    LoadingDialog.dismiss(getContext());
                    if (adapter != null) {
                        reloadData();
                        updateAdItems();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Stops the icon animation, asks the activity to rebuild the menu, then posts a start for
     * whatever loadingAnimation holds by the time it runs.
     */
    private void refreshOptionsMenu() {
        stopLoadingAnimation();
        getActivity().supportInvalidateOptionsMenu();
        startLoadingAnimation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skipped when the fragment is not attached, since getString would throw without a
        // context.
        if (isAdded()) {
            if (editMode == modeNormal) {
                // Normal mode shows delete and the lighthouse icon, plus the launcher item for app
                // type 1 only. All of them are always shown as actions.
                MenuItem deleteMenuItem = menu.add(0, menuDeleteId, 0, getString(R.string.delete_first_up).toLowerCase());
                deleteMenuItem.setIcon(R.drawable.ic_delete_sweep_white_24dp);
                MenuItemCompat.setShowAsAction(deleteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem menuItem1 = menu.add(0, menuLighthouseId, 0, "");
                menuItem1.setIcon(R.drawable.light_house);
                MenuItemCompat.setShowAsAction(menuItem1, MenuItem.SHOW_AS_ACTION_ALWAYS);
                try {
                    // The icon must be an AnimationDrawable, which is set to loop. If the cast
                    // fails, the exception is printed and loadingAnimation keeps its previous
                    // value.
                    loadingAnimation = (AnimationDrawable) menuItem1.getIcon();
                    loadingAnimation.setOneShot(false);
                    startLoadingAnimation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (AdConfigUtils.isInstagramApp(getContext())) {
                    MenuItem instagramItem = menu.add(0, menuInstagramId, 0, R.string.instagram);
                    instagramItem.setIcon(R.drawable.ic_icon_instagram);
                    MenuItemCompat.setShowAsAction(instagramItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            } else {
                // Edit mode replaces those items with cancel, select all and confirm delete.
                MenuItem deleteMenuItem = menu.add(0, menuCancelId, 0, getString(R.string.cancel).toLowerCase());
                deleteMenuItem.setIcon(R.drawable.ic_undo_white_24dp);
                MenuItemCompat.setShowAsAction(deleteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem selectAllMenuItem = menu.add(0, menuSelectAllId, 0, getString(R.string.select_all).toLowerCase());
                selectAllMenuItem.setIcon(R.drawable.ic_select_all_white_24dp);
                MenuItemCompat.setShowAsAction(selectAllMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem confirmDeleteMenuItem = menu.add(0, menuConfirmDeleteId, 0, getString(R.string.delete_first_up).toLowerCase());
                confirmDeleteMenuItem.setIcon(R.drawable.ic_delete_white_24dp);
                MenuItemCompat.setShowAsAction(confirmDeleteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }
}
