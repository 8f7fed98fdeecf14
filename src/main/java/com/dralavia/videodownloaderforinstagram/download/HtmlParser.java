/*
 * Extracts the image, video, caption, hashtags and an alternate link from a fetched post page into
 * an HtmlVo. Parsing runs inside the constructor, and the page URL's platform type picks the path.
 * The Instagram path tries regular expressions on the raw HTML first and falls back to Jsoup meta
 * lookups. The Twitter path reads twitter: meta tags with regexes only. When the URL is new, the
 * Instagram path also saves the result to history and passes it to ActivityUtils.download, so
 * constructing the parser has those side effects. getResult normalises empty fields before
 * returning the shared HtmlVo.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.text.TextUtils;

import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 从Html中解析到想要的内容
 */
public class HtmlParser {
    private String pageUrl;
    private String html;
    /**
     * Parsed lazily by getDocument on its first successful call and reused after that.
     */
    private Document document;
    private Context context;
    /**
     * Filled in by parse during construction; getResult returns this same object, not a copy.
     */
    private HtmlVo result;

    public HtmlParser(Context context, String url, String html) {
        this.pageUrl = url;
        this.html = html;
        this.context = context;
        parse();
    }


    private void parse() {
        int platform = MediaTools.getPlatformType(pageUrl);
        result = new HtmlVo();
        // The URL is set before the platform check, so for any other platform value the result
        // carries only the URL.
        result.url = pageUrl;
        // 0: Instagram page, 1: Twitter page
        if (platform == 0) {
            parseWebPage();
        } else if (platform == 1) {
            parseTwitterPage();
        }

    }

    public HtmlVo getResult() {
        cleanResult();
        return result;
    }

    /**
     * Turns null or empty fields into "" so callers can use them without null checks; resLink and
     * noteArray are left as they are.
     */
    private void cleanResult() {
        result.imageUrl = TextUtils.isEmpty(result.imageUrl) ? "" : result.imageUrl;
        result.title = TextUtils.isEmpty(result.title) ? "" : result.title;
        result.videoUrl = TextUtils.isEmpty(result.videoUrl) ? "" : result.videoUrl;
        result.url = TextUtils.isEmpty(result.url) ? "" : result.url;
        result.hashTag = TextUtils.isEmpty(result.hashTag) ? "" : result.hashTag;
        com.orhanobut.logger.Logger.d("title = " + result.title, new Object[0]);
        com.orhanobut.logger.Logger.d("image url  = " + result.imageUrl, new Object[0]);
        com.orhanobut.logger.Logger.d("video url = " + result.videoUrl, new Object[0]);
        com.orhanobut.logger.Logger.d("hash tag =  " + result.hashTag, new Object[0]);
        com.orhanobut.logger.Logger.d("resLink = " + result.resLink, new Object[0]);
    }

    private Document getDocument(Context context, String htmltext) {
        try {
            // The htmltext argument is used only on the first call, and later calls return the
            // cached document whatever text they pass. If parsing throws, document stays null and
            // the caller's dereference throws into its own catch.
            if (document == null) {
                document = Jsoup.parse(htmltext);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GaTracker.sendException(context, "HtmlParseUtil/getDocument", e, false);
        }
        return document;
    }

    private String getMetaContent(Context context, String htmltext, String property) {
        String result = "";
        try {
            Document doc = getDocument(context, htmltext);
            // Only the first element carrying property=<property> counts, and one without a
            // content attribute leaves the result empty.
            Elements lists = doc.getElementsByAttributeValue("property", property);
            if (lists.size() > 0) {
                Element l = lists.get(0);
                if (l.hasAttr("content")) {
                    result = l.attr("content");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            GaTracker.sendException(context, "HtmlParseUtil/getContent", e, false);
        }

        return result;
    }

    private String getMetaTags(Context context, String htmltext, String property) {
        String result = "";
        try {
            Document doc = getDocument(context, htmltext);
            Elements lists = doc.getElementsByAttributeValue("property", property);
            for (Element l : lists) {

                if (l.hasAttr("content")) {
                    // Each matching element adds " #" plus its content, so contents cat and dog
                    // give " #cat #dog"; no match gives "".
                    result += " #" + l.attr("content");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            GaTracker.sendException(context, "HtmlParseUtil/getTags", e, false);
        }

        return result;
    }

    private synchronized void parseWebPage() {


        // The regexes need this exact attribute order, double quotes and a space before "/>". When
        // the markup differs, the Jsoup lookup below takes over.
        String patternString = "<meta property=\"og:image\" content=\"(.*?)\" />";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(html);
        // The first og:image match wins, and later ones are ignored.
        if (matcher.find()) {
            GaTracker.trackEvent(context, "下载页面", "解析获得图片", "");
            result.imageUrl = matcher.group(1);
        }

        if (TextUtils.isEmpty(result.imageUrl)) {
            result.imageUrl = getMetaContent(context, html, "og:image");
        }

        // Everything else is parsed only when an image URL was found. A page with no og:image
        // yields a result with just the URL, and nothing is saved or downloaded.
        if (!TextUtils.isEmpty(result.imageUrl)) {

            patternString = "\"caption\": \"(.*?)\",";
            pattern = Pattern.compile(patternString);
            matcher = pattern.matcher(html);
            if (matcher.find()) {
                GaTracker.trackEvent(context, "下载页面", "解析获得title", "");
                result.title = matcher.group(1);
                if (!TextUtils.isEmpty(result.title)) {
                    result.title = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(result.title);
                }
            }

            String tempUrl = "";


            patternString = "<meta property=\"og:video\" content=\"(.*?)\" />";
            pattern = Pattern.compile(patternString);
            matcher = pattern.matcher(html);
            if (matcher.find()) {
                GaTracker.trackEvent(context, "下载页面", "解析获得视频", "");
                tempUrl = matcher.group(1);
                result.videoUrl = tempUrl;
            }
            if (TextUtils.isEmpty(result.videoUrl)) {
                // Same fallback as for the image: Jsoup reads og:video when the regex found
                // nothing.
                result.videoUrl = getMetaContent(context, html, "og:video");
            }

            patternString = "<link rel=\"alternate\" href=\"(.*?)\" />";
            pattern = Pattern.compile(patternString);
            matcher = pattern.matcher(html);
            if (matcher.find()) {
                GaTracker.trackEvent(context, "下载页面", "解析获得跳转链接", "");
                // resLink is not normalised by cleanResult, so it stays null when no alternate
                // link is found.
                result.resLink = matcher.group(1);
            }

            patternString = "<meta content=\"(.*?)\" property=\"instapp:hashtags\" />";
            pattern = Pattern.compile(patternString);
            matcher = pattern.matcher(html);
            // All four tag patterns, covering both attribute orders, append into one buffer:
            // hashtags come first, then video tags, each as " #tag".
            StringBuffer resultBuffer = new StringBuffer();
            while (matcher.find()) {
                GaTracker.trackEvent(context, "下载页面", "解析获得hashtag", "");
                tempUrl = matcher.group(1);
                resultBuffer.append(" #" + tempUrl);
            }

            patternString = "<meta property=\"instapp:hashtags\" content=\"(.*?)\" />";
            pattern = Pattern.compile(patternString);
            matcher = pattern.matcher(html);
            while (matcher.find()) {
                GaTracker.trackEvent(context, "下载页面", "解析获得hashtag", "");
                tempUrl = matcher.group(1);
                resultBuffer.append(" #" + tempUrl);
            }

            patternString = "<meta content=\"(.*?)\" property=\"video:tag\" />";
            pattern = Pattern.compile(patternString);
            matcher = pattern.matcher(html);
            while (matcher.find()) {
                GaTracker.trackEvent(context, "下载页面", "解析获得视频tag", "");
                tempUrl = matcher.group(1);
                resultBuffer.append(" #" + tempUrl);
            }

            patternString = "<meta property=\"video:tag\" content=\"(.*?)\" />";
            pattern = Pattern.compile(patternString);
            matcher = pattern.matcher(html);
            while (matcher.find()) {
                GaTracker.trackEvent(context, "下载页面", "解析获得视频tag", "");
                tempUrl = matcher.group(1);
                resultBuffer.append(" #" + tempUrl);
            }
            result.hashTag = resultBuffer.toString();
            // The Jsoup fallback runs only when no regex matched and the title itself contains
            // '#'; otherwise hashTag stays empty.
            if (TextUtils.isEmpty(result.hashTag)) {
                if (!TextUtils.isEmpty(result.title) && result.title.contains("#")) {
                    String temp = getMetaTags(context, html, "instapp:hashtags");
                    if (!TextUtils.isEmpty(temp)) {
                        result.hashTag += temp;
                        GaTracker.trackEvent(context, "下载页面", "解析获得hashtag", "");
                    }
                    temp = getMetaTags(context, html, "video:tag");
                    if (!TextUtils.isEmpty(temp)) {
                        result.hashTag += temp;
                        GaTracker.trackEvent(context, "下载页面", "解析获得视频tag", "");
                    }
                }
            }


            // The match is non-greedy, so the JSON ends at the first ";</script>" after the
            // assignment.
            patternString = "window._sharedData = (.*?);</script>";
            pattern = Pattern.compile(patternString);
            matcher = pattern.matcher(html);
            if (matcher.find()) {
                try {
                    String json_str = matcher.group(1);
                    JSONObject data = new JSONObject(json_str);
                    JSONObject entry_data = data.optJSONObject("entry_data");
                    // Any missing step in entry_data.PostPage[0].graphql.shortcode_media throws,
                    // including a null from optJSONObject or optJSONArray. The exception lands in
                    // the catch below and leaves the regex results in place.
                    JSONArray postpage_array = entry_data.optJSONArray("PostPage");

                    JSONObject node = postpage_array.getJSONObject(0);
                    JSONObject graphql = node.getJSONObject("graphql");
                    JSONObject shortcode_media = graphql.getJSONObject("shortcode_media");


                    if (TextUtils.isEmpty(result.title)) {
                        // The JSON caption is used only when the caption regex found nothing.
                        result.title = getCaptionFromJson(shortcode_media);
                    }


                    // A missing __typename gives "", so only a GraphSidecar post takes the
                    // multi-post branch, and single posts keep the og:video value.
                    String typename = shortcode_media.optString("__typename", "");

                    if (typename.equals("GraphSidecar")) {
                        JSONObject edge_sidecar_to_children = shortcode_media.getJSONObject("edge_sidecar_to_children");
                        JSONArray edges = edge_sidecar_to_children.getJSONArray("edges");
                        for (int i = 0; i < edges.length(); i++) {
                            JSONObject obj = edges.getJSONObject(i);
                            JSONObject node_obj = obj.getJSONObject("node");
                            Note note = new Note();
                            note.parseJsonFromHtml(node_obj);
                            // Children without an image URL are dropped.
                            if (!TextUtils.isEmpty(note.getImageUrl())) {
                                result.noteArray.add(note);
                            }
                        }
                        if (result.noteArray.size() > 0) {
                            GaTracker.trackEvent(context, "下载页面", "解析获得多帖子", "");
                            JSONArray array = new JSONArray();
                            for (Note note : result.noteArray) {
                                array.put(note.toJsonObj());
                            }
                            // For a multi-post page, videoUrl is overwritten with a JSON array of
                            // the kept notes, replacing any og:video URL. For example, three
                            // children give a three-element array string.
                            result.videoUrl = array.toString();
                        }
                    }


                } catch (Exception e) {
                    GaTracker.sendException(context, "HtmlParseUtil/parseJson", e, false);
                    // A JSON failure is reported twice, as a GA exception and as an event carrying
                    // the page URL, and is otherwise ignored.
                    GaTracker.trackEvent(context, "HtmlParseUtil", "parse error", pageUrl);
                    e.printStackTrace();
                }
            }


            // Each getResult call runs cleanResult again, so both history and the download get
            // normalised fields. A URL already in history is neither saved nor downloaded again.
            if (!HistoryManager.getInstance().hasUrl(context, result.url)) {
                HistoryManager.getInstance().saveFromHtml(context, getResult());
                ActivityUtils.download(context, getResult());
            }

        }
    }

    /**
     * Reads the text of the first caption edge and unescapes it the same way as the regex caption.
     */
    private String getCaptionFromJson(JSONObject shortcode_media) {
        String title = "";
        try {
            //解析caption
            JSONObject edge_media_to_caption = shortcode_media.optJSONObject("edge_media_to_caption");
            JSONArray edge_array = edge_media_to_caption.optJSONArray("edges");
            // A missing caption object or an empty edges array throws here, and the method returns
            // "".
            JSONObject edges = edge_array.getJSONObject(0);
            JSONObject node = edges.getJSONObject("node");
            title = node.optString("text", "");
            if (!TextUtils.isEmpty(title)) {
                title = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(title);
                GaTracker.trackEvent(context, "下载页面", "解析获得title", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    private void parseTwitterPage() {


        String patternString = "<meta property=\"twitter:image:src\" content=\"(.*?)\">";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            GaTracker.trackEvent(context, "下载页面", "解析获得图片", "");
            result.imageUrl = matcher.group(1);
        } else {
            // Without twitter:image:src nothing else is parsed, leaving title, video and hashtags
            // unset until getResult fills them with "".
            return;
        }


        patternString = "<meta property=\"twitter:title\" content=\"(.*?)\">";
        pattern = Pattern.compile(patternString);
        matcher = pattern.matcher(html);
        if (matcher.find()) {
            GaTracker.trackEvent(context, "下载页面", "解析获得title", "");
            result.title = matcher.group(1);
            if (!TextUtils.isEmpty(result.title)) {
                result.title = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(result.title);
            }
        }

        String tempUrl = "";


        patternString = "<meta property=\"twitter:player:stream\" content=\"(.*?)\">";
        pattern = Pattern.compile(patternString);
        matcher = pattern.matcher(html);
        if (matcher.find()) {
            GaTracker.trackEvent(context, "下载页面", "解析获得视频", "");
            tempUrl = matcher.group(1);
            result.videoUrl = tempUrl;
        }

        StringBuffer resultBuffer = new StringBuffer();
        if (!TextUtils.isEmpty(result.title)) {
            // The character class excludes '#', ',', '^' and space. So the title "Fun #cat,#dog
            // day" yields cat and dog, and hashTag becomes " #cat #dog"; a bare trailing '#' adds
            // " #".
            patternString = "#([^#,^ ]*)";
            pattern = Pattern.compile(patternString);
            matcher = pattern.matcher(result.title);
            while (matcher.find()) {
                tempUrl = matcher.group(1);
                resultBuffer.append(" #" + tempUrl);
            }
        }
        result.hashTag = resultBuffer.toString();


    }
}
