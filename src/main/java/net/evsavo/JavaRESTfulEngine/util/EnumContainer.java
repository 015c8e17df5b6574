/*
 * Holds one job status and one request type from RepositoryStatus; both are public and start as
 * null.
 */
package net.evsavo.JavaRESTfulEngine.util;

import EvsavoRepository.RepositoryStatus;

/**
 * Class to contain a job status and a request type.
 */
public class EnumContainer {
    public RepositoryStatus.JOB_STATUS jobStatus;
    public RepositoryStatus.REQUEST_TYPE requestType;

}
