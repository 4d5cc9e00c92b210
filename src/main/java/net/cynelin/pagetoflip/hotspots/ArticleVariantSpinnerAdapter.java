/*
 * Adapter for one article attribute's spinner, backed by a JSON array of option objects. Each row
 * shows the option's "value" in black, and when the option has a "color" that parses, a circle
 * drawable tinted with that color appears to the left of the text.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.Utils;
import net.cynelin.pagetoflip.viewer.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleVariantSpinnerAdapter extends BaseAdapter {
  private final JSONArray mOptions;
  private final Context mContext;

  public ArticleVariantSpinnerAdapter(Context ctx, JSONArray options) {
    // Only the application context is kept, so the adapter holds no reference to the activity.
    mContext = ctx.getApplicationContext();
    mOptions = options;
  }

  @Override public int getCount() {
    return mOptions.length();
  }

  @Override public Object getItem(int position) {
    return mOptions.optJSONObject(position);
  }

  @Override public long getItemId(int position) {
    // The id is the position, the same number the dialog stores as selectedIndex.
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View rv = convertView;
    if (rv == null) {
      // Only getView is overridden, so BaseAdapter's getDropDownView reuses it, and the closed
      // spinner and its open list share this dropdown-item layout.
      rv = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }
    JSONObject option = mOptions.optJSONObject(position);
    String color = option.optString("color");
    TextView textView = (TextView) rv;
    // A recycled row drops the circle of the option it showed before.
    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    if (!TextUtils.isEmpty(color)) {
      try {
        // Accepts forms such as "#RRGGBB", "#AARRGGBB" or a color name; anything else throws
        // IllegalArgumentException, which is reported, and the row shows text only.
        int c = Color.parseColor(color);
        Drawable d = mContext.getResources().getDrawable(R.drawable.article_color_circle);
        // MULTIPLY tints the circle drawable with the parsed color.
        d.setColorFilter(c, PorterDuff.Mode.MULTIPLY);
        textView.setCompoundDrawablePadding(Utils.dipToPx(mContext, 10));
        textView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
        PageToFlip.onError(e);
      }
    }
    // The text color is set on every call, so it does not depend on the theme of the recycled
    // view.
    textView.setTextColor(Color.BLACK);
    textView.setText(option.optString("value"));

    return rv;
  }
}
