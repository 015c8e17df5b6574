/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.xmlreport;

public class SetupException extends Exception {
    public SetupException(String message) {
        super(message);
    }
}
