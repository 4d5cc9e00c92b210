package net.cynelin.pagetoflip.mobi;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Size of the whole rendered page and the part of it to extract, in pixels.
 */
public class PdfSizeRect {
    final int pdfWidth;
    final int pdfHeight;

    final int extractPositionX;
    final int extractPositionY;
    final int extractWidth;
    final int extractHeight;

    public PdfSizeRect(int pdfWidth, int pdfHeight, int extractPositionX, int extractPositionY, int extractWidth, int extractHeight) {
        this.pdfWidth = pdfWidth;
        this.pdfHeight = pdfHeight;

        this.extractPositionX = extractPositionX;
        this.extractPositionY = extractPositionY;
        this.extractWidth = extractWidth;
        this.extractHeight = extractHeight;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PdfSizeRect) {
            PdfSizeRect sizeRect = (PdfSizeRect) o;
            return this.pdfWidth == sizeRect.pdfWidth
                    && this.pdfHeight == sizeRect.pdfHeight
                    && this.extractPositionX == sizeRect.extractPositionX
                    && this.extractPositionY == sizeRect.extractPositionY
                    && this.extractWidth == sizeRect.extractWidth
                    && this.extractHeight == sizeRect.extractHeight;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.pdfWidth)
                                    .append(this.pdfHeight)
                                    .append(this.extractPositionX)
                                    .append(this.extractPositionY)
                                    .append(this.extractWidth)
                                    .append(this.extractHeight)
                                    .toHashCode();
    }
}
