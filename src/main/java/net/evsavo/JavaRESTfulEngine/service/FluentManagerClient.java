/*
 * Declares how the engine fetches a datasource's properties from the manager service, and how the
 * client's own access token is replaced; a token taken from the incoming request travels on the
 * datasource instead.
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
     * Replaces the access token to the manager service used for datasources that carry none
     * @param accessToken the manager access token
     */
    void setManagerAccessToken(String accessToken);

}
