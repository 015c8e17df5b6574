/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.env;

import net.evsavo.util.AccessProviders.BaseAccessProvider;

public final class AccessProviderFactory {
    private AccessProviderFactory() {}

    public static BaseAccessProvider getAccessProvider(String connectionString) {
        return new BaseAccessProvider();
    }
}
