/*
 * Shared constants and connection-string helpers: header and property names, a UUID pattern, issue
 * and output-format enums, and a logger. Three static functions work on semicolon-separated
 * connection strings: one pulls a named property, one extracts a user and password, and one strips
 * credentials. None of them keep state.
 */
package net.evsavo.JavaRESTfulEngine.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Constants {
    public static final String repoDir = "/Repository";

    //regex to block directory traversal in repository paths: a ".." segment between slashes or backslashes
    public static final String blockDirectoryTraversalRegex = "(?:^|[\\\\/])\\.\\.(?:[\\\\/]|$)";

    public static final String UUIDRegex = "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$";

    public enum IssueType {
        Type,
        Formatting,
        Select,
        NodeDoesNotExist,
        NodeNull,
        Verify,
    }

    public enum Format {
        docx,
        html,
        xlsx,
        pptx
    }

    public static final Logger log = LogManager.getLogger(Constants.class);

    public static final String LICENSE_KEY_HEADER = "X-EVSAVO-LICENSE";
    public static final String MANAGER_ACCESS_TOKEN_HEADER = "X-MANAGER-ACCESS-TOKEN";
    public static final String MANAGER_ACCESS_TOKEN_PROPERTY = "manager-access-token";
    public static final String MANAGER_URL_PROPERTY = "manager-url";

    public static String getConnectionStringProperty(String connectionString, String propertyName)
    {
        // Null or empty input is returned as is rather than as null.
        if (connectionString == null || connectionString.length() == 0)
            return connectionString;
        // Entries are split on semicolons only, and surrounding spaces stay part of names, so "
        // user=a" does not match "user".
        StringTokenizer tok = new StringTokenizer(connectionString, ";", false);

        while (tok.hasMoreTokens()) {
            String prop = tok.nextToken();
            String[] propertyTokens = prop.split("=");
            // Matching is case-sensitive, and split drops trailing empty strings, so "key=" has
            // length 1 and is skipped like a missing key.
            if (propertyTokens.length >= 2 && propertyTokens[0].equals(propertyName))
            {
                // A value that itself contains "=" splits into more pieces, so the text after the
                // first "=" is returned whole: for "key=a=b" with name "key" the result is "a=b".
                if (propertyTokens.length == 2)
                {
                    return propertyTokens[1];
                }
                int index = prop.indexOf('=');
                return prop.substring(index + 1);
            }
        }

        // Null when no entry has the exact name with a value.
        return null;
    }

    /**
     * Attempts to extract user and password from URL. If this fails, the connection to the database may fail.
     * @param connectionUrl
     * @return
     */
    public static String[] getConnectionCredentials(String connectionUrl)
    {
        // Index 0 holds the user and index 1 the password; either stays null when not found.
        String[] credentials = new String[2];
        //user and password may be at the end
        //jdbc:oracle:thin:@127.0.0.1:1521/XE;password=123;user=system
        //jdbc:sqlserver://localhost:1433;databaseName=AdventureWorks;user=MyUserName;password=*****;

        int i = connectionUrl.indexOf("://");
        // Without "://" nothing is parsed, so the Oracle form above yields two nulls.
        if (i == -1)
            return credentials;

        String propertiesString = connectionUrl.substring(i + 3);
        // One entry per line lets Properties.load read each as key=value; for the SQL Server form
        // above, user becomes MyUserName. Properties also treats a colon as a separator and a
        // backslash as an escape, which changes keys and values holding them.
        String propertiesFormat = propertiesString.replace(";", "\n");

        try(InputStream input = new ByteArrayInputStream(propertiesFormat.getBytes(StandardCharsets.UTF_8))) {
            Properties allProps = new Properties();

            allProps.load(input);

            String user = allProps.getProperty("user");
            // Falls back to username, then userid, when the earlier key is missing or empty.
            if (user == null || user.isEmpty())
                user = allProps.getProperty("username");
            if (user == null || user.isEmpty())
                user = allProps.getProperty("userid");

            String password = allProps.getProperty("password");
            if (user != null)
                credentials[0] = user;
            if (password != null)
                credentials[1] = URLDecoder.decode(password, StandardCharsets.UTF_8);
        } catch (IOException e) {
            //couldn't parse URL, connection will likely fail.
            log.error("Error parsing connection URL properties. Connection may fail.", e);
        }
        return credentials;
    }

    public static String stripCredentialsFromConnectionString(String connectionString) {
        // Case-insensitive, it removes each run of ;user=, ;username= or ;password= entries up to
        // the next semicolon, so "Server=x;User=a;Password=b;Db=c" becomes "Server=x;Db=c". An
        // entry at the very start has no leading semicolon and is kept.
        String regex = "(?i)(;\\s*(user(?:name)?|password)\\s*=[^;]*)+";

        String strippedConnectionString =  connectionString.replaceAll(regex, "");

        // Only one semicolon is trimmed from each end: "Server=x;Password=b;" leaves "Server=x;"
        // after the regex and "Server=x" here.
        if (strippedConnectionString.startsWith(";"))
            strippedConnectionString = strippedConnectionString.substring(1);

        if (strippedConnectionString.endsWith(";"))
            strippedConnectionString = strippedConnectionString.substring(0, strippedConnectionString.length()-1);

        return strippedConnectionString;
    }
}
