package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.PageToFlipPageProvider;
import net.cynelin.pagetoflip.ProgressDialogFragment;
import net.cynelin.pagetoflip.content.xml.Hotspot;
import net.cynelin.pagetoflip.util.DecryptTask;

/**
 * Hotspot that plays a video file, inline over the hotspot area when the action's videotyp is
 * "inline", otherwise in a full screen dialog. Encrypted local files are decrypted first while a
 * progress dialog is shown.
 */
public class VideoHotSpot extends BaseHotSpot
        implements DecryptTask.OnDecryptListener, DialogInterface.OnCancelListener {
    public static final String HOT_SPOT_VIDEO_PROGRESS_DIALOG_KEY = "HOT_SPOT_VIDEO_PROGRESS_DIALOG_KEY";
    public static final String HOT_SPOT_AUTO_PLAY_KEY = "HOT_SPOT_AUTO_PLAY_KEY";

    private static final String VIDEO_LAST_PATH_SEGMENT = "/style/images/video.png";

    /**
     * Carries the decryption answers from DecryptTask's thread to the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ProgressDialogFragment mProgressDialogFragment;
    /** The encrypted file asked for; null when no decryption is pending. */
    private volatile File mOldFile;
    /** The inline player while it is shown. */
    private VideoView mVideoView;

    public VideoHotSpot(Context context, Hotspot hotspot) {
        super(context, hotspot);
    }

    @Override
    protected String getLastPathSegments() {
        return VIDEO_LAST_PATH_SEGMENT;
    }

    @Override
    public void onClick(View v) {
        // A second tap on a playing inline video stops it.
        if (mVideoView != null && mVideoView.getParent() != null) {
            stopInline();
            return;
        }
        // Still waiting for the decrypted copy.
        if (mOldFile != null) {
            return;
        }

        // Without a page provider there is no path or pass, so the url is used as given and
        // nothing is decrypted.
        PageToFlipPageProvider pageProvider = mPathProvider != null ? mPathProvider.get() : null;
        String path = pageProvider != null ? pageProvider.getPath() : null;
        byte[] passBytes = pageProvider != null ? pageProvider.getPassBytes() : null;

        String url;
        // Absolute urls are used as they are; others are relative to the document path, e.g.
        // /data/doc and media/a.mp4 give /data/doc/media/a.mp4.
        if (URLUtil.isValidUrl(mHotspot.action.url)) {
            url = mHotspot.action.url;
        } else if (path != null) {
            url = path + '/' + mHotspot.action.url;
        } else {
            url = mHotspot.action.url;
        }

        // Only local files of a document with pass bytes are decrypted; network urls are played as
        // given.
        if (passBytes != null && !URLUtil.isNetworkUrl(url)) {
            FragmentActivity activity = getActivity();
            // Without an activity no progress dialog is shown, but decryption still starts.
            if (activity != null) {
                Bundle args = new Bundle();
                args.putString(ProgressDialogFragment.PROGRESS_DIALOG_MESSAGE_KEY, mHotspot.action.title);
                mProgressDialogFragment = (ProgressDialogFragment) Fragment.instantiate(getContext(),
                        ProgressDialogFragment.class.getName(), args);
                mProgressDialogFragment.setOnCancelListener(this);
                mProgressDialogFragment.show(activity.getSupportFragmentManager(), HOT_SPOT_VIDEO_PROGRESS_DIALOG_KEY);
            }
            // Set before addListener, because onDecrypt may come at once and compares against this
            // field.
            mOldFile = new File(url);
            // The answer comes in onDecrypt, at once when the file is already decrypted.
            DecryptTask.addListener(this, mOldFile);
        } else {
            start(url);
        }
    }

    @Override
    public void onDecrypt(File oldFile, File newFile) {
        // DecryptTask reports every decrypted file, so only the requested one is taken.
        if (oldFile.equals(mOldFile)) {
            // Cleared before posting, so a later onAllDecrypt does not treat the request as still
            // pending.
            mOldFile = null;
            final String newPath = newFile.getPath();
            // Decryption runs on a worker thread, the player needs the main thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    start(newPath);
                }
            });
        }
    }

    @Override
    public void onAllDecrypt() {
        // Still pending after all files were handled: the file could not be decrypted.
        if (mOldFile != null) {
            // No player is started; only the progress dialog goes away.
            mOldFile = null;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancelled wait drops the later answer.
        mOldFile = null;
        // The dialog is already closing, so dismissProgress must not dismiss it again.
        mProgressDialogFragment = null;
    }

    private void dismissProgress() {
        if (mProgressDialogFragment != null) {
            // State loss is allowed because the post may run after the activity has saved its
            // state.
            mProgressDialogFragment.dismissAllowingStateLoss();
            mProgressDialogFragment = null;
        }
    }

    private FragmentActivity getActivity() {
        ActivityProvider activityProvider = mActivityProvider != null ? mActivityProvider.get() : null;
        return activityProvider != null ? activityProvider.getActivity() : null;
    }

    private void start(String newPath) {
        if (!URLUtil.isValidUrl(newPath)) {
            newPath = "file://" + newPath;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Inline needs the hotspot inside a FrameLayout; otherwise an inline video plays full
        // screen.
        if (POSITION_INLINE.equals(mHotspot.action.videotyp) && getParent() instanceof FrameLayout) {
            startInline(activity, newPath);
        } else {
            startFullScreen(activity, newPath);
        }
    }

    /**
     * Plays the video in the hotspot's own frame on the page; it is removed when it ends.
     */
    private void startInline(FragmentActivity activity, String url) {
        // The hotspot's layout params must be margin params, or this cast throws.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // The hotspot keeps its right and bottom edges as margins, see BaseHotSpot.setZoom.
        Rect rect = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
                layoutParams.bottomMargin);
        Bundle bundle = new Bundle();
        bundle.putString(HOT_SPOT_URL_KEY, url);
        bundle.putParcelable(HOT_SPOT_TARGET_RECT_KEY, rect);
        // Autoplay is on only for the exact text "true"; other case, other values or null leave it
        // off.
        bundle.putBoolean(HOT_SPOT_AUTO_PLAY_KEY, "true".equals(mHotspot.action.autoplay));

        // Kept in the field so a second tap finds the player and stops it.
        mVideoView = new VideoHolder(activity, (FrameLayout) getParent(), bundle).show();
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopInline();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("VideoHotSpot", "inline video failed: " + what + "/" + extra);
                stopInline();
                // Returning true keeps VideoView from showing its own error dialog.
                return true;
            }
        });
    }

    private void stopInline() {
        // The field is cleared first, so a second call, from completion and error both, does
        // nothing.
        VideoView videoView = mVideoView;
        mVideoView = null;
        if (videoView != null) {
            videoView.stopPlayback();
            ViewParent parent = videoView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(videoView);
            }
        }
    }

    /**
     * Plays the video in a full screen dialog with a media controller; the dialog closes when the
     * video ends or fails, or on back.
     */
    private void startFullScreen(FragmentActivity activity, String url) {
        final TouchChangedDialog dialog = new TouchChangedDialog(activity,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The black frame centres the video at its own size over the full screen.
        FrameLayout container = new FrameLayout(dialog.getContext());
        container.setBackgroundColor(Color.BLACK);
        final VideoView videoView = new VideoView(dialog.getContext());
        container.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(container);
        if (!TextUtils.isEmpty(mHotspot.action.title)) {
            videoView.setContentDescription(mHotspot.action.title);
        }

        final MediaController mediaController = new MediaController(dialog.getContext());
        videoView.setMediaController(mediaController);
        dialog.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The dialog releases the player when it goes away.
                dialog.setMediaPlayer(mp);
                // The controller is shown once the player is prepared, so it appears with the
                // video.
                mediaController.show();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dialog.dismiss();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("VideoHotSpot", "video failed: " + what + "/" + extra);
                dialog.dismiss();
                // Returning true keeps VideoView's own error dialog from appearing; this dialog is
                // closed instead.
                return true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mediaController.hide();
                // End, error and back all pass here, so playback always stops with the dialog.
                videoView.stopPlayback();
            }
        });
        videoView.setVideoURI(Uri.parse(url));
        // Shown before start so the VideoView is attached; a start before preparation is
        // remembered by VideoView and playback begins once prepared.
        dialog.show();
        videoView.start();
    }
}
