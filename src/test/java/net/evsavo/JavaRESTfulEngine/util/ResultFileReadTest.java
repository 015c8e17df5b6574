package net.evsavo.JavaRESTfulEngine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import SelreVan.ServiceError;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading a result file back, as the repository does while another worker may still be writing
 * it: a missing file is retried, a file of the wrong kind is not.
 */
class ResultFileReadTest {

    private static final RetryHelper.RetryPolicy POLICY = new RetryHelper.RetryPolicy(3, 1, 1, 0);

    @TempDir
    Path dir;

    @Test
    void missingFileIsRetriedUntilItAppears() {
        Path file = dir.resolve("job.error");
        AtomicInteger calls = new AtomicInteger();
        ServiceError error = RetryHelper.executeWithRetry("getError", "job", () -> {
            if (calls.incrementAndGet() == 2)
                Files.writeString(file, "<ServiceError><Type>t</Type><Message>late</Message></ServiceError>");
            return FileSystemUtils.readDataContractFromFile(file.toString(), ServiceError.class);
        }, POLICY);
        assertEquals("late", error.getMessage());
        assertEquals(2, calls.get());
    }

    @Test
    void missingFileFailsOnceTheAttemptsAreSpent() {
        AtomicInteger calls = new AtomicInteger();
        DataContractReadException ex = assertThrows(DataContractReadException.class, () ->
                RetryHelper.executeWithRetry("getError", "job", () -> {
                    calls.incrementAndGet();
                    return FileSystemUtils.readDataContractFromFile(dir.resolve("never").toString(), ServiceError.class);
                }, POLICY));
        assertTrue(ex.isRetryable());
        assertEquals(3, calls.get());
    }

    @Test
    void fileOfAnotherKindIsNotRetried() throws Exception {
        Path file = dir.resolve("job.error");
        Files.writeString(file, "<TagTree><Guid>g</Guid></TagTree>");
        AtomicInteger calls = new AtomicInteger();
        DataContractReadException ex = assertThrows(DataContractReadException.class, () ->
                RetryHelper.executeWithRetry("getError", "job", () -> {
                    calls.incrementAndGet();
                    return FileSystemUtils.readDataContractFromFile(file.toString(), ServiceError.class);
                }, POLICY));
        assertFalse(ex.isRetryable());
        assertEquals(1, calls.get());
    }
}
