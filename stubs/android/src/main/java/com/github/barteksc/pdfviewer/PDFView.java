// Stand-in for com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer), which the Maven registry
// does not serve (and whose pdfium renderer is native Android code). Only what the app calls:
// fromAsset(path) / fromFile(file) -> Configurator.load(), and recycle(). It opens the document,
// checks it is a PDF and counts its pages without rendering them, and draws the file name and page
// count plainly.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Log;
import android.view.View;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Shows one PDF document. A document that is missing or is not a PDF does not throw: the error is
 * logged and drawn instead, as the real view reports load errors to its (optional) error listener.
 */
public class PDFView extends View {

    private static final String TAG = "PDFView";
    /** A page object: "/Type /Page", but not "/Type /Pages". */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String documentName;
    private int pageCount;
    private String error;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics()));
    }

    /** A document from the app's assets, e.g. "Hebrew/1_morning/01-Modeh_Ani.pdf". */
    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName, () -> getContext().getAssets().open(assetName));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file.getName(), () -> new FileInputStream(file));
    }

    /** Releases the document; the view is empty until the next load. */
    public void recycle() {
        documentName = null;
        pageCount = 0;
        error = null;
        setContentDescription(null);
        invalidate();
    }

    private interface Source {
        InputStream open() throws IOException;
    }

    /** The settings of one load, ended by {@link #load()}. */
    public class Configurator {
        private final String name;
        private final Source source;

        private Configurator(String name, Source source) {
            this.name = name;
            this.source = source;
        }

        /** Opens the document now and shows its page count. */
        public void load() {
            documentName = name;
            pageCount = 0;
            error = null;
            try (InputStream in = source.open()) {
                pageCount = countPages(readAll(in));
            } catch (IOException | RuntimeException e) {
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                Log.e(TAG, "load pdf error: " + name, e);
            }
            setContentDescription(error == null
                    ? name + ": " + pageCount + (pageCount == 1 ? " page" : " pages")
                    : name + ": " + error);
            invalidate();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Checks the "%PDF-" header (allowed within the first 1024 bytes) and counts page objects, also
     * those inside Flate-compressed object streams.
     */
    static int countPages(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("not a PDF document (no %PDF- header)");
        }
        int pages = count(text);
        int at = 0;
        while ((at = text.indexOf("stream", at)) >= 0) {
            int keyword = at;
            at += 6;
            if (keyword > 0 && text.charAt(keyword - 1) == 'd') continue; // "endstream"
            int dictStart = text.lastIndexOf("obj", keyword);
            if (dictStart < 0) continue;
            String dict = text.substring(dictStart, keyword);
            if (!dict.contains("/ObjStm") || !dict.contains("/FlateDecode")) continue;
            int dataStart = at;
            if (dataStart < text.length() && text.charAt(dataStart) == '\r') dataStart++;
            if (dataStart < text.length() && text.charAt(dataStart) == '\n') dataStart++;
            pages += count(inflate(data, dataStart));
        }
        if (pages == 0) {
            throw new IOException("no pages in PDF document");
        }
        return pages;
    }

    private static int count(String text) {
        Matcher m = PAGE.matcher(text);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    private static String inflate(byte[] data, int offset) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, data.length - offset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException("broken object stream in PDF document", e);
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (documentName == null) return;
        canvas.drawColor(Color.WHITE);
        float x = getWidth() / 2f;
        float line = paint.getTextSize() * 1.5f;
        float y = getHeight() / 2f - line / 2f;
        paint.setColor(Color.DKGRAY);
        canvas.drawText(documentName, x, y, paint);
        if (error == null) {
            canvas.drawText(pageCount + (pageCount == 1 ? " page" : " pages"), x, y + line, paint);
        } else {
            paint.setColor(Color.RED);
            canvas.drawText("Cannot open: " + error, x, y + line, paint);
        }
    }
}
