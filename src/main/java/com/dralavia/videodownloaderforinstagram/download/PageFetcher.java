/*
 * Takes a URL, checks it with MediaTools.isInstagramUrl, fetches the page with OkHttpUtils and
 * hands the body to HtmlParser. Each stage is reported to GaTracker, and nothing is returned to
 * the caller. parseNetworkResponse first turns the raw response into a string, and onResponse then
 * decides whether that string is a page body or a status code.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class PageFetcher {
    public void startDownload(final Context context, final String url) {
        if (MediaTools.isInstagramUrl(url)) {
            fetchPage(context, url);
        } else {
            // URLs that fail the check are only logged, with the rejected URL in the event name.
            GaTracker.trackEvent(context, "下载页面", "用户提供的URL格式不正确:" + url, "");
        }

    }

    private void fetchPage(final Context context, final String url) {
        OkHttpUtils.get().url(url).build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("--okhttp--", "service onFailure");
                        GaTracker.trackEvent(context, "下载页面-okhttp", "获取页面数据失败", e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // Non-200 replies arrive here as their three-digit status code, and a null
                        // response arrives as "". Requiring more than three characters separates
                        // real page bodies from both.
                        if (response != null && response.length() > 3) {
                            GaTracker.trackEvent(context, "下载页面-okhttp", "获取页面数据成功", "");
                            GaTracker.trackEvent(context, "下载页面-okhttp", "下载任务添加完毕，开始解析网页数据", "");

                            boolean result = parsePage(context, url, response);
                            GaTracker.trackEvent(context, "下载页面-okhttp", "网页数据解析完毕", "");
                            if (result) {
                                GaTracker.trackEvent(context, "下载页面-okhttp", "解析数据成功", "");
                            } else {
                                GaTracker.trackEvent(context, "下载页面-okhttp", "解析数据失败", "");
                            }
                        } else {
                            // A 404 reply becomes "404", fails the length test and shows the
                            // not-found toast. A 500 becomes "500" and is only logged as a fetch
                            // failure.
                            if (TextUtils.equals("404", response)) {
                                Toast.makeText(context,
                                        context.getString(R.string.toast_404), Toast.LENGTH_LONG).show();
                                GaTracker.trackEvent(context, "下载页面-okhttp", "404 主题已经不存在", "");
                            }
                            GaTracker.trackEvent(context, "下载页面-okhttp", "获取页面数据失败", "");
                        }

                    }

                    @Override
                    public String parseNetworkResponse(Response response, int id) throws Exception {
                        Log.e("--okhttp--", "service onResponse");
                        if (response == null) {
                            return "";
                        }
                        if (response.code() == 200) {
                            return super.parseNetworkResponse(response,id);
                        }
                        return response.code() + "";
                    }


                });
    }

    private boolean parsePage(Context context, String url, String response) {
        HtmlParser parser = new HtmlParser(context, url, response);
        HtmlVo vo = parser.getResult();
        // Parsing counts as successful only when HtmlParser yields a result with a non-empty
        // imageUrl. The outcome is used only for the logged event.
        if (vo != null && !TextUtils.isEmpty(vo.imageUrl)) {
            return true;
        }
        return false;
    }
}
