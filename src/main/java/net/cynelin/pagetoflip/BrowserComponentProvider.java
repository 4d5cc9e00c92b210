/*
 * Builds the browser screen's grid layout and its item adapter. The category and document item
 * layouts can be overridden with resource ids stored in the arguments under CATEGORY_ITEM and
 * DOCUMENT_ITEM.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BrowserComponentProvider {

	public static final String CATEGORY_ITEM = "CATEGORY_ITEM";
	public static final String DOCUMENT_ITEM = "DOCUMENT_ITEM";

	public View createInnerView(LayoutInflater inflater, ViewGroup container, long categoryId) {
		// attachToRoot is false, so the caller decides where the view is added.
		return inflater.inflate(R.layout.gritview_layout, container, false);
	}

	public CategoryDocumentAdapter createAdapter(Context context, long categoryId, Bundle args) {
		int documentItemLayoutResource;
		int categoryItemLayoutResource;

		// A null bundle or a missing key falls back to the default item layout.
		if (args != null) {
			categoryItemLayoutResource = args.getInt(CATEGORY_ITEM, R.layout.category_browser_item);
		} else {
			categoryItemLayoutResource = R.layout.category_browser_item;
		}
		if (args != null) {
			documentItemLayoutResource = args.getInt(DOCUMENT_ITEM, R.layout.document_browser_item);
		} else {
			documentItemLayoutResource = R.layout.document_browser_item;
		}
		return new CategoryDocumentAdapter(context, categoryItemLayoutResource, documentItemLayoutResource);
	}
}
