/*
 * Unchecked exception that carries only a message, so it can be thrown without being declared.
 */
package net.evsavo.JavaRESTfulEngine.service;

public class ReportGeneratorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ReportGeneratorException(String message) {
        super(message);
    }
}
