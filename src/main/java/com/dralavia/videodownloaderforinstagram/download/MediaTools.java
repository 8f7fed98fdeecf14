/*
 * Static helpers shared by the download screens: clipboard access, app version lookup, download
 * paths and file names, link classification, media-store refresh, and intents for sharing,
 * feedback mail and previews. Paths all sit under AppInfoHelper.getDownloadDir. getImagePath and
 * getVideoPath name files by the MD5 of their URL. resolveDownloadFileName derives a readable name
 * and appends _0, _1 and so on until no file, FileDownloader temp file or history entry uses it.
 * Many helpers catch and print exceptions, so callers get a default value or nothing happens
 * instead of a throw. The only shared state is the cached version string.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.PromoInshotActivity;
import com.dralavia.videodownloaderforinstagram.activity.VideoPreActivity;
import com.dralavia.videodownloaderforinstagram.config.AdConfigUtils;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Pattern;

public class MediaTools {

    /**
     * true clears FLAG_FULLSCREEN and false sets it; the changed attributes only take effect once
     * written back with setAttributes.
     */
    public static void setFullScreen(Activity activity, boolean exitFullScreen) {
        try {
            if (exitFullScreen) {
                final WindowManager.LayoutParams attrs = activity.getWindow()
                        .getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                activity.getWindow().setAttributes(attrs);
            } else {
                final WindowManager.LayoutParams attrs = activity.getWindow()
                        .getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                activity.getWindow().setAttributes(attrs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void copyToClipboard(Context ctx, String label, String copyStr) {
        // An empty label or empty text leaves the clipboard untouched.
        if (TextUtils.isEmpty(label) || TextUtils.isEmpty(copyStr))
            return;

        try {
            ClipboardManager clipboard = (ClipboardManager) ctx
                    .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, copyStr);

            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * synchronized on the MediaTools class, so the three synchronized clipboard readers never run
     * at the same time. A null manager is fetched from ctx; null clip text or any exception yields
     * an empty string, and exceptions are reported through GaTracker.
     */
    public static synchronized String getClipboardText(Context ctx, ClipboardManager clipBoard) {
        String clipboardText = "";
        try {
            if (clipBoard == null)
                clipBoard = (ClipboardManager) ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE);

            CharSequence text = clipBoard.getText();
            if (text == null) {
                clipboardText = "";
            } else {
                clipboardText = text.toString();
            }

        } catch (Exception e) {
            GaTracker.sendException(ctx, "tools-getStringFromClipboard", e, false);
            e.printStackTrace();
            clipboardText = "";
        }
        return clipboardText;
    }

    /**
     * Convenience form that always lets the method above look up the clipboard manager itself.
     */
    public static synchronized String getClipboardText(Context ctx) {
        return getClipboardText(ctx, null);
    }

    public static synchronized String getClipboardLabel(Context ctx) {
        String label = "";
        try {
            ClipboardManager clipboard = (ClipboardManager) ctx
                    .getSystemService(android.content.Context.CLIPBOARD_SERVICE);

            // getPrimaryClip() returns null when the clipboard holds nothing; the resulting
            // exception lands in the catch and an empty label comes back.
            CharSequence text = clipboard.getPrimaryClip().getDescription().getLabel();

            if (text == null) {
                label = "";
            } else {
                label = text.toString();
            }

        } catch (Exception e) {
            GaTracker.sendException(ctx, "tools-getStringFromClipboard", e, false);
            e.printStackTrace();
            label = "";
        }
        return label;
    }

    /**
     * Returns 0 when the package lookup throws.
     */
    public static int getVersionCode(Context context) {
        int version = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS);

            version = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Cache for getVersionName, set by its first successful call and reused afterwards; access is
     * not synchronized.
     */
    private static String version;

    /**
     * Builds "Version " + versionName + the optional "version" property from
     * assets/config.properties, e.g. versionName "N" with version=lite gives "Version Nlite". A
     * missing asset only drops the suffix. A failed package lookup leaves the cache unset, so null
     * is returned until a later call succeeds.
     */
    public static String getVersionName(Context context) {
        if (TextUtils.isEmpty(version)) {
            try {
                Properties properties = new Properties();
                try {
                    InputStream in = context.getAssets().open("config.properties");
                    properties.load(in);
                    in.close();
                } catch (IOException e) {
                    GaTracker.sendException(context, "maintab-getversion-IOException", e, false);
                    e.printStackTrace();
                }
                String versionType = "";
                if (properties.containsKey("version")) {
                    versionType = properties.getProperty("version");
                }

                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        context.getPackageName(), 0);
                version = "Version " + packageInfo.versionName + versionType;
            } catch (Exception e) {
                GaTracker.sendException(context, "maintab-getversion-Exception", e, false);
                e.printStackTrace();
            }
        }
        return version;
    }

    public static String getImagePath(Context context, String imageUrl) {
        // Only URLs containing .jpg or .jpeg get a .jpg file; everything else, including a null
        // URL, is saved as .png.
        if (imageUrl != null && (imageUrl.contains(".jpg") || imageUrl.contains(".jpeg"))) {
            return getFilePath(context, imageUrl, ".jpg");
        } else {
            return getFilePath(context, imageUrl, ".png");
        }
    }

    public static String getVideoPath(Context context, String videoUrl) {
        return getFilePath(context, videoUrl, ".mp4");
    }

    private static String getFilePath(Context context, String url, String suffix) {
        // The name is the MD5 of the whole URL, so the same URL maps to the same path, while URLs
        // differing only in their query string map to different files.
        String path = AppInfoHelper.getDownloadDir(context) + "/"
                + Md5Util.md5(url) + suffix;
        return path;
    }

    /**
     * Picks a download file name no other file uses. When nothing can be guessed from the URL or
     * headers, the base is the caller's sanitized name, or the URL's MD5 if that is empty, plus
     * the suffix generateSuffix gives for type. A guessed name shorter than 10 characters is
     * prefixed with the sanitized caller name: name "My clip" and guess "a.mp4" give
     * "My-clip_a.mp4".
     */
    public static String resolveDownloadFileName(Context context, String url, int type,
                                                 String mimetype, String contentDisposition, String name) {
        String downloadFileName = guessFileName(url, mimetype, contentDisposition);

        if (TextUtils.isEmpty(downloadFileName)) {
            if (TextUtils.isEmpty(name)) {
                downloadFileName = Md5Util.md5(url);
            } else {
                downloadFileName = sanitizeFileName(name);

            }
            downloadFileName = downloadFileName + MediaFileUtils.getInstance().generateSuffix(type);
        } else {
            if (!TextUtils.isEmpty(name)) {
                if (downloadFileName.length() < 10) {
                    downloadFileName = sanitizeFileName(name) + "_" + downloadFileName;
                }
            }
        }

        int i = 0;

        // A name counts as taken if the final file exists, its FileDownloader temp file exists, or
        // a history entry already holds it. This keeps two pending downloads with the same title
        // apart.
        File file = new File(AppInfoHelper.getDownloadDir(context), downloadFileName);
        File downloadingFile = new File(FileDownloadUtils.getTempPath(file.getAbsolutePath()));

        // Splitting at the last dot keeps the extension, so numbering goes before it: if clip.mp4
        // is taken, clip_0.mp4 is tried, then clip_1.mp4, and so on.
        String suffix = file.getName().substring(file.getName().lastIndexOf("."), file.getName().length());
        String rawFileName = file.getName().substring(0, file.getName().lastIndexOf("."));

        while (file.exists() || downloadingFile.exists() || HistoryManager.getInstance().containsBackStr(context, file.getName())) {
            file = new File(AppInfoHelper.getDownloadDir(context), rawFileName + "_" + i + suffix);
            downloadingFile = new File(FileDownloadUtils.getTempPath(file.getAbsolutePath()));
            // The while condition is only re-evaluated after i is bumped, so this inner check is
            // where the first free candidate is recorded.
            if (!file.exists() && !downloadingFile.exists() && !HistoryManager.getInstance().containsBackStr(context, file.getName())) {
                downloadFileName = file.getName();
                break;
            }
            i++;
        }

        return downloadFileName;
    }

    private static String sanitizeFileName(String name) {
        // Replaces ?, *, $, &, /, :, space, <, > and | with '-' and drops double quotes: "a/b: c?"
        // becomes "a-b--c-".
        name = name.replace("?", "-")
                .replace("*", "-")
                .replace("$", "-")
                .replace("&", "-")
                .replace("\"", "")
                .replace("/", "-")
                .replace(":", "-")
                .replace(" ", "-")
                .replace("<", "-")
                .replace(">", "-")
                .replace("|", "-");
        return name;
    }

    private static String guessFileName(String url, String mimetype, String contentDisposition) {
        // Starts from URLUtil.guessFileName. With a MIME type given, the extension stays only if
        // it maps back to that type; otherwise it is swapped for the type's registered extension
        // when one exists. "video.bin" with video/mp4 becomes "video.mp4". p > 1 leaves names
        // alone when their dot sits at index 0 or 1 or is missing.
        String downloadFileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        int p = downloadFileName.lastIndexOf('.');
        if (mimetype != null && !mimetype.isEmpty() && p > 1 && p < downloadFileName.length()) {
            MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
            String name = downloadFileName.substring(0, p);
            String extension = downloadFileName.substring(p + 1);
            String mime1 = mimeTypes.getMimeTypeFromExtension(extension);
            if (mimetype.equals(mime1)) {
                downloadFileName = name + '.' + extension;
            } else {
                String extension2 = mimeTypes.getExtensionFromMimeType(mimetype);
                if (extension2 != null && !extension2.equals(extension)) {
                    downloadFileName = name + '.' + extension2;
                }
            }
        }
        return downloadFileName;
    }

    public static String getFileExtension(String url) {
        if (TextUtils.isEmpty(url))
            return "";

        int p = url.lastIndexOf('#');
        if (p > 0) {
            url = url.substring(0, p);
        }

        p = url.lastIndexOf('?');
        if (p > 0) {
            url = url.substring(0, p);
        }

        p = url.lastIndexOf('/');
        if (p >= 0) {
            url = url.substring(p + 1);
        }

        if (!url.isEmpty() && (Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)\\%]+", url)
                || url.contains("."))) {

            int dotPos = url.lastIndexOf('.');
            if (0 <= dotPos) {
                return url.substring(dotPos + 1);
            }
        }

        return "";
    }

    public static int dpToPx(Context ctx, float dp) {
        DisplayMetrics displayMetrics = ctx.getResources()
                .getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel: 7dp at density 1.5 is 10.5,
        // plus 0.5 is 11.
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }


    public static boolean isPackageInstalled(Context c, String targetPackage) {
        // An empty package name is reported as not installed without asking the PackageManager.
        if (TextUtils.isEmpty(targetPackage)) {
            return false;
        }
        PackageManager pm = c.getPackageManager();
        try {
            // Only installed packages match, not ones removed with their data kept.
            pm.getApplicationInfo(targetPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Sends a plain-text mail intent whose subject depends on AdConfigUtils.isFbDownloadMode. It
     * is pinned to the first mail package EmailAppResolver reports, or left to the system when
     * neither is found.
     */
    public static void sendFeedbackEmail(Context ctx) {
        try {
            final Intent emailIntent = new Intent(
                    Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            String[] tos = {"contact@app.example"};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);

            if (AdConfigUtils.isFbDownloadMode(ctx)) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.fb_download_request_new_feature));
            } else {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.mail_title_request_new_feature));
            }
            if (EmailAppResolver.getInstance().isGmailAvailable(ctx)) {
                //gmail
                emailIntent.setPackage("com.google.android.gm");
            } else if (EmailAppResolver.getInstance().isEmailAppAvailable(ctx)) {
                //email.app
                emailIntent.setPackage("com.android.email");
            }
            ctx.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // The retry is unpinned and always uses the default subject; a second
            // ActivityNotFoundException is not caught and reaches the caller.
            e.printStackTrace();

            // try it again
            final Intent emailIntent = new Intent(
                    Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            String[] tos = {"contact@app.example"};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.mail_title_request_new_feature));
            ctx.startActivity(emailIntent);
        }
    }


    /**
     * Shows a toast when the Instagram package is missing. Otherwise it sends the file as
     * EXTRA_STREAM to the Facebook or Instagram package, chosen by isFbDownloadMode. Once the
     * chooser starts, a non-empty url is copied to the clipboard under the label "title".
     */
    public static void shareToInstagram(Context context, String filePath, boolean isVideo, String url) {
        if (!MediaTools.isPackageInstalled(context, "com.instagram.android")) {
            Toast.makeText(context, context.getString(R.string.not_install_instagram_tip), Toast.LENGTH_SHORT).show();
        } else {
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context such
                // as an application context.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (AdConfigUtils.isFbDownloadMode(context)) {
                    share.setPackage("com.facebook.katana");
                } else {
                    share.setPackage("com.instagram.android");
                }
                Uri uri = Uri.fromFile(new File(filePath));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                if (isVideo) {
                    share.setType("video/*");
                } else {
                    share.setType("image/*");
                }
                context.startActivity(Intent.createChooser(share, "Share"));
                if (!TextUtils.isEmpty(url)) {
                    copyToClipboard(context, "title", url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void shareFile(Context context, FileInfo file) {
        try {
            // Type 8 carries several notes and goes out as ACTION_SEND_MULTIPLE with one URI per
            // note, using its video path or image path depending on the note.
            if (file.getFileType() == 8) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sharingIntent.setType("*/*");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, file.getTitle()
                        + "\n\n" + file.getDownloadLink());
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                for (Note note : file.noteArray) {
                    if (note.isVideo()) {
                        File f = new File(note.getVideoPath(context));
                        Uri uri = Uri.fromFile(f);
                        imageUris.add(uri);
                    } else {
                        File f = new File(note.getImagePath(context));
                        Uri uri = Uri.fromFile(f);
                        imageUris.add(uri);
                    }
                }
                sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        imageUris);
                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.history_item_share)));
            } else {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                switch (file.getFileType()) {
                    case 0:
                    case 3:
                        sharingIntent.setType("image/*");
                        break;
                    case 1:
                    case 2:
                        sharingIntent.setType("video/*");
                        break;
                    case 4:
                        sharingIntent.setType("audio/*");
                        break;
                    case 5:
                        sharingIntent.setType("apk/*");
                        break;
                    default:
                        sharingIntent.setType("*/*");
                        break;
                }
                File f = new File(file.getFilePath());
                Uri uri = Uri.fromFile(f);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, file.getTitle()
                        + "\n\n" + file.getDownloadLink());

                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.history_item_share)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void launchApp(Context act, String packageName) {
        try {
            PackageManager pm = act.getPackageManager();
            // getLaunchIntentForPackage returns null for a package with no launcher entry; the
            // resulting exception is caught and nothing starts.
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String escapeSqlQuotes(String sql) {
        // Doubles each single quote so the text can sit inside a quoted SQL literal: it's becomes
        // it''s.
        String options = sql.replace("'", "''");
        return options;
    }


    public static boolean isInstagramUrl(String link) {
        // vine.co/v/ links pass as well; only the exact http and https prefixes listed match, so a
        // link without a scheme is rejected.
        return link != null && (link
                .startsWith("https://www.instagram.com/p/")
                || link.startsWith("https://instagram.com/p/")
                || link.startsWith("https://vine.co/v/")
                || link.startsWith("http://www.instagram.com/p/")
                || link.startsWith("http://instagram.com/p/")
                || link.startsWith("http://vine.co/v/"));
    }

    public static int getPlatformType(String link) {
        // -1 for null or unmatched links, 0 for Instagram post links, 1 for vine links; the
        // prefixes are the same ones isInstagramUrl accepts.
        int type = -1;
        if (link != null) {
            if (link.startsWith("https://www.instagram.com/p/")
                    || link.startsWith("https://instagram.com/p/")
                    || link.startsWith("http://www.instagram.com/p/")
                    || link.startsWith("http://instagram.com/p/")) {
                type = 0;
            } else if (link.startsWith("https://vine.co/v/")
                    || link.startsWith("http://vine.co/v/")) {
                type = 1;
            }
        }
        return type;
    }

    public static void scanMediaFile(Context context, String videoPath) {
        // Only paths MediaFileUtils classifies as video or image are broadcast to the media
        // scanner; other files are ignored.
        if (MediaFileUtils.getInstance().isVideoFile(videoPath) ||
                MediaFileUtils.getInstance().isImageFile(videoPath)) {
            try {
                File file = new File(videoPath);
                Uri uri = Uri.fromFile(file);
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                context.sendBroadcast(scanFileIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteFromGallery(Context ctx, String videoPath) {
        if (MediaFileUtils.getInstance().isVideoFile(videoPath) ||
                MediaFileUtils.getInstance().isImageFile(videoPath)) {
            // On API 19 and below, the MediaStore row whose DATA column equals the path is deleted
            // from the video or image table directly; newer versions rescan the path instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    ctx.getContentResolver().delete(MediaFileUtils.getInstance().isVideoFile(videoPath)
                                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.VideoColumns.DATA + "=?", new String[]{videoPath});

                } catch (Exception e) {
                    GaTracker.sendException(ctx, "Tools/deleteFromGallery", e, false);
                }
            } else {
                scanMediaFile(ctx, videoPath);
            }
        }
    }

    /**
     * Sends the file to the editor package only if it is installed and has a launch intent; in
     * both other cases PromoInshotActivity opens instead, and failures are reported through
     * GaTracker.
     */
    public static void editByInshot(Context context, String path, boolean isVideo) {
        try {
            boolean isInstall = isPackageInstalled(context, "com.camerasideas.instashot");
            if (isInstall) {
                // 安装
                boolean canLaunch = context.getPackageManager().getLaunchIntentForPackage("com.camerasideas.instashot")
                        != null;
                if (canLaunch) {
                    // 可以启动
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    share.setPackage("com.camerasideas.instashot");
                    Uri uri = Uri.fromFile(new File(path));
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    if (isVideo) {
                        share.setType("video/*");
                    } else {
                        share.setType("image/*");
                    }

                    context.startActivity(Intent.createChooser(share, "Share"));
                } else {
                    // 不能启动
                    Intent intent = new Intent(context, PromoInshotActivity.class);
                    context.startActivity(intent);
                }
            } else {
                // 没安装
                Intent intent = new Intent(context, PromoInshotActivity.class);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            GaTracker.sendException(context, "Utils/editByInshot", e, false);

            e.printStackTrace();
        }
    }

    public static void openVideoPreview(Context context, FileInfo fileInfo) {
        startPreview(context, fileInfo, false);
    }

    public static void openMultiPreview(Context context, FileInfo fileInfo) {
        startPreview(context, fileInfo, true);
    }

    /**
     * Both preview entry points open VideoPreActivity with the FileInfo under "fileInfo";
     * is_from_multi tells it which entry point was used.
     */
    private static void startPreview(Context context, FileInfo fileInfo, boolean isFromMulti) {
        Intent intent = new Intent(context, VideoPreActivity.class);
        intent.putExtra("fileInfo", fileInfo);
        intent.putExtra("is_from_multi", isFromMulti);
        context.startActivity(intent);
    }
}
