/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;

import net.evsavo.env.printer.PrinterConfiguration;

/** Sends the report to a printer; the stand-in has no printer and prints nothing. */
public class ProcessPrinter extends ProcessReport {

    public ProcessPrinter(InputStream template, String printer) throws SetupException {
        super(template, buffer());
    }

    @Override
    protected void writePages(byte[] data) {
    }

    public void setFirstPagePrinter(String printer) {
    }

    public void setJobName(String jobName) {
    }

    public void setCopies(int copies) {
    }

    public void setDuplex(PrinterConfiguration.Duplex duplex) {
    }
}
