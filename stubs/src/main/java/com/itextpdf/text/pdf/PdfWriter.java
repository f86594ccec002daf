/*
 * Stands in for com.itextpdf.text.pdf.PdfWriter (iText 5, AGPL, not to be used here): a small
 * image-to-PDF writer. Each page holds the images added to it (a JPEG embedded as DCTDecode, a PNG
 * as deflated RGB), drawn at their absolute position or else at the top left inside 36 pt
 * margins, at one point per pixel. Objects go to the stream as pages end; close() writes the page
 * tree, catalog and cross-reference table and closes the stream.
 */
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocListener;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes only images, while iText 5 also writes text, tables and other elements. The output has no
 * document information dictionary and no file ID in the trailer. Page content streams are left
 * uncompressed, while iText compresses them by default.
 */
public class PdfWriter implements DocListener {
    private static final float MARGIN = 36;
    private static final int PAGES_OBJECT = 1;
    private static final int CATALOG_OBJECT = 2;

    private final OutputStream mOut;
    private long mPosition;
    /** Byte offset of each object, by object number (index 0 unused). */
    private final List<Long> mOffsets = new ArrayList<>();
    private final List<Integer> mPageObjects = new ArrayList<>();

    private Rectangle mNextPageSize;
    private Rectangle mPageSize;
    private final StringBuilder mContent = new StringBuilder();
    private final List<Integer> mPageImages = new ArrayList<>();
    private boolean mOpen;

    private PdfWriter(OutputStream os) {
        mOut = new BufferedOutputStream(os);
        mOffsets.add(0L);
        mOffsets.add(-1L); // page tree, written at the end
        mOffsets.add(-1L); // catalog, written at the end
    }

    public static PdfWriter getInstance(Document d, OutputStream os) throws DocumentException {
        PdfWriter writer = new PdfWriter(os);
        d.addDocListener(writer);
        return writer;
    }

    @Override
    public void open() {
        if (mOpen) return;
        mOpen = true;
        mPageSize = mNextPageSize;
        write("%PDF-1.4\n");
        write(new byte[]{'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});
    }

    @Override
    public boolean setPageSize(Rectangle pageSize) {
        mNextPageSize = pageSize;
        return true;
    }

    @Override
    public boolean newPage() {
        boolean ended = false;
        if (!mPageImages.isEmpty()) {
            endPage();
            ended = true;
        }
        mPageSize = mNextPageSize;
        return ended;
    }

    @Override
    public boolean add(Image image) throws DocumentException {
        if (!mOpen) throw new DocumentException();
        // A new XObject with all the image data is written on every add, even of the same Image
        // object, which iText writes once and then reuses.
        int number = newObject();
        StringBuilder dict = new StringBuilder("<< /Type /XObject /Subtype /Image");
        dict.append(" /Width ").append((int) image.getWidth()).append(" /Height ").append((int) image.getHeight());
        int components = image.getColorspace();
        dict.append(" /ColorSpace ").append(components == 1 ? "/DeviceGray" : components == 4 ? "/DeviceCMYK" : "/DeviceRGB");
        dict.append(" /BitsPerComponent ").append(image.getBpc());
        if (image.getOriginalType() == Image.ORIGINAL_JPEG) {
            dict.append(" /Filter /DCTDecode");
            if (image.isInverted()) dict.append(" /Decode [1 0 1 0 1 0 1 0]");
        } else {
            dict.append(" /Filter /FlateDecode");
        }
        writeStreamObject(dict, image.getRawData());
        mPageImages.add(number);

        float w = image.getWidth();
        float h = image.getHeight();
        float x = image.hasAbsoluteX() ? image.getAbsoluteX() : MARGIN;
        // Every image without an absolute position is drawn at the same top-left spot, so several
        // such images overlap. iText places flowing images one below another and starts a new page
        // when one does not fit.
        float y = image.hasAbsoluteY() ? image.getAbsoluteY() : mPageSize.getHeight() - MARGIN - h;
        mContent.append("q ").append(num(w)).append(" 0 0 ").append(num(h)).append(' ')
                .append(num(x)).append(' ').append(num(y)).append(" cm /Im").append(number).append(" Do Q\n");
        return true;
    }

    /** Ends the document; a document without a page cannot be written, as in iText. */
    @Override
    public void close() {
        if (!mOpen) return;
        mOpen = false;
        try {
            if (!mPageImages.isEmpty()) endPage();
            if (mPageObjects.isEmpty()) throw new IllegalStateException("The document has no pages.");

            StringBuilder kids = new StringBuilder();
            for (int page : mPageObjects) kids.append(page).append(" 0 R ");
            beginObject(PAGES_OBJECT);
            write("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + mPageObjects.size() + " >>\nendobj\n");
            beginObject(CATALOG_OBJECT);
            write("<< /Type /Catalog /Pages " + PAGES_OBJECT + " 0 R >>\nendobj\n");

            long xref = mPosition;
            StringBuilder table = new StringBuilder("xref\n0 ").append(mOffsets.size()).append("\n0000000000 65535 f \n");
            for (int i = 1; i < mOffsets.size(); i++) table.append(String.format("%010d 00000 n \n", mOffsets.get(i)));
            table.append("trailer\n<< /Size ").append(mOffsets.size()).append(" /Root ").append(CATALOG_OBJECT)
                    .append(" 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            write(table.toString());
        } finally {
            try {
                mOut.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private void endPage() {
        int contents = newObject();
        writeStreamObject(new StringBuilder("<<"), mContent.toString().getBytes(StandardCharsets.US_ASCII));

        StringBuilder xobjects = new StringBuilder();
        for (int image : mPageImages) xobjects.append("/Im").append(image).append(' ').append(image).append(" 0 R ");
        int page = newObject();
        write("<< /Type /Page /Parent " + PAGES_OBJECT + " 0 R /MediaBox [0 0 " + num(mPageSize.getWidth()) + " " + num(mPageSize.getHeight())
                + "] /Resources << /ProcSet [/PDF /ImageB /ImageC] /XObject << " + xobjects.toString().trim()
                + " >> >> /Contents " + contents + " 0 R >>\nendobj\n");
        mPageObjects.add(page);
        mContent.setLength(0);
        mPageImages.clear();
    }

    /** Starts the next object and returns its number. */
    private int newObject() {
        mOffsets.add(-1L);
        int number = mOffsets.size() - 1;
        beginObject(number);
        return number;
    }

    private void beginObject(int number) {
        mOffsets.set(number, mPosition);
        write(number + " 0 obj\n");
    }

    /** Writes the dictionary (without its closing ">>") with the Length, then the stream. */
    private void writeStreamObject(StringBuilder dict, byte[] data) {
        dict.append(" /Length ").append(data.length).append(" >>\nstream\n");
        write(dict.toString());
        write(data);
        write("\nendstream\nendobj\n");
    }

    private static String num(float v) {
        return new BigDecimal(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private void write(String s) {
        write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void write(byte[] b) {
        try {
            mOut.write(b);
            mPosition += b.length;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
