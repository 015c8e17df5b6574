/*
 * Keeps document-generation jobs as files in a shared reports directory. A job's state is its
 * file-name suffix (pending, generating, complete, error), and the job moves between states by
 * renaming or replacing those files. createRequest writes a .pending file, and takeRequest claims
 * the oldest one by moving it to .generating while holding a per-guid .lock file. A scheduled task
 * rewrites a .lease file for each held lock, so other processes can tell live jobs from abandoned
 * ones. A worker thread started by the constructor drains the queues, purges old jobs and returns
 * abandoned .generating files to .pending; the save methods write a terminal file and then call
 * completeJob, which removes leftovers, releases the lock and posts an optional callback.
 */
package net.evsavo.JavaRESTfulEngine.repository;

import SelreVan.CachedResource;
import SelreVan.CachedTemplate;
import SelreVan.Document;
import SelreVan.DocumentMeta;
import SelreVan.DocumentPerformance;
import SelreVan.FileExtension;
import SelreVan.Metrics;
import SelreVan.ServiceError;
import SelreVan.TagTree;
import SelreVan.Template;

import EvsavoRepository.AutoResetEvent;
import EvsavoRepository.IJobHandler;
import EvsavoRepository.IRepository;
import EvsavoRepository.RepositoryRequest;
import EvsavoRepository.RepositoryStatus;
import EvsavoRepository.RequestStatus;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.evsavo.JavaRESTfulEngine.PropertiesCache;
import net.evsavo.JavaRESTfulEngine.util.DataContractReadException;
import net.evsavo.JavaRESTfulEngine.util.DefaultFileSystemOps;
import net.evsavo.JavaRESTfulEngine.util.EnumContainer;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;
import net.evsavo.JavaRESTfulEngine.util.IFileSystemOps;
import net.evsavo.JavaRESTfulEngine.util.RetryHelper;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileSystemRepository implements IRepository
{
    /**
     * Blocks the worker loop between passes; set() ends that wait early, and deleteReport,
     * shutDown and token cancellation all call it.
     */
    private AutoResetEvent eventSignal;
    /**
     * Set by shutDown. The worker loop exits once it next checks the flag, and completeJob stops
     * issuing callbacks.
     */
    private boolean shutDown;
    /**
     * Age after which a job's files are purged by deleteOldJobs, taken from the hours-delete-jobs
     * property.
     */
    private Duration timeSpanDeleteOldJobs = Duration.ZERO;
    /**
     * Interval between old-job sweeps, one twenty-fourth of the retention period; it is also the
     * longest time the worker waits between passes.
     */
    private Duration timeSpanCheckOldJobs = Duration.ZERO;
    /**
     * Time of the last completed sweep, compared with timeSpanCheckOldJobs on each worker pass.
     */
    private LocalDateTime datetimeLastCheckOldJobs = LocalDateTime.MIN;
    /**
     * Template and request-type pairs waiting to be written as .pending files by saveNewRequests
     * on the worker thread.
     */
    private ConcurrentLinkedQueue<Map.Entry<Template, RepositoryStatus.REQUEST_TYPE>> queueRequests;
    /**
     * Guids waiting for deletion; deleteReport only adds to this queue, and the worker removes the
     * files on its next pass.
     */
    private ConcurrentLinkedQueue<String> queueDeletes;
    /**
     * Open channel on each .lock file this process created. An entry means this process holds that
     * guid's lock; putIfAbsent in lockFile stops a second local holder from registering over it.
     */
    private final ConcurrentHashMap<String, FileChannel> lockChannels = new ConcurrentHashMap<>();
    /**
     * Periodic lease-renewal task for each held guid. It is removed and cancelled whenever the
     * lock is released, lost or found stale.
     */
    private final ConcurrentHashMap<String, ScheduledFuture<?>> leaseTasks = new ConcurrentHashMap<>();
    /**
     * Thread that owns each guid's lock. releaseLock without force acts only when the calling
     * thread is this one, and renewal stops once it has terminated.
     */
    private final ConcurrentHashMap<String, Thread> leaseOwners = new ConcurrentHashMap<>();
    /**
     * Consecutive lease-write failures per guid. A successful write clears the entry, and reaching
     * leaseMaxFailures cancels renewal so the lease can go stale.
     */
    private final ConcurrentHashMap<String, Integer> leaseFailureCounts = new ConcurrentHashMap<>();

    /**
     * Lazy holder: the single-thread scheduler is created when the class is first initialised,
     * which happens when the first repository instance reads INSTANCE. Every instance in the JVM
     * shares it.
     */
    private static class LeaseExecutorHolder {
        private static final ScheduledExecutorService INSTANCE = Executors.newScheduledThreadPool(1);
        static {
            // On JVM exit the hook interrupts any renewal in progress and drops pending ones, so
            // leases simply stop being refreshed.
            Runtime.getRuntime().addShutdownHook(new Thread(INSTANCE::shutdownNow));
        }
    }

    /**
     * All renewals for all guids run on this one thread, so a slow lease write delays every other
     * renewal.
     */
    private final ScheduledExecutorService leaseExecutor = LeaseExecutorHolder.INSTANCE;
    /**
     * Age of a lease file (or of a lock file with no lease) beyond which isLeaseStale reports the
     * holder as dead; never less than 30 seconds.
     */
    private final Duration leaseTimeout;
    /**
     * Renewal period, always shorter than leaseTimeout so a live holder refreshes the lease
     * several times before it could look stale.
     */
    private final Duration leaseInterval;
    /**
     * Consecutive renewal failures tolerated before renewal is cancelled; at least 1.
     */
    private final int leaseMaxFailures;
    /**
     * Written as the first line of every lease file; renewal stops if the file names a different
     * node.
     */
    private final String leaseOwnerNodeId;

    private static final Logger Log = LogManager.getLogger(FileSystemRepository.class);
    /**
     * Static and shared by all instances; getReportsDir returns it, and some paths are built from
     * it directly.
     */
    public static String reportsDir = FileSystemUtils.ReportsDir;
    /**
     * Static cache directory, reassigned from FileSystemUtils every time a repository is
     * constructed.
     */
    public static String cacheDir = FileSystemUtils.CacheDir;

    /**
     * Built once from properties and used for every deserialising read, both in takeRequest and in
     * tryReadWithRetry.
     */
    private static final RetryHelper.RetryPolicy READ_RETRY_POLICY = RetryHelper.RetryPolicy.fromProperties();

    /**
     * Used for the claim move in takeRequest, for retried reads and for cache deletes; other file
     * operations call Files or File directly.
     */
    private final IFileSystemOps fsOps;

    public FileSystemRepository()
    {
        // Production path that uses the default file-system operations; the package-private
        // constructor takes any other implementation.
        this(new DefaultFileSystemOps());
    }

    /** Package-private constructor taking the file system operations to use. */
    FileSystemRepository(IFileSystemOps fsOps)
    {
        // Every field the worker reads is assigned before the worker thread starts at the end of
        // this constructor.
        this.fsOps = fsOps;

        final int DEFAULT_LEASE_TIMEOUT_SECONDS = 300;
        final int DEFAULT_LEASE_INTERVAL_SECONDS = 30;
        final int DEFAULT_LEASE_MAX_FAILURES = 3;
        final int MIN_LEASE_TIMEOUT_SECONDS = 30;
        final int MIN_LEASE_INTERVAL_SECONDS = 10;
        int hours;
        int leaseTimeoutSeconds;
        int leaseIntervalSeconds;
        int leaseMaxFailures;

        // Refreshes the shared static, so a value assigned to cacheDir before construction is
        // replaced.
        cacheDir = FileSystemUtils.CacheDir;

        try
        {
            // Integer.parseInt(null) also throws NumberFormatException, so a missing property
            // falls back to the default in the same way as a malformed one.
            hours = Integer.parseInt(PropertiesCache.getInstance().getProperty("hours-delete-jobs"));
        }
        catch (NumberFormatException e)
        {
            // If this function cannot convert the timeout to
            // an integer then default back to 24 hours.
            hours = 24;
        }
        timeSpanDeleteOldJobs = Duration.ofHours(hours);

        try
        {
            // A missing or non-numeric value gives 300 seconds; the range is enforced further
            // down.
            leaseTimeoutSeconds = Integer.parseInt(PropertiesCache.getInstance().getProperty("lease-timeout-seconds"));
        }
        catch (NumberFormatException e)
        {
            leaseTimeoutSeconds = DEFAULT_LEASE_TIMEOUT_SECONDS;
        }
        try
        {
            // A missing or non-numeric value gives 30 seconds before clamping.
            leaseIntervalSeconds = Integer.parseInt(PropertiesCache.getInstance().getProperty("lease-interval-seconds"));
        }
        catch (NumberFormatException e)
        {
            leaseIntervalSeconds = DEFAULT_LEASE_INTERVAL_SECONDS;
        }
        try
        {
            // Values below 1 are treated like unparseable ones and become 3, because 0 or fewer
            // would cancel renewal before any write was attempted.
            leaseMaxFailures = Integer.parseInt(PropertiesCache.getInstance().getProperty("lease-max-failures"));
            final int MIN_LEASE_MAX_FAILURES = 1;
            if (leaseMaxFailures < MIN_LEASE_MAX_FAILURES)
            {
                leaseMaxFailures = DEFAULT_LEASE_MAX_FAILURES;
            }
        }
        catch (NumberFormatException e)
        {
            leaseMaxFailures = DEFAULT_LEASE_MAX_FAILURES;
        }
        this.leaseMaxFailures = leaseMaxFailures;
        // Computed once; the format is user@host:pid from getLeaseOwnerId.
        leaseOwnerNodeId = getLeaseOwnerId();
        // Raised to at least 30 seconds; for example, a configured 10 becomes 30.
        leaseTimeout = Duration.ofSeconds(Math.max(MIN_LEASE_TIMEOUT_SECONDS, leaseTimeoutSeconds));
        // Raised to at least 10 seconds before it is compared with the timeout.
        leaseIntervalSeconds = Math.max(MIN_LEASE_INTERVAL_SECONDS, leaseIntervalSeconds);
        // An interval that is not below the timeout is replaced by a third of it. For example, a
        // timeout of 60 and an interval of 90 give 20, and a timeout of 30 gives the 10-second
        // floor.
        if (leaseIntervalSeconds >= leaseTimeout.getSeconds())
        {
            leaseInterval = Duration.ofSeconds(Math.max(MIN_LEASE_INTERVAL_SECONDS, leaseTimeout.getSeconds() / 3));
        }
        else
        {
            // The configured interval is already below the timeout and at least 10 seconds, so it
            // is used as is.
            leaseInterval = Duration.ofSeconds(leaseIntervalSeconds);
        }

        // check for old jobs 24 times per deletion period.
        this.timeSpanCheckOldJobs = Duration.ofMinutes(timeSpanDeleteOldJobs.toMinutes() / 24);
        // Starting the clock at construction delays the first sweep by one check interval, for
        // example 1440 / 24 = 60 minutes for the default 24 hours; integer minute division makes 1
        // hour give 2 minutes.
        this.datetimeLastCheckOldJobs = LocalDateTime.now();

        // Unbounded lock-free queues, so callers never block when adding and the worker drains
        // them with poll.
        queueRequests = new ConcurrentLinkedQueue<Map.Entry<Template, RepositoryStatus.REQUEST_TYPE>>();
        queueDeletes = new ConcurrentLinkedQueue<String>();

        if (Log.isInfoEnabled())
        {
            Log.info(String.format("starting FileSystemRepository, Delete jobs older than %1$s", timeSpanDeleteOldJobs));
            Log.info(String.format("File repository folder = %1$s", getReportsDir()));
        }

        // The worker waits on this event with a timeout; set() wakes it so queued work is handled
        // without waiting a full interval.
        eventSignal = new AutoResetEvent(true);

        // Cancelling the token sets the event, so a waiting worker wakes and sees
        // isCancellationRequested on its next loop check.
        CancellationTokenSource tokenSource = new CancellationTokenSource();
        CancellationToken token = tokenSource.getToken();
        token.register(() -> eventSignal.set());

        // The anonymous Runnable receives the token through pass(), since a field of an anonymous
        // class cannot be set by a constructor argument.
        new Thread(new Runnable()
        {
            CancellationToken cancelToken;
            public Runnable pass(CancellationToken ct)
            {
                this.cancelToken = ct;
                return this;
            }

            @Override
            public void run()
            {
                try
                {
                    // Errors inside a pass are caught per step within manageRequests, so only an
                    // exception escaping the loop itself reaches this handler and ends the thread.
                    manageRequests(cancelToken);
                }
                catch (Exception ex)
                {
                    Log.error("manageRequests() failed.", ex);
                }
            }
        }
                .pass(token)).start();

    }

    /**
     * Null until SetJobHandler is called; every Signal call site checks for null first.
     */
    private IJobHandler JobHandler;
    private IJobHandler getJobHandler() { return JobHandler; }
    private void setJobHandler(IJobHandler value) { JobHandler = value; }

    @Override
    public final void SetJobHandler(IJobHandler handler)
    {
        if(Log.isDebugEnabled())
            Log.debug(String.format("SetJobHandler(%1$s)", handler));
        // Replaces any earlier handler; later passes and createRequest signal the new one.
        setJobHandler(handler);
    }

    @Override
    public final void shutDown()
    {
        // Shutdown stops the worker, returns unfinished jobs to .pending and cancels lease
        // renewal. The event is set again after the flag is raised, so a worker that woke from the
        // first set, checked the flag before it changed and began waiting again is woken once
        // more.
        try
        {
            if(Log.isDebugEnabled()) Log.debug("FileSystemRepositoryShutDown() starting...");

            // Unblock the manageRequests() loop.
            eventSignal.set();

            shutDown = true;
            eventSignal.set();

            // Find all jobs left in .generating state and move them back to .pending.
            int numReverted = 0;
            int numFailed = 0;
            // Files left in .generating would otherwise stay claimed by this process until their
            // leases went stale.
            String[] files = getFileNames(getReportsDir(), "*.generating");
            for(String fileName : files)
            {
                EnumContainer container = new EnumContainer();
                // For example, "g.docgen.generating" gives guid "g" and the request type parsed
                // from ".docgen".
                String guid = FileSystemRepository.getFilenameParams(fileName, container);

                // Names that do not have the job-guid shape are ignored.
                if(FileSystemRepository.isGuid(guid))
                {
                    // The target name is rebuilt from the guid and the lower-cased request type,
                    // so the job returns to the exact .pending name createPendingJobFile writes.
                    String pendingFilename = FileSystemUtils.getFullFilename(String.format("%1$s.%2$s.pending", guid,
                            container.requestType.toString().toLowerCase()));

                    // If a .pending file already exists, leave the .generating file alone.
                    if(!(new File(pendingFilename).exists()))
                    {
                        boolean lockAcquired = false;
                        try
                        {
                            // Fails with an IOException when a .lock file already exists and is
                            // not stale, for example while a worker of this process still holds
                            // it; the job is then counted as failed and stays .generating.
                            lockFile(guid);
                            lockAcquired = true;
                            String generatingPath = Paths.get(getReportsDir()).resolve(fileName).toString();
                            // A plain move that fails if the target exists; the exists check above
                            // does not rule out a .pending file appearing in between.
                            Files.move(Paths.get(generatingPath), Paths.get(pendingFilename));

                            numReverted += 1;
                            if(Log.isDebugEnabled()) Log.debug(String.format("Move(%1$s, %2$s) succeeded. %3$s reset to pending", fileName, pendingFilename, guid));
                            // releaseLock closes the channel and deletes the .lock and .lease
                            // files that lockFile created for this thread.
                            releaseLock(guid);
                        }
                        catch(RuntimeException | IOException ex)
                        {
                            numFailed += 1;
                            if(Log.isDebugEnabled()) Log.warn(String.format("Move(%1$s, %2$s) failed due to %3$s. Job will be lost.", fileName, pendingFilename, ex.getMessage()), ex);
                            // lockFile cleans up after its own failures, so the lock is released
                            // here only after it succeeded.
                            if (lockAcquired)
                            {
                                releaseLock(guid);
                            }
                        }

                    }
                }
            }
            if(Log.isInfoEnabled())
                Log.info(String.format("Repository reverted %1$s jobs back to pending.", numReverted) +
                        ((numFailed == 0) ? "" : String.format(" Failed to revert %1$s jobs.", numFailed)));

            // Remaining renewals are cancelled with interruption. Leases still held by working
            // threads stop being refreshed and look stale after leaseTimeout, which lets another
            // process recover those jobs.
            leaseTasks.values().forEach(t -> t.cancel(true));
            leaseTasks.clear();
        }
        catch (RuntimeException ex)
        {
            if(Log.isWarnEnabled()) Log.warn("ShutDown() failed", ex);
            // After logging, the exception is rethrown to the caller of shutDown.
            throw ex;
        }
    }

    private void manageRequests(CancellationToken cancelToken)
    {
        // Checked once per pass, so after shutDown or cancellation the current pass finishes
        // before the loop ends.
        while (!shutDown && !cancelToken.isCancellationRequested())
        {
            try
            {
                // Each step has its own try, so a failure in one is logged and the steps after it
                // still run in the same pass.
                saveNewRequests();
            }
            catch (Exception e)
            {
                Log.error("File system repository encountered an error saving new requests. We will try again.", e);
            }
            try
            {
                processDeleteRequests();
            }
            catch (Exception e) {
                Log.error("File system repository encountered an error deleting requests. We will try again.", e);
            }
            try
            {
                // The timestamp moves forward only after a sweep that did not throw, so a failed
                // sweep is retried on the next pass instead of one interval later.
                if (datetimeLastCheckOldJobs.plus(timeSpanCheckOldJobs).isBefore(LocalDateTime.now()))
                {
                    deleteOldJobs();
                    datetimeLastCheckOldJobs = LocalDateTime.now();
                }
            }
            catch (Exception e)
            {
                Log.error("File system repository encountered an error deleting old jobs. We will try again.", e);
            }
            try
            {
                // Runs on every pass, unlike the throttled sweep, so abandoned jobs return to
                // .pending within about one check interval of their lease going stale.
                recoverAbandonedGeneratingJobs();
            }
            catch (Exception e)
            {
                Log.error("File system repository encountered an error recovering abandoned jobs. We will try again.", e);
            }
            try
            {
                // Returns early when the event is set. An interrupt is logged and the loop
                // continues, so it does not stop the worker.
                eventSignal.waitOne(timeSpanCheckOldJobs.toMillis());
            }
            catch (InterruptedException e)
            {
                Log.error("Error waiting to check for new jobs.");
            }
        }
        if(Log.isDebugEnabled()) Log.debug("FileSystemRepository management worker stopped");
    }

    private void saveNewRequests()
    {
        if(queueRequests != null)
        {
            // poll until null empties the queue without blocking; entries added during the drain
            // are picked up in the same loop.
            for (;;)
            {
                Map.Entry<Template, RepositoryStatus.REQUEST_TYPE> result = queueRequests.poll();
                if(result == null) break;

                try
                {
                    // Each failure is logged and the loop moves to the next entry, so one bad
                    // request does not block the rest.
                    createPendingJobFile(result.getKey(), result.getValue());
                }
                catch (RuntimeException ex)
                {
                    Log.error(String.format("Error trying to save request %1$s to disk. Job lost.", result.getKey().getGuid()), ex);
                }
                catch (IOException ioException)
                {
                    Log.error(String.format("Error trying to save request %1$s to disk. ", result.getKey().getGuid()), ioException);
                }
            }
        }

        // The handler is signalled on every pass, even when nothing was queued, so it also gets a
        // periodic wake-up.
        if(getJobHandler() != null) getJobHandler().Signal();
    }

    private void processDeleteRequests()
    {
        for(;;)
        {
            String guid = queueDeletes.poll();
            if(guid == null) break;

            try
            {
                // Acts only if the worker thread itself holds the guid's lock; otherwise
                // releaseLock returns and the files are removed below regardless.
                releaseLock(guid);

                int count = 0;
                // The pattern matches every file of the job, including its output, terminal, .lock
                // and .lease files.
                String files[] = getFileNames(getReportsDir(), String.format("%1$s.*", guid));
                for(String fileName : files)
                {
                    // deleteIfExists tolerates a file removed between listing and deleting; count
                    // counts attempts, not files actually removed.
                    Files.deleteIfExists(Paths.get(getReportsDir() + "/" + fileName));
                    count++;
                }
                // The only valid result is 1 or 2. Of course any count could happen if files were leftover.
                if(count != 1 && count != 2)
                    if(Log.isDebugEnabled()) Log.warn(String.format("DeleteReport(%1$s) found %2$s matching file(s).", guid, count));
            }
            catch (RuntimeException |IOException ex)
            {
                Log.error(String.format("Error trying to delete request %1$s from disk.", guid), ex);
            }
        }
    }

    /**
     * Purges jobs in two phases. First it collects every guid with at least one file whose last
     * access is before the cutoff. Then it deletes that guid's files only if none of them is at or
     * after the cutoff, so a job with any recent activity is kept whole.
     */
    private void deleteOldJobs()
    {
        // For example, with a 24-hour retention and a current time of 10:00 on day 2, the cutoff
        // is 10:00 on day 1.
        LocalDateTime oldDateTime = LocalDateTime.now().minus(this.timeSpanDeleteOldJobs);

        HashMap<String, String> guids = new HashMap<String, String>();
        // "*" lists everything in the directory, so non-job files are screened out later by the
        // guid check.
        String[] allFiles = getFileNames(getReportsDir(), "*");
        for (String file : allFiles) {

            File fi = new File(Paths.get(reportsDir + "/" + file).toString());
            Log.info("Deleting file " + fi.getName() + " if it is older than " + oldDateTime.toString() + "\n");

            // A file listed moments ago may already be gone because another worker took or deleted
            // it.
            if(fi.exists())
            {
                // null when the file went away or its attributes could not be read meanwhile
                LocalDateTime lastAccessTime = getFileLastAccessTime(fi);
                // A null access time means the attributes could not be read, and the file is not
                // treated as old.
                if (lastAccessTime != null && lastAccessTime.isBefore(oldDateTime))
                {
                    // Two extensions are removed: "g.docgen.pending" becomes "g.docgen" and then
                    // "g", while "g.pdf" becomes "g" and is left unchanged by the second call.
                    String filenameGuidPart = FilenameUtils.removeExtension(fi.getName());
                    filenameGuidPart = FilenameUtils.removeExtension(filenameGuidPart);
                    // The map works as a set, so a guid with several old files is processed once.
                    if (isGuid(filenameGuidPart))
                        if (!guids.containsKey(filenameGuidPart))
                            guids.put(filenameGuidPart, null);
                }
            }
            else
            {
                Log.info("File " + file + " is null. It has been deleted or picked up for processing");
            }
        }

        // Returns early when no job qualifies, skipping the second listing.
        if (guids.isEmpty())
        {
            return;
        }

        // Really a HashSet.
        for (Map.Entry<String, String> pair : guids.entrySet())
        {
            // find all the files for this id.
            ArrayList<String> jobFiles = new ArrayList<String>();

            // Each guid is listed again, so files created since the first scan are also
            // considered.
            String files[] = getFileNames(getReportsDir(), String.format("%1$s.*", pair.getKey()));
            for(String fileName : files)
            {
                File fi = new File(Paths.get(reportsDir + "/" + fileName).toString());
                LocalDateTime ldt = getFileLastAccessTime(fi);
                // A file whose time cannot be read is kept in the delete set; a time at or after
                // the cutoff (compareTo >= 0) cancels the whole job.
                if (ldt != null && ldt.compareTo(oldDateTime) >= 0)
                {
                    // skip this entire set - we found one that is too new.
                    jobFiles.clear();
                    break;
                }
                jobFiles.add(fileName);
            }

            // this is an old set - delete the files.
            if(!jobFiles.isEmpty())
            {
                try
                {
                    for (String fileName : jobFiles)
                    {
                        // File.delete reports failure by returning false rather than throwing, so
                        // the catch below sees only runtime exceptions.
                        new File(Paths.get(reportsDir + "/" + fileName).toString()).delete();
                        Log.info("Deleted file " + fileName + " from disk.");
                    }

                    if (Log.isInfoEnabled())
                        Log.info(String.format("Deleted abandoned job %1$s", pair.getKey()));
                }
                catch (RuntimeException ex)
                {
                    Log.error(String.format("Error trying to delete all files for %1$s from disk.", pair.getKey()), ex);
                }
            }
        }
    }

    /**
     * Recovers abandoned .generating jobs back to .pending state.
     *
     * For each .generating job without a .pending file:
     * - If there is no lock and no lease file and no terminal (complete or error) file, the job
     *   is moved back to .pending under our lock.
     * - If there is no lock and no lease file but a terminal file exists, the orphaned
     *   .generating file is deleted.
     * - If the lease is stale, the lock and lease are removed and the job is moved back to .pending.
     * - Otherwise the job is still active and is skipped.
     */
    private void recoverAbandonedGeneratingJobs()
    {
        // Skipped counts both jobs that are still live and jobs whose recovery failed.
        int numRecovered = 0;
        int numSkipped = 0;
        int numOrphanCleaned = 0;

        // Listed oldest first by modification time, using getFileNames.
        String[] files = getFileNames(getReportsDir(), "*.generating");
        for(String fileName : files)
        {
            EnumContainer container = new EnumContainer();
            String guid = FileSystemRepository.getFilenameParams(fileName, container);

            if(FileSystemRepository.isGuid(guid))
            {
                // Check if .pending already exists
                String pendingFilename = FileSystemUtils.getFullFilename(String.format("%1$s.%2$s.pending", guid,
                        container.requestType.toString().toLowerCase()));

                // If a .pending file already exists, the job is left alone and counted under no
                // heading.
                if(!(new File(pendingFilename).exists()))
                {
                    String lockFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lock", guid));
                    String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
                    // The lock, lease and staleness checks are separate file-system probes, so
                    // another process may change the state between them. Each branch's later move
                    // can therefore fail, and it is then counted as skipped.
                    boolean hasLockFile = Files.exists(Paths.get(lockFilename));
                    boolean hasLeaseFile = Files.exists(Paths.get(leaseFilename));
                    // Judged from the lease file's modification time, or from the lock file's when
                    // there is no lease; false when neither exists.
                    boolean stale = isLeaseStale(guid, lockFilename);

                    // No holder is visible. Whether the .generating file is unfinished work or a
                    // leftover depends on whether a terminal file exists.
                    if (!hasLockFile && !hasLeaseFile)
                    {
                        String requestTypeLower = container.requestType.toString().toLowerCase();
                        String completeFilename = FileSystemUtils.getFullFilename(String.format("%1$s.%2$s.complete",
                                guid, requestTypeLower));
                        // Both error variants count as terminal, together with the request-type
                        // complete file checked below.
                        String errorFilename = FileSystemUtils.getFullFilename(guid + FileExtension.Error);
                        String licenseErrorFilename = FileSystemUtils.getFullFilename(guid + FileExtension.LicenseError);
                        if (!Files.exists(Paths.get(completeFilename))
                                && !Files.exists(Paths.get(errorFilename))
                                && !Files.exists(Paths.get(licenseErrorFilename)))
                        {
                            try
                            {
                                // Throws if another process created the .lock since the check
                                // above; the catch then counts the job as skipped.
                                lockFile(guid);
                                String generatingPath = Paths.get(getReportsDir()).resolve(fileName).toString();
                                // Moving under our own lock keeps takeRequest in this or another
                                // process from claiming the same guid halfway through.
                                Files.move(Paths.get(generatingPath), Paths.get(pendingFilename));
                                releaseLock(guid);
                                numRecovered++;
                            }
                            catch (IOException ex)
                            {
                                numSkipped++;
                                // If lockFile failed, this thread is not the recorded owner and
                                // releaseLock returns without touching the other holder's lock.
                                releaseLock(guid);
                            }
                        }
                        else
                        {
                            String generatingPath = Paths.get(getReportsDir()).resolve(fileName).toString();
                            // A terminal result already exists, so the .generating file is a
                            // leftover and is deleted instead of being re-queued.
                            boolean deleted = new File(generatingPath).delete();
                            if(Log.isDebugEnabled())
                            {
                                Log.debug("recoverAbandonedGeneratingJobs SKIP_TERMINAL node={} guid={} generatingFile={} deletedOrphan={}",
                                        leaseOwnerNodeId, guid, fileName, deleted);
                            }

                            if (deleted)
                            {
                                numOrphanCleaned++;
                            }
                            else
                            {
                                numSkipped++;
                            }
                        }
                    }
                    else if (stale)
                    {
                        try
                        {
                            // Removes the stale files and this process's tracking first, because
                            // lockFile creates the .lock with CREATE_NEW and would fail while the
                            // old one exists.
                            deleteLeaseFiles(guid, lockFilename);
                            lockFile(guid);
                            String generatingPath = Paths.get(getReportsDir()).resolve(fileName).toString();
                            Files.move(Paths.get(generatingPath), Paths.get(pendingFilename));
                            releaseLock(guid);
                            numRecovered++;
                        }
                        catch (IOException ex)
                        {
                            numSkipped++;
                            releaseLock(guid);
                        }
                    }
                    else
                    {
                        // A holder refreshed the lease or lock within leaseTimeout, so the job
                        // counts as active.
                        numSkipped++;
                    }
                }
            }
        }

        // Logs only when something happened, keeping every-pass runs quiet.
        if(Log.isInfoEnabled() && (numRecovered > 0 || numSkipped > 0 || numOrphanCleaned > 0))
        {
            Log.info(String.format("Recovered %1$s abandoned jobs. Skipped %2$s jobs still active. Cleaned %3$s terminal-orphan .generating files.",
                    numRecovered, numSkipped, numOrphanCleaned));
        }
    }

    /**
     * Returns null on any failure, including a missing file. Access time may be left unchanged on
     * reads, depending on file-system mount settings, so it can lag actual use.
     */
    public LocalDateTime getFileLastAccessTime(File file) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            // Converted to the system time zone so it can be compared with LocalDateTime.now()
            // cutoffs.
            return LocalDateTime.ofInstant(attrs.lastAccessTime().toInstant(), ZoneId.systemDefault());
        } catch (Exception e) {
            return null;
        }
    }


    /** return true if this is a valid JOB guid (NOT just a valid guid). Note
     *  this really only checks for the format so, though it is pretty likely
     *  this actually is a JOB guid, it might not be.
     * @param guid  This is a string that is a GUID.
     * @return  True if this is a valid JOB guid.
     */
    private static boolean isGuid(String guid)
    {
        // only the length and the first dash are checked.
        return (guid.length() == 36 && guid.charAt(8) == '-');
    }

    /**
     * Creates the job synchronously on the caller's thread rather than through queueRequests, then
     * signals the handler and returns the new guid.
     */
    @Override
    public final String createRequest(Template template, RepositoryStatus.REQUEST_TYPE requestType)
    {
        try
        {
            // Any guid already on the template is replaced. A random UUID string has 36 characters
            // with a dash at index 8, so it passes isGuid.
            template.setGuid(UUID.randomUUID().toString());
            createPendingJobFile(template, requestType);
            if (getJobHandler() != null)
            {
                getJobHandler().Signal();
            }
            Log.debug("createRequest PENDING_FILE_CREATED node={} guid={} requestType={}",
                    leaseOwnerNodeId, template.getGuid(), requestType);
            return template.getGuid();
        }
        catch (IOException ex)
        {
            Log.error("ERROR: " + ex);
            Log.error(String.format("CreateRequest(%1$s, %2$s)", template.getGuid(), requestType), ex);
            // Checked IOExceptions are wrapped, because the interface method declares none.
            throw new RuntimeException(ex);
        }
        catch (RuntimeException ex)
        {
            Log.error("ERROR: " + ex);
            Log.error(String.format("CreateRequest(%1$s, %2$s)", template.getGuid(), requestType), ex);
            throw ex;
        }
    }

    /**
     * Writes the serialized template as guid, lower-cased request type and the Pending extension,
     * inside the reports directory.
     */
    private void createPendingJobFile(Template template, RepositoryStatus.REQUEST_TYPE requestType) throws IOException
    {
        String guid = template.getGuid();
        String filename = guid + "." + requestType.toString().toLowerCase() + FileExtension.Pending;
        String fullPath = FileSystemUtils.getFullFilename(filename);

        boolean lockAcquired = false;
        try
        {
            // Holding the lock while writing makes takeRequest's lockFile fail for this guid, so a
            // partly written .pending file cannot be claimed.
            lockFile(guid);
            lockAcquired = true;
            FileSystemUtils.writeDataContractToFile(template, fullPath);
        }
        finally
        {
            // Released in finally so a failed write does not leave a lock behind; lockAcquired
            // avoids releasing when lockFile itself failed.
            if (lockAcquired)
            {
                releaseLock(guid);
            }
        }

        // Checked after the lock is released. A missing file becomes an IOException, which
        // createRequest wraps and saveNewRequests logs.
        if (!Files.exists(Paths.get(fullPath)))
        {
            throw new IOException(String.format("Failed to create pending request file for guid %1$s", guid));
        }
    }

    /**
     * Walks .pending files oldest first and returns the first one it can lock, move to .generating
     * and read. The guid's lock stays held by the calling thread for the caller. Its release comes
     * later from the save methods through completeJob, or from renewal stopping when the owner
     * thread ends. If the job runs on a different thread, setLeaseOwner must record that thread.
     */
    @Override
    public final RepositoryRequest takeRequest()
    {
        try
        {
            // Returns full paths in the reports directory, sorted by last modification, oldest
            // first.
            Iterable<String> files = GetFilesByCreationDate(getReportsDir(), "*.pending");
            // pick the first that can be moved.
            for(String filename : files)
            {
                EnumContainer container = new EnumContainer();

                String guid = FileSystemRepository.getFilenameParams(filename, container);
                // The .generating name mirrors the .pending one, keeping the request type segment.
                String jobFilename = FileSystemUtils.getFullFilename(String.format("%1$s.%2$s.generating", guid, container.requestType.toString().toLowerCase()));

                // Another worker may have claimed the file since the listing, in which case it is
                // skipped.
                if(new File(filename).exists())
                {
                    boolean lockAcquired = false;
                    try
                    {
                        // Fails when another thread or process holds this guid; that failure
                        // counts as contention and the loop moves to the next file.
                        lockFile(guid);
                        lockAcquired = true;
                        String moveMode = "PLAIN_MOVE";
                        try
                        {
                            // An atomic rename means other processes see either the .pending or
                            // the .generating file, never both and never neither.
                            fsOps.moveFile(Paths.get(filename), Paths.get(jobFilename), StandardCopyOption.ATOMIC_MOVE);
                            // Reached only when the atomic move succeeded, so the log records
                            // which mode was used.
                            moveMode = "ATOMIC_MOVE";
                        }
                        catch (AtomicMoveNotSupportedException unsupported)
                        {
                            // Falls back to a plain move on file systems without atomic rename.
                            fsOps.moveFile(Paths.get(filename), Paths.get(jobFilename));
                        }
                        // Claim moment: moving .pending to .generating transfers ownership of the job to this node.
                        Log.debug("takeRequest CLAIMED node={} guid={} moveMode={} from={} to={}",
                                leaseOwnerNodeId, guid, moveMode, filename, jobFilename);
                        if(Log.isDebugEnabled()) Log.debug(String.format("Move(%1$s, %2$s) succeeded. %3$s starting processing", filename, jobFilename, guid));
                    }
                    catch(RuntimeException | IOException ex)
                    {
                        // lockFile signals contention with this exact message text, so those
                        // expected failures stay out of the info log.
                        boolean isExpectedLockContention = ex instanceof IOException
                                && ex.getMessage() != null
                                && ex.getMessage().contains("being used by another process");
                        if(Log.isInfoEnabled() && !isExpectedLockContention)
                            Log.info(String.format("Move(%1$s, %2$s) failed due to %3$s", filename, jobFilename, ex.getMessage()), ex);
                        // a file move previously failed. Check out the next file.
                        if (lockAcquired)
                        {
                            releaseLock(guid);
                        }
                        // Any lock taken for this candidate has been released, and the next file
                        // is tried.
                        continue;
                    }

                    Template template;
                    try
                    {
                        // Read from the .generating file with retries, since the file may still be
                        // settling right after the move.
                        template = RetryHelper.executeWithRetry(
                                "takeRequest.read", guid,
                                () -> fsOps.readDataContractFromFile(jobFilename, Template.class),
                                READ_RETRY_POLICY);
                    }
                    catch (DataContractReadException readEx)
                    {
                        Log.error(String.format(
                                "takeRequest read failed guid=%1$s file=%2$s retryable=%3$s",
                                guid, jobFilename, readEx.isRetryable()), readEx);

                        // Best-effort: persist a terminal error so the job does not stay unresolved.
                        try
                        {
                            // A template holding only the guid is enough for saveError, which
                            // writes the .error file and then completeJob removes the .generating
                            // file and releases the lock.
                            Template stubTemplate = new Template();
                            stubTemplate.setGuid(guid);
                            saveError(stubTemplate, new ServiceError(readEx));
                        }
                        catch (Throwable saveT)
                        {
                            Log.error(String.format("Failed to persist .error after unreadable job guid=%1$s", guid), saveT);
                        }

                        // Covers a saveError that failed before releasing; if the lock was already
                        // released, this call returns at once.
                        releaseLock(guid);
                        continue;
                    }

                    // The request type comes from the file name, not from the template's contents.
                    return new RepositoryRequest(template, container.requestType);
                }
            }
            // No candidate could be claimed, or none existed.
            return null;
        }
        catch (RuntimeException ex)
        {
            if(Log.isDebugEnabled()) Log.warn("TakeRequest() failed", ex);
            throw ex;
        }
    }

    /**
     * Takes the guid's lock in three layers. CREATE_NEW on the .lock file excludes other
     * processes, the channel lock adds an OS-level lock, and putIfAbsent excludes a second local
     * holder. It then records the owner thread and starts lease renewal. A stale lock left by a
     * dead holder is removed first, because CREATE_NEW cannot succeed while that file exists.
     */
    private String lockFile(String guid) throws IOException
    {
        String lockFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lock", guid));
        if (isLeaseStale(guid, lockFilename))
        {
            Log.warn(String.format("Stale lease detected for %1$s. Attempting recovery.", guid));
            deleteLeaseFiles(guid, lockFilename);
        }
        FileChannel channel = null;
        FileLock lock = null;
        try
        {
            try
            {
                // Atomic creation: exactly one caller can create the file, and any later caller
                // gets FileAlreadyExistsException until it is deleted.
                channel = FileChannel.open(Paths.get(lockFilename), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            }
            catch (FileAlreadyExistsException faee)
            {
                throw new IOException("File is being used by another process", faee);
            }
            // Exclusive lock on the whole file. null means another program holds it;
            // OverlappingFileLockException means this JVM already holds an overlapping lock.
            lock = channel.tryLock(0L, Long.MAX_VALUE, false);
            if (lock == null)
            {
                // The IOException thrown next is also caught by the catch below, which closes the
                // channel again (close is idempotent) and deletes the .lock file this attempt
                // created.
                channel.close();
                throw new IOException("File is being used by another process");
            }
            // A non-null result means another local path already registered a channel for this
            // guid.
            FileChannel existingChannel = lockChannels.putIfAbsent(guid, channel);
            if (existingChannel != null)
            {
                channel.close();
                throw new IOException("File is being used by another process");
            }
            // The caller's thread becomes the owner; releaseLock without force accepts only this
            // thread.
            leaseOwners.put(guid, Thread.currentThread());
            // Writes the first lease at once, so staleness checks see a fresh time before the
            // first scheduled renewal.
            startLease(guid);
            return lockFilename;
        }
        catch (OverlappingFileLockException ex)
        {
            handleLockException(guid, channel, lock);
            // Reported with the same message as the other contention cases, so takeRequest treats
            // it the same way.
            throw new IOException("File is being used by another process", ex);
        }
        catch (Exception ex)
        {
            handleLockException(guid, channel, lock);
            // Rethrown unchanged so callers see the original exception.
            throw ex;
        }
    }

    /**
     * Undoes a failed lockFile attempt. It releases the OS lock, closes the channel and removes
     * tracking entries only where they belong to this attempt. It deletes the .lock and .lease
     * files only when this attempt created the .lock and no other local holder is registered.
     */
    private void handleLockException(String guid, FileChannel channel, FileLock lock)
    {
        // A non-null channel means CREATE_NEW succeeded, so the .lock file on disk was made by
        // this attempt.
        boolean lockFileCreatedByThisAttempt = channel != null;
        if (lock != null)
        {
            try
            {
                lock.release();
            }
            catch (IOException ignore)
            {
                Log.debug("Release lock failed for {}", guid, ignore);
            }
        }
        if (channel != null)
        {
            try
            {
                channel.close();
            }
            catch (IOException ignore)
            {
                Log.debug("Close channel failed for {}", guid, ignore);
            }
        }
        // The two-argument remove leaves an entry registered by another local holder in place.
        lockChannels.remove(guid, channel);
        boolean anotherLocalOwnerStillTracked = lockChannels.containsKey(guid);
        // Removes the owner only if it is the current thread, so another thread's ownership is
        // left alone.
        leaseOwners.remove(guid, Thread.currentThread());
        cancelLeaseTask(guid, false);
        leaseFailureCounts.remove(guid);
        if (lockFileCreatedByThisAttempt && !anotherLocalOwnerStillTracked)
        {
            // Deletes the files only when no other local holder remains, because a registered
            // holder is still using them.
            cleanupFailedLockArtifacts(guid);
        }
    }

    private void cleanupFailedLockArtifacts(String guid)
    {
        String lockFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lock", guid));
        String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
        try
        {
            // The lease is deleted before the lock, so a concurrent staleness check never finds a
            // lease with no lock behind it.
            Files.deleteIfExists(Paths.get(leaseFilename));
            Files.deleteIfExists(Paths.get(lockFilename));
        }
        catch (IOException ex)
        {
            Log.warn(String.format("Failed cleanup of lock/lease after lock acquisition error for %1$s", guid), ex);
        }
    }

    /**
     * Writes the lease at once, then schedules renewal at leaseInterval unless a live task already
     * exists for the guid. Each tick stops renewal if another node has taken the lease, if the
     * owner thread has ended or if the job already has a terminal file. Otherwise it rewrites the
     * lease and counts consecutive failures.
     */
    private void startLease(String guid)
    {
        try
        {
            writeLease(guid);
            leaseFailureCounts.remove(guid);
        }
        catch (Exception ex)
        {
            // A failed first write is counted like any renewal failure, so it counts toward
            // leaseMaxFailures.
            int failures = leaseFailureCounts.merge(guid, 1, Integer::sum);
            Log.warn(String.format("Initial lease write failed for %1$s (consecutive failures=%2$d/%3$d)",
                    guid, failures, leaseMaxFailures), ex);
        }
        ScheduledFuture<?> existing = leaseTasks.get(guid);
        // A running task is reused; setLeaseOwner relies on this when it calls startLease for a
        // guid that is already renewing.
        if (existing != null && !existing.isDone())
        {
            return;
        }
        // The first renewal runs one interval after scheduling, because the initial write above
        // already refreshed the lease.
        ScheduledFuture<?> future = leaseExecutor.scheduleAtFixedRate(() ->
        {
            // Checked first: if another node has rewritten the lease, writing our id again would
            // take it back.
            if (stopLeaseIfNodeOwnershipLost(guid))
            {
                return;
            }
            // A terminated owner can no longer finish the job, so the lock is released and
            // recovery can re-queue it.
            if (stopLeaseIfOwnerThreadStopped(guid))
            {
                return;
            }
            // Cross-process fail-safe: if a terminal output file exists for this guid,
            // the job is done and this lease renewal is orphaned.
            if (stopLeaseIfJobAlreadyTerminal(guid))
            {
                return;
            }
            try
            {
                writeLease(guid);
                leaseFailureCounts.remove(guid);
            }
            catch (Exception ex1)
            {
                // For example, with leaseMaxFailures 3 the first two failures log warnings and the
                // third cancels renewal; the lease then turns stale after leaseTimeout.
                int failures1 = leaseFailureCounts.merge(guid, 1, Integer::sum);
                if (failures1 >= leaseMaxFailures)
                {
                    ScheduledFuture<?> task = leaseTasks.remove(guid);
                    if (task != null)
                    {
                        task.cancel(true);
                    }
                    Log.error(String.format(
                            "Canceling lease renewal for %1$s after %2$d consecutive failures.", guid, failures1), ex1);
                }
                else
                {
                    Log.warn(String.format(
                            "Failed to update lease for %1$s (consecutive failures=%2$d/%3$d)",
                            guid, failures1, leaseMaxFailures), ex1);
                }
            }
        }, leaseInterval.toMillis(), leaseInterval.toMillis(), TimeUnit.MILLISECONDS);
        // Stored after scheduling; cancelLeaseTask and the stop checks look the task up here.
        leaseTasks.put(guid, future);
    }

    /**
     * Cross-process fail-safe: checks whether the job has already reached a terminal
     * state (a complete, error or license error file exists on disk) and, if so, stops
     * the lease renewal and cleans up the lock and lease.
     *
     * @return true if the lease was stopped (caller should return immediately)
     */
    private boolean stopLeaseIfJobAlreadyTerminal(String guid)
    {
        if (!isJobTerminal(guid))
        {
            return false;
        }
        // cancel(false), because this code usually runs inside the renewal task itself.
        ScheduledFuture<?> task = leaseTasks.remove(guid);
        if (task != null)
        {
            task.cancel(false);
        }
        // Ownership and the channel are dropped without checking the owner thread, because the job
        // has already ended.
        leaseOwners.remove(guid);
        leaseFailureCounts.remove(guid);
        FileChannel channel = lockChannels.remove(guid);
        if (channel != null)
        {
            try
            {
                channel.close();
            }
            catch (IOException ex)
            {
                Log.warn(String.format("Failed to close lock channel for %1$s during terminal-job fail-safe cleanup.", guid), ex);
            }
        }
        // Best-effort cleanup of orphaned lock/lease files
        String lockFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lock", guid));
        // The files are removed as well, so the guid's lock no longer blocks anyone.
        String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
        try
        {
            Files.deleteIfExists(Paths.get(leaseFilename));
            Files.deleteIfExists(Paths.get(lockFilename));
        }
        catch (IOException ex)
        {
            Log.warn(String.format("Failed to delete orphaned lock/lease during terminal-job fail-safe cleanup for %1$s", guid), ex);
        }
        Log.warn(String.format(
                "Fail-safe: canceled orphaned lease renewal for %1$s because the job already reached a terminal state.",
                guid));
        return true;
    }

    /**
     * Cross-process check: does a terminal output file exist for this job?
     */
    private boolean isJobTerminal(String guid)
    {
        // Any of the three complete files or two error files counts as terminal.
        String dir = getReportsDir();
        return Files.exists(Paths.get(dir, guid + FileExtension.DocGenComplete))
                || Files.exists(Paths.get(dir, guid + FileExtension.TagTreeComplete))
                || Files.exists(Paths.get(dir, guid + FileExtension.MetricsComplete))
                || Files.exists(Paths.get(dir, guid + FileExtension.Error))
                || Files.exists(Paths.get(dir, guid + FileExtension.LicenseError));
    }

    /**
     * Reads the node id from the lease file. A missing, empty or unreadable lease keeps renewal
     * running, and the next write recreates it. A different id means another process has taken the
     * job over after finding the lease stale, so this process drops its tracking and channel and
     * leaves the files to the new holder.
     */
    private boolean stopLeaseIfNodeOwnershipLost(String guid)
    {
        String fileOwnerNodeId = readLeaseOwnerNodeId(guid);
        if (fileOwnerNodeId == null || fileOwnerNodeId.isEmpty())
        {
            return false;
        }
        // Ids have the form user@host:pid, so a restarted process on the same host differs by pid.
        if (!leaseOwnerNodeId.equals(fileOwnerNodeId))
        {
            ScheduledFuture<?> task = leaseTasks.remove(guid);
            if (task != null)
            {
                // Don't interrupt this thread if it's the one executing the task.
                task.cancel(false);
            }
            leaseFailureCounts.remove(guid);
            leaseOwners.remove(guid);
            FileChannel channel = lockChannels.remove(guid);
            if (channel != null)
            {
                try
                {
                    channel.close();
                }
                catch (IOException ex)
                {
                    Log.warn(String.format("Failed to close lock channel for %1$s after ownership change.", guid), ex);
                }
            }
            Log.warn(String.format(
                    "Stopped lease renewal for %1$s because node ownership changed from %2$s to %3$s.",
                    guid, leaseOwnerNodeId, fileOwnerNodeId));
            return true;
        }
        return false;
    }

    private boolean stopLeaseIfOwnerThreadStopped(String guid)
    {
        // Renewal continues while the owner is null or in any state other than TERMINATED.
        Thread owner = leaseOwners.get(guid);
        if (owner == null || owner.getState() != Thread.State.TERMINATED)
        {
            return false;
        }
        // Forced because the renewal thread is not the owner. It deletes the .lock and .lease
        // files, so recovery later sees no holder and, with no terminal file, moves .generating
        // back to .pending.
        releaseLock(guid, true);
        Log.warn(String.format("Stopped lease renewal for %1$s because worker thread ended.", guid));
        return true;
    }

    /**
     * Moves ownership of a guid's lock to another thread, for example the one that will run the
     * job, and restarts renewal if none is running. A null or empty guid or a null thread does
     * nothing.
     */
    @Override
    public void setLeaseOwner(String guid, Thread ownerThread)
    {
        if (guid == null || guid.isEmpty() || ownerThread == null)
        {
            return;
        }
        leaseOwners.put(guid, ownerThread);
        ScheduledFuture<?> leaseTask = leaseTasks.get(guid);
        if (leaseTask == null || leaseTask.isDone())
        {
            startLease(guid);
        }
    }

    /**
     * The payload is the node id and the current epoch milliseconds on separate lines. Staleness
     * is judged from the file's modification time, not from the stored millis.
     */
    private void writeLease(String guid)
    {
        String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
        String payload = leaseOwnerNodeId + "\n" + System.currentTimeMillis();
        try
        {
            // CREATE with TRUNCATE_EXISTING replaces the whole lease and refreshes its
            // modification time on every renewal.
            Files.write(Paths.get(leaseFilename),
                    payload.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
        }
        catch (IOException ex)
        {
            // Wrapped so the renewal task's catch counts it as a failure.
            throw new RuntimeException(ex);
        }
    }

    private String readLeaseOwnerNodeId(String guid)
    {
        try
        {
            String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
            Path leasePath = Paths.get(leaseFilename);
            if (!Files.exists(leasePath))
            {
                return null;
            }
            List<String> lines = Files.readAllLines(leasePath, StandardCharsets.UTF_8);
            if (lines.isEmpty())
            {
                return null;
            }
            // Only the first line, the node id, is read; surrounding whitespace is trimmed.
            return lines.get(0).trim();
        }
        catch (Exception ex)
        {
            Log.warn(String.format("Failed to read lease owner for %1$s", guid), ex);
            // Any read failure counts as no owner, so renewal continues.
            return null;
        }
    }

    /**
     * The lease file's modification time takes precedence; the lock file's is used only when there
     * is no lease. Any failure reports not stale, so an unreadable file never triggers recovery.
     */
    private boolean isLeaseStale(String guid, String lockFilename)
    {
        try
        {
            String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
            Path leasePath = Paths.get(leaseFilename);
            // For example, with a 300-second timeout a lease last written at 10:00:00 is stale
            // from 10:05:00 onward.
            Instant cutoff = Instant.now().minus(leaseTimeout);
            if (Files.exists(leasePath))
            {
                Instant lastModifiedInstant = Files.getLastModifiedTime(leasePath).toInstant();
                return lastModifiedInstant.isBefore(cutoff);
            }
            Path lockPath = Paths.get(lockFilename);
            if (!Files.exists(lockPath))
            {
                return false;
            }
            Instant lastModifiedInstant = Files.getLastModifiedTime(lockPath).toInstant();
            return lastModifiedInstant.isBefore(cutoff);
        }
        catch (Exception ex)
        {
            Log.warn(String.format("Failed to check lease age for %1$s", guid), ex);
            return false;
        }
    }

    /**
     * Drops all of this process's tracking for the guid and deletes both files, whoever holds
     * them; it is called only after a stale lease has been found.
     */
    private void deleteLeaseFiles(String guid, String lockFilename)
    {
        cancelLeaseTask(guid, false);
        leaseOwners.remove(guid);
        leaseFailureCounts.remove(guid);
        FileChannel channel = lockChannels.remove(guid);
        if (channel != null)
        {
            try
            {
                channel.close();
            }
            catch (IOException ex)
            {
                Log.warn(String.format("Failed to close stale lock channel for %1$s", guid), ex);
            }
        }
        try
        {
            String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
            Files.deleteIfExists(Paths.get(leaseFilename));
            Files.deleteIfExists(Paths.get(lockFilename));
        }
        catch (IOException ex)
        {
            Log.warn(String.format("Failed to delete stale lease/lock for %1$s", guid), ex);
        }
    }

    private String getLeaseOwnerId()
    {
        try
        {
            String host = InetAddress.getLocalHost().getHostName();
            String user = System.getProperty("user.name", "unknown");
            // The pid distinguishes processes sharing a host and user.
            long pid = ProcessHandle.current().pid();
            return user + "@" + host + ":" + pid;
        }
        catch (Exception ex)
        {
            // Any failure, such as a host-name lookup error, gives the fixed id "unknown".
            return "unknown";
        }
    }

    private void releaseLock(String guid)
    {
        releaseLock(guid, false);
    }

    /**
     * Without force, the call does nothing unless the current thread is the recorded owner. With
     * force, the owner is ignored. It then cancels renewal with interruption, closes the channel
     * and deletes the .lock and .lease files.
     */
    private void releaseLock(String guid, boolean force)
    {
        if (!force)
        {
            Thread ownerThread = leaseOwners.get(guid);
            if (ownerThread == null || ownerThread != Thread.currentThread())
            {
                return;
            }
            leaseOwners.remove(guid, ownerThread);
        }
        else
        {
            leaseOwners.remove(guid);
        }
        FileChannel channel = lockChannels.remove(guid);
        cancelLeaseTask(guid, true);
        leaseFailureCounts.remove(guid);
        // With no channel this process never created the lock, so the files belong to someone else
        // and are left alone.
        if (channel == null)
        {
            return;
        }
        try
        {
            channel.close();
        }
        catch (IOException ex)
        {
            Log.warn(String.format("Failed to close lock channel for %1$s", guid), ex);
        }
        String lockFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lock", guid));
        // File.delete returns false when the file is already gone, which is logged as a warning.
        if (!new File(lockFilename).delete())
        {
            Log.warn("Failed to delete lock file for {}", guid);
        }
        String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
        if (!new File(leaseFilename).delete())
        {
            Log.warn("Failed to delete lease file for {}", guid);
        }
    }

    private void cancelLeaseTask(String guid, boolean mayInterruptIfRunning)
    {
        ScheduledFuture<?> leaseTask = leaseTasks.remove(guid);
        if (leaseTask != null)
        {
            leaseTask.cancel(mayInterruptIfRunning);
        }
    }
    
    /**
     * Writes the output file, except for bitmap formats, and then the .docgen.complete file
     * holding the document. It then checks that the complete file exists. If it does, completeJob
     * cleans up and releases the lock; if not, an error is saved so the job still ends in a
     * terminal state.
     */
    @Override
    public final void saveReport(Template template, Document document) throws FileSystemException
    {
        long startNs = System.nanoTime();
        // The output name is guid plus the template's output format, for example "<guid>.pdf".
        String filename = template.getGuid() + "." + template.getOutputFormat();
        List<String> bitmapExtensions = Arrays.asList(FileExtension.bitMapExtension);

        // Used only for logging; -1 marks a missing document or missing data.
        int payloadBytes = (document != null && document.getData() != null) ? document.getData().length : -1;
        Log.debug("saveReport START node={} guid={} outputFormat={} payloadBytes={} thread={}",
                leaseOwnerNodeId, template.getGuid(), template.getOutputFormat(),
                payloadBytes, Thread.currentThread().getName());

        // bitmap outputs are not written to a separate output file
        if (!bitmapExtensions.contains("." + template.getOutputFormat()))
        {
            FileSystemUtils.WriteDataToFile(document.getData(), filename);
            Log.debug("Wrote file: " + filename + " in: " + reportsDir);
        }

        String fullpath = FileSystemUtils.getFullFilename(String.format("%1$s.docgen.complete", template.getGuid()));
        Log.debug("saveReport WRITING_COMPLETE node={} guid={} completePath={}",
                leaseOwnerNodeId, template.getGuid(), fullpath);
        FileSystemUtils.writeDataContractToFile(document, fullpath);
        File completeFile = new File(fullpath);
        // The existence check is read once and used for both the log and the branch below.
        boolean completeExists = completeFile.exists();
        if (Log.isDebugEnabled())
        {
            long completeLen = completeExists ? completeFile.length() : -1L;
            long elapsedMs = (System.nanoTime() - startNs) / 1000000L;
            Log.debug("saveReport COMPLETE_CHECK node={} guid={} completePath={} exists={} bytes={} elapsedMs={}",
                    leaseOwnerNodeId, template.getGuid(), fullpath, completeExists,
                    completeLen, elapsedMs);
        }

        // Post-write verification: only clean up the job when .docgen.complete exists;
        // otherwise save an error so the job still reaches a terminal state.
        if (completeExists)
        {
            completeJob(template);
        }
        else
        {
            Log.error(String.format(
                    "saveReport(%1$s): .docgen.complete was not written — saving error to prevent 404.",
                    template.getGuid()));
            // saveError writes the .error file and also calls completeJob, so the lock is released
            // on this path too.
            saveError(template, new ServiceError(new RuntimeException(
                    "Document generation output file was not written (possible duplicate node processing)")));
        }
    }

    /**
     * Only the first error is written: if either error file exists, nothing is written.
     * completeJob still runs in every case, and its file-system failures are logged, not thrown.
     */
    @Override
    public final void saveError(Template template, ServiceError error)
    {
        String licenseErrorFilePath = FileSystemUtils.getFullFilename(template.getGuid() + FileExtension.LicenseError);
        String errorFilePath = FileSystemUtils.getFullFilename(template.getGuid() + FileExtension.Error);
        File licenseErrorFile = new File(licenseErrorFilePath);
        File errorFile = new File(errorFilePath);

        // Only create an error file if a previous error has not been created.
        if(!(errorFile.exists()) && !(licenseErrorFile.exists()))
        {
            // License exceptions go to the .licenseError file.
            if("net.evsavo.util.LicenseException".equals(error.getType()))
            {
                // Matched by exact type name; every other error type goes to the .error file.
                FileSystemUtils.writeDataContractToFile(error, licenseErrorFilePath);
            }
            // saving error to .error file if its not a LicenseException
            else
            {
                FileSystemUtils.writeDataContractToFile(error, errorFilePath);
            }

        }
        try
        {
            completeJob(template);
        }
        catch (FileSystemException e)
        {
            Log.error(e);
        }
    }

    @Override
    public final void saveTagTree(Template template, TagTree tree)
    {
        // The terminal file is written before completeJob, which keeps files ending in Complete
        // when it deletes the job's other files.
        FileSystemUtils.writeDataContractToFile(tree, FileSystemUtils.getFullFilename(String.format("%1$s.tagtree.complete", template.getGuid())));

        try
        {
            completeJob(template);
        }
        catch (FileSystemException e)
        {
            Log.error(e);
        }
    }

    @Override
    public final void saveMetrics(Template template, Metrics metrics)
    {
        // Same order as saveTagTree: terminal file first, then cleanup and lock release.
        FileSystemUtils.writeDataContractToFile(metrics, FileSystemUtils.getFullFilename(String.format("%1$s.metrics.complete", template.getGuid())));

        try
        {
            completeJob(template);
        }
        catch (FileSystemException e)
        {
            Log.error(e);
        }
    }

    /**
     * Deletes every file of the job except terminal files and output files, whose extension is in
     * FileExtension.fileExtension. It releases the lock in finally, then POSTs to the template's
     * callback URL unless the repository is shutting down or there is no callback.
     */
    private void completeJob(Template template) throws FileSystemException
    {
        try
        {
            String[] files = getFileNames(getReportsDir(), String.format("%1$s.*", template.getGuid()));
            Log.debug("completeJob START node={} guid={} matchingFiles={}",
                    leaseOwnerNodeId, template.getGuid(),
                    (files == null ? "null" : Arrays.toString(files)));
            for(String fileName : files)
            {
                // The extension is lower-cased for the list lookup, for example "g.PDF" gives
                // ".pdf"; the endsWith checks stay case-sensitive.
                String ext = "." + FilenameUtils.getExtension(fileName).toLowerCase();

                // Keep complete, error and output files; delete the rest of this job's files.
                List<String> fileExt = new ArrayList<String>(Arrays.asList(FileExtension.fileExtension));
                if (fileName.endsWith(FileExtension.Complete) || fileName.endsWith(FileExtension.Error)
                        || fileName.endsWith(FileExtension.LicenseError) || fileExt.contains(ext)) continue;

                String fullPath = Paths.get(getReportsDir()).resolve(fileName).toString();
                try
                {
                    boolean deleted = Files.deleteIfExists(Paths.get(fullPath));
                    Log.debug("completeJob DELETED node={} guid={} file={} deleted={}",
                            leaseOwnerNodeId, template.getGuid(), fullPath, deleted);
                }
                catch (IOException ex)
                {
                    Log.warn(String.format("Could not delete %1$s", fileName), ex);
                }
            }
        }
        finally
        {
            // Runs even if listing or deleting throws; it takes effect only on the owner thread.
            releaseLock(template.getGuid());
            Log.debug("completeJob RELEASED_LOCK node={} guid={}", leaseOwnerNodeId, template.getGuid());
        }

        // An exception from the cleanup above propagates before this point, so no callback is made
        // in that case.
        if (shutDown || template.getCallback() == null || template.getCallback().isEmpty()) return;

        // A literal {guid} placeholder in the URL is replaced with the job's guid.
        String url = template.getCallback().replace("{guid}", template.getGuid());
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try
        {
            HttpPost post = new HttpPost(url);
            httpClient = HttpClients.createDefault();
            // A POST with no body; a status other than 200 is only logged at info, with no retry.
            response = httpClient.execute(post);
            if (response.getStatusLine().getStatusCode() != 200)
                if (Log.isInfoEnabled()) Log.info(String.format("Callback to %1$s returned status code %2$s", url, response.getStatusLine().getStatusCode()));
            httpClient.close();
            response.close();
        }
        catch (RuntimeException | IOException ex)
        {
            // Either object may still be null if creation failed; the resulting exception is
            // swallowed by the empty catch.
            try
            {
                // we don't care if either of these cause exceptions
                httpClient.close();
                response.close();
            }
            catch (Exception e)
            {
            }
            Log.warn(String.format("Callback for job %1$s to url %2$s threw exception %3$s", template.getGuid(), template.getCallback(), ex.getMessage()), ex);
        }
    }

    private static final RepositoryStatus.JOB_STATUS[] jobOrder = { RepositoryStatus.JOB_STATUS.Generating, RepositoryStatus.JOB_STATUS.Error, RepositoryStatus.JOB_STATUS.LicenseError, RepositoryStatus.JOB_STATUS.Complete, RepositoryStatus.JOB_STATUS.Pending};

    /**
     * Probes fixed names in order: error, license error, the three complete files, the three
     * pending files and then the three generating files. The first match wins and null is returned
     * when none exists. Errors come first, so a job with both an error and a complete file reports
     * Error, with request type Unknown because error file names carry no type.
     */
    @Override
    public final RequestStatus getReportStatus(String guid)
    {
        try
        {
            String dir = getReportsDir();

            Log.debug("getReportStatus PROBE node={} guid={}", leaseOwnerNodeId, guid);

            // Targeted existence checks avoid listing the directory on every status request.
            if (Files.exists(Paths.get(dir, guid + FileExtension.Error)))
            {
                Log.debug("getReportStatus RESULT node={} guid={} status=Error type=Unknown (matched {}.error)",
                        leaseOwnerNodeId, guid, guid);
                return new RequestStatus(RepositoryStatus.JOB_STATUS.Error, RepositoryStatus.REQUEST_TYPE.Unknown);
            }
            if (Files.exists(Paths.get(dir, guid + FileExtension.LicenseError)))
            {
                Log.debug("getReportStatus RESULT node={} guid={} status=LicenseError type=Unknown (matched {}.licenseError)",
                        leaseOwnerNodeId, guid, guid);
                return new RequestStatus(RepositoryStatus.JOB_STATUS.LicenseError, RepositoryStatus.REQUEST_TYPE.Unknown);
            }
            if (Files.exists(Paths.get(dir, guid + FileExtension.DocGenComplete)))
            {
                Log.debug("getReportStatus RESULT node={} guid={} status=Complete type=DocGen", leaseOwnerNodeId, guid);
                return new RequestStatus(RepositoryStatus.JOB_STATUS.Complete, RepositoryStatus.REQUEST_TYPE.DocGen);
            }
            if (Files.exists(Paths.get(dir, guid + FileExtension.TagTreeComplete)))
            {
                Log.debug("getReportStatus RESULT node={} guid={} status=Complete type=TagTree", leaseOwnerNodeId, guid);
                return new RequestStatus(RepositoryStatus.JOB_STATUS.Complete, RepositoryStatus.REQUEST_TYPE.TagTree);
            }
            if (Files.exists(Paths.get(dir, guid + FileExtension.MetricsComplete)))
            {
                Log.debug("getReportStatus RESULT node={} guid={} status=Complete type=Metrics", leaseOwnerNodeId, guid);
                return new RequestStatus(RepositoryStatus.JOB_STATUS.Complete, RepositoryStatus.REQUEST_TYPE.Metrics);
            }
            // Pending is probed before Generating: taking a job moves its .pending file to
            // .generating, so a job taken between two probes is still found by the later one.
            if (Files.exists(Paths.get(dir, guid + ".docgen.pending")))
            {
                Log.debug("getReportStatus RESULT node={} guid={} status=Pending type=DocGen", leaseOwnerNodeId, guid);
                return new RequestStatus(RepositoryStatus.JOB_STATUS.Pending, RepositoryStatus.REQUEST_TYPE.DocGen);
            }
            if (Files.exists(Paths.get(dir, guid + ".tagtree.pending")))
            {
                Log.debug("getReportStatus RESULT node={} guid={} status=Pending type=TagTree", leaseOwnerNodeId, guid);
                return new RequestStatus(RepositoryStatus.JOB_STATUS.Pending, RepositoryStatus.REQUEST_TYPE.TagTree);
            }
            if (Files.exists(Paths.get(dir, guid + ".metrics.pending")))
            {
                Log.debug("getReportStatus RESULT node={} guid={} status=Pending type=Metrics", leaseOwnerNodeId, guid);
                return new RequestStatus(RepositoryStatus.JOB_STATUS.Pending, RepositoryStatus.REQUEST_TYPE.Metrics);
            }

            if (Files.exists(Paths.get(dir, guid + ".docgen.generating")))
            {
                Log.debug("getReportStatus RESULT node={} guid={} status=Generating type=DocGen", leaseOwnerNodeId, guid);
                return new RequestStatus(RepositoryStatus.JOB_STATUS.Generating, RepositoryStatus.REQUEST_TYPE.DocGen);
            }
            if (Files.exists(Paths.get(dir, guid + ".tagtree.generating")))
            {
                Log.debug("getReportStatus RESULT node={} guid={} status=Generating type=TagTree", leaseOwnerNodeId, guid);
                return new RequestStatus(RepositoryStatus.JOB_STATUS.Generating, RepositoryStatus.REQUEST_TYPE.TagTree);
            }
            if (Files.exists(Paths.get(dir, guid + ".metrics.generating")))
            {
                Log.debug("getReportStatus RESULT node={} guid={} status=Generating type=Metrics", leaseOwnerNodeId, guid);
                return new RequestStatus(RepositoryStatus.JOB_STATUS.Generating, RepositoryStatus.REQUEST_TYPE.Metrics);
            }
            // No file matched: the job was observed mid-transition or is missing.
            Log.debug("getReportStatus NULL node={} guid={} reportsDir={} (no named-file probe matched)",
                    leaseOwnerNodeId, guid, dir);
            if (Log.isDebugEnabled()) Log.warn(String.format("Directory.EnumerateFiles(%1$s, \"%2$s.*\") found no files.", dir, guid));
            // Callers see null for a guid with no job files, including one deleted or not yet
            // written.
            return null;
        }
        catch (RuntimeException ex)
        {
            if (Log.isDebugEnabled()) Log.warn(String.format("GetReportStatus(%1$s) failed", guid), ex);
            // Runtime failures are rethrown after logging.
            throw ex;
        }
    }

    /**
     * Reads the .docgen.complete file with retries. It returns null when the file is missing or
     * cannot be deserialized, and the file size is read only for debug logging.
     */
    @Override
    public final Document getReport(String guid)
    {
        String fullPath = Paths.get(getReportsDir(), guid + FileExtension.DocGenComplete).toString();
        Path fullReportPath = Paths.get(fullPath);
        boolean exists = Files.exists(fullReportPath);

        if (Log.isDebugEnabled())
        {
            long len = -1L;
            if (exists)
            {
                // A size failure leaves -1, which affects only the log line.
                try { len = Files.size(fullReportPath); } catch (IOException ioex) { /* leave -1 */ }
            }
            Log.debug("getReport PROBE node={} guid={} path={} exists={} bytes={}",
                    leaseOwnerNodeId, guid, fullPath, exists, len);
        }

        if (exists)
        {
            Document result = tryReadWithRetry("getReport", guid, fullPath, Document.class);
            Log.debug("getReport READ_RESULT node={} guid={} path={} result={}",
                    leaseOwnerNodeId, guid, fullPath, (result == null ? "null" : "Document"));
            return result;
        }

        Log.debug("getReport NO_FILE node={} guid={} path={} (targeted stat returned false)",
                leaseOwnerNodeId, guid, fullPath);
        if (Log.isWarnEnabled()) Log.warn(String.format("GetReport(%1$s) found no matching file.", guid));
        return null;
    }

    /**
     * .error is checked before .licenseError, matching the order in getReportStatus.
     */
    @Override
    public final ServiceError getError(String guid)
    {
        String errorPath = Paths.get(getReportsDir(), guid + FileExtension.Error).toString();
        if (Files.exists(Paths.get(errorPath)))
        {
            return tryReadWithRetry("getError", guid, errorPath, ServiceError.class);
        }

        String licenseErrorPath = Paths.get(getReportsDir(), guid + FileExtension.LicenseError).toString();
        if (Files.exists(Paths.get(licenseErrorPath)))
        {
            return tryReadWithRetry("getError.license", guid, licenseErrorPath, ServiceError.class);
        }

        if (Log.isWarnEnabled()) Log.warn(String.format("GetError(%1$s) found no matching file.", guid));
        return null;
    }

    /**
     * Returns null when the tag-tree result is missing or cannot be read.
     */
    @Override
    public final TagTree getTagTree(String guid)
    {
        String fullPath = Paths.get(getReportsDir(), guid + FileExtension.TagTreeComplete).toString();
        if (Files.exists(Paths.get(fullPath)))
        {
            return tryReadWithRetry("getTagTree", guid, fullPath, TagTree.class);
        }
        if (Log.isWarnEnabled()) Log.warn(String.format("GetTagTree(%1$s) found no matching file.", guid));
        return null;
    }

    /**
     * Returns null when the metrics result is missing or cannot be read.
     */
    @Override
    public final Metrics getMetrics(String guid)
    {
        String fullPath = Paths.get(getReportsDir(), guid + FileExtension.MetricsComplete).toString();
        if (Files.exists(Paths.get(fullPath)))
        {
            return tryReadWithRetry("getMetrics", guid, fullPath, Metrics.class);
        }
        if (Log.isWarnEnabled()) Log.warn(String.format("GetMetrics(%1$s) found no matching file.", guid));
        return null;
    }

    /**
     * Asynchronous: the guid is queued and the worker is woken, and its files disappear on the
     * worker's next pass.
     */
    @Override
    public final void deleteReport(String guid)
    {
        queueDeletes.add(guid);
        eventSignal.set();
    }

    /**
     * Loads the full document, then returns only its metadata through SetReportMeta, or null when
     * the file is missing or unreadable.
     */
    @Override
    public Object getMeta(String guid) {
        String fullPath = Paths.get(getReportsDir(), guid + FileExtension.DocGenComplete).toString();
        if (Files.exists(Paths.get(fullPath)))
        {
            Document doc = tryReadWithRetry("getMeta", guid, fullPath, Document.class);
            if (doc == null)
            {
                return null;
            }
            return SetReportMeta(doc);
        }
        if (Log.isWarnEnabled()) Log.warn(String.format("GetReport(%1$s) found no matching file.", guid));
        return null;
    }

    @Override
    public void saveDocumentPerformanceObject(DocumentPerformance data, String guid) {
        String filename = FileSystemUtils.getFullFilename(guid + FileExtension.DocPerformance);
        // The old file is deleted first and the result ignored, so a missing file makes no
        // difference.
        new File(filename).delete();
        FileSystemUtils.writeDataContractToFile(data, filename);
    }

    @Override
    public DocumentPerformance getDocumentPerformanceObject(String guid) {
        String perfFile = FileSystemUtils.getFullFilename(guid + FileExtension.DocPerformance);
        // Unlike the other getters, there is no existence check; a failed read comes back as null
        // through tryReadWithRetry.
        return tryReadWithRetry("getDocumentPerformanceObject", guid, perfFile, DocumentPerformance.class);
    }

    /**
     * Leaves an existing file untouched when its data and file type match the new resource.
     * Otherwise it deletes the file and writes the new one.
     */
    @Override
    public void saveCachedResource(CachedResource cachedObject) throws Exception {
        String filename = cacheDir + File.separator + cachedObject.ResourceID + FileExtension.ResourceCache;

        if (Files.exists(Paths.get(filename))) {
            net.evsavo.util.AccessProviders.models.CachedResource existingResource = getCachedResource(cachedObject.ResourceID);

            // Data arrays are compared element by element, so a copy with equal bytes counts as
            // identical.
            if (existingResource != null &&
                    Arrays.equals(existingResource.Data, cachedObject.Data) &&
                    Objects.equals(existingResource.FileType, cachedObject.FileType)) {
                Log.info("Resource (ID: {" + cachedObject.ResourceID + "}) already exists with identical content. Skipping rewrite.");
                return;
            }

            // File exists but content differs; proceed to overwrite
            Log.info("Resource (ID: {" + cachedObject.ResourceID + "}) exists with different content. Replacing.");
            try {
                // NoSuchFileException means the file was removed after the exists check; the write
                // goes ahead.
                fsOps.deleteFile(Paths.get(filename));
            } catch (NoSuchFileException e) {
                // Already deleted, proceed with write
            } catch (IOException e) {
                throw new IOException("Failed to replace existing cached resource with ID " + cachedObject.ResourceID, e);
            }
        }

        FileSystemUtils.writeDataContractToFile(cachedObject, FileSystemUtils.getFullFilenameCache(cachedObject.ResourceID + FileExtension.ResourceCache));
    }

    /**
     * Reads the file as a CachedResource and converts it. A second probe joins the path with "/"
     * and reads a CachedTemplate, converting it first to a resource. Returns null when nothing is
     * found or a read fails.
     */
    @Override
    public net.evsavo.util.AccessProviders.models.CachedResource getCachedResource(String id) {
        String templatePath = cacheDir + File.separator + id + FileExtension.ResourceCache;
        if (Files.exists(Paths.get(templatePath))) {
            CachedResource cachedResourceModel = tryReadWithRetry("getCachedResource", id, templatePath, CachedResource.class);
            if (cachedResourceModel == null)
            {
                return null;
            }
            return FileSystemUtils.convertCachedModel(cachedResourceModel);
        }

        templatePath = cacheDir+"/"+id+FileExtension.ResourceCache;
        if(Files.exists(Paths.get(templatePath))) {
            CachedTemplate cachedTemplateModel = tryReadWithRetry("getCachedResource.template", id, templatePath, CachedTemplate.class);
            if (cachedTemplateModel == null)
            {
                return null;
            }
            return FileSystemUtils.convertCachedModel(FileSystemUtils.convertTemplateToResource(cachedTemplateModel));
        }

        Log.warn("Get Resource (ID: {"+ id + "}) found no matching file.");
        return null;
    }

    @Override
    public List<net.evsavo.util.AccessProviders.models.CachedResource> getCachedResourcesMetadata() {
        File cacheDirectory = new File(cacheDir);
        // listFiles returns null when the directory is missing or cannot be read; both cases are
        // handled below.
        File[] cacheFiles = cacheDirectory.listFiles((dir, name) -> name.endsWith(FileExtension.ResourceCache));

        if (cacheFiles == null || cacheFiles.length == 0) {
            return new ArrayList<>(); // No cache files found
        }

        List<net.evsavo.util.AccessProviders.models.CachedResource> resources = new ArrayList<>();
        for (File file : cacheFiles) {
            // The filename (excluding extension) is the ID of the resource
            String id = file.getName().substring(0, file.getName().length() - FileExtension.ResourceCache.length());

            // Reuse existing method to get the full object
            net.evsavo.util.AccessProviders.models.CachedResource resource = getCachedResource(id);
            // A file that fails to read is left out rather than failing the whole listing.
            if (resource != null) {
                // Only metadata is returned; Data is cleared on the object getCachedResource
                // returned.
                resource.Data = null; // Clear binary data to exclude it from the result
                resources.add(resource);
            }
        }

        return resources;
    }

    @Override
    public void deleteCachedResource(String id) throws FileNotFoundException {
        // A missing file is reported as FileNotFoundException, while a failed delete is wrapped in
        // a RuntimeException.
        String templatePath = cacheDir+"/"+id+FileExtension.ResourceCache;
        if (Files.exists(Paths.get(templatePath))) {
            try {
                fsOps.deleteFile(Paths.get(templatePath));
            } catch (IOException e) {
                throw new RuntimeException("Failed to delete file with ID " + id + " from cache repository.", e);
            }
        } else {
            throw new FileNotFoundException("Could not find file with ID " + id + " to delete in the cache repository.");
        }
    }


    /**
     * Copies the guid, page count, import info, tag and errors into a new DocumentMeta; page data
     * is not copied.
     */
    private DocumentMeta SetReportMeta(Document doc) {
            DocumentMeta docMeta = new DocumentMeta();
            docMeta.setGuid(doc.getGuid());
            docMeta.setNumberOfPages(doc.getNumberOfPages());
            docMeta.setImportInfo(doc.getImportInfo());
            docMeta.setTag(doc.getTag());
            docMeta.setErrors(doc.getErrors());
            return docMeta;
        }

    /**
     * Shared read path: it retries according to READ_RETRY_POLICY, logs the final
     * DataContractReadException and returns null; other runtime exceptions propagate.
     */
    private <T> T tryReadWithRetry(String opName, String guid, String path, Class<T> type)
    {
        try
        {
            return RetryHelper.executeWithRetry(
                    opName, guid,
                    () -> fsOps.readDataContractFromFile(path, type),
                    READ_RETRY_POLICY);
        }
        catch (DataContractReadException ex)
        {
            Log.error(String.format(
                    "Deserialization failed op=%1$s guid=%2$s file=%3$s retryable=%4$s",
                    opName, guid, path, ex.isRetryable()), ex);
            return null;
        }
    }

    public String getReportsDir()
    {
        return  reportsDir;
    }

    /**
     * Given a wildcard file pattern, return a full list of the matching files in the
     * given directory, sorted by last-modified time, oldest first, so the longest-waiting job is
     * taken first.
     * @param path directory to search
     * @param searchPatterns wildcard pattern for the file names.
     * @return list of full filenames (resolved in the Reports directory) that match the pattern.
     */
    private ArrayList<String> GetFilesByCreationDate(String path, String searchPatterns)
    {
        // Names come back sorted by last-modified time, oldest first, from getFileNames.
        String files[] = getFileNames(path, searchPatterns);

        ArrayList<String> filesWithFullPath = new ArrayList<>();
        for (String file : files)
        {
            // Names are resolved against the reports directory, not the path argument; the only
            // caller passes the reports directory.
            filesWithFullPath.add(Paths.get(getReportsDir()).resolve(file).toString());
        }
        return filesWithFullPath;
    }

    /**
     * Fills the container with the job status and request type from the passed file name.
     * @param fileName File Name to be searched
     * @param container Container to be filled
     * @return guid from the file Name
     */
    private static String getFilenameParams(String fileName, EnumContainer container)
    {
        // Directories are stripped, so both full paths from takeRequest and bare names from
        // listings work.
        fileName = new File(fileName).getName();

        // The last extension is the job status, for example ".pending" in "g.docgen.pending".
        container.jobStatus = RepositoryStatus.StringToJobStatus("." + FilenameUtils.getExtension(fileName));
        String strType = FilenameUtils.removeExtension(fileName);
        // The second-to-last extension is the request type, for example ".docgen"; prepending "."
        // means this is never empty, so the Unknown branch is reached only if that changes.
        strType = "." + FilenameUtils.getExtension(strType);
        if ((strType != null) && !strType.isEmpty())
        {
            container.requestType = RepositoryStatus.StringToRequestType(strType);
        }
        else
        {
            container.requestType = RepositoryStatus.REQUEST_TYPE.Unknown;
        }

        // The guid is everything before the first dot; callers pass names matched by "*.pending"
        // or "*.generating", so a dot is always present.
        return fileName.substring(0, fileName.indexOf('.'));
    }

    /**
     * Lists the directory's entries matching a commons-io wildcard and returns their bare names,
     * sorted by last-modified time, oldest first. A missing directory, a read error or no match
     * all give an empty array.
     */
    public String[] getFileNames(String reportsDir, String wildcard) {
        File dir = new File(reportsDir);
        FileFilter fileFilter = new WildcardFileFilter(wildcard);
        File[] files = dir.listFiles(fileFilter);
        if(files == null || files.length == 0) return new String[0];
        // Oldest first, so takeRequest and recovery handle the longest-waiting jobs first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        String[] fileNames = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            fileNames[i] = files[i].getName();
        }
        return fileNames;
    }

}
