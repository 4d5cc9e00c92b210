/*
 * Hotspot that opens ArticleDialogFragment when tapped and hands it the hotspot's action as a JSON
 * string under HOT_SPOT_ARTICLE_JSON_KEY. HOT_SPOT_ARTICLE_SP_KEY is the shared-preferences key
 * under which that dialog stores bought articles.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.content.xml.Hotspot;

public class ArticleHotSpot extends BaseHotSpot {
  /**
   * Path suffix for this hotspot's icon, returned by getLastPathSegments.
   */
  private static final String ARTICLE_LAST_PATH_SEGMENT = "/style/images/article.png";
  public static final String HOT_SPOT_ARTICLE_DIALOG_KEY = "HOT_SPOT_ARTICLE_DIALOG_KEY";
  public static final String HOT_SPOT_ARTICLE_JSON_KEY = "HOT_SPOT_ARTICLE_JSON_KEY";
  public static final String HOT_SPOT_ARTICLE_SP_KEY = "HOT_SPOT_ARTICLE_SP_KEY";

  public ArticleHotSpot(Context context, Hotspot data) {
    super(context, data);
  }

  @Override protected String getLastPathSegments() {
    return ARTICLE_LAST_PATH_SEGMENT;
  }

  /**
   * Does nothing if the provider reference, the activity or its fragment manager is missing.
   */
  @Override public void onClick(View v) {
    FragmentActivity activity = null;
    ActivityProvider activityProvider = mActivityProvider != null ? mActivityProvider.get() : null;
    if (activityProvider != null) {
      activity = activityProvider.getActivity();
    }
    FragmentManager fragmentManager = null;
    if (activity != null) {
      fragmentManager = activity.getSupportFragmentManager();
    }
    if (fragmentManager != null) {
      Bundle bundle = new Bundle();
      // The dialog parses this string with new JSONObject, so the action's toString must produce a
      // JSON object.
      bundle.putString(HOT_SPOT_ARTICLE_JSON_KEY, mHotspot.action.toString());
      ArticleDialogFragment articleDialogFragment = (ArticleDialogFragment) Fragment.instantiate(getContext(), ArticleDialogFragment.class.getName(), bundle);
      articleDialogFragment.show(fragmentManager, HOT_SPOT_ARTICLE_DIALOG_KEY);
    }
  }
}
