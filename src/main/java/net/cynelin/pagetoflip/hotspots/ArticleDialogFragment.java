/*
 * Shows one article from a hotspot's action JSON in a dialog, with its title, article number,
 * description, price and one spinner per attribute. The JSON arrives as a string argument and is
 * parsed once into mAction. Each spinner selection writes that attribute's selectedIndex back into
 * mAction, and refreshPrice recomputes the price from those indexes. The buy button appends the
 * edited mAction to a JSON array in the default shared preferences and closes the dialog. Dismiss
 * and cancel events are passed on to listeners set from outside.
 */
package net.cynelin.pagetoflip.hotspots;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.Utils;
import net.cynelin.pagetoflip.viewer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDialogFragment extends DialogFragment
    implements AdapterView.OnItemSelectedListener, View.OnClickListener {
  /**
   * Set before the first refreshPrice call, which writes the formatted total into it.
   */
  TextView mPriceView;
  /**
   * Parsed action; spinner selections edit it in place, and save stores it as it stands at that
   * moment.
   */
  JSONObject mAction;
  /**
   * Optional; when set, it is called after the fragment's own dismiss handling.
   */
  DialogInterface.OnDismissListener mDismissListener;

  DialogInterface.OnCancelListener mCancelListener;
  SharedPreferences mPrefs;

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The dialog is returned even when a step below throws; the exception is reported and the
    // dialog may then have no content.
    Dialog rv = new Dialog(getActivity());
    try {
      Bundle args = getArguments();
      // Throws if the argument is missing or is not a JSON object, which the catch below handles.
      mAction = new JSONObject(args.getString(ArticleHotSpot.HOT_SPOT_ARTICLE_JSON_KEY));

      rv.requestWindowFeature(Window.FEATURE_NO_TITLE);
      Window window = rv.getWindow();
      window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
      // A resource boolean picks between a full-screen window and a fixed window of 600 by 400 dp.
      boolean full = getResources().getBoolean(R.bool.full_screen_article_dialog);
      if (full) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      } else {
        window.setLayout(Utils.dipToPx(getActivity(), 600), Utils.dipToPx(getActivity(), 400));
      }
      rv.setCancelable(true);
      rv.setCanceledOnTouchOutside(true);
      // The fragment itself listens, so its onDismiss and onCancel below run and forward to the
      // outside listeners.
      rv.setOnDismissListener(this);
      rv.setOnCancelListener(this);
      Context applicationContext = getActivity().getApplicationContext();

      mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);

      LayoutInflater inflater = getActivity().getLayoutInflater();
      // Passing the decor view with attachToRoot false lets the layout's root parameters resolve
      // without attaching the view yet; setContentView attaches it at the end.
      View layout = inflater.inflate(R.layout.article_dialog, (ViewGroup) window.getDecorView(), false);

      View buy = layout.findViewById(R.id.buy);
      buy.setSelected(true);
      buy.setOnClickListener(this);

      View close = layout.findViewById(R.id.close);
      close.setOnClickListener(this);

      mPriceView = (TextView) layout.findViewById(R.id.price);

      TextView titleTextView = (TextView) layout.findViewById(R.id.title);
      titleTextView.setText(mAction.optString("title"));

      TextView articleNrTextView = (TextView) layout.findViewById(R.id.article_nr);
      articleNrTextView.setText(applicationContext.getString(R.string.viewer_hotspots_article_dialog_article_nr_s, mAction.optString("articleID")));

      TextView descriptionTextView = (TextView) layout.findViewById(R.id.description);
      descriptionTextView.setText(mAction.optString("description"));

      // Runs before any spinner exists and relies only on the selectedIndex values stored in the
      // JSON, so mPriceView must already be found.
      refreshPrice();

      LinearLayout variantsContainer = (LinearLayout) layout.findViewById(R.id.variants_container);
      JSONArray attributes = mAction.optJSONArray("attributes");
      // A null attribute is skipped but keeps its index, so each spinner tag still matches its
      // position in the JSON array.
      for (int i = 0; attributes != null && i < attributes.length(); i++) {
        JSONObject attribute = attributes.optJSONObject(i);
        if (attribute != null) {
          int selectedIndex = attribute.optInt("selectedIndex", 0);
          String title = attribute.optString("name");
          JSONArray jsonOptions = attribute.optJSONArray("option");
          View box = LayoutInflater.from(getActivity()).inflate(R.layout.article_variant_spinner, variantsContainer, false);
          TextView label = (TextView) box.findViewById(R.id.title);
          label.setText(title + ":");
          Spinner spinner = (Spinner) box.findViewById(R.id.spinner);
          // onItemSelected uses the attribute's array index, stored as the tag, to find which
          // attribute to update.
          spinner.setTag(i);
          spinner.setAdapter(new ArticleVariantSpinnerAdapter(getActivity(), jsonOptions));
          spinner.setOnItemSelectedListener(this);
          spinner.setSelection(selectedIndex);
          variantsContainer.addView(box);
        }
      }
      // Reached only when every step above succeeded.
      rv.setContentView(layout);
    } catch (Exception e) {
      e.printStackTrace();
      PageToFlip.onError(e);
    }
    return rv;
  }

  /**
   * Adds the base price to the price of each attribute's selected option and formats the sum as
   * currency in the German locale. For example, a base of 10 with selected options priced 2.5 and
   * 0 gives 12.5, shown as "12,50 €".
   */
  private void refreshPrice() {
    // A missing or empty "price" counts as 0, so that the chosen variants' prices make the price.
    double ret = mAction.optDouble("price", 0);
    JSONArray attributes = mAction.optJSONArray("attributes");
    for (int i = 0; attributes != null && i < attributes.length(); i++) {
      JSONObject attribute = attributes.optJSONObject(i);
      if (attribute != null) {
        // Reflects the latest spinner choice, because onItemSelected writes it back before calling
        // this method.
        int selectedIndex = attribute.optInt("selectedIndex", 0);
        JSONArray jsonOptions = attribute.optJSONArray("option");
        JSONObject jsonOption = jsonOptions.optJSONObject(selectedIndex);
        if (jsonOption != null) {
          ret += jsonOption.optDouble("price");
        }
      }
    }
    mPriceView.setText(NumberFormat.getCurrencyInstance(Locale.GERMANY).format(ret));
  }

  /**
   * The fragment's own handling runs first, then the outside listener.
   */
  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (mDismissListener != null) {
      mDismissListener.onDismiss(dialog);
    }
  }

  @Override public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    if (mCancelListener != null) {
      mCancelListener.onCancel(dialog);
    }
  }

  public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
    this.mDismissListener = onDismissListener;
  }

  public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
    this.mCancelListener = onCancelListener;
  }

  /**
   * Stores the chosen position in the attribute whose index is the spinner's tag, then recomputes
   * the price so the shown total follows every change.
   */
  @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    Object tag = parent.getTag();
    if (tag instanceof Integer) {
      JSONArray attributes = mAction.optJSONArray("attributes");
      JSONObject attribute = attributes.optJSONObject((Integer) tag);
      try {
        attribute.put("selectedIndex", position);
      } catch (JSONException e) {
        e.printStackTrace();
        PageToFlip.onError(e);
      }
    }
    refreshPrice();
  }

  @Override public void onNothingSelected(AdapterView<?> parent) {
  }

  /**
   * Buy stores the article and closes the dialog; close only closes it.
   */
  @Override public void onClick(View view) {
    if (view.getId() == R.id.buy) {
      save();
    } else if (view.getId() == R.id.close) {
      close();
    }
  }

  private void close() {
    // Dismissing while allowing state loss avoids a failure when the activity has already saved
    // its state.
    dismissAllowingStateLoss();
  }

  /**
   * Reads the stored array of bought articles, defaulting to "[]" and starting a new array if the
   * stored text does not parse. It appends mAction with its current selections, so buying the same
   * article twice stores two entries. The write is applied asynchronously before the dialog
   * closes.
   */
  private void save() {
    String jsonArrayStr = mPrefs.getString(ArticleHotSpot.HOT_SPOT_ARTICLE_SP_KEY, "[]");
    JSONArray jsonArray;
    try {
      jsonArray = new JSONArray(jsonArrayStr);
    } catch (Exception e) {
      jsonArray = new JSONArray();
    }

    try {
      jsonArray.put(mAction);
    } catch (Exception e) {
      e.printStackTrace();
    }
    mPrefs.edit().putString(ArticleHotSpot.HOT_SPOT_ARTICLE_SP_KEY, jsonArray.toString()).apply();
    dismissAllowingStateLoss();
  }
}
