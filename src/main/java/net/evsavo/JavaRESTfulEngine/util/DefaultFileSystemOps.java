/*
 * Carries out IFileSystemOps with the JDK file API, passing arguments straight through, and leaves
 * data contract reads to FileSystemUtils.
 */
package net.evsavo.JavaRESTfulEngine.util;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Default implementation that delegates to java.nio.file.Files.
 */
public class DefaultFileSystemOps implements IFileSystemOps {
    @Override
    public void moveFile(Path source, Path target, CopyOption... options) throws IOException {
        // Files.move fails if the target exists unless REPLACE_EXISTING is among the options.
        Files.move(source, target, options);
    }

    @Override
    public void deleteFile(Path path) throws IOException {
        // Files.delete throws NoSuchFileException when the path is missing.
        Files.delete(path);
    }

    @Override
    public <T> T readDataContractFromFile(String filename, Class<T> type) {
        return FileSystemUtils.readDataContractFromFile(filename, type);
    }
}
