/*
 * A job's status together with the kind of request it was made for.
 */
package EvsavoRepository;

public class RequestStatus {
    private final RepositoryStatus.JOB_STATUS jobStatus;
    private final RepositoryStatus.REQUEST_TYPE requestType;

    public RequestStatus(RepositoryStatus.JOB_STATUS jobStatus, RepositoryStatus.REQUEST_TYPE requestType) {
        this.jobStatus = jobStatus;
        this.requestType = requestType;
    }

    public RepositoryStatus.JOB_STATUS getJobStatus() {
        return jobStatus;
    }

    public RepositoryStatus.REQUEST_TYPE getRequestType() {
        return requestType;
    }
}
