/*
 * Retries a DataContract read while it throws a DataContractReadException flagged retryable,
 * sleeping an exponentially growing, clamped and jittered delay between attempts. executeWithRetry
 * drives the loop, computeBackoffMs shapes each delay from a RetryPolicy, and sleep restores the
 * interrupt flag and ends retrying when the thread is interrupted. RetryPolicy normalizes its four
 * values on construction and can be built from readDataContract.* properties, where each missing
 * or bad value falls back to its default.
 */
package net.evsavo.JavaRESTfulEngine.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;

import net.evsavo.JavaRESTfulEngine.PropertiesCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Small, framework-free retry helper for {@link DataContractReadException}.
 *
 * <p>This helper&apos;s job is narrow: given a no-arg {@link Callable} that
 * performs a single DataContract XML read and a {@link RetryPolicy}, it
 * re-invokes the callable when a read raises a
 * {@link DataContractReadException} whose {@link DataContractReadException#isRetryable()}
 * flag is {@code true}. Non-retryable exceptions rethrow immediately.</p>
 *
 * <h3>Policy</h3>
 * <ul>
 *   <li>{@code maxAttempts} &#8211; total attempts including the first call.
 *       Values &lt; 1 are coerced to 1 (i.e., no retries).</li>
 *   <li>{@code initialBackoffMs} &#8211; delay before the second attempt.
 *       Subsequent delays grow by a factor of 2 and are clamped by
 *       {@code maxBackoffMs}.</li>
 *   <li>{@code jitterMs} &#8211; uniform random jitter added to every delay.
 *       Set to {@code 0} for deterministic testing.</li>
 * </ul>
 *
 * <h3>Defaults</h3>
 * <p>{@link RetryPolicy#defaults()}: 4 attempts with delays of
 * {@code 50ms / 100ms / 200ms} &#43; jitter, each delay capped at
 * {@code 750ms}. Configurable via the {@code readDataContract.*} properties
 * read by {@link RetryPolicy#fromProperties()}; callers can also construct a
 * custom {@link RetryPolicy} directly.</p>
 */
public final class RetryHelper {

    private static final Logger Log = LogManager.getLogger(RetryHelper.class);

    private RetryHelper() {
        // not instantiable
    }

    /**
     * Invoke {@code op} up to {@code policy.maxAttempts} times, backing off
     * between attempts, retrying only when {@link DataContractReadException#isRetryable()}.
     *
     * <p>Runtime exceptions and errors other than {@link DataContractReadException}
     * are rethrown unchanged without retrying; checked exceptions are wrapped in a
     * non-retryable {@link DataContractReadException}.</p>
     *
     * @param opName  short semantic name used in log output (e.g., "getTaskBytes").
     * @param guid    task GUID used as log correlator. May be {@code null}.
     * @param op      the DataContract read to attempt.
     * @param policy  retry budget, backoff shape, and jitter.
     * @param <T>     result type of {@code op}.
     * @return        whatever {@code op} returned on success.
     * @throws DataContractReadException  on the final attempt, or immediately
     *                                    when the caught exception is not
     *                                    retryable.
     */
    public static <T> T executeWithRetry(
            String opName,
            String guid,
            Callable<T> op,
            RetryPolicy policy) {
        // A null policy is rejected before op is ever called.
        if (policy == null) {
            throw new IllegalArgumentException("policy must not be null");
        }
        // The constructor already raises maxAttempts to at least 1; this keeps the loop running at
        // least once for any policy.
        final int maxAttempts = Math.max(1, policy.getMaxAttempts());
        // Holds the last retryable failure so it can be rethrown when a backoff sleep is
        // interrupted.
        DataContractReadException lastRetryable = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            // DataContractReadException is unchecked and must be caught first; the
            // RuntimeException branch after it only sees other unchecked failures.
            try {
                T result = op.call();
                if (attempt > 1 && Log.isDebugEnabled()) {
                    Log.debug("op={} guid={} attempt={} outcome=success-after-retry",
                            opName, guid, attempt);
                }
                return result;
            } catch (DataContractReadException dcre) {
                // With defaults, retryable failures on attempts 1 to 3 wait about 50, 100 and 200
                // ms plus 0 to 25 ms jitter each, and a fourth failure is thrown, so at most 425
                // ms is spent sleeping.
                if (!dcre.isRetryable() || attempt == maxAttempts) {
                    logTerminal(opName, guid, attempt, maxAttempts, dcre);
                    throw dcre;
                }
                lastRetryable = dcre;
                // The delay uses the number of the attempt that just failed, so the wait before
                // attempt 2 is the initial backoff.
                long sleepMs = computeBackoffMs(attempt, policy);
                if (Log.isInfoEnabled()) {
                    Log.info("op={} guid={} file={} attempt={}/{} outcome=retry backoffMs={} cause={}: {}",
                            opName, guid, dcre.getFilePath(),
                            attempt, maxAttempts, sleepMs,
                            causeClassName(dcre), causeMessage(dcre));
                }
                // On interrupt the flag has already been restored by sleep, and the failure that
                // led to the wait is rethrown instead of trying again.
                if (!sleep(sleepMs)) {
                    if (Log.isWarnEnabled()) {
                        Log.warn("op={} guid={} attempt={} outcome=interrupted-during-backoff",
                                opName, guid, attempt);
                    }
                    throw lastRetryable;
                }
            } catch (RuntimeException | Error rex) {
                // Non-DataContractReadException runtime/error failures should
                // not trigger retry policy - rethrow immediately.
                throw rex;
            } catch (Exception ex) {
                // Wrap checked exceptions thrown by op so the method
                // signature stays free of checked exceptions.
                DataContractReadException wrapped = new DataContractReadException(
                        "Unexpected checked exception during " + opName,
                        /* filePath= */ null, (Class<?>) null, /* retryable= */ false, ex);
                // A checked exception from op is never retried: the wrapper is marked
                // non-retryable with the original as cause, and carries no file path or type.
                throw wrapped;
            }
        }
        // Defensive - loop either returns or throws above. Unreachable in practice.
        throw lastRetryable != null
                ? lastRetryable
                : new IllegalStateException("RetryHelper exited loop without result");
    }

    /**
     * Logs the final failure at warn level; outcome says exhausted when the exception was
     * retryable, since reaching here then means the last attempt failed.
     */
    private static void logTerminal(String opName, String guid, int attempt, int maxAttempts,
                                    DataContractReadException dcre) {
        if (!Log.isWarnEnabled()) {
            return;
        }
        String outcome = dcre.isRetryable() ? "exhausted" : "non-retryable";
        Log.warn("op={} guid={} file={} attempt={}/{} outcome={} cause={}: {}",
                opName, guid, dcre.getFilePath(), attempt, maxAttempts,
                outcome, causeClassName(dcre), causeMessage(dcre));
    }

    private static String causeClassName(DataContractReadException dcre) {
        Throwable c = dcre.getCause();
        return c == null ? "<none>" : c.getClass().getName();
    }

    private static String causeMessage(DataContractReadException dcre) {
        Throwable c = dcre.getCause();
        // String.valueOf turns a cause with no message into the text null instead of failing.
        return c == null ? "<none>" : String.valueOf(c.getMessage());
    }

    /** Compute the next backoff delay with exponential growth, clamp, and jitter. */
    static long computeBackoffMs(int attempt, RetryPolicy policy) {
        // Exponent: attempt=1 -> base, attempt=2 -> 2*base, attempt=3 -> 4*base ...
        long shift = Math.min(30, Math.max(0, attempt - 1));
        // Example with initial 50 ms: attempt 3 gives shift 2 and 200 ms; attempt 5 gives 800 ms,
        // which the clamp below cuts to a 750 ms maximum. Capping the shift at 30 keeps the
        // multiplier at 1073741824 or less.
        long expDelay = policy.getInitialBackoffMs() * (1L << shift);
        // Math.max(0, ...) turns a negative product, which a very large initial backoff times the
        // multiplier can overflow to, into zero before the clamp.
        long clamped = Math.min(policy.getMaxBackoffMs(), Math.max(0, expDelay));
        // nextLong(bound) excludes the bound, so adding 1 makes jitter range from 0 to jitterMs
        // inclusive, for example 0 to 25 ms with defaults.
        long jitter = policy.getJitterMs() <= 0
                ? 0
                : ThreadLocalRandom.current().nextLong(policy.getJitterMs() + 1);
        return Math.max(0, clamped + jitter);
    }

    /**
     * Returns false only when interrupted, and sets the interrupt flag again so code further up
     * can still see it; a delay of zero or less returns true without sleeping.
     */
    private static boolean sleep(long ms) {
        if (ms <= 0) {
            return true;
        }
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Policy value object
    // -------------------------------------------------------------------------

    /**
     * Immutable retry policy. Construct directly for tests, or use
     * {@link #defaults()} / {@link #fromProperties()} for the production path.
     */
    public static final class RetryPolicy {
        private final int maxAttempts;
        private final long initialBackoffMs;
        private final long maxBackoffMs;
        private final long jitterMs;

        /**
         * Normalizes inputs: new RetryPolicy(0, -5, 3, -1) holds 1, 0, 3, 0, and new
         * RetryPolicy(4, 100, 40, 0) raises maxBackoffMs to 100 so the cap never falls below the
         * first delay.
         */
        public RetryPolicy(int maxAttempts, long initialBackoffMs, long maxBackoffMs, long jitterMs) {
            this.maxAttempts = maxAttempts < 1 ? 1 : maxAttempts;
            this.initialBackoffMs = Math.max(0, initialBackoffMs);
            this.maxBackoffMs = Math.max(this.initialBackoffMs, maxBackoffMs);
            this.jitterMs = Math.max(0, jitterMs);
        }

        public int getMaxAttempts() { return maxAttempts; }
        public long getInitialBackoffMs() { return initialBackoffMs; }
        public long getMaxBackoffMs() { return maxBackoffMs; }
        public long getJitterMs() { return jitterMs; }

        /**
         * Default policy: 4 attempts at 50ms initial backoff, clamped to 750ms,
         * plus up to 25ms jitter.
         */
        public static RetryPolicy defaults() {
            return new RetryPolicy(4, 50, 750, 25);
        }

        /**
         * Build a policy from properties so operators can retune without a recompile.
         * Missing/invalid values fall back to {@link #defaults()} for the field in
         * question.
         */
        public static RetryPolicy fromProperties() {
            // Each property is read independently, and a parsed value still passes through the
            // constructor, so a maxAttempts of -3 becomes 1 rather than the default 4.
            RetryPolicy d = defaults();
            int attempts = readInt("readDataContract.maxAttempts", d.getMaxAttempts());
            long initial = readLong("readDataContract.initialBackoffMs", d.getInitialBackoffMs());
            long max = readLong("readDataContract.maxBackoffMs", d.getMaxBackoffMs());
            long jitter = readLong("readDataContract.jitterMs", d.getJitterMs());
            return new RetryPolicy(attempts, initial, max, jitter);
        }

        /**
         * Trims before parsing, so ' 6 ' gives 6; a missing or empty value gives the fallback
         * silently, and text such as six logs a warning and gives the fallback.
         */
        private static int readInt(String key, int fallback) {
            String raw = safeGet(key);
            if (raw == null || raw.isEmpty()) {
                return fallback;
            }
            try {
                return Integer.parseInt(raw.trim());
            } catch (NumberFormatException nfe) {
                Log.warn("Invalid integer for {}: '{}'. Falling back to {}.", key, raw, fallback);
                return fallback;
            }
        }

        /**
         * Same rules as readInt for long values, for example ' 300 ' becomes 300.
         */
        private static long readLong(String key, long fallback) {
            String raw = safeGet(key);
            if (raw == null || raw.isEmpty()) {
                return fallback;
            }
            try {
                return Long.parseLong(raw.trim());
            } catch (NumberFormatException nfe) {
                Log.warn("Invalid long for {}: '{}'. Falling back to {}.", key, raw, fallback);
                return fallback;
            }
        }

        /**
         * Any exception from the property lookup becomes null, so fromProperties falls back to
         * defaults instead of failing.
         */
        private static String safeGet(String key) {
            try {
                return PropertiesCache.getInstance().getProperty(key);
            } catch (Exception ignored) {
                return null;
            }
        }
    }
}
