// Stand-in for com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener (android-pdf-viewer),
// which the Maven registry does not serve.
package com.github.barteksc.pdfviewer.listener;

/** Told once a document has been opened, with its number of pages. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
