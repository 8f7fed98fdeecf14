/*
 * Picks a random promotion entry from a JSON array and shows it in a caller-supplied view holder,
 * loading its icon and cover images on a background thread. pollRandomItem fills a static cache
 * from the JSON and hands out one item per call. bindAd uses that item to set the texts, start
 * image decoding, attach a click handler and put the holder's view into the container. The decoded
 * bitmaps sit in instance fields shared by the worker thread, the runnables posted back to the
 * handler, and releaseBitmaps. The manager must be built on a thread that has a Looper, because
 * its handler is created with the no-argument Handler constructor.
 */
package com.cc.promote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cc.promote.model.PromoteItem;
import com.cc.promote.prefs.AdChannelUtils;
import com.cc.promote.utils.AnalyticsTracker;
import com.cc.promote.utils.AppInstallChecker;
import com.cc.promote.utils.BitmapScaler;
import com.cc.promote.view.AdViewHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreCardManager {
    /**
     * Created with the manager, so posted runnables run on the constructing thread's looper,
     * normally the UI thread.
     */
    private final WeakHandler handler = new WeakHandler(this);
    private AdClickListener listener;
    /**
     * Written by the decoding thread and read by the posted update and releaseBitmaps; both
     * bitmaps are nulled once recycled.
     */
    private Bitmap iconBitmap = null;
    private Bitmap coverBitmap = null;
    /**
     * Shared by all managers. It is refilled from JSON only when empty, so a new packageJSON is
     * ignored until every cached item has been taken.
     */
    private static ArrayList<PromoteItem> items = new ArrayList<>();

    /**
     * Returns null when the cache is empty and the JSON yields nothing usable. Example: for three
     * entries where one is installed and one has no app_cover, the cache gets one item, which is
     * returned and removed, so the next call parses the JSON again.
     */
    public PromoteItem pollRandomItem(Context context, String packageJSON){
        if (items.size() == 0){
            try {
                JSONArray array = new JSONArray(packageJSON);
                for(int i=0;i<array.length();i++){
                    JSONObject object = array.getJSONObject(i);
                    // A missing "package" key gives an empty string, which is still passed to the
                    // installed and marked checks.
                    String packageName = object.optString("package", "");
                    // Skip apps that are installed or already marked
                    if (!AppInstallChecker.getInstance().isInstalled(context, packageName) && !AdChannelUtils.isPackageMarked(context, packageName, 1)) {
                        PromoteItem item = new PromoteItem();
                        item.packageName = packageName;
                        item.marketUrl = object.optString("market_url", "");
                        item.appName = object.optString("app_name", "");
                        item.appDescription = object.optString("app_des", "");
                        item.iconPath = object.optString("app_icon", "");
                        item.action = object.optString("action", "");
                        item.coverPath = object.optString("app_cover", "");

                        // Entries without a cover are never cached, but an empty icon path is
                        // allowed here.
                        if (!item.coverPath.equals(""))
                            items.add(item);
                    }
                }
            } catch (JSONException e) {
                // If parsing fails partway, items added before the bad element stay in the cache.
                e.printStackTrace();
            }
        }

        PromoteItem item = null;
        if (items.size() > 0) {
            // The size check above matters because Random.nextInt(0) throws.
            item = items.get(new Random().nextInt(items.size()));
            // Removing the chosen item shrinks the cache, so repeated calls drain it before the
            // JSON is read again.
            items.remove(item);
        }

        return item;
    }

    public void setListener(AdClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns whether an item was bound.
     */
    public boolean bindAd(final Context context, final String jsonString, final ViewGroup container, final AdViewHolder holder) {
        // jsonString must be non-null; this check runs outside the try, so a null would throw to
        // the caller.
        if (holder == null || jsonString.equals(""))
            return false;
        try {
            final PromoteItem item = pollRandomItem(context, jsonString);

            // With no item, the holder's views are left untouched and false is returned.
            if (item != null) {

                final TextView textAd = holder.getTitleView();
                // Empty text hides the view; otherwise the text is parsed with Html.fromHtml, so
                // markup in the JSON is rendered.
                if (item.appName.equals(""))
                    textAd.setVisibility(View.GONE);
                else
                    textAd.setText(Html.fromHtml(item.appName));

                final TextView textDetail = holder.getDescriptionView();
                if (item.appDescription.equals(""))
                    textDetail.setVisibility(View.GONE);
                else
                    textDetail.setText(Html.fromHtml(item.appDescription));

                TextView adBtn = holder.getActionView();
                adBtn.setText(item.action);

                final View newAdBadge = holder.getNewAdBadge();
                if (newAdBadge != null) {
                    newAdBadge.setVisibility(View.VISIBLE);
                }

                // Files are decoded off the calling thread. Views change only in the posted
                // runnable, which runs on the looper of the thread that created this manager.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File icon = new File(item.iconPath);
                            File cover = new File(item.coverPath);

                            // If either file is missing, nothing is posted, and the holder keeps
                            // its previous images and state.
                            if (icon.exists() && cover.exists()) {
                                iconBitmap = BitmapFactory.decodeFile(item.iconPath);
                                coverBitmap = BitmapFactory.decodeFile(item.coverPath);

                                if (iconBitmap != null && !iconBitmap.isRecycled() && coverBitmap != null && !coverBitmap.isRecycled()) {

                                    // Scale the cover to the screen width
                                    float scale;
                                    // Example: a 1080-pixel-wide screen and a 540x300 cover give a
                                    // scale of 2.0, so the cover becomes 1080x600 with its aspect
                                    // ratio kept. The icon is not scaled.
                                    scale = (float) context.getResources().getDisplayMetrics().widthPixels / coverBitmap.getWidth();
                                    coverBitmap = BitmapScaler.scale(coverBitmap, scale, scale);

                                    if (coverBitmap != null && !coverBitmap.isRecycled()) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {
                                                    // The views are touched only while the weak
                                                    // reference still holds the manager.
                                                    if (handler.managerRef.get() != null) {
                                                        // The bitmaps are checked again because
                                                        // releaseBitmaps may have recycled them between
                                                        // posting and running.
                                                        if (null != holder.getIconView() && iconBitmap != null && !iconBitmap.isRecycled())
                                                            holder.getIconView().setImageBitmap(iconBitmap);

                                                        if (null != holder.getCoverView() && coverBitmap != null && !coverBitmap.isRecycled())
                                                            holder.getCoverView().setImageBitmap(coverBitmap);

                                                        // State 5 is set only on this path, after both image
                                                        // steps have run.
                                                        holder.setState((byte) 5);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On failure the views are cleared on the handler's thread, because
                            // views must not be touched from this worker.
                            postReleaseBitmaps(holder);
                        } catch (Error e) {
                            // Errors are caught as well, for example an OutOfMemoryError from
                            // decoding large images.
                            e.printStackTrace();
                            postReleaseBitmaps(holder);
                        }
                    }
                }).start();

                holder.getAdView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a listener, a click neither tracks nor marks the package.
                        if (null != listener) {
                            listener.onAdClick(item);
                            if (null != item) {

                                AnalyticsTracker.getInstance().trackPromoClick(context, item.packageName, "native 推广");
                                // Marking with 1 makes the isPackageMarked check in pollRandomItem
                                // skip this package when the cache is next filled.
                                AdChannelUtils.markPackage(context, item.packageName, 1);
                            }
                        }
                    }
                });

                // Existing children are removed so the container only ever holds this holder's ad
                // view.
                container.removeAllViews();
                container.addView(holder.getAdView());
                holder.getAdLayout().setVisibility(View.VISIBLE);
                // A show is tracked only after the view is attached.
                AnalyticsTracker.getInstance().trackPromoShow(context, item.packageName, "native推广");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        // Reached when no item was available or an exception was thrown; in the latter case a
        // decoding thread may already be running.
        return false;
    }

    /**
     * Accepts a null holder, in which case only the bitmaps are released. Repeat calls do nothing,
     * since the recycled fields are set to null.
     */
    public void releaseBitmaps(AdViewHolder holder) {
        if (null != holder) {
            if (null != holder.getCoverView())
                holder.getCoverView().setImageBitmap(null);

            if (null != holder.getIconView())
                holder.getIconView().setImageBitmap(null);
        }

        // The views are cleared before recycling so they never draw a recycled bitmap.
        if (null != iconBitmap && !iconBitmap.isRecycled()) {
            iconBitmap.recycle();
            iconBitmap = null;
        }

        if (null != coverBitmap && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
    }

    /**
     * releaseBitmaps for the worker thread: the views are cleared on the handler's thread.
     */
    private void postReleaseBitmaps(final AdViewHolder holder) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                releaseBitmaps(holder);
            }
        });
    }

    /**
     * Posted image updates check this reference and do nothing once the manager is gone.
     */
    private static class WeakHandler extends Handler {
        /**
         * Because the class is static, the handler reaches the manager only through this weak
         * reference.
         */
        private WeakReference<StoreCardManager> managerRef;

        public WeakHandler(StoreCardManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }
    }

    /**
     * Receives the polled item before the click is tracked and the package is marked.
     */
    public interface AdClickListener {
        void onAdClick(PromoteItem item);
    }
}
