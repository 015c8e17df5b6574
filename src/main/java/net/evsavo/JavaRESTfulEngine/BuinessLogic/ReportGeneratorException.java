/*
 * Defines an unchecked exception built from a message alone, so methods that throw it need not
 * declare it.
 */
package net.evsavo.JavaRESTfulEngine.BuinessLogic;

public class ReportGeneratorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReportGeneratorException(String message) {
		super(message);
	}
}
