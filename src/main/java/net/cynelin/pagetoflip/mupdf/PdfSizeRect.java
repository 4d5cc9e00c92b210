/*
 * An immutable value made of a PDF's full width and height plus the position and size of a
 * rectangle to extract from it. equals and hashCode both use all six fields, so two instances
 * built from the same numbers behave as one key in hash-based collections.
 */
package net.cynelin.pagetoflip.mupdf;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PdfSizeRect {
    public final int pdfWidth;
    public final int pdfHeight;

    public final int extractPositionX;
    public final int extractPositionY;
    public final int extractWidth;
    public final int extractHeight;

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
        boolean result;
        if(o instanceof PdfSizeRect) {
            PdfSizeRect sizeRect = (PdfSizeRect)o;
            // All six fields must match. For example, (100,200,0,0,50,50) and (100,200,0,0,50,60)
            // differ only in extractHeight and are not equal.
            result = (this.pdfWidth == sizeRect.pdfWidth &&
                    this.pdfHeight == sizeRect.pdfHeight &&
                    this.extractPositionX == sizeRect.extractPositionX &&
                    this.extractPositionY == sizeRect.extractPositionY &&
                    this.extractWidth == sizeRect.extractWidth &&
                    this.extractHeight == sizeRect.extractHeight);
        } else {
            // Falls back to Object identity, which gives false for null and for any object of
            // another type.
            result = super.equals(o);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal rectangles always produce
        // equal hash codes.
        return new HashCodeBuilder().append(this.pdfWidth)
                                    .append(this.pdfHeight)
                                    .append(this.extractPositionX)
                                    .append(this.extractPositionY)
                                    .append(this.extractWidth)
                                    .append(this.extractHeight)
                                    .toHashCode();
    }
}
