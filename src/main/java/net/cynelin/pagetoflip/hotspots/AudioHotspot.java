/*
 * A tap builds the audio path from the action URL, using it as given when it is a valid URL or
 * joining it to the page provider's path otherwise. It then blocks further taps through mClicked.
 * Without pass bytes the path plays at once. With pass bytes, a progress dialog is shown and
 * DecryptTask is asked to decrypt the file, and onDecrypt plays the result only if it matches
 * mOldFile. start turns a plain path into a file URL and chooses inline or external playback.
 * mClicked is cleared when playback is handed to another app or when inline playback completes.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import java.io.File;
import java.util.List;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.PageToFlipPageProvider;
import net.cynelin.pagetoflip.ProgressDialogFragment;
import net.cynelin.pagetoflip.content.xml.Hotspot;
import net.cynelin.pagetoflip.util.DecryptTask;

/**
 * Hotspot that plays audio inline, or hands it on to an app that plays it. Encrypted files are
 * decrypted first while a progress dialog is shown.
 */
public class AudioHotspot extends BaseHotSpot
    implements DialogInterface.OnCancelListener, DecryptTask.OnDecryptListener,
               MediaPlayer.OnCompletionListener {
  public static final String HOT_SPOT_AUDIO_DIALOG_KEY = "HOT_SPOT_AUDIO_DIALOG_KEY";
  public static final String HOT_SPOT_AUDIO_PROGRESS_DIALOG_KEY = "HOT_SPOT_AUDIO_PROGRESS_DIALOG_KEY";
  public static final String HOT_SPOT_AUTO_PLAY_KEY = "HOT_SPOT_AUTO_PLAY_KEY";
  private static final String AUDIO_LAST_PATH_SEGMENT = "/style/images/audio.png";

  private ProgressDialogFragment mProgressDialogFragment;
  /**
   * The source file this hotspot asked to decrypt, used to pick out its own result in onDecrypt.
   */
  private File mOldFile;
  /**
   * True from a tap until playback ends or is handed off, so repeated taps do nothing in the
   * meantime.
   */
  private boolean mClicked;
  private File mNewFile;

  public AudioHotspot(Context context, Hotspot data) {
    super(context, data);
  }

  @Override protected String getLastPathSegments() {
    return AUDIO_LAST_PATH_SEGMENT;
  }

  @Override public void onClick(View v) {
    if (!mClicked) {
      mClicked = true;

      PageToFlipPageProvider pageProvider = mPathProvider != null ? mPathProvider.get() : null;
      String path = pageProvider != null ? pageProvider.getPath() : null;
      byte[] passBytes = pageProvider != null ? pageProvider.getPassBytes() : null;

      String child;
      // For example, a URL of "audio/a.mp3" with a page path of "/book" becomes
      // "/book/audio/a.mp3". With no valid URL and no path, the file path is empty.
      if (URLUtil.isValidUrl(mHotspot.action.url)) {
        child = mHotspot.action.url;
      } else if (path != null) {
        child = path + '/' + mHotspot.action.url;
      } else {
        child = "";
      }
      mOldFile = new File(child);

      FragmentActivity activity = null;
      ActivityProvider activityProvider = mActivityProvider != null ? mActivityProvider.get() : null;
      if (activityProvider != null) {
        activity = activityProvider.getActivity();
      }

      FragmentManager fragmentManager = null;
      if (activity != null) {
        fragmentManager = activity.getSupportFragmentManager();
      }

      if (passBytes == null) {
        mNewFile = mOldFile;
        start(child);
      } else {
        // Without a fragment manager no dialog appears, but decryption is still requested below.
        if (fragmentManager != null) {
          Bundle bundle = new Bundle();
          bundle.putString(ProgressDialogFragment.PROGRESS_DIALOG_MESSAGE_KEY, mHotspot.action.title);
          bundle.putString(HOT_SPOT_DESCRIPTION_KEY, mHotspot.action.description);
          mProgressDialogFragment = (ProgressDialogFragment) Fragment.instantiate(getContext(), ProgressDialogFragment.class.getName(), bundle);
          mProgressDialogFragment.setOnCancelListener(this);
          mProgressDialogFragment.show(fragmentManager, HOT_SPOT_AUDIO_PROGRESS_DIALOG_KEY);
        }
        DecryptTask.addListener(this, new File(child));
      }
    }
  }

  @Override public void onCancel(DialogInterface dialog) {

  }

  @Override public void onDecrypt(File oldFile, File newFile) {
    // File.equals compares paths, so decrypt results for other files are ignored.
    if (mOldFile.equals(oldFile)) {
      if (mProgressDialogFragment != null) {
        mProgressDialogFragment.dismissAllowingStateLoss();
      }
      start(newFile.getPath());
    }
  }

  private void start(String newPath) {
    if (!URLUtil.isValidUrl(newPath)) {
      newPath = "file:///" + newPath;
    }
    // Only the value "inline" plays in place; any other audiotyp goes to startExternal.
    if (POSITION_INLINE.equals(mHotspot.action.audiotyp)) {
      startInline(newPath);
    } else {
      startExternal(newPath);
    }
  }

  @Override public void onAllDecrypt() {

  }

  /**
   * Hands the file on to an app that plays audio, outside the page; nothing reports its end, so
   * the hotspot takes taps again at once.
   */
  private void startExternal(String newPath) {
    mClicked = false;
    FragmentActivity activity = null;
    ActivityProvider activityProvider = mActivityProvider != null ? mActivityProvider.get() : null;
    if (activityProvider != null) {
      activity = activityProvider.getActivity();
    }
    if (activity != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      Uri uri = Uri.parse(newPath);
      // Network URLs go to the player app as they are.
      if (!URLUtil.isNetworkUrl(newPath)) {
        // A local file reaches the other app through the app's file provider.
        uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", new File(uri.getPath()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      intent.setDataAndType(uri, "audio/*");
      // The activity is started only if some app resolves the intent, which avoids
      // ActivityNotFoundException. Taps are already enabled again either way.
      List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
      if (list != null && list.size() > 0) {
        activity.startActivity(intent);
      }
    }
  }

  private void startInline(String newPath) {
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
    Rect rect = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
    FragmentActivity activity = null;
    ActivityProvider activityProvider = mActivityProvider != null ? mActivityProvider.get() : null;
    if (activityProvider != null) {
      activity = activityProvider.getActivity();
    }
    if (activity != null) {
      Bundle bundle = new Bundle();
      bundle.putString(HOT_SPOT_URL_KEY, newPath);

      // Only the exact string "true" turns autoplay on.
      bundle.putBoolean(HOT_SPOT_AUTO_PLAY_KEY, "true".equals(mHotspot.action.autoplay));
      bundle.putParcelable(HOT_SPOT_TARGET_RECT_KEY, rect);
      AudioHolder audioHolder = new AudioHolder(activity, (FrameLayout) getParent(), bundle, this);
      audioHolder.show();
    }
  }

  /**
   * AudioHolder calls this after inline playback ends and its view is removed, which lets the
   * hotspot take taps again.
   */
  @Override public void onCompletion(MediaPlayer mp) {
    mClicked = false;
  }
}
