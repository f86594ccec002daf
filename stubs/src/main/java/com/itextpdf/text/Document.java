/*
 * Stands in for com.itextpdf.text.Document (iText 5, AGPL, not to be used here): the page
 * sequence of a PDF that pdf.PdfWriter writes. Only images are added; each page takes the size
 * set last before it starts (the first one the size given to the constructor).
 */
package com.itextpdf.text;

import java.util.ArrayList;
import java.util.List;

public class Document {
    private final List<DocListener> mListeners = new ArrayList<>();
    private Rectangle mPageSize;
    private boolean mOpen;
    private boolean mClosed;

    public Document(Rectangle pageSize) {
        mPageSize = pageSize;
    }

    public void addDocListener(DocListener listener) {
        mListeners.add(listener);
    }

    public void open() {
        if (mOpen || mClosed) return;
        mOpen = true;
        for (DocListener l : mListeners) {
            l.setPageSize(mPageSize);
            l.open();
        }
    }

    public boolean setPageSize(Rectangle r) {
        mPageSize = r;
        for (DocListener l : mListeners) l.setPageSize(r);
        return true;
    }

    /** Starts a new page; on a page with nothing on it yet, only the new page size is taken. */
    public boolean newPage() {
        if (!mOpen) return false;
        boolean started = false;
        for (DocListener l : mListeners) started |= l.newPage();
        return started;
    }

    public boolean add(Image element) throws DocumentException {
        if (!mOpen) throw new DocumentException("The document is not open.");
        boolean added = false;
        for (DocListener l : mListeners) added |= l.add(element);
        return added;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void close() {
        if (!mOpen) return;
        mOpen = false;
        mClosed = true;
        for (DocListener l : mListeners) l.close();
    }
}
