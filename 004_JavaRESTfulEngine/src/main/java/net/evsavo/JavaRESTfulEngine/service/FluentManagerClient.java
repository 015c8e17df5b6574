/*
 * Declares how the engine fetches a datasource's properties from the manager service, and how an
 * access token taken from the incoming request is handed to the client before that fetch.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.Datasource;

import net.evsavo.JavaRESTfulEngine.dto.ManagerDataSourceResponse;

public interface FluentManagerClient {

    /**
     * Retrieves a datasource's properties from the manager service
     * @param datasource struct containing datasource information
     * @return manager datasource properties
     */
    ManagerDataSourceResponse getManagerDatasource(Datasource datasource);

    /**
     * Set from the incoming request headers to be used for access token to the manager service
     * @param accessToken the manager access token
     */
    void setManagerAccessToken(String accessToken);

}
