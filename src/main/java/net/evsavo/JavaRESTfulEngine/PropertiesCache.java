/*
 * Holds the server's settings, read once from EvsavoReports.properties on the classpath. A key that
 * the file does not hold reads as null.
 */
package net.evsavo.JavaRESTfulEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PropertiesCache {

    private static final Logger Log = LogManager.getLogger(PropertiesCache.class);

    private static final PropertiesCache INSTANCE = new PropertiesCache();

    private final Properties configProp = new Properties();

    private PropertiesCache() {
        try (InputStream in = PropertiesCache.class.getClassLoader().getResourceAsStream("EvsavoReports.properties")) {
            if (in != null)
                configProp.load(in);
        } catch (IOException e) {
            Log.error("Error reading EvsavoReports.properties", e);
        }
    }

    public static PropertiesCache getInstance() {
        return INSTANCE;
    }

    public String getProperty(String key) {
        return configProp.getProperty(key);
    }
}
