/*
 * Stands in for com.itextpdf.text.DocumentException (iText 5, AGPL, not to be used here): thrown
 * when something is added to a Document that is not open.
 */
package com.itextpdf.text;

public class DocumentException extends Exception {
    public DocumentException() {
    }

    DocumentException(String message) {
        super(message);
    }
}
