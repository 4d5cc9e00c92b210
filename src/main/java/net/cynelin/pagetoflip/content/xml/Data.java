/*
 * Root of a parsed data document: one catalog, an optional release and the inline seite elements
 * as pages in document order. The accessors read through to these nested objects, and
 * isTrackingEnabled compares the release's tracking attribute with one fixed string. getSize sums
 * 20, the catalog, the release and every page.
 */
package net.cynelin.pagetoflip.content.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "data", strict = false)
public class Data
{
    /**
     * Required, so a document without a catalog element fails to parse.
     */
    @Element
    Catalog catalog = new Catalog();

    @Element(required = false)
    Release release = new Release();

    @ElementList(inline = true, name = "seite", required = false)
    ArrayList<Page> pages = new ArrayList<Page>();

    public int size()
    {
        return pages.size();
    }

    /**
     * The index is zero-based; a value outside 0 to size() - 1 makes the list throw
     * IndexOutOfBoundsException.
     */
    public Page getPage(final int nr)
    {
        return pages.get(nr);
    }

    public String getCatalogId()
    {
        return catalog.id;
    }

    public String getReleaseId()
    {
        return release.id;
    }

    /**
     * equals is called on the literal, so a null tracking value gives false instead of throwing.
     */
    public boolean isTrackingEnabled()
    {
        return "page2flip Tracking".equals(release.tracking);
    }

    public String getFullPdfUri()
    {
        return catalog.pdf;
    }

    public String getPdfAccessKey()
    {
        return catalog.pdfAccessKey;
    }

    public void setFullPdfUri(final String fullPdfUri)
    {
        catalog.pdf = fullPdfUri;
    }

    public ArrayList<Page> getPages()
    {
        return pages;
    }

    /**
     * Replaces the list reference itself, so later calls work on the list passed in.
     */
    public void setPages(final ArrayList<Page> pages)
    {
        this.pages = pages;
    }

    public int getSize()
    {
        int size = 0;

        size += 20 + catalog.getSize();
        size += release.getSize();
        for(Page page : pages)
        {
            size += page.getSize();
        }

        return size;
    }
}
