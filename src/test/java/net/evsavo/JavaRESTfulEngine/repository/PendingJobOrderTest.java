/*
 * Checks that FileSystemRepository.takeRequest hands out the request whose pending file has the
 * oldest modification time first. The static reportsDir is pointed at a temporary directory before
 * the repository is built, and restored in a finally block.
 */
package net.evsavo.JavaRESTfulEngine.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import EvsavoRepository.RepositoryStatus.REQUEST_TYPE;
import SelreVan.Template;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The order in which the file-system repository hands pending jobs to the workers.
 */
class PendingJobOrderTest {

    @TempDir
    Path dir;

    @Test
    void longestWaitingJobIsTakenFirst() throws Exception {
        String reportsDir = FileSystemRepository.reportsDir;
        FileSystemRepository.reportsDir = dir.toString();
        FileSystemRepository repository = new FileSystemRepository();
        try {
            String older = repository.createRequest(new Template(), REQUEST_TYPE.DocGen);
            String newer = repository.createRequest(new Template(), REQUEST_TYPE.DocGen);
            // The pending file is named after the guid with ".docgen.pending"; backdating it a
            // minute makes the order independent of how close together the two requests were
            // created.
            Files.setLastModifiedTime(dir.resolve(older + ".docgen.pending"), FileTime.fromMillis(System.currentTimeMillis() - 60_000));

            assertEquals(older, repository.takeRequest().getTemplate().getGuid());
            assertEquals(newer, repository.takeRequest().getTemplate().getGuid());
        } finally {
            repository.shutDown();
            FileSystemRepository.reportsDir = reportsDir;
        }
    }
}
