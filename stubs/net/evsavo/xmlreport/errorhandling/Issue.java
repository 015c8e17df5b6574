/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.xmlreport.errorhandling;

/** A problem the engine met while processing a template. */
public class Issue {
    private final String message;

    public Issue(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
