/*
 * Stand-in for MuPDFCore of the MuPDF android demo (MuPDF is a native renderer, not served): opens a
 * PDF held in memory and answers page count, page size, rendering of a page patch into a Bitmap,
 * the words of a page with their boxes and the password check, all through Apache PDFBox.
 */
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore {

    private PDDocument mDocument;
    private PDFRenderer mRenderer;
    private boolean mNeedsPassword;

    /**
     * Opens the PDF in buffer; throws if it is no readable PDF. A PDF locked by a user password
     * opens too, but reports needsPassword() and has no pages.
     */
    public MuPDFCore(byte[] buffer) throws Exception {
        if (buffer == null) {
            throw new IOException("Cannot open buffer: no data");
        }
        try {
            mDocument = PDDocument.load(buffer);
            mRenderer = new PDFRenderer(mDocument);
        } catch (InvalidPasswordException e) {
            mNeedsPassword = true;
        }
    }

    public synchronized int countPages() {
        return mDocument == null ? 0 : mDocument.getNumberOfPages();
    }

    public synchronized boolean needsPassword() {
        return mNeedsPassword;
    }

    /**
     * Size of the page in points as shown, i.e. its crop box turned by the page rotation.
     */
    public synchronized PointF getPageSize(int page) {
        final PDPage pdPage = openDocument().getPage(page);
        final PDRectangle box = pdPage.getCropBox();
        final boolean turned = pdPage.getRotation() % 180 != 0;
        return new PointF(turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
    }

    /**
     * Renders the page scaled to pageW x pageH pixels and returns the patch of patchW x patchH
     * pixels at (patchX, patchY) of that image, on white.
     */
    public synchronized Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        final PointF size = getPageSize(page);
        final BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, patchW, patchH);
            graphics.translate(-patchX, -patchY);
            mRenderer.renderPageToGraphics(page, graphics, pageW / size.x, pageH / size.y);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        // TYPE_INT_ARGB holds the same non-premultiplied ARGB ints as android colours.
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
        return bitmap;
    }

    /**
     * The words of the page in reading order, one array per text line.
     */
    public synchronized TextWord[][] textLines(int page) {
        openDocument();
        try {
            final WordCollector collector = new WordCollector();
            collector.setSortByPosition(true);
            collector.setStartPage(page + 1);
            collector.setEndPage(page + 1);
            collector.writeText(mDocument, new StringWriter());
            return collector.getLines();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void onDestroy() {
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mDocument = null;
            mRenderer = null;
        }
    }

    private PDDocument openDocument() {
        if (mDocument == null) {
            throw new IllegalStateException(mNeedsPassword ? "document needs a password" : "document closed");
        }
        return mDocument;
    }

    /**
     * Gathers the words PDFTextStripper writes, split at white space, into lines.
     */
    private static class WordCollector extends PDFTextStripper {

        private final List<TextWord[]> mLines = new ArrayList<TextWord[]>();
        private final List<TextWord> mLine = new ArrayList<TextWord>();

        WordCollector() throws IOException {
            super();
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) {
            TextWord word = null;
            for (TextPosition position : textPositions) {
                final String unicode = position.getUnicode();
                if (unicode == null || unicode.trim().isEmpty()) {
                    word = null;
                } else {
                    if (word == null) {
                        word = new TextWord();
                        mLine.add(word);
                    }
                    final float x = position.getXDirAdj();
                    final float baseline = position.getYDirAdj();
                    word.add(unicode, x, baseline - position.getHeightDir(), x + position.getWidthDirAdj(), baseline);
                }
            }
        }

        @Override
        protected void writeLineSeparator() {
            endLine();
        }

        private void endLine() {
            if (!mLine.isEmpty()) {
                mLines.add(mLine.toArray(new TextWord[mLine.size()]));
                mLine.clear();
            }
        }

        TextWord[][] getLines() {
            endLine();
            return mLines.toArray(new TextWord[mLines.size()][]);
        }
    }
}
