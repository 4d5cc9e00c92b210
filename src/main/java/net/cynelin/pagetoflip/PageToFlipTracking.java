/*
 * Sends page-view and hotspot events from the viewer to the Google Analytics tracker held by
 * Application. It can be parcelled so the listener can be passed on with its document title. Only
 * the title travels through the Parcel or Bundle; the Application is kept in a static field.
 */
package net.cynelin.pagetoflip;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

public class PageToFlipTracking implements TrackingListener {

	/**
	 * Set only by the first constructor. Instances rebuilt from a Parcel or Bundle use whatever
	 * was stored last, and events are skipped while it is null.
	 */
	static private Application sApplication;

	public static final Parcelable.Creator<PageToFlipTracking> CREATOR = new Parcelable.Creator<PageToFlipTracking>() {
		public PageToFlipTracking createFromParcel(Parcel in) {
			return new PageToFlipTracking(in);
		}
		public PageToFlipTracking[] newArray(int size) {
			return new PageToFlipTracking[size];
		}
	};

	final String mDocumentTitle;

	public PageToFlipTracking(Application application, String documentTitle){
		sApplication = application;
		mDocumentTitle = documentTitle;
	}

	public PageToFlipTracking(Parcel parcel){
		this(parcel.readBundle());
	}

	public PageToFlipTracking(Bundle bundle){
		mDocumentTitle = bundle.getString("title");
	}

	@Override
	public void onPageNumbers(int... pageNumbers) {

		String pageNumberString = "";
		// Builds a 1-based comma list; for example, pages {0, 1, 4} give "1,2,5".
		for (int i=0; i < pageNumbers.length; i++) {
			if(i > 0){
				pageNumberString+=",";
			}
			pageNumberString += pageNumbers[i]+1;
		}
		Map<String, String> event = new HitBuilders.EventBuilder()
				.setCategory("Page View")
				.setAction(pageNumberString)
				.setLabel(mDocumentTitle)
				.build();

		if(sApplication != null && sApplication.getTracker() != null) {
			sApplication.getTracker().send(event);
		}
	}

	@Override
	public void onHotspotClicked(int page, long id, String title) {

		title = TextUtils.isEmpty(title) ? "empty" : title;

		// The label joins title and page with no separator, so "Guide" and 3 give "Guide3"; an
		// empty title becomes "empty".
		Map<String, String> event = new HitBuilders.EventBuilder()
				.setCategory("Hotspot")
				.setAction(title)
				.setLabel(mDocumentTitle+page)
				.setValue(id)
				.build();

		if(sApplication != null && sApplication.getTracker() != null) {
			sApplication.getTracker().send(event);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the same Bundle that the Parcel constructor reads back.
		dest.writeBundle(toBundle());
	}

	public Bundle toBundle(){
		Bundle bundle = new Bundle();
		bundle.putString("title", mDocumentTitle);
		return bundle;
	}
}
