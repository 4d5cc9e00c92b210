/*
 * Shows the shopping cart, which is stored as a JSON array string in default SharedPreferences
 * under HOT_SPOT_ARTICLE_SP_KEY. Each row has a title, variants, a price and a count changer, and
 * the screen also shows the total and the tax. createContentView injects the fragment, inflates
 * the layout and calls init, which builds the header buttons and the list and then calls refresh.
 * refresh parses the stored array again and builds row views in the background before handing them
 * to the adapter. Count changes write the array back and adjust the running total in place. A
 * count of zero, remove-all and closing a dialog all lead to refresh, and buy-all passes the
 * current array to the injected ShopHandler.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.inject.Inject;

import net.cynelin.pagetoflip.hotspots.ArticleDialogFragment;
import net.cynelin.pagetoflip.hotspots.ArticleHotSpot;
import net.cynelin.pagetoflip.layout.NumberChanger;
import net.cynelin.pagetoflip.menu.OverlayContentFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesFragment extends OverlayContentFragment implements View.OnClickListener {

    @Inject
    ShopHandler mShopHandler;

	/**
	 * Replaced on each refresh; each row's listeners keep the array that row was built from.
	 */
	protected JSONArray jsonArray;
    private ImageView buyAllButton;
    private ImageView removeAllButton;
	protected TextView totalTextView;
	protected TextView taxTextView;
	/**
	 * Written by refresh's background task and by count changes on the UI thread.
	 */
	protected double total;
	protected ListView content;
    private SharedPreferences prefs;
    protected ArticlesAdapter adapter;
	
	/**
	 * Must finish before refresh() runs, because refresh uses prefs, buyAllButton, content and adapter.
	 */
	protected void init(View view) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        buyAllButton = new ImageView(getActivity());
        buyAllButton.setImageResource(Utils.getThemeResourceId(getActivity().getTheme(), R.attr.ic_buy));
        int backgroundResourceId = Utils.getThemeResourceId(getActivity().getTheme(), R.attr.custom_menu_item_selector);
        buyAllButton.setBackgroundResource(backgroundResourceId);
        buyAllButton.setOnClickListener(this);

        removeAllButton = new ImageView(getActivity());
        removeAllButton.setImageResource(Utils.getThemeResourceId(getActivity().getTheme(), R.attr.ic_menu_delete));
        removeAllButton.setBackgroundResource(Utils.getThemeResourceId(getActivity().getTheme(), R.attr.custom_menu_item_selector));
        removeAllButton.setOnClickListener(this);

        totalTextView = (TextView) view.findViewById(R.id.total);
		taxTextView = (TextView) view.findViewById(R.id.tax);

        content = (ListView) view.findViewById(R.id.list);
        adapter = new ArticlesAdapter(new ArrayList<View>());
        content.setAdapter(adapter);
        // Runs last because refresh needs prefs, buyAllButton, content and adapter already set.
        refresh();
	}

	/**
	 * Returns the sum of count times price over the rows that parse; for example, 2 x 3.50 plus 1
	 * x 10.00 gives 17.00. If the fragment is detached, it returns 0 and adds no views.
	 */
	protected double createViewArray(final JSONArray array, ArrayList<View> views) {
        final FragmentActivity activity = getActivity();
        double total = 0;
        if(activity == null) {
            return total;
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        for (int i = 0; i < array.length(); i++) {
            final int index = i;
            final JSONObject  object = array.optJSONObject(i);
            final View view = inflater.inflate(R.layout.article_item, null, false);
            String title = object.optString("title");
            int count = object.optInt("count");
            try {
                // getPrice throws NumberFormatException when the price is missing or not a number;
                // the catch below then skips the row, so the row is neither shown nor counted.
                final double price = getPrice(object);
                total += count * price;
                ((TextView)view.findViewById(R.id.title)).setText(title);
				((TextView)view.findViewById(R.id.variants)).setText(getVariantString(object));
                // The dialog gets the article as JSON; on cancel or dismiss the list is rebuilt
                // from the stored cart.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager sfm = activity.getSupportFragmentManager();
                        if(sfm != null) {
                            Bundle args = new Bundle();
                            args.putString(ArticleHotSpot.HOT_SPOT_ARTICLE_JSON_KEY, object.toString());
                            ArticleDialogFragment articleDialogFragment = (ArticleDialogFragment) Fragment.instantiate(activity, ArticleDialogFragment.class.getName(), args);
                            articleDialogFragment.show(sfm, ArticleHotSpot.HOT_SPOT_ARTICLE_DIALOG_KEY);
                            articleDialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    refresh();
                                }
                            });
                            articleDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    refresh();
                                }
                            });
                        }
                    }
                });
				((TextView)view.findViewById(R.id.price)).setText(NumberFormat.getCurrencyInstance(Locale.GERMANY).format(price));

				NumberChanger numberChanger = (NumberChanger) view.findViewById(R.id.numberChanger);
                numberChanger.init();
                numberChanger.setNumber(count);
                numberChanger.setMinMaxValue(0, Integer.MAX_VALUE);
                numberChanger.setOnNumberChangeListener(new NumberChanger.OnNumberChangeListener() {
                    @Override
                    public void onNumberChange(int newValue, int oldValue) {
                        try {
                            // A positive count is written into the row's object and the whole
                            // array is saved; zero removes the row through delete, which saves and
                            // refreshes.
                            if(newValue > 0) {
                                object.put("count", newValue);
                                array.put(index, object);
                                prefs.edit().putString(ArticleHotSpot.HOT_SPOT_ARTICLE_SP_KEY, array.toString()).apply();
                            }
                            else {
                                delete(index);
                            }
                            // Adjusts the running total by the change times the unit price without
                            // a rebuild; for example, a count going from 2 to 3 at 4.00 adds 4.00.
                            ArticlesFragment.this.total += (newValue - oldValue) * price;
                            refreshTotal();
                        } catch (JSONException e) {
                            PageToFlip.onError(e);
                            e.printStackTrace();
                        }
                    }
                });
                views.add(view);
            } catch (NumberFormatException e) {
                PageToFlip.onError(e);
                e.printStackTrace();
            }
        }
        return total;
    }

    protected void refresh() {
        try {
            // A missing key yields "[]", and text that cannot be parsed also ends up as an empty
            // cart.
            jsonArray = new JSONArray(prefs.getString(ArticleHotSpot.HOT_SPOT_ARTICLE_SP_KEY, "[]"));
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }

        // The buy-all button appears selected only when the cart has items.
        buyAllButton.setSelected(jsonArray.length() > 0);
        // Rows are inflated in doInBackground, and they are attached to the list only in
        // onPostExecute on the UI thread.
        new AsyncTask<Void, Void, ArrayList<View>>() {
            @Override
            protected ArrayList<View> doInBackground(Void... params) {
                ArrayList<View> views = new ArrayList<View>();
                total = createViewArray(jsonArray, views);
                return views;
            }

            @Override
            protected void onPostExecute(ArrayList<View> views) {
                // Clears the old row views before the adapter switches to the new list.
                content.removeAllViewsInLayout();
                adapter.setView(views);
                refreshTotal();
            }
        }.execute();
	}

    protected void refreshTotal() {
        totalTextView.setText(NumberFormat.getCurrencyInstance(Locale.GERMANY).format(total));
		// The tax is the share of a gross total that includes 19 percent: a total of 119.00 gives
		// 19.00.
		taxTextView.setText(NumberFormat.getCurrencyInstance(Locale.GERMANY).format(19 * total / 119));
    }

    @Override
    public void onClick(View v) {
        if(v == buyAllButton) {
            mShopHandler.setContext(getActivity());
            mShopHandler.setArticles(jsonArray);
            mShopHandler.pay();
        } else if(v == removeAllButton) {
            // commit writes synchronously, so the refresh that follows reads the empty cart.
            prefs.edit().putString(ArticleHotSpot.HOT_SPOT_ARTICLE_SP_KEY, "[]").commit();
            refresh();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected View[] getButtons(Context context) {
        // removeAllButton comes first, then buyAllButton.
        return new View[] { removeAllButton, buyAllButton};
    }

    @Override
    protected View createContentView(Context context, ViewGroup group) {
        ((Application)getActivity().getApplication()).inject(this);
        View view = LayoutInflater.from(context).inflate(R.layout.articles, group, false);
        init(view);
        return view;
    }

    /**
     * Copies every element except index, saves the copy and refreshes; for example, removing index
     * 1 from [a, b, c] leaves [a, c]. The rebuild gives the remaining rows listeners whose indexes
     * match the new array.
     */
    protected void delete(int index) {
		try {
			JSONArray newArray = new JSONArray();
			for (int i = 0; i < jsonArray.length(); i++) {
				if(i != index) {
					newArray.put(jsonArray.get(i));
				}
			}
			prefs.edit().putString(ArticleHotSpot.HOT_SPOT_ARTICLE_SP_KEY, newArray.toString()).apply();
			refresh();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds prebuilt row views instead of recycling them. Every row is reported as disabled, so
	 * clicks are handled by each row view's own listener and not by the list.
	 */
	public class ArticlesAdapter extends BaseAdapter {

		private ArrayList<View> views;
		
		public void setView(ArrayList<View> views) {
			this.views = views;
			// A non-empty list notifies a change; an empty or null list invalidates the data set.
			if (views != null && views.size() > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
		
		public ArticlesAdapter(ArrayList<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views == null ? 0 : views.size();
		}

		@Override
		public Object getItem(int position) {
			return views == null ? null : views.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// With no list, an empty placeholder View is returned.
			return views == null ? new View(getActivity()) : views.get(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

    /**
     * Starts from the base price and adds the price of the selected option of each attribute,
     * where selectedIndex defaults to 0 and a missing option adds nothing. For example, base
     * "10.0" plus a selected option priced 2.5 gives 12.5.
     */
    private double getPrice(JSONObject object) {
        double price = Double.valueOf(object.optString("price"));
        JSONArray attributes = object.optJSONArray("attributes");
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            JSONObject attribute = attributes.optJSONObject(i);
            if(attribute != null) {
                int selectedIndex = attribute.optInt("selectedIndex",0);
                JSONArray options = attribute.optJSONArray("option");
                JSONObject option = options.optJSONObject(selectedIndex);
                if(option != null) {
                    price = price + option.optDouble("price");
                }
            }
        }
        return price;
    }

	/**
	 * Joins "name: value" pairs with ", " and then strips the leading separator, giving for
	 * example "Size: M, Color: Red".
	 */
	private String getVariantString(JSONObject object) {
		String value = "";
		JSONArray attributes = object.optJSONArray("attributes");
		for (int i = 0; attributes != null && i < attributes.length(); i++) {
			JSONObject attribute = attributes.optJSONObject(i);
			value += ", " + attribute.optString("name") + ": ";
			int selectedIndex = attribute.optInt("selectedIndex", 0);
			JSONArray options = attribute.optJSONArray("option");
			JSONObject option = options.optJSONObject(selectedIndex);
			if (option != null) {
				value += option.optString("value");
			}
		}
		return value.replaceFirst(", ", "");
	}
}
