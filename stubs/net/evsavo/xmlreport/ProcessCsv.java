/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

public class ProcessCsv extends ProcessReport {
    public ProcessCsv(InputStream template, OutputStream output) throws SetupException {
        super(template, output);
    }
}
