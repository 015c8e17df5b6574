/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.util.AccessProviders.models;

/** A resource (template, image, ...) the engine may read from the server's cache. */
public class CachedResource {
    public String ResourceID;
    public byte[] Data;
    public String ConnectionString;
    public String FileType;
}
