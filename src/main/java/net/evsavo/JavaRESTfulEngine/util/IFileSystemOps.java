/*
 * Declares file moves, deletes and typed XML reads as instance methods, matching
 * readDataContractFromFile's signature in FileSystemUtils.
 */
package net.evsavo.JavaRESTfulEngine.util;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Path;

public interface IFileSystemOps {
    public void moveFile(Path source, Path target, CopyOption... options) throws IOException;
    public void deleteFile(Path file) throws IOException;
    public <T> T readDataContractFromFile(String filename, Class<T> type);
}
