/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Renders each page as an image; the stand-in's single page is the template's bytes. */
public class ProcessImage extends ProcessReport {
    private final List<byte[]> pages = new ArrayList<>();

    public ProcessImage(InputStream template, String format) throws SetupException {
        super(template, buffer());
    }

    public ProcessImage(InputStream template, String format, int dpi) throws SetupException {
        this(template, format);
    }

    @Override
    protected void writePages(byte[] data) {
        pages.add(data);
    }

    public List<byte[]> getPages() {
        return pages;
    }
}
