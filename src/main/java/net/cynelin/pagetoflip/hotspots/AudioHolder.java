/*
 * Places an AudioView inside a new FrameLayout over the page at the rectangle given in the bundle,
 * and starts playback as soon as the audio is prepared. show reads the rectangle, URL and autoplay
 * flag from the bundle, adds the frame, then calls startAudioView, which parses mUrl, so show must
 * set mUrl first. When playback completes, the player is stopped, its frame is removed from the
 * parent and the caller's completion listener is told.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import net.cynelin.pagetoflip.IdGenerator;

/**
 * Holds a AudioView inside a FrameLayout
 */
public class AudioHolder {

  private final FragmentActivity mActivity;
  private final FrameLayout mParent;
  private final Bundle mBundle;
  /**
   * Called after the frame is removed, so the owner knows playback has ended.
   */
  private final MediaPlayer.OnCompletionListener mCompletionListener;
  private String mUrl;
  private boolean mAutoplay;

  public AudioHolder(FragmentActivity activity, FrameLayout parent, Bundle bundle, MediaPlayer.OnCompletionListener completionListener) {
    mActivity = activity;
    mParent = parent;
    mBundle = bundle;
    mCompletionListener = completionListener;
  }

  protected void startAudioView(final AudioView audioView) {
    audioView.setAudioURI(Uri.parse(mUrl));
    audioView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override public void onCompletion(MediaPlayer mp) {
        // The finished player is released and its container goes, so that the next play adds the
        // only one.
        audioView.stopPlayback();
        mParent.removeView((View) audioView.getParent());
        mCompletionListener.onCompletion(mp);
      }
    });


    // Builds the media controller with the activity's theme from getThemeId, so the controls are
    // styled like the activity.
    Context context = new ContextThemeWrapper(mActivity, getThemeId());

    MediaController mediaController = new MediaController(context);
    audioView.setMediaController(mediaController);
    mediaController.setMediaPlayer(audioView);
    audioView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("onError", "url: " + mUrl + " extra: " + extra + " what: " + what);
        // Errors are only logged, together with the URL and the error codes.
        return false;
      }
    });
    audioView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as the player is prepared.
        audioView.start();
      }
    });
  }

  /**
   * Returns the activity's own theme or, if it has none, the application's theme. It returns 0 if
   * both are unset or if the activity lookup fails.
   */
  private int getThemeId() {
    int themeId = 0;
    try {
      ActivityInfo info = mActivity.getPackageManager().getActivityInfo(mActivity.getComponentName(), 0);
      themeId = info.theme;
      if (themeId == 0) {
        themeId = mActivity.getApplicationInfo().theme;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return themeId;
  }

  public void show() {
    Rect rect = mBundle.getParcelable(BaseHotSpot.HOT_SPOT_TARGET_RECT_KEY);
    mUrl = mBundle.getString(BaseHotSpot.HOT_SPOT_URL_KEY);
    mAutoplay = mBundle.getBoolean(AudioHotspot.HOT_SPOT_AUTO_PLAY_KEY);

    FrameLayout frameLayout = new FrameLayout(mActivity);
    // The frame's size and its margins are both taken from the bundle's rectangle.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
    layoutParams.setMargins(rect.left, rect.top, rect.right, rect.bottom);
    frameLayout.setLayoutParams(layoutParams);
    // A generated id gives the frame a view id unique within the parent.
    frameLayout.setId(IdGenerator.generateViewId());
    mParent.addView(frameLayout);

    AudioView audioView = new AudioView(mActivity);
    startAudioView(audioView);
    frameLayout.addView(audioView);
  }
}
