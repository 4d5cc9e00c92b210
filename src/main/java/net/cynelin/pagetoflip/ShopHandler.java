/*
 * Holds a context and a JSON array of articles set through setters; pay only logs each article,
 * one entry per item, at error level under the tag pay.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;

public class ShopHandler {

	Context context;
	JSONArray articles;
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setArticles(JSONArray articles) {
		this.articles = articles;
	}
	
	public void pay() {
		for(int i = 0; i < articles.length(); i++) {
			Log.e("pay", "item: " + articles.optJSONObject(i));
		}
	}

	
}
