/*
 * Declares how to fetch a manager data source description for a datasource, and how to replace the
 * access token used for those requests.
 */
package net.evsavo.JavaRESTfulEngine.BuinessLogic;

import SelreVan.Datasource;

import net.evsavo.JavaRESTfulEngine.dto.ManagerDataSourceResponse;

public interface FluentManagerClient {
    ManagerDataSourceResponse getManagerDatasource(Datasource datasource);
    void setManagerAccessToken(String accessToken);
}
