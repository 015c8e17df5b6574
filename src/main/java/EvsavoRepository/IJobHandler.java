/*
 * Runs the jobs that a repository queues: the repository calls Signal when a request is added.
 */
package EvsavoRepository;

public interface IJobHandler {
    void SetRepository(IRepository repository);

    void Signal();

    void ShutDown();
}
