/*
 * Shows an image, a video cover or a cached native ad, chosen by the FileInfo's type. The FileInfo
 * is held only in a field, not in the arguments Bundle, so setFileInfo must be called before the
 * view is created. A fragment rebuilt by the system without it finishes its activity instead.
 * Tapping a video cover opens MediaTools.openMultiPreview, and onDestroy drops the views and
 * clears Glide's memory cache.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.ads.PreviewNativeAdCache;
import com.dralavia.videodownloaderforinstagram.common.ZoomImageView;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;

import java.io.File;

public class MediaPreviewFragment extends Fragment implements View.OnClickListener {

    private ZoomImageView imagePreview;
    private ImageView videoPreview;
    private RelativeLayout videoFlag;
    private LinearLayout nativeAdLayout;
    private FileInfo fileInfo;

    /**
     * Stores the index in the arguments Bundle. The FileInfo still has to be supplied separately
     * with setFileInfo.
     */
    public static MediaPreviewFragment newInstance(int index) {

        MediaPreviewFragment fragment = new MediaPreviewFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);

        return fragment;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_multi, null);
        // With no fileInfo there is nothing to show, so the host activity, if any, is closed and
        // the bare inflated layout is returned.
        if (getActivity() == null || fileInfo == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return view;
        }
        imagePreview = view.findViewById(R.id.image_preview);
        videoPreview = view.findViewById(R.id.video_preview);
        videoFlag = view.findViewById(R.id.video_flag);
        nativeAdLayout = view.findViewById(R.id.native_ad_layout);
        switch (fileInfo.getFileType()) {
            case 0: // image
                Glide.with(this).load(fileInfo.getFilePath()).into(imagePreview);
                break;
            case 1: // video
                videoFlag.setVisibility(View.VISIBLE);
                // The cover is looked up as a local file derived from the image link. When that
                // file is absent, Glide is given the video file path instead.
                File coverFile = new File(MediaTools.getImagePath(getContext(), fileInfo.getImageLink()));
                if (coverFile.exists()) {
                    Glide.with(this).load(coverFile).into(videoPreview);
                } else {
                    Glide.with(this).load(fileInfo.getFilePath()).into(videoPreview);
                }
                // Only the video branch registers the click listener, so onClick fires only for
                // video pages.
                videoPreview.setOnClickListener(this);
                break;
            case 1000: // native ad
                PreviewNativeAdCache.getInstance().showCachedAd(getContext(), nativeAdLayout);
                break;
            default:
                break;
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_preview:
                if (fileInfo != null) {
                    MediaTools.openMultiPreview(getContext(), fileInfo);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imagePreview = null;
        videoPreview = null;
        if (nativeAdLayout != null) {
            // Removing the ad views detaches the cached native ad from this layout before the
            // reference is dropped.
            nativeAdLayout.removeAllViews();
        }
        nativeAdLayout = null;
        // Glide's memory cache is shared, so images loaded for other pages are dropped from memory
        // as well.
        Glide.get(getContext()).clearMemory();
    }
}
