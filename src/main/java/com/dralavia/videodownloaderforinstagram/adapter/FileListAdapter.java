/*
 * Renders a download history list, one row per FileInfo, and turns taps on a row into opening,
 * resuming, pausing, sharing, copying, editing, selecting or deleting the item. getView builds
 * each row from the item's file type, whether its local file or files exist, and the
 * FileDownloader status stored under the key made from the download URL and local path. The
 * adapter holds the files and selectedFiles lists that the HistoryFragment passes in, and reads
 * the fragment's editMode on every bind. The owner sends progress events into onDownloadUpdate
 * together with the ListView. That method finds the matching item, patches the visible row through
 * its ViewHolder tag, and shares updateStatus with getView, so a live update and a full rebind
 * draw the same status icons. onItemAction restarts or pauses downloads and calls
 * markAsDownloading, which keeps the stored history record in step.
 */
package com.dralavia.videodownloaderforinstagram.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.ads.HistoryAdManager;
import com.dralavia.videodownloaderforinstagram.ads.HistoryNativeAdCache;
import com.dralavia.videodownloaderforinstagram.common.RoundProgressBar;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AudioMetadata;
import com.dralavia.videodownloaderforinstagram.download.CrashLogUtil;
import com.dralavia.videodownloaderforinstagram.download.DownloadManager;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.MediaFileUtils;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.download.ThumbnailCache;
import com.dralavia.videodownloaderforinstagram.download.UnfinishedDownloads;
import com.dralavia.videodownloaderforinstagram.event.ClipboardUrlEvent;
import com.dralavia.videodownloaderforinstagram.event.DownloadProgressEvent;
import com.dralavia.videodownloaderforinstagram.event.DataSavedEvent;
import com.dralavia.videodownloaderforinstagram.event.MainTabEvent;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.fragment.HistoryFragment;
import com.dralavia.videodownloaderforinstagram.myview.ClickDismissPopup;
import com.dralavia.videodownloaderforinstagram.myview.MyImageView;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
    /**
     * Taken from the fragment's activity in the constructor, so the fragment must already be
     * attached when the adapter is built; otherwise context.getPackageManager() fails at once.
     */
    private Context context;
    private HistoryFragment fragment;
    private PackageManager packageManager;
    /**
     * Stored as passed in, with no copy made. getCount treats null as an empty list, but getView,
     * onDownloadUpdate and onItemAction call files.size() or files.get() on it directly.
     */
    private ArrayList<FileInfo> files;
    /**
     * Stored as passed in. The select button toggles items in it and the delete button removes
     * from it. Every membership test uses contains(), so it depends on how FileInfo defines
     * equality.
     */
    private ArrayList<FileInfo> selectedFiles;
    private LayoutInflater inflater;
    /**
     * APK icons keyed by file path, filled only for type 5 rows whose file exists. A null icon is
     * not stored, so it is looked up again on each bind. Nothing shown here ever removes entries.
     */
    private HashMap<String, Drawable> thumbCache = new HashMap<>();

    /**
     * Keeps both lists from the caller and creates the inflater once from the activity context.
     */
    public FileListAdapter(HistoryFragment fragment, ArrayList<FileInfo> files, ArrayList<FileInfo> selectedFiles) {
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.packageManager = context.getPackageManager();
        this.files = files;
        this.selectedFiles = selectedFiles;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * A null list counts as zero rows, so the ListView shows nothing before data is attached.
     */
    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Binds one row. A fresh or untagged view is inflated with its ViewHolder, popup menu and five
     * menu listeners, and a tagged view reuses them. Type 1000 rows show only the ad container.
     * Every other row resets each optional widget and then draws thumbnail, overlay and status
     * from the file type and what exists on disk. Last it sets the buttons for the current
     * editMode and rebinds all click handlers to this position's item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        final FileInfo info = files.get(position);
        // A recycled view without a ViewHolder tag is inflated again rather than reused, because
        // every later step reads widgets through the holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.item_finish_file_list, null);
            holder = new ViewHolder();

            holder.adLayout = (LinearLayout) convertView.findViewById(R.id.native_ad_layout);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
            holder.thumb = (MyImageView) convertView.findViewById(R.id.thumb);
            holder.apkThumb = (MyImageView) convertView.findViewById(R.id.thumb_apk);
            holder.flagIcon = (ImageView) convertView.findViewById(R.id.flag);
            holder.flagBackground = (ImageView) convertView.findViewById(R.id.flag_backg);
            holder.progressBar = (RoundProgressBar) convertView.findViewById(R.id.round_progress);
            holder.progressText = (TextView) convertView.findViewById(R.id.progress);
            holder.stateIcon = (ImageView) convertView.findViewById(R.id.state);
            holder.multiIcon = (ImageView) convertView.findViewById(R.id.multi_icon);
            holder.multiNumber = (TextView) convertView.findViewById(R.id.multi_number);
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.repostButton = (Button) convertView.findViewById(R.id.repost);
            holder.deleteButton = (Button) convertView.findViewById(R.id.delete);
            holder.actionButton = (ImageView) convertView.findViewById(R.id.action);
            holder.selectButton = (ImageView) convertView.findViewById(R.id.select);
            // Each row owns one listener per popup entry, created once with the view. bind() below
            // points them at the current item on each bind, so new listener objects are not needed
            // on every scroll.
            holder.copyUrlListener = new MenuClickListener();
            holder.copyTagsListener = new MenuClickListener();
            holder.shareListener = new MenuClickListener();
            holder.copyAllListener = new MenuClickListener();
            holder.editListener = new MenuClickListener();
            // The popup is anchored to this row's action button and lives as long as the row view.
            holder.popupMenu = new ClickDismissPopup(context, holder.actionButton, R.layout.popwindow_history_menu);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //初始化控件
        holder.itemLayout.setVisibility(View.GONE);
        // Both top layouts are hidden first because a recycled view may come from the other kind
        // of row. The branch below makes exactly one of them visible.
        holder.adLayout.setVisibility(View.GONE);
        // Type 1000 rows skip all item binding. The recycled item controls stay hidden, along with
        // any listeners left on them from an earlier bind.
        if (info.getFileType() == 1000) {
            try {
                holder.adLayout.setVisibility(View.VISIBLE);
                // Even positions try HistoryNativeAdCache first and odd positions try
                // HistoryAdManager first, each falling back to the other. For example, position 6
                // takes case 0. If neither cache has an ad, the container is shown but this code
                // puts nothing in it.
                switch (position % 2) {
                    case 0:
                        if (HistoryNativeAdCache.getInstance().hasCachedAd()) {
                            HistoryNativeAdCache.getInstance().showCachedAd(holder.adLayout);
                        } else if (HistoryAdManager.getInstance().hasCachedAd()) {
                            HistoryAdManager.getInstance().showCachedAd(holder.adLayout);
                        }
                        break;
                    case 1:
                        if (HistoryAdManager.getInstance().hasCachedAd()) {
                            HistoryAdManager.getInstance().showCachedAd(holder.adLayout);
                        } else if (HistoryNativeAdCache.getInstance().hasCachedAd()) {
                            HistoryNativeAdCache.getInstance().showCachedAd(holder.adLayout);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.itemLayout.setVisibility(View.VISIBLE);
            // 设置标题，没有标题默认显示文件名
            if (TextUtils.isEmpty(info.getTitle())) {
                holder.titleText.setText(info.getFileName());
            } else {
                try {
                    // unescapeJava turns escape sequences stored in the title, such as a backslash
                    // followed by n, into real characters. If it throws, the raw title is shown
                    // instead.
                    holder.titleText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(info.getTitle()));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.titleText.setText(info.getTitle());
                }
            }
            //默认第一次进来隐藏所有
            holder.apkThumb.setVisibility(View.GONE);
            // Every optional overlay is hidden on each bind, because a recycled view still shows
            // whatever the previous item turned on.
            holder.flagIcon.setVisibility(View.GONE);
            holder.flagBackground.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.stateIcon.setVisibility(View.GONE);
            holder.repostButton.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            holder.multiIcon.setVisibility(View.GONE);
            holder.multiNumber.setVisibility(View.GONE);
            // For multi-note items the cover prefers the image already saved at
            // MediaTools.getImagePath for the image link, and falls back to loading the link
            // itself. Both paths use the default thumbnail as placeholder and on error.
            if (info.getFileType() == 8) {
                // 多文件处理
                File file1 = new File(MediaTools.getImagePath(context, info.getImageLink()));
                if (file1.exists()) {
                    Glide.with(context).load(file1).placeholder(R.drawable.thumb_default).error(R.drawable.thumb_default).into(holder.thumb);
                } else {
                    Glide.with(context).load(info.getImageLink()).placeholder(R.drawable.thumb_default).error(R.drawable.thumb_default).into(holder.thumb);
                }
                // 显示多文件提示
                int count = countMissingFiles(info);
                if (count == 0) {
                    // 全部文件加载完毕
                    holder.multiIcon.setVisibility(View.VISIBLE);
                    holder.repostButton.setVisibility(View.VISIBLE);
                    // Only the first note decides whether a play overlay is drawn, so noteArray
                    // must hold at least one note here, since get(0) is called.
                    if (info.noteArray.get(0).isVideo()) {
                        holder.flagBackground.setVisibility(View.VISIBLE);
                        holder.stateIcon.setVisibility(View.VISIBLE);
                        holder.stateIcon.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    }
                } else {
                    // 文件缺失
                    if (info.getDownloadState() == 1) {
                        // 显示正在下载
                        holder.multiNumber.setVisibility(View.VISIBLE);
                        // Shows saved notes over total. For example, 5 notes with 2 missing gives
                        // "3/5".
                        holder.multiNumber.setText((info.noteArray.size() - count) + "/"
                                + info.noteArray.size());
                        String path = "";
                        String url = "";
                        // The loop stops at the first note whose file is missing, so url and path
                        // name that note's download. Its status is the one drawn on the row. Since
                        // count is above 0, at least one note matches.
                        for (Note note : info.noteArray) {
                            if (note.isVideo()) {
                                url = note.getVideoUrl();
                                path = note.getVideoPath(context);
                            } else {
                                url = note.getImageUrl();
                                path = note.getImagePath(context);
                            }
                            if (!new File(path).exists()) {
                                break;
                            }

                        }
                        // The id is made from the same URL and path pair the download was started
                        // with, so total and soFar refer to that same task.
                        int id = FileDownloadUtils.generateId(url, path);
                        byte status = FileDownloader.getImpl().getStatus(url, path);
                        long total = FileDownloader.getImpl().getTotal(id);
                        long loaded = FileDownloader.getImpl().getSoFar(id);
                        updateStatus(holder, status, loaded, total);
                    } else {
                        // 不是下载状态，显示多文件
                        holder.multiIcon.setVisibility(View.VISIBLE);
                        if (info.noteArray.get(0).isVideo()) {
                            holder.flagBackground.setVisibility(View.VISIBLE);
                            holder.stateIcon.setVisibility(View.VISIBLE);
                            holder.stateIcon.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        }
                    }
                }

            } else if (new File(info.getFilePath()).exists()) {
                //文件存在
                switch (info.getFileType()) {
                    case 1:
                    case 2:
                        // 显示视频图标，以及play标志
                        holder.flagBackground.setVisibility(View.VISIBLE);
                        holder.stateIcon.setVisibility(View.VISIBLE);
                        holder.stateIcon.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        // The repost button appears only when MediaFileUtils reports the file as
                        // playable.
                        if (MediaFileUtils.getInstance().isPlayable(info.getFilePath())) {
                            holder.repostButton.setVisibility(View.VISIBLE);
                        }
                        // Type 1 prefers the saved cover image for its image link and falls back
                        // to letting Glide read the file. Type 2 always loads from the file.
                        if (info.getFileType() == 1) {
                            File file1 = new File(MediaTools.getImagePath(context, info.getImageLink()));
                            if (file1.exists()) {
                                Glide.with(context).load(file1).placeholder(R.drawable.thumb_default).error(R.drawable.thumb_default).into(holder.thumb);
                            } else {
                                Glide.with(context).load(info.getFilePath()).placeholder(R.drawable.thumb_default).error(R.drawable.thumb_default).into(holder.thumb);
                            }
                        } else {
                            Glide.with(context).load(info.getFilePath()).placeholder(R.drawable.thumb_default).error(R.drawable.thumb_default).into(holder.thumb);
                        }
                        break;
                    case 0:
                    case 3:
                        holder.repostButton.setVisibility(View.VISIBLE);
                        Glide.with(context).load(info.getFilePath()).placeholder(R.drawable.thumb_default).error(R.drawable.thumb_default).into(holder.thumb);
                        break;
                    case 4:
                        // A non-empty title read from the audio file's metadata replaces the title
                        // set above.
                        String title = AudioMetadata.getInstance().getTitle(context, info.getFilePath());
                        if (!TextUtils.isEmpty(title)) {
                            holder.titleText.setText(title);
                        }
                        Bitmap bitmap = ThumbnailCache.getInstance().getThumbnail(context, info.getFilePath());
                        // A recycled bitmap can no longer be drawn, so it is handled the same way
                        // as a missing one: audio badge on the default thumbnail.
                        if (bitmap == null || bitmap.isRecycled()) {
                            holder.flagIcon.setVisibility(View.VISIBLE);
                            holder.flagIcon.setImageResource(R.drawable.ic_audiotrack_black_24dp);
                            holder.thumb.setImageResource(R.drawable.thumb_default);
                        } else {
                            holder.thumb.setImageBitmap(bitmap);
                        }
                        break;
                    case 5:
                        // The main thumb is cleared so that a recycled row's old image does not
                        // show behind the APK icon.
                        holder.thumb.setImageDrawable(null);
                        holder.apkThumb.setVisibility(View.VISIBLE);
                        if (thumbCache.containsKey(info.getFilePath())) {
                            holder.apkThumb.setImageDrawable(thumbCache.get(info.getFilePath()));
                        } else {
                            // Only non-null icons are cached; a file with no readable icon gets
                            // the generic Android badge each time.
                            Drawable drawable = ThumbnailCache.getApkIcon(context, packageManager, info.getFilePath());
                            if (drawable == null) {
                                holder.apkThumb.setImageResource(R.drawable.ic_android_black_24dp);
                            } else {
                                thumbCache.put(info.getFilePath(), drawable);
                                holder.apkThumb.setImageDrawable(drawable);
                            }
                        }
                        break;
                    case 6:
                        holder.flagIcon.setVisibility(View.VISIBLE);
                        holder.flagIcon.setImageResource(R.drawable.ic_archive_black_24dp);
                        holder.thumb.setImageResource(R.drawable.thumb_default);
                        break;
                    case 7:
                        holder.flagIcon.setVisibility(View.VISIBLE);
                        holder.flagIcon.setImageResource(R.drawable.ic_description_black_24dp);
                        holder.thumb.setImageResource(R.drawable.thumb_default);
                        break;
                    case 100:
                        holder.flagIcon.setVisibility(View.VISIBLE);
                        holder.flagIcon.setImageResource(R.drawable.ic_help_black_24dp);
                        holder.thumb.setImageResource(R.drawable.thumb_default);
                        break;
                }
            } else {
                //文件不存在
                switch (info.getFileType()) {
                    // Missing files: non-media types get a type badge on the default thumbnail.
                    // Types 1 and 2 draw the play overlay only when no download is running,
                    // because otherwise updateStatus below draws the overlay with a status icon.
                    case 4:
                        holder.flagIcon.setVisibility(View.VISIBLE);
                        holder.flagIcon.setImageResource(R.drawable.ic_audiotrack_black_24dp);
                        holder.thumb.setImageResource(R.drawable.thumb_default);
                        break;
                    case 7:
                        holder.flagIcon.setVisibility(View.VISIBLE);
                        holder.flagIcon.setImageResource(R.drawable.ic_description_black_24dp);
                        holder.thumb.setImageResource(R.drawable.thumb_default);
                        break;
                    case 6:
                        holder.flagIcon.setVisibility(View.VISIBLE);
                        holder.flagIcon.setImageResource(R.drawable.ic_archive_black_24dp);
                        holder.thumb.setImageResource(R.drawable.thumb_default);
                        break;
                    case 5:
                        holder.flagIcon.setVisibility(View.VISIBLE);
                        holder.flagIcon.setImageResource(R.drawable.ic_android_black_24dp);
                        holder.thumb.setImageResource(R.drawable.thumb_default);
                        break;
                    case 100:
                        holder.flagIcon.setVisibility(View.VISIBLE);
                        holder.flagIcon.setImageResource(R.drawable.ic_help_black_24dp);
                        holder.thumb.setImageResource(R.drawable.thumb_default);
                        break;
                    case 2:
                        holder.thumb.setImageResource(R.drawable.thumb_default);
                        if (info.getDownloadState() != 1) {
                            holder.flagBackground.setVisibility(View.VISIBLE);
                            holder.stateIcon.setVisibility(View.VISIBLE);
                            holder.stateIcon.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        }
                        break;
                    case 0:
                        // Type 0 loads its image link as the thumbnail, while type 3 loads its
                        // download link directly.
                        Glide.with(context).load(info.getImageLink()).placeholder(R.drawable.thumb_default).error(R.drawable.thumb_default).into(holder.thumb);
                        break;
                    case 3:
                        Glide.with(context).load(info.getDownloadLink()).placeholder(R.drawable.thumb_default).error(R.drawable.thumb_default).into(holder.thumb);
                        break;
                    case 1:
                        File file1 = new File(MediaTools.getImagePath(context, info.getImageLink()));
                        if (file1.exists()) {
                            Glide.with(context).load(file1).placeholder(R.drawable.thumb_default).error(R.drawable.thumb_default).into(holder.thumb);
                        } else {
                            Glide.with(context).load(info.getImageLink()).placeholder(R.drawable.thumb_default).error(R.drawable.thumb_default).into(holder.thumb);
                        }
                        // 显示视频图标，以及play标志
                        if (info.getDownloadState() != 1) {
                            holder.flagBackground.setVisibility(View.VISIBLE);
                            holder.stateIcon.setVisibility(View.VISIBLE);
                            holder.stateIcon.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        }
                        break;
                }
                // Download state 1 is the value markAsDownloading sets. Its status is read under
                // ActivityUtils.getDownloadUrl(info) and the file path, the same pair onItemAction
                // starts and pauses with. A log line is written on each such bind.
                if (info.getDownloadState() == 1) {
                    int id = FileDownloadUtils.generateId(ActivityUtils.getDownloadUrl(info), info.getFilePath());
                    byte status = FileDownloader.getImpl().getStatus(ActivityUtils.getDownloadUrl(info), info.getFilePath());
                    long loaded = FileDownloader.getImpl().getSoFar(id);
                    long total = FileDownloader.getImpl().getTotal(id);
                    updateStatus(holder, status, loaded, total);
                    CrashLogUtil.writeLog(context, "position = " + position + " , status = " + status + " , url = " + info.getDownloadLink());
                }
            }
            //设置按钮
            if (fragment.editMode == 0) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.selectButton.setVisibility(View.GONE);
            } else {
                holder.actionButton.setVisibility(View.GONE);
                holder.selectButton.setVisibility(View.VISIBLE);
                if (selectedFiles.contains(info)) {
                    holder.selectButton.setImageResource(R.drawable.ic_check_box_48px);
                } else {
                    holder.selectButton.setImageResource(R.drawable.ic_check_box_outline_blank_48px);
                }
            }
            //设置点击事件
            holder.repostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Multi-note items share only their first note. If that file is not on disk,
                    // the tap acts like a row tap and goes to onItemAction, which restarts or
                    // pauses the downloads.
                    if (info.getFileType() == 8) {
                        // 多文件分享
                        Note note = info.noteArray.get(0);
                        File file1;
                        if (note.isVideo()) {
                            file1 = new File(note.getVideoPath(context));
                        } else {
                            file1 = new File(note.getImagePath(context));
                        }
                        if (file1.exists()) {
                            MediaTools.shareToInstagram(context, file1.getAbsolutePath(), note.isVideo(), info.getTitle());
                        } else {
                            onItemAction(position);
                        }
                    } else {
                        //单文件分享
                        if (new File(info.getFilePath()).exists()) {
                            // Types 1 and 2 are passed to the share call as video; every other
                            // type is passed as non-video.
                            MediaTools.shareToInstagram(context, info.getFilePath(), (info.getFileType() == 1 || info.getFileType() == 2), info.getTitle());
                        } else {
                            onItemAction(position);
                        }
                    }
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the item through deleteItem and then drops it from the selection, so
                    // a deleted item is not left checked.
                    deleteItem(info);
                    selectedFiles.remove(info);
                }
            });

            // All five listeners are pointed at this bind's item. Their onClick reads the item
            // only when the user taps a popup entry.
            holder.copyUrlListener.bind(info, holder.popupMenu);
            holder.copyTagsListener.bind(info, holder.popupMenu);
            holder.shareListener.bind(info, holder.popupMenu);
            holder.copyAllListener.bind(info, holder.popupMenu);
            holder.editListener.bind(info, holder.popupMenu);

            holder.popupMenu.getPopupContentView().findViewById(R.id.tv_copy_url).setOnClickListener(holder.copyUrlListener);
            holder.popupMenu.getPopupContentView().findViewById(R.id.tv_copy_tags).setOnClickListener(holder.copyTagsListener);
            holder.popupMenu.getPopupContentView().findViewById(R.id.tv_share).setOnClickListener(holder.shareListener);
            holder.popupMenu.getPopupContentView().findViewById(R.id.tv_copy_all).setOnClickListener(holder.copyAllListener);
            holder.popupMenu.getPopupContentView().findViewById(R.id.tv_edit).setOnClickListener(holder.editListener);

            //设置copy 属性
            File file;
            // The same file the repost button checks decides whether the share and edit entries
            // are offered: the first note's file for type 8, else the item's own path.
            if (info.getFileType() == 8) {
                Note note = info.noteArray.get(0);
                if (note.isVideo()) {
                    file = new File(note.getVideoPath(context));
                } else {
                    file = new File(note.getImagePath(context));
                }
            } else {
                file = new File(info.getFilePath());
            }
            if (file.exists()) {
                holder.popupMenu.getPopupContentView().findViewById(R.id.tv_share).setVisibility(View.VISIBLE);
            } else {
                holder.popupMenu.getPopupContentView().findViewById(R.id.tv_share).setVisibility(View.GONE);
            }
            // Copy-tags is offered only when hashtags exist, and copy-all only when there is a
            // title, matching the early returns in MenuClickListener.onClick.
            if (TextUtils.isEmpty(info.getHashTag())) {
                holder.popupMenu.getPopupContentView().findViewById(R.id.tv_copy_tags).setVisibility(View.GONE);
            } else {
                holder.popupMenu.getPopupContentView().findViewById(R.id.tv_copy_tags).setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(info.getTitle())) {
                holder.popupMenu.getPopupContentView().findViewById(R.id.tv_copy_all).setVisibility(View.GONE);
            } else {
                holder.popupMenu.getPopupContentView().findViewById(R.id.tv_copy_all).setVisibility(View.VISIBLE);
            }

            // Edit is offered only for types 0, 1, 2, 3 and 8 with an existing file. These are
            // exactly the types the tv_edit branch of MenuClickListener handles instead of just
            // dismissing.
            if (file.exists()) {
                if (info.getFileType() == 1
                        || info.getFileType() == 0
                        || info.getFileType() == 2
                        || info.getFileType() == 3
                        || info.getFileType() == 8) {
                    holder.popupMenu.getPopupContentView().findViewById(R.id.tv_edit).setVisibility(View.VISIBLE);
                } else {
                    holder.popupMenu.getPopupContentView().findViewById(R.id.tv_edit).setVisibility(View.GONE);
                }
            } else {
                holder.popupMenu.getPopupContentView().findViewById(R.id.tv_edit).setVisibility(View.GONE);
            }

            // holder is assigned in both branches of the reuse check, so it is not effectively
            // final. The anonymous listener needs this final copy.
            final ViewHolder holder1 = holder;
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the popup 50dp to the left of the button and lifts it by the button's
                    // measured height plus 8dp, so it covers the button instead of hanging below
                    // it.
                    holder1.popupMenu.showAsDropDown(holder1.actionButton,
                            -MediaTools.dpToPx(context, 50.0F),
                            -holder1.actionButton.getMeasuredHeight() - MediaTools.dpToPx(context, 8.0F));
                }
            });

            // Toggles membership of this item in the shared selection, then rebinds the whole list
            // so every checkbox shows the new state.
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedFiles.contains(info)) {
                        selectedFiles.remove(info);
                    } else {
                        selectedFiles.add(info);
                    }
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    /**
     * Applies a progress event to the row that owns event.fileName. A completed download refreshes
     * the whole list first. After that, only a visible row is patched in place; rows off screen
     * pick up their state on their next bind.
     */
    public void onDownloadUpdate(DownloadProgressEvent event, ListView listView) {
        // The full refresh is requested before the search below. Items whose state is set to 2 in
        // that search are drawn by the refresh, which the ListView carries out later.
        if (event.status == FileDownloadStatus.completed) {
            notifyDataSetChanged();
        }
        String path = event.fileName;
        if (!TextUtils.isEmpty(path)) {
            // Only rows between these adapter positions have live views; the child index used
            // below is position minus first.
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            int position = -1;
            // 遍历文件
            for (int i = 0; i < files.size(); i++) {
                FileInfo info = files.get(i);

                if (info.getFileType() == 8) {
                    // 遍历内容
                    for (Note note : info.noteArray) {
                        String notePath;
                        if (note.isVideo()) {
                            notePath = note.getVideoPath(context);
                        } else {
                            notePath = note.getImagePath(context);
                        }
                        // This break leaves only the note loop. The position check below then ends
                        // the outer loop for the multi-note item.
                        if (path.equals(notePath)) {
                            position = i;
                            break;
                        }
                    }
                } else if (info.getFilePath().equals(path)) {
                    // 单文件
                    if (event.status == FileDownloadStatus.completed) {
                        // A single file is marked finished (state 2) as soon as its completed
                        // event arrives.
                        info.setDownloadState(2);
                    }
                    position = i;
                    break;
                }
                if (position != -1) {
                    // 多文件下载完成通知
                    if (event.status == FileDownloadStatus.completed) {
                        // A multi-note item is marked finished only once no note file is missing.
                        // For example, with 3 notes where 2 are saved, the completed event for the
                        // third changes the state only if its file already exists at this point.
                        if (countMissingFiles(info) == 0) {
                            info.setDownloadState(2);
                        }
                    }
                    break;
                }
            }
            // When no item matched, position stays -1 and can never fall in the visible range,
            // because first is never below 0.
            if (position >= first && position <= last) {
                // Converts the adapter position to a child index among the visible views, e.g.
                // position 12 with first 10 reads child 2.
                ViewHolder holder = (ViewHolder) listView.getChildAt(position - first).getTag();
                // A child without a ViewHolder tag is skipped, leaving it to its next bind.
                if (holder != null) {
                    updateStatus(holder, event.status, event.soFarBytes, event.totalBytes);
                }
            }
        }
    }

    /**
     * Every status starts from the same baseline: overlay and state icon shown, progress hidden.
     * Each case then picks the icon. A warning keeps whichever icon the view already had.
     */
    private void updateStatus(ViewHolder holder, byte status, long loaded, long total) {
        holder.flagBackground.setVisibility(View.VISIBLE);
        holder.stateIcon.setVisibility(View.VISIBLE);

        holder.progressText.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        switch (status) {
            case FileDownloadStatus.warn:
                break;
            case FileDownloadStatus.completed:
                // 下载完成，刷新整个列表
                notifyDataSetChanged();
                break;
            case FileDownloadStatus.paused:
            case FileDownloadStatus.INVALID_STATUS:
                // Paused tasks, and URL and path pairs the downloader does not know, both show the
                // download icon, since a tap on the row restarts them in onItemAction.
                holder.stateIcon.setImageResource(R.drawable.ic_file_download_white_24dp);
                break;
            case FileDownloadStatus.error:
                holder.stateIcon.setImageResource(R.drawable.ic_error_white_24dp);
                break;
            case FileDownloadStatus.pending:
            case FileDownloadStatus.connected:
            case FileDownloadStatus.retry:
            case FileDownloadStatus.started:
                holder.stateIcon.setImageResource(R.drawable.ic_watch_later_white_24dp);
                break;
            case FileDownloadStatus.progress:
            case FileDownloadStatus.blockComplete:
                int progress = 0;
                // Percent is computed in double and truncated. For example, 3,000,000 of
                // 12,000,000 bytes gives 25, and 999 of 1,000 gives 99. A zero or unknown total,
                // or nothing loaded yet, gives 0, which also avoids dividing by zero.
                if (total > 0 && loaded > 0) {
                    progress = (int) (loaded * 100.0 / total);
                }
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(progress);
                holder.progressText.setVisibility(View.VISIBLE);
                holder.progressText.setText(progress + "%");
                // The ring and percent text take the place of the status icon while bytes are
                // arriving.
                holder.stateIcon.setVisibility(View.GONE);
                break;
            case FileDownloadStatus.toLaunchPool:
            case FileDownloadStatus.toFileDownloadService:
                holder.stateIcon.setImageResource(R.drawable.ic_file_download_white_24dp);
                break;
            default:
                // Any other status shows the download icon, the same as paused.
                holder.stateIcon.setImageResource(R.drawable.ic_file_download_white_24dp);
                break;
        }
    }

    /**
     * Handles a tap on the row at position, also used by the repost button when the file is
     * missing. Positions outside the list are ignored. A complete item is opened with
     * ActivityUtils.openFile. A multi-note item with missing notes is marked as downloading and
     * its missing notes are restarted or paused together. A single missing file is restarted,
     * re-pasted or paused depending on its downloader status.
     */
    public void onItemAction(int position) {
        if (position < 0 || position >= files.size()) {
            return;
        }
        FileInfo info = files.get(position);

        if (info.getFileType() == 8) {
            // 多文件
            int count = countMissingFiles(info);
            // Zero missing notes means every note file is on disk, so the item is opened instead
            // of downloaded.
            if (count == 0) {
                // 全部下载完成
                ActivityUtils.openFile(context, info);
            } else {
                // 文件缺失，重新下载
                markAsDownloading(info);
                // First pass: if any missing note is unknown to the downloader, paused or failed,
                // every missing note is restarted through DownloadManager. Otherwise each missing
                // note is passed by id to FileDownloader.getImpl().pause.
                boolean inGroup = false;
                for (Note note : info.noteArray) {
                    File file;
                    byte status;
                    if (note.isVideo()) {
                        file = new File(note.getVideoPath(context));
                        status = FileDownloader.getImpl().getStatus(note.getVideoUrl(), file.getAbsolutePath());
                    } else {
                        file = new File(note.getImagePath(context));
                        status = FileDownloader.getImpl().getStatus(note.getImageUrl(), file.getAbsolutePath());
                    }
                    if (!file.exists()) {
                        if (status == FileDownloadStatus.INVALID_STATUS
                                || status == FileDownloadStatus.paused
                                || status == FileDownloadStatus.error) {
                            inGroup = true;
                            break;
                        }
                    }
                }
                // 是否开启分组下载
                for (Note note : info.noteArray) {
                    File file;
                    if (note.isVideo()) {
                        file = new File(note.getVideoPath(context));
                        if (!file.exists()) {
                            if (inGroup) {
                                // Video notes are started with type 1 and image notes with type 0,
                                // each to the same path getVideoPath or getImagePath returns, so
                                // later status lookups use the same key.
                                DownloadManager.getInstance().start(note.getVideoUrl(), note.getVideoPath(context), 1, true);
                            } else {
                                FileDownloader.getImpl().pause(FileDownloadUtils.generateId(note.getVideoUrl(), note.getVideoPath(context)));
                            }
                        }
                    } else {
                        file = new File(note.getImagePath(context));
                        if (!file.exists()) {
                            if (inGroup) {
                                DownloadManager.getInstance().start(note.getImageUrl(), note.getImagePath(context), 0, true);
                            } else {
                                FileDownloader.getImpl().pause(FileDownloadUtils.generateId(note.getImageUrl(), note.getImagePath(context)));
                            }
                        }
                    }
                }
            }
        } else {
            // 单文件
            if (new File(info.getFilePath()).exists()) {
                ActivityUtils.openFile(context, info);
            } else {
                // The status is read under the same URL and path pair that DownloadManager.start
                // receives below, so a restarted task is found again on the next tap.
                int status = FileDownloader.getImpl().getStatus(ActivityUtils.getDownloadUrl(info), info.getFilePath());
                switch (status) {
                    case FileDownloadStatus.paused:
                    case FileDownloadStatus.error:
                    case FileDownloadStatus.INVALID_STATUS:
                    case FileDownloadStatus.toLaunchPool:
                    case FileDownloadStatus.toFileDownloadService:
                        // A restart happens when an image link exists or the type is not 0, 1 or
                        // 8. Otherwise the item is deleted, a MainTabEvent(0) is posted, and its
                        // download link is copied to the clipboard and posted as a
                        // ClipboardUrlEvent.
                        if (!TextUtils.isEmpty(info.getImageLink()) || (info.getFileType() != 0 && info.getFileType() != 1 && info.getFileType() != 8)) {
                            // 重新下载
                            markAsDownloading(info);
                            DownloadManager.getInstance().start(ActivityUtils.getDownloadUrl(info), info.getFilePath(), info.getFileType(), true);
                            // Requests a rebind so the row moves from its old icon to the status
                            // of the new task.
                            notifyDataSetChanged();
                        } else {
                            // ImageLink为空，重新粘贴链接
                            deleteItem(info);
                            org.greenrobot.eventbus.EventBus.getDefault().post(new MainTabEvent(0));
                            MediaTools.copyToClipboard(context, "url", info.getDownloadLink());
                            org.greenrobot.eventbus.EventBus.getDefault().post(new ClipboardUrlEvent(info.getDownloadLink()));
                        }
                        break;
                    case FileDownloadStatus.pending:
                    case FileDownloadStatus.connected:
                    case FileDownloadStatus.progress:
                    case FileDownloadStatus.retry:
                    case FileDownloadStatus.started:
                        // A running download is passed by id to FileDownloader.getImpl().pause. Any
                        // status not listed in this switch leaves the tap without effect.
                        FileDownloader.getImpl().pause(FileDownloadUtils.generateId(ActivityUtils.getDownloadUrl(info), info.getFilePath()));
                        // Requests a rebind so the row shows the status after the pause request.
                        notifyDataSetChanged();
                        break;
                }
            }
        }
    }

    /**
     * Moves an item to download state 1 only once; calling again while it is already 1 does
     * nothing. The matching history record is looked up by the item's date, and only the first
     * match is changed. It is set to 1, added to the unfinished downloads, saved, and announced
     * with a DataSavedEvent. If no record matches, only the in-memory item changes.
     */
    private void markAsDownloading(FileInfo info) {
        if (info.getDownloadState() != 1) {
            info.setDownloadState(1);
            notifyDataSetChanged();
            // 同步更改history里的状态
            List<HistoryVo> historyVoList = HistoryManager.getInstance().findByDate(context, info.getDate());
            if (historyVoList != null && historyVoList.size() > 0) {
                HistoryVo vo = historyVoList.get(0);
                if (vo != null) {
                    vo.setDownloadState(1);
                    UnfinishedDownloads.getInstance().addUnfinished(context, vo);
                    HistoryManager.getInstance().updateRecord(context, vo);
                    org.greenrobot.eventbus.EventBus.getDefault().post(new DataSavedEvent());
                }
            }
        }
    }

    /**
     * Removes the item through ActivityUtils.removeFile and tracks the deletion with the item's
     * download link.
     */
    public void deleteItem(FileInfo info) {
        ActivityUtils.removeFile(context, info);
        GaTracker.trackEvent(context, "历史页面", "删除按钮", info.getDownloadLink());
    }

    /**
     * Returns how many notes have no local file at their expected path: the video path for video
     * notes, the image path otherwise. For example, 4 notes with one image missing returns 1. An
     * empty noteArray returns 0, which callers read as complete.
     */
    private int countMissingFiles(FileInfo info) {
        int count = 0;
        for (Note note : info.noteArray) {
            File file;
            if (note.isVideo()) {
                file = new File(note.getVideoPath(context));
            } else {
                file = new File(note.getImagePath(context));
            }
            if (!file.exists()) {
                count++;
            }
        }
        return count;
    }

    /**
     * One per inflated row, stored as the row view's tag. It is how getView and onDownloadUpdate
     * reach a row's widgets without looking them up again.
     */
    private class ViewHolder {
        LinearLayout adLayout;
        LinearLayout itemLayout;
        MyImageView thumb;
        MyImageView apkThumb;
        ImageView flagIcon;
        ImageView flagBackground;
        RoundProgressBar progressBar;
        TextView progressText;
        ImageView stateIcon;
        ImageView multiIcon;
        TextView multiNumber;
        TextView titleText;
        Button repostButton;
        Button deleteButton;
        ImageView actionButton;
        ImageView selectButton;

        /**
         * Created once per row together with the view. The popup's content views keep the same
         * listener objects, which are rebound to the current item on each bind.
         */
        ClickDismissPopup popupMenu;
        MenuClickListener copyUrlListener;
        MenuClickListener copyTagsListener;
        MenuClickListener shareListener;
        MenuClickListener copyAllListener;
        MenuClickListener editListener;
    }

    /**
     * Handles every popup entry by switching on the clicked view's id, so any instance can serve
     * any entry. bind() must run before a click, because onClick reads fileInfo and popupMenu
     * without checking them.
     */
    private class MenuClickListener implements View.OnClickListener {
        private FileInfo fileInfo;
        private ClickDismissPopup popupMenu;

        public MenuClickListener() {
        }

        public void bind(FileInfo info, ClickDismissPopup menu) {
            this.fileInfo = info;
            this.popupMenu = menu;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_copy_all:
                    // A missing title just closes the popup. The entry is normally hidden in that
                    // case by getView.
                    if (TextUtils.isEmpty(fileInfo.getTitle())) {
                        popupMenu.dismiss();
                        return;
                    }
                    MediaTools.copyToClipboard(context, "title", fileInfo.getTitle());
                    Toast.makeText(context, context.getString(R.string.toast_has_copy_content), Toast.LENGTH_SHORT).show();
                    GaTracker.trackEvent(context, "历史页面", "copyAll按钮", "");
                    break;
                case R.id.tv_copy_url:
                    MediaTools.copyToClipboard(context, "url", fileInfo.getDownloadLink());
                    Toast.makeText(context, context.getString(R.string.toast_has_copy_url), Toast.LENGTH_SHORT).show();
                    GaTracker.trackEvent(context, "历史页面", "copyurl按钮", "");
                    break;
                case R.id.tv_copy_tags:
                    if (TextUtils.isEmpty(fileInfo.getHashTag())) {
                        // A missing hashtag closes the popup after a toast instead of copying an
                        // empty value.
                        Toast.makeText(context, context.getString(R.string.toast_no_hashtags), Toast.LENGTH_SHORT).show();
                        popupMenu.dismiss();
                        return;
                    }
                    // The clipboard text is built by ActivityUtils.buildHashtagText from the link,
                    // title and hashtags, not from the hashtags alone.
                    MediaTools.copyToClipboard(context, "hashtags", ActivityUtils.buildHashtagText(context, fileInfo.getDownloadLink(), fileInfo.getTitle(), fileInfo.getHashTag()));
                    Toast.makeText(context, context.getString(R.string.toast_has_copy_hashtags), Toast.LENGTH_SHORT).show();
                    GaTracker.trackEvent(context, "历史页面", "copytags按钮", "");
                    break;
                case R.id.tv_share:
                    MediaTools.shareFile(context, fileInfo);
                    GaTracker.trackEvent(context, "历史页面", "分享时文件不存在", "");
                    break;
                case R.id.tv_edit:
                    File file;
                    boolean isVideo;
                    // Picks the file to edit and whether it is video. Types 0 and 3 edit their own
                    // path as image, 1 and 2 as video, and type 8 edits its first note. Any other
                    // type closes the popup without editing.
                    switch (fileInfo.getFileType()) {
                        case 0:
                        case 3:
                            file = new File(fileInfo.getFilePath());
                            isVideo = false;
                            break;
                        case 1:
                        case 2:
                            file = new File(fileInfo.getFilePath());
                            isVideo = true;
                            break;
                        case 8:
                            Note note = fileInfo.noteArray.get(0);
                            if (note.isVideo()) {
                                file = new File(note.getVideoPath(context));
                                isVideo = true;
                            } else {
                                file = new File(note.getImagePath(context));
                                isVideo = false;
                            }
                            break;
                        default:
                            popupMenu.dismiss();
                            return;
                    }
                    MediaTools.editByInshot(context, file.getAbsolutePath(), isVideo);
                    break;
                default:
                    break;
            }
            // Every handled entry ends here by closing the popup; the early returns above close it
            // themselves before leaving.
            popupMenu.dismiss();
        }
    }
}
