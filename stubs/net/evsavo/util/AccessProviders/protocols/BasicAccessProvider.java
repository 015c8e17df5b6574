/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package net.evsavo.util.AccessProviders.protocols;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.util.AccessProviders.BaseAccessProvider;

public class BasicAccessProvider extends BaseAccessProvider {

    /** Splits "Key=value;Key2=value2" into its pairs; a part without '=' is skipped. */
    public Map<String, String> getConnectionStringProperties(String connectionString) {
        Map<String, String> map = new HashMap<>();
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        return map;
    }
}
