/*
 * Reads the sample files mobile.xml, settings.xml and search.xml with XmlLoadingTools.loadXml and
 * checks the object trees it builds: pages, tabs, hotspots with actions and polygon points,
 * settings, and search text. It also parses inline XML to show that a value that is not an
 * integer, or not a number at all, is read as zero, and that a setting without its settings
 * element is rejected. The folder path is relative, so the tests depend on being run from the
 * project root.
 */
package net.cynelin.pagetoflip.content.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Parses a sample document folder of the stand-in content server the way XmlProvider does.
 */
public class XmlLoadingToolsTest {
    /**
     * Relative to the working directory, not the classpath.
     */
    private static final String FOLDER = "stubs/content/documents/101/";

    /**
     * The try-with-resources closes the file stream even when parsing throws.
     */
    private static Object load(String file, Class<?> cls) throws Exception {
        try (InputStream in = new FileInputStream(FOLDER + file)) {
            return XmlLoadingTools.loadXml(in, cls);
        }
    }

    @Test
    public void mobileXmlGivesPagesTabAndHotspots() throws Exception {
        Data data = (Data) load("mobile.xml", Data.class);

        assertEquals("101", data.getCatalogId());
        assertEquals("pdf/catalog.pdf", data.getFullPdfUri());
        assertEquals(3, data.size());
        Page first = data.getPage(0);
        assertEquals("pages/page1.pdf", first.single_page);
        assertEquals("Welcome", first.tab.tabtext);
        // The first page has a tab; the second has none and gives null, not an empty tab.
        assertNull(data.getPage(1).tab);
        Hotspot link = first.hotspots.hotspot.get(0);
        assertEquals("Interner Link", link.action.typeAttribute);
        assertEquals(3, link.action.pageId);
        Hotspot info = data.getPage(1).hotspots.hotspot.get(1);
        assertEquals("polygon", info.form);
        assertEquals(3, info.additionalInformation.points.points.size());
        Hotspot article = data.getPage(1).hotspots.hotspot.get(2);
        // Prices are doubles, so they are compared within 0.001.
        assertEquals(1.5, article.action.attributes.attribute.get(0).option.get(1).price, 0.001);
        assertFalse(data.isTrackingEnabled());
    }

    @Test
    public void settingsAndSearchXml() throws Exception {
        Setting setting = (Setting) load("settings.xml", Setting.class);
        assertTrue(setting.isMergeEnabled());
        // showTOC names page 2, which is index 1
        assertEquals(1, setting.getTableOfContents());

        SearchPages search = (SearchPages) load("search.xml", SearchPages.class);
        assertEquals(3, search.mSearchPage.size());
        assertTrue(search.mSearchPage.get(1).value.startsWith("How to read"));
    }

    @Test
    public void badNumbersReadAsZeroAndMissingRequiredElementsFail() throws Exception {
        // xpos "10.7" is not an integer and must read as 0, while ypos "12" reads as 12. The
        // catalog's "7.5" and "x" show that bad numbers there do not stop the parse either.
        String xml = "<data><catalog><width>7.5</width><height>x</height></catalog>"
                + "<seite id=\"2\"><hotspots><hotspot><xpos>10.7</xpos><ypos>12</ypos></hotspot></hotspots></seite></data>";
        Data data = (Data) XmlLoadingTools.loadXml(new ByteArrayInputStream(xml.getBytes("UTF-8")), Data.class);
        Hotspot hotspot = data.getPage(0).hotspots.hotspot.get(0);
        assertEquals(0, hotspot.xpos);
        assertEquals(12, hotspot.ypos);
        // The id comes from the seite element's attribute "2", not from its position.
        assertEquals(2, data.getPage(0).id);

        try {
            XmlLoadingTools.loadXml(new ByteArrayInputStream("<setting/>".getBytes("UTF-8")), Setting.class);
            // An AssertionError is an Error, not an Exception, so the catch below does not swallow
            // it, and the test fails if the parse succeeds.
            throw new AssertionError("a setting without settings must not parse");
        } catch (Exception expected) {
            // the settings element is required
        }
    }
}
