/*
 * Unchecked exception for failed reads of data contract files. It carries the file path, the
 * contract type and whether a retry may succeed. classify builds it from a cause, judging
 * retryability by walking the cause chain for IO exceptions and by matching known phrases in the
 * outermost message.
 */
package net.evsavo.JavaRESTfulEngine.util;

import jakarta.xml.bind.UnmarshalException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;

/**
 * Unchecked runtime exception to capture classified failures when reading JAXB-bound data contract files.
 * This provides a typed failure signal so callers can implement retry logic for transient issues
 * (e.g., file locks or temporary file disappearance) without adding checked exceptions.
 */
public class DataContractReadException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String filePath;
    private final Class<?> type;
    private final boolean retryable;

    public DataContractReadException(String message, String filePath, Class<?> type, boolean retryable, Throwable cause) {
        super(message, cause);
        this.filePath = filePath;
        this.type = type;
        this.retryable = retryable;
    }

    /**
     * Builds the exception without a cause.
     */
    public DataContractReadException(String message, String filePath, Class<?> type, boolean retryable) {
        super(message);
        this.filePath = filePath;
        this.type = type;
        this.retryable = retryable;
    }

    /**
     * @return original file path that was being read
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @return data contract class type
     */
    public Class<?> getType() {
        return type;
    }

    /**
     * @return whether the failure is likely transient and a retry may succeed
     */
    public boolean isRetryable() {
        return retryable;
    }

    /**
     * Classify a cause and return a concise data contract read exception. The retryable flag tells
     * whether a retry may succeed.
     * Classification walks nested causes and inspects message heuristics to better
     * detect Windows sharing / temp file disappearance scenarios.
     */
    public static DataContractReadException classify(String filePath, Class<?> type, Throwable cause) {
        boolean retryable = isRetryable(cause);
        // A null type prints as <unknown>; a null path prints as null.
        String message = String.format("Failed to read data contract [type=%s, file=%s, retryable=%s]", type == null ? "<unknown>" : type.getName(), filePath, retryable);
        return new DataContractReadException(message, filePath, type, retryable, cause);
    }

    private static boolean isRetryable(Throwable cause) {
        // A null cause is never retryable.
        if (cause == null) return false;
        // For an UnmarshalException only its direct cause is checked, not deeper ones, before
        // falling back to its message.
        if (cause instanceof UnmarshalException) {
            Throwable underlying = cause.getCause();
            if (underlying != null && isTransientIoCause(underlying)) return true;
            return messageIndicatesTransientIo(cause.getMessage());
        }
        if (isTransientIoCause(cause)) return true;
        Throwable c = cause.getCause();
        int hops = 0;
        // At most six nested causes beyond the first are checked, which also bounds the walk if
        // causes loop. Example: a RuntimeException wrapping an IOException is found retryable on
        // the first hop.
        while (c != null && hops < 6) { // avoid deep loops
            if (isTransientIoCause(c)) return true;
            c = c.getCause();
            hops++;
        }
        // Only the outermost message is matched, not the messages of nested causes.
        return messageIndicatesTransientIo(cause.getMessage());
    }

    private static boolean isTransientIoCause(Throwable t) {
        // Every listed type is an IOException, so in effect any IOException counts as transient.
        return t instanceof FileNotFoundException || t instanceof NoSuchFileException ||
                t instanceof AccessDeniedException || t instanceof FileSystemException || t instanceof IOException; // broad IO
    }

    private static boolean messageIndicatesTransientIo(String msg) {
        if (msg == null || msg.isEmpty()) return false;
        // Lowercased so phrases match regardless of case; "The process cannot access the file
        // because it is being used by another process" is thus retryable.
        String lower = msg.toLowerCase();
        return lower.contains("no such file") || lower.contains("cannot be found") || lower.contains("cannot find the file") ||
                lower.contains("being used by another process") || lower.contains("sharing violation") ||
                lower.contains("access is denied") || lower.contains("access denied");
    }
}
