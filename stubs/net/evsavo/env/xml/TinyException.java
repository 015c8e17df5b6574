/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.env.xml;

public class TinyException extends RuntimeException {
    public TinyException(String message) {
        super(message);
    }
}
