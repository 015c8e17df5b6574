/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.util;

/** Thrown for every licence key handed to the stand-in: it accepts none. */
public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
