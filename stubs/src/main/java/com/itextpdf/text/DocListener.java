/*
 * Stands in for com.itextpdf.text.DocListener (iText 5, AGPL, not to be used here): what a
 * Document tells its writer (see pdf.PdfWriter).
 */
package com.itextpdf.text;

public interface DocListener {
    void open();

    boolean setPageSize(Rectangle pageSize);

    /** Ends the current page if it has content; the next page takes the last page size set. */
    boolean newPage();

    boolean add(Image image) throws DocumentException;

    void close();
}
