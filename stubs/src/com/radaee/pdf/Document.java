/*
 * Stand-in for Document of the Radaee PDF SDK (a licensed renderer, not served), with the page
 * drawing the app's wrapper adds: opens a PDF held in memory and answers page count, page size and
 * rendering of a page patch into a Bitmap through Apache PDFBox.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.UncheckedIOException;

public class Document {

    private PDDocument mDocument;
    private PDFRenderer mRenderer;

    /**
     * Opens the PDF in data; returns 0 when open, -1 when the password is wrong or missing, -3
     * when the data is no readable PDF.
     */
    public int OpenMem(byte[] data, String password) {
        Close();
        try {
            mDocument = PDDocument.load(data, password == null ? "" : password);
            mRenderer = new PDFRenderer(mDocument);
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -3;
        }
    }

    public void Close() {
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

    public int GetPageCount() {
        return mDocument == null ? 0 : mDocument.getNumberOfPages();
    }

    public float GetPageWidth(int page) {
        return isTurned(page) ? box(page).getHeight() : box(page).getWidth();
    }

    public float GetPageHeight(int page) {
        return isTurned(page) ? box(page).getWidth() : box(page).getHeight();
    }

    /**
     * Renders the page scaled to w x h pixels and returns the patch of patchW x patchH pixels at
     * (x, y) of that image, on white.
     */
    public Bitmap drawPage(int page, int w, int h, int x, int y, int patchW, int patchH) {
        final BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, patchW, patchH);
            graphics.translate(-x, -y);
            mRenderer.renderPageToGraphics(page, graphics, w / GetPageWidth(page), h / GetPageHeight(page));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        final Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0, patchW, 0, 0, patchW, patchH);
        return bitmap;
    }

    private PDPage pdPage(int page) {
        if (mDocument == null) {
            throw new IllegalStateException("no document open");
        }
        return mDocument.getPage(page);
    }

    private PDRectangle box(int page) {
        return pdPage(page).getCropBox();
    }

    private boolean isTurned(int page) {
        return pdPage(page).getRotation() % 180 != 0;
    }
}
