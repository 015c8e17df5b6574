/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.util.AccessProviders.models;

/** Handed to the engine so it can resolve resources cached by the server. */
public interface ICacheHandler {
    CachedResource getResourceFromCache(String id, boolean load);
}
