/*
 * A queued request as the repository hands it to a worker: the template and what to make of it.
 */
package EvsavoRepository;

import SelreVan.Template;

public class RepositoryRequest {
    private final Template template;
    private final RepositoryStatus.REQUEST_TYPE type;

    public RepositoryRequest(Template template, RepositoryStatus.REQUEST_TYPE type) {
        this.template = template;
        this.type = type;
    }

    public RepositoryRequest(RepositoryRequest request) {
        this(request.template, request.type);
    }

    public Template getTemplate() {
        return template;
    }

    public RepositoryStatus.REQUEST_TYPE getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + (template == null ? null : template.getGuid());
    }
}
