/*
 * Stores and queries download-history rows of HistoryVo through FinalDb, creating a database
 * handle on each call. Both save paths, one from parsed page data and one from a download
 * location, set state 2 when ActivityUtils.isDownloaded reports the record, otherwise state 1 with
 * the record queued in UnfinishedDownloads. Each then saves the row, raises the red-dot flag in
 * User if it is off, and posts a HistoryEvent. Lookups match rows by URL, by the backStr4 column
 * or by the date timestamp, which update and delete also use as key. findByUrl, hasUrl and
 * saveDownload are synchronized on the shared instance.
 */
package com.dralavia.videodownloaderforinstagram.db;

import android.content.Context;
import android.text.TextUtils;

import com.dralavia.videodownloaderforinstagram.event.HistoryEvent;
import com.dralavia.videodownloaderforinstagram.event.RedDotEvent;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.CrashLogUtil;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.download.UnfinishedDownloads;
import com.dralavia.videodownloaderforinstagram.download.UrlMatcher;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.User;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.greenrobot.eventbus.EventBus;

public class HistoryManager {

    private static HistoryManager instance;

    /**
     * Created on first call, then reused.
     */
    public static HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
        }
        return instance;
    }

    public boolean containsUrl(Context context, String url) {
        HistoryVo record = findByUrl(context, url);
        return record != null;
    }

    /**
     * Loads the rows of the fixed where clause and returns the first with a non-empty URL that
     * matches ignoring case, or that UrlMatcher treats as the same or an equivalent URL; returns
     * null when nothing matches or no rows come back.
     */
    public synchronized HistoryVo findByUrl(Context context, String url) {
        HistoryVo record = null;
        List<HistoryVo> historyVoList = FinalDb.create(context).findAllByWhere(HistoryVo.class, "imgUrl = ''");
        if (historyVoList != null && historyVoList.size() != 0) {
            boolean have = false;
            for (HistoryVo vo : historyVoList
            ) {
                if (vo != null && !TextUtils.isEmpty(vo.getUrl())) {
                    if (vo.getUrl().equalsIgnoreCase(url) || UrlMatcher.getInstance().isSameUrl(context, url, vo.getUrl()) || UrlMatcher.getInstance().isEquivalentUrl(context, url, vo.getUrl())) {
                        record = vo;
                        have = true;
                        break;
                    }
                }
            }
            if (!have) {
                record = null;
            }
        }
        return record;
    }

    public synchronized boolean hasUrl(Context context, String url) {
        // Exact match on the escaped url column, unlike the looser matching in findByUrl.
        List<HistoryVo> list = findAllByUrl(context, url);
        return list != null && list.size() != 0;
    }

    public boolean containsBackStr(Context context, String backStr) {
        // Double single quotes so the value stays inside the SQL literal
        String escaped = backStr == null ? null : backStr.replace("'", "''");
        // backStr is compared exactly against the backStr4 column.
        List<HistoryVo> list = FinalDb.create(context).findAllByWhere(HistoryVo.class, "backStr4 = '" + escaped + "'");
        return list != null && list.size() != 0;
    }

    public void saveFromHtml(Context context, HtmlVo htmlVo) {
        HistoryVo record = new HistoryVo();
        record.setTitle(htmlVo.title);
        record.setImgUrl(htmlVo.imageUrl);
        record.setVideoUrl(htmlVo.videoUrl);
        record.setDate(System.currentTimeMillis());
        record.setUrl(htmlVo.url);
        record.setResLink(htmlVo.resLink);

        record.setHashTags(htmlVo.hashTag);
        // The type comes from HtmlVo.getType rather than from a field.
        record.setType(htmlVo.getType());

        // State 2 when already downloaded; otherwise state 1, and the record joins
        // UnfinishedDownloads before it is saved.
        if (ActivityUtils.isDownloaded(context, record)) {
            record.setDownloadState(2);
        } else {
            record.setDownloadState(1);
            UnfinishedDownloads.getInstance().addUnfinished(context, record);
        }

        FinalDb.create(context).save(record);
        // The flag is saved and RedDotEvent posted only on a change from false to true, so
        // repeated saves post one event until something else clears the flag.
        if (!User.getInstance(context).isShowRedDot()) {
            User.getInstance(context).setShowRedDot(true);
            User.getInstance(context).save(context);
            EventBus.getDefault().post(new RedDotEvent(true));
        }
        CrashLogUtil.writeLog(context, "db save url = " + record.getUrl() + "... type = " + record.getType());
        // Listeners receive the record after it has been saved and logged.
        EventBus.getDefault().post(new HistoryEvent(record));
    }


    public synchronized void saveDownload(Context context, String location, String resLink, int type, String fileName) {
        HistoryVo record = new HistoryVo();
        // Both links pass through normalizeUrl before storing; the text fields get empty strings
        // rather than staying null.
        record.setUrl(ActivityUtils.normalizeUrl(location));
        record.setResLink(ActivityUtils.normalizeUrl(resLink));
        record.setType(type);
        record.setDate(System.currentTimeMillis());
        record.setFileName(fileName);
        record.setTitle("");
        record.setImgUrl("");
        record.setVideoUrl("");
        record.setHashTags("");

        if (ActivityUtils.isDownloaded(context, record)) {
            record.setDownloadState(2);
        } else {
            record.setDownloadState(1);
            UnfinishedDownloads.getInstance().addUnfinished(context, record);
        }

        FinalDb.create(context).save(record);
        if (!User.getInstance(context).isShowRedDot()) {
            User.getInstance(context).setShowRedDot(true);
            User.getInstance(context).save(context);
            EventBus.getDefault().post(new RedDotEvent(true));
        }
        EventBus.getDefault().post(new HistoryEvent(record));
    }


    public void deleteByDate(Context context, long date) {
        // date is the save time in milliseconds and acts as the record key, so every row with that
        // exact value is deleted.
        FinalDb.create(context).deleteByWhere(HistoryVo.class, "date = " + date);
    }

    public List<HistoryVo> findFlagged(Context context) {
        // Rows whose backInt1 column equals 1.
        List<HistoryVo> list = FinalDb.create(context).findAllByWhere(HistoryVo.class, "backInt1 = 1");
        return list;
    }

    public void updateRecord(Context context, HistoryVo record) {
        // Rows are matched by date, so the record must still hold the date it was saved with.
        FinalDb.create(context).update(record, "date = " + record.getDate());
    }

    public List<HistoryVo> findByDate(Context context, long date) {
        List<HistoryVo> list = FinalDb.create(context).findAllByWhere(HistoryVo.class, "date = " + date);
        return list;
    }

    public List<HistoryVo> findPage(Context context, int pageSize, int page) {
        // Newest first, with zero-based pages: pageSize 20 and page 2 give offset 40, which is
        // rows 41 to 60.
        List<HistoryVo> list = FinalDb.create(context).findAll(HistoryVo.class, " date desc limit " + pageSize + " offset " + page * pageSize);
        return list;
    }

    public List<HistoryVo> findAllByUrl(Context context, String url) {
        String newUrl = MediaTools.escapeSqlQuotes(url);
        return FinalDb.create(context).findAllByWhere(HistoryVo.class, "url = " + "'" + newUrl + "'");
    }

    public boolean hasNoRecent(Context context) {
        // Asks for the newest page of four rows and returns true only when that comes back null or
        // empty.
        List<HistoryVo> tempList = findPage(context, 4, 0);
        if (tempList != null && tempList.size() > 0) {
            return false;
        }
        return true;
    }

}
