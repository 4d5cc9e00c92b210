/*
 * Pairs a parsed page with its search page and exposes the page's id, PDF, image and thumbnail
 * URIs, original size and hotspots. Each getter reads directly from the wrapped page on every
 * call.
 */
package net.cynelin.pagetoflip.content;

import java.util.ArrayList;

import net.cynelin.pagetoflip.content.xml.Hotspot;
import net.cynelin.pagetoflip.content.xml.Page;
import net.cynelin.pagetoflip.content.xml.SearchPage;

public class DocumentPage {
	private final Page mBasePage;
	private final SearchPage mSearchPage;

    DocumentPage(Page p, SearchPage sp) {
        mBasePage=p;
        mSearchPage = sp;
    }

    public long getId() {
		return mBasePage.id;
	}
	public String getPdfUri(){
		return mBasePage.single_page;
	}
	public String getQualityImage() {
		return mBasePage.quality;
	}
	public String getThumbnailUri() {
		return mBasePage.thumbnail;
	}
    public float getWidth() {
        return mBasePage.org_width;
    }
    public float getHeight() {
        return mBasePage.org_height;
    }
	/**
	 * Returns the page's own hotspot list, not a copy, so changes to it alter the page.
	 */
	public ArrayList<Hotspot> getHotspots() {
		return mBasePage.hotspots.hotspot;
	}
    public SearchPage getSearchPage() {
        return mSearchPage;
    }
}
