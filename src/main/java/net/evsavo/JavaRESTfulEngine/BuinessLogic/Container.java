/*
 * Holds a string key paired with a data source provider, in package-visible fields.
 */
package net.evsavo.JavaRESTfulEngine.BuinessLogic;

import net.evsavo.datasource.DataSourceProvider;

class Container {
    public Container(String k, DataSourceProvider v){
        this.key = k;
        this.value = v;
    }
    String key;
    DataSourceProvider value;
}
