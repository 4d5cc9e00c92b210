/*
 * Turns an opened MuPDF core into the data for one PDF import. It walks the pages in order and
 * does three things for each one: it renders a 120-pixel-high PNG thumbnail into the target
 * folder's img directory, records the page's original size, and joins the page's words into a
 * search entry. It also renders the first page again, 512 pixels high, as cover.png. At the end it
 * hands the cover URI, the search pages and the page list to the listener's success method,
 * together with the import callback. If there is no core, the PDF needs a password, or any
 * throwable occurs on a page, only the error method is called and the method stops.
 */
package net.cynelin.pagetoflip;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.webkit.URLUtil;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.TextWord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.cynelin.pagetoflip.content.xml.Data;
import net.cynelin.pagetoflip.content.xml.Page;
import net.cynelin.pagetoflip.content.xml.SearchPage;
import net.cynelin.pagetoflip.content.xml.SearchPages;
import net.cynelin.pagetoflip.mupdf.AbstractCoreRequest;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.ObjectUtils;

public class MuPdfToXmlParseCoreRequest extends AbstractCoreRequest {

	/**
	 * PDF path relative to mTargetFolder; it is stored unchanged as the Data's full PDF URI.
	 */
	private final String mRelativeTargetPdfUri;
	private final File mTargetFolder;
	private final OnPdfToXmlParseListener mListener;
    private final PdfImportCallback mPdfImportCallback;

    public MuPdfToXmlParseCoreRequest(String relativeTargetPdfUri, File targetFolder, OnPdfToXmlParseListener listener, PdfImportCallback pdfImportCallback) {
		this.mRelativeTargetPdfUri = relativeTargetPdfUri;
		this.mTargetFolder = targetFolder;
		this.mListener = listener;
        this.mPdfImportCallback = pdfImportCallback;
    }

    @Override
    protected void useCore(MuPDFCore core) {

        // These are declared outside the loop so that the finally block can recycle them; coverUri
        // doubles as the flag that the cover has been drawn.
        Bitmap thumbnail = null;
        Bitmap coverBitmap = null;
        String coverUri = null;

        SearchPages searchPages = new SearchPages();
        searchPages.mSearchPage = new ArrayList<SearchPage>();
        Data data = new Data();
        data.setFullPdfUri(mRelativeTargetPdfUri);
        ArrayList<Page> pageList = new ArrayList<Page>();

        // Without a core the bytes were no readable PDF.
        if (core == null) {
            mListener.onPdfToXmlParseError(new IOException("no readable PDF"), mPdfImportCallback);
            return;
        }

        if (core.needsPassword()) {
            mListener.onPdfToXmlParseError(new PasswordException("needs password"), mPdfImportCallback);
            return;
        }

        int numPages = core.countPages();
        int maxWidth;
        int maxHeight;
        // The result of mkdirs is not checked; if the folder cannot be created, the
        // FileOutputStream below throws, and the catch reports that as a parse error.
        File imgPath = new File(mTargetFolder+"/img");
        imgPath.mkdirs();
        for (int i = 0; i < numPages; i++) {

            Page page = new Page(); // object for PageList
            SearchPage searchPage = new SearchPage(); // object for SearchPages

            page.id = i;
            searchPage.id = i;

            PointF pageSize = core.getPageSize(i);
            page.org_width = pageSize.x;
            page.org_height = pageSize.y;

            FileOutputStream out = null;
            FileOutputStream coverOut = null;

            try {
                // draw thumbnail image for combination of pdf / page
                maxHeight = 120;
                // The width keeps the page's aspect ratio, e.g. a 595x842 page gives
                // (int)(120*595/842) = (int)84.8 = 84.
                maxWidth = (int) (maxHeight * pageSize.x / pageSize.y);
                // Page size and patch are the same rectangle at 0,0, so the whole page is scaled
                // into a bitmap of that size.
                thumbnail = core.drawPage(i, maxWidth, maxHeight, 0, 0, maxWidth, maxHeight);
                String thumbnailImagePath = imgPath + "/" + i + ".png";
                out = new FileOutputStream(thumbnailImagePath);
                // PNG is lossless, so Android ignores the quality value 90.
                thumbnail.compress(Bitmap.CompressFormat.PNG, 90, out);
                page.thumbnail = "img/" + i + ".png"; // path relative to the target folder

                // get text content from pdf if available and put it in the search page
                for(TextWord[] words : core.textLines(i)) {
                    for(TextWord word : words) {
                        // Each word is appended with one leading space, so words from different
                        // lines are also separated by a single space.
                        searchPage.value = searchPage.value + " " + word.w;
                    }
                }

                // create cover if coverUri is null
                if(coverUri == null) {

                    // draw cover image
                    String coverImagePath = imgPath + "/cover.png";
                    if (!URLUtil.isValidUrl(coverImagePath))
                        coverUri = "file://" + coverImagePath;
                    else
                        coverUri = coverImagePath;

                    // For the same 595x842 page the cover is (int)(512*595/842) = (int)361.8 = 361
                    // pixels wide.
                    maxHeight = 512;
                    maxWidth = (int) (maxHeight * pageSize.x / pageSize.y);
                    coverBitmap = core.drawPage(i, maxWidth, maxHeight, 0, 0, maxWidth, maxHeight);
                    coverOut = new FileOutputStream(coverImagePath);
                    coverBitmap.compress(Bitmap.CompressFormat.PNG, 90, coverOut);

                }

            } catch (Throwable t) {
                // A failure on one page fails the import; nothing more is reported.
                mListener.onPdfToXmlParseError(t, mPdfImportCallback);
                return;
            } finally {
                // The finally block also runs on the early return from the catch, so the bitmaps'
                // native memory is freed and the streams are closed before the next page is
                // rendered.
                if (thumbnail != null) {
                    thumbnail.recycle();
                }
                if (coverBitmap != null) {
                    coverBitmap.recycle();
                }
                // Close failures are only printed; they do not turn a successful page into an
                // error.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (coverOut != null) {
                    try {
                        coverOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // put objects in content-lists
            pageList.add(page);
            if(searchPages.mSearchPage != null) {
                searchPages.mSearchPage.add(searchPage);
            }
        }

        // Pages were added in index order, so pageList.get(i).id == i.
        data.setPages(pageList);

        // coverUri stays null when the document has no pages.
        mListener.onPdfToXmlParseSuccess(coverUri, searchPages, data, mPdfImportCallback);

    }

	/**
	 * This answers false for any other request, so this request is never treated as similar to
	 * one; merge is correspondingly empty.
	 */
	@Override
	protected boolean similar(AbstractCoreRequest abstractCoreRequest) {
		return false;
	}

	@Override
	protected void merge(AbstractCoreRequest abstractCoreRequest) {

	}

	/**
	 * ObjectUtils.equals treats two nulls as equal. Two requests for the same PDF and folder are
	 * unequal if their listener or callback differ.
	 */
	@Override
	public boolean equals(Object o) {
        if (!(o instanceof MuPdfToXmlParseCoreRequest)) return false;

        MuPdfToXmlParseCoreRequest that = (MuPdfToXmlParseCoreRequest) o;

		return ObjectUtils.equals(mRelativeTargetPdfUri, that.mRelativeTargetPdfUri)
                && ObjectUtils.equals(mTargetFolder, that.mTargetFolder)
                && ObjectUtils.equals(mListener, that.mListener)
                && ObjectUtils.equals(mPdfImportCallback, that.mPdfImportCallback);
    }

	/**
	 * The hash is built from the same four fields as equals, which keeps equal requests hashing
	 * alike.
	 */
	@Override
	public int hashCode() {
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder
				.append(mRelativeTargetPdfUri)
				.append(mTargetFolder)
				.append(mListener)
                .append(mPdfImportCallback);

		return hashCodeBuilder.toHashCode();
	}
}
