/*
 * The file name endings the file-system repository gives a request's files: pending request,
 * completed results, errors, cache and performance files, and the output formats' own extensions.
 */
package SelreVan;

/**
 * FileExtension
 * File name endings used by the repository.
 */
public class FileExtension {

    public static final String Pending = ".pending";
    public static final String Complete = ".complete";
    public static final String Error = ".error";
    public static final String LicenseError = ".licenseError";
    public static final String DocGenComplete = ".docgen.complete";
    public static final String TagTreeComplete = ".tagtree.complete";
    public static final String MetricsComplete = ".metrics.complete";
    public static final String ResourceCache = ".resourceCache";
    public static final String DocPerformance = ".docPerformance";

    /**
     * Extensions of the generated output files.
     */
    public static final String[] fileExtension = {".csv", ".docx", ".html", ".pdf", ".pdf_a", ".pdf_ua", ".ps",
            ".pptx", ".rtf", ".txt", ".xlsx", ".prn", ".eps", ".svg", ".bmp", ".gif", ".jpg", ".jpeg", ".png",
            ".tif", ".tiff"};

    /**
     * Extensions of the image formats, whose output is one file a page.
     */
    public static final String[] bitMapExtension = {".eps", ".svg", ".bmp", ".gif", ".jpg", ".jpeg", ".png",
            ".tif", ".tiff"};
}
