/*
 * The states a job passes through and the kinds of request, with the file-name parts that stand
 * for them in the file-system repository (for example "<guid>.docgen.pending").
 */
package EvsavoRepository;

public class RepositoryStatus {
    public enum JOB_STATUS {
        Pending, Generating, Complete, Error, LicenseError
    }

    public enum REQUEST_TYPE {
        Unknown, DocGen, DocGenMeta, DocStream, Metrics, TagTree
    }

    /**
     * ".pending" gives Pending; a part that names no status gives null.
     */
    public static JOB_STATUS StringToJobStatus(String extension) {
        for (JOB_STATUS status : JOB_STATUS.values())
            if (("." + status.name()).equalsIgnoreCase(extension))
                return status;
        return null;
    }

    /**
     * ".docgen" gives DocGen; a part that names no request type gives Unknown.
     */
    public static REQUEST_TYPE StringToRequestType(String extension) {
        for (REQUEST_TYPE type : REQUEST_TYPE.values())
            if (("." + type.name()).equalsIgnoreCase(extension))
                return type;
        return REQUEST_TYPE.Unknown;
    }
}
