/*
 * Keeps document-generation jobs as files in a reports folder, where each job's state is the
 * file-name suffix after its GUID (pending, generating, complete, error), and moves a job between
 * states by renaming its file. Callers queue new requests and deletes in memory. One background
 * thread, started by the constructor, writes those queues to disk, purges old jobs and returns
 * abandoned generating jobs to pending; it wakes on eventSignal or after timeSpanCheckOldJobs. A
 * worker claims a job with takeRequest, which holds a per-GUID OS file lock and a lease file
 * renewed on a shared scheduler, and gives the job back through one of the save methods, which end
 * in completeJob. Cached resources live in a separate cache folder, and their IDs are checked so
 * they cannot resolve outside it.
 */
package net.evsavo.JavaRESTfulEngine.DocumentRepository;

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

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.evsavo.JavaRESTfulEngine.PropertiesCache;
import net.evsavo.JavaRESTfulEngine.util.EnumContainer;
import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileSystemRepository implements IRepository {

    /**
     * Auto-reset event that the worker thread waits on. createRequest, deleteReport, shutDown and
     * token cancellation set it, so the worker runs a pass at once instead of sleeping out the
     * full check interval.
     */
    private AutoResetEvent eventSignal;
    /**
     * Read at the top of every worker pass to end the loop, and by completeJob to skip callbacks
     * once shutdown has begun.
     */
    private boolean shutDown;

    /**
     * Age after which a job's files count as old; comes from "hours-delete-jobs" and defaults to
     * 24 hours.
     */
    private Duration timeSpanDeleteOldJobs = Duration.ZERO;
    /**
     * Interval between old-job purges, and also the longest the worker sleeps between passes; the
     * constructor sets it to one twenty-fourth of timeSpanDeleteOldJobs.
     */
    private Duration timeSpanCheckOldJobs = Duration.ZERO;
    /**
     * Time of the last purge; the worker compares it with timeSpanCheckOldJobs to decide whether a
     * purge is due.
     */
    private LocalDateTime datetimeLastCheckOldJobs = LocalDateTime.MIN;

    /**
     * Template and request-type pairs that createRequest has accepted but whose .pending file the
     * worker thread has not yet written.
     */
    private ConcurrentLinkedQueue<Map.Entry<Template, RepositoryStatus.REQUEST_TYPE>> queueRequests;
    /**
     * GUIDs passed to deleteReport, waiting for the worker thread to remove their files.
     */
    private ConcurrentLinkedQueue<String> queueDeletes;
    /**
     * Open channel whose OS lock this instance holds for each GUID. If an open entry exists,
     * lockFile returns at once instead of locking the file again.
     */
    private final ConcurrentHashMap<String, FileChannel> lockChannels = new ConcurrentHashMap<>();
    /**
     * Scheduled lease-renewal task for each locked GUID, so that releaseLock and shutDown can
     * cancel it.
     */
    private final ConcurrentHashMap<String, ScheduledFuture<?>> leaseTasks = new ConcurrentHashMap<>();
    /**
     * Consecutive failed lease writes per GUID. A successful write removes the entry; reaching
     * leaseMaxFailures stops the renewal task.
     */
    private final ConcurrentHashMap<String, Integer> leaseFailureCounts = new ConcurrentHashMap<>();
    /**
     * Holder class, so the single-thread scheduler is created the first time a repository reads
     * INSTANCE and is then shared by every instance in the JVM. The shutdown hook stops it when
     * the JVM exits.
     */
    private static class LeaseExecutorHolder {
        private static final ScheduledExecutorService INSTANCE = Executors.newScheduledThreadPool(1);
        static {
            Runtime.getRuntime().addShutdownHook(new Thread(INSTANCE::shutdownNow));
        }
    }

    private final ScheduledExecutorService leaseExecutor = LeaseExecutorHolder.INSTANCE;
    /**
     * Age past which a lease or lock file counts as stale; at least 30 seconds.
     */
    private final Duration leaseTimeout;
    /**
     * Period between lease renewals; the constructor keeps it at 10 seconds or more and below
     * leaseTimeout.
     */
    private final Duration leaseInterval;
    /**
     * Number of consecutive failed lease writes after which renewal for a GUID is cancelled; at
     * least 1.
     */
    private final int leaseMaxFailures;
    private static final Logger Log = LogManager.getLogger(FileSystemRepository.class);

    /**
     * Static, so every instance shares the same reports folder, and getReportsDir returns this
     * value.
     */
    public static String reportsDir = FileSystemUtils.ReportsDir;
    /**
     * Static cache folder used by the cached-resource methods and isInCacheDir; the constructor
     * reloads it from FileSystemUtils.
     */
    public static String cacheDir = FileSystemUtils.CacheDir;

    /**
     * Reads the purge and lease settings and clamps them to safe ranges, creates the queues, then
     * starts the worker thread. A missing property gives Integer.parseInt a null, which throws
     * NumberFormatException, so absent and malformed values both fall back to the defaults.
     */
    public FileSystemRepository() {
        final int DEFAULT_LEASE_TIMEOUT_SECONDS = 300;
        final int DEFAULT_LEASE_INTERVAL_SECONDS = 30;
        final int DEFAULT_LEASE_MAX_FAILURES = 3;
        final int MIN_LEASE_TIMEOUT_SECONDS = 30;
        final int MIN_LEASE_INTERVAL_SECONDS = 10;
        cacheDir = FileSystemUtils.CacheDir;

        int hours;
        try {
            hours = Integer.parseInt(PropertiesCache.getInstance()
                    .getProperty("hours-delete-jobs"));
        } catch (NumberFormatException ex) {
            hours = 24;
        }
        timeSpanDeleteOldJobs = Duration.ofHours(hours);
        int leaseTimeoutSeconds;
        try {
            leaseTimeoutSeconds = Integer.parseInt(PropertiesCache.getInstance()
                    .getProperty("lease-timeout-seconds"));
        } catch (NumberFormatException ex) {
            leaseTimeoutSeconds = DEFAULT_LEASE_TIMEOUT_SECONDS;
        }
        int leaseIntervalSeconds;
        try {
            leaseIntervalSeconds = Integer.parseInt(PropertiesCache.getInstance()
                    .getProperty("lease-interval-seconds"));
        } catch (NumberFormatException ex) {
            leaseIntervalSeconds = DEFAULT_LEASE_INTERVAL_SECONDS;
        }
        int leaseMaxFailures;
        try {
            leaseMaxFailures = Integer.parseInt(PropertiesCache.getInstance()
                    .getProperty("lease-max-failures"));
            // Zero or negative values would cancel renewal on the first failure or never make
            // sense as a count, so they fall back to the default of 3.
            final int MIN_LEASE_MAX_FAILURES = 1;
            if (leaseMaxFailures < MIN_LEASE_MAX_FAILURES) {
                leaseMaxFailures = DEFAULT_LEASE_MAX_FAILURES;
            }
        } catch (NumberFormatException ex) {
            leaseMaxFailures = DEFAULT_LEASE_MAX_FAILURES;
        }
        this.leaseMaxFailures = leaseMaxFailures;
        // A timeout below 30 seconds is raised to 30, so a lease is not judged stale between two
        // renewals.
        leaseTimeout = Duration.ofSeconds(Math.max(MIN_LEASE_TIMEOUT_SECONDS, leaseTimeoutSeconds));
        leaseIntervalSeconds = Math.max(MIN_LEASE_INTERVAL_SECONDS, leaseIntervalSeconds);
        // The interval must be shorter than the timeout, or a healthy lease would look stale.
        // Example: timeout 60 s and interval 90 s gives 60 / 3 = 20 s; timeout 30 s and interval
        // 30 s gives max(10, 10) = 10 s.
        if (leaseIntervalSeconds >= leaseTimeout.getSeconds()) {
            leaseInterval = Duration.ofSeconds(Math.max(MIN_LEASE_INTERVAL_SECONDS, leaseTimeout.getSeconds() / 3));
        } else {
            leaseInterval = Duration.ofSeconds(leaseIntervalSeconds);
        }
        // Integer division in minutes: the default 24 hours gives 1440 / 24 = 60 minutes between
        // purges, and 1 hour gives 60 / 24 = 2 minutes.
        timeSpanCheckOldJobs = Duration.ofMinutes(timeSpanDeleteOldJobs.toMinutes() / 24);
        // Starting from now means the first purge comes one check interval after startup rather
        // than on the first pass.
        datetimeLastCheckOldJobs = LocalDateTime.now();
        queueRequests = new ConcurrentLinkedQueue<>();
        queueDeletes = new ConcurrentLinkedQueue<>();
        if (Log.isInfoEnabled()) {
            Log.info(String.format("starting FileSystemRepository, Delete jobs older than %1$s",
                    timeSpanDeleteOldJobs));
            Log.info(String.format("File repository folder = %1$s", getReportsDir()));
        }
        eventSignal = new AutoResetEvent(true);

        // The token is registered to set eventSignal when cancelled, so a waiting worker would see
        // the cancellation at once; the worker loop also checks the token on each pass.
        final CancellationTokenSource tokenSource = new CancellationTokenSource();
        final CancellationToken token = tokenSource.getToken();
        token.register(() -> eventSignal.set());
        // The anonymous Runnable receives the token through pass() before start(). An exception
        // that escapes manageRequests is logged, and the thread then ends.
        new Thread(new Runnable() {
            CancellationToken cancelToken;

            public Runnable pass(CancellationToken ct) {
                this.cancelToken = ct;
                return this;
            }

            @Override
            public void run() {
                try {
                    manageRequests(cancelToken);
                } catch (Exception ex) {
                    Log.error("manageRequests() failed.", ex);
                }
            }
        }.pass(token)).start();

    }

    /**
     * Consumer of jobs; saveNewRequests signals it after each pass so it can call takeRequest.
     */
    private IJobHandler JobHandler;

    private IJobHandler getJobHandler() {
        return JobHandler;
    }

    private void setJobHandler(IJobHandler value) {
        JobHandler = value;
    }

    /**
     * Only stores the handler. Until it is set, saveNewRequests has nobody to signal, and pending
     * files wait for someone to call takeRequest.
     */
    @Override
    public final void SetJobHandler(IJobHandler handler) {
        if (Log.isDebugEnabled()) {
            Log.debug(String.format("SetJobHandler(%1$s)", handler));
        }
        setJobHandler(handler);
    }


    // Stops the worker and returns every job that is still generating back to pending,
    // so that no job is left in a half-processed state.
    @Override
    public final void shutDown() {
        try {
            if (Log.isDebugEnabled()) {
                Log.debug("FileSystemRepositoryShutDown() starting...");
            }
            // Release the worker so it can notice shutDown and exit cleanly.
            eventSignal.set();
            // The flag is set between two signals, so a worker that was about to wait after
            // reading the old value is woken again once the flag is true.
            shutDown = true;
            eventSignal.set();
            int numReverted = 0;
            int numFailed = 0;
            // Returns this repository's in-flight work to the queue. A GUID that already has a
            // pending file is skipped, so a job is never duplicated.
            String[] files = getFileNames(getReportsDir(), "*.generating");
            for (String fileName : files) {
                EnumContainer container = new EnumContainer();
                String guid = getFilenameParams(fileName, container);
                if (isGuid(guid)) {
                    // Rebuilds the pending name from the parsed GUID and request type, e.g.
                    // "<guid>.docgen.generating" becomes "<guid>.docgen.pending".
                    String pendingFilename = FileSystemUtils.getFullFilename(String.format("%1$s.%2$s.pending", guid, container.requestType.toString().toLowerCase()));
                    if (!new File(pendingFilename).exists()) {
                        boolean lockAcquired = false;
                        try {
                            // The lock is taken before the rename so no other process claims the
                            // file in between. If the lock is already held elsewhere, lockFile
                            // throws IOException and the job counts as failed.
                            lockFile(guid);
                            lockAcquired = true;
                            String generatingPath = Paths.get(getReportsDir()).resolve(fileName).toString();
                            Files.move(Paths.get(generatingPath), Paths.get(pendingFilename));
                            numReverted++;
                            if (Log.isDebugEnabled()) {
                                Log.debug(String.format("Move(%1$s, %2$s) succeeded. %3$s reset to pending", fileName, pendingFilename, guid));
                            }
                            releaseLock(guid);
                        } catch (RuntimeException | IOException ex) {
                            numFailed++;
                            if (Log.isDebugEnabled()) {
                                Log.warn(String.format("Move(%1$s, %2$s) failed due to %3$s. Job will be lost.", fileName, pendingFilename, ex.getMessage()), ex);
                            }
                            // The lock is released only if this call took it; releasing after a
                            // failed lockFile would delete another owner's lock and lease files.
                            if (lockAcquired) {
                                releaseLock(guid);
                            }
                        }
                    }
                }
            }
            if (Log.isInfoEnabled()) {
                Log.info(String.format("Repository reverted %1$s jobs back to pending.", numReverted) +
                        (numFailed == 0 ? "" : String.format(" Failed to revert %1$s jobs.", numFailed)));
            }
            // The lease executor is shared by every repository in this JVM, so only this one's
            // renewals are stopped.
            leaseTasks.values().forEach(t -> t.cancel(true));
            leaseTasks.clear();
        } catch (RuntimeException ex) {
            if (Log.isWarnEnabled()) {
                Log.warn("ShutDown() failed", ex);
            }
            throw ex;
        }
    }


    // Worker loop: saves queued requests, processes deletes, cleans up old jobs and recovers abandoned ones.
    private void manageRequests(CancellationToken cancelToken) {
        // Each step runs in its own try block, so a failure in one step is logged and the other
        // steps still run on the same pass.
        while (!shutDown && !cancelToken.isCancellationRequested()){
            try {
                saveNewRequests();
            } catch (Exception e) {
                Log.error("File system repository encountered an error saving new requests. We will try again.", e);
            }
            try {
                processDeleteRequests();
            } catch (Exception e) {
                Log.error("File system repository encountered an error deleting requests. We will try again.", e);
            }
            try {
                // Purges old jobs at most once per timeSpanCheckOldJobs, even when eventSignal
                // wakes the loop more often.
                if(datetimeLastCheckOldJobs.plus(timeSpanCheckOldJobs).isBefore(LocalDateTime.now())) {
                    deleteOldJobs();
                    datetimeLastCheckOldJobs = LocalDateTime.now();
                }
            } catch (Exception e) {
                Log.error("File system repository encountered an error deleting old jobs. We will try again.", e);
            }
            try {
                // Runs on every pass, so a generating job whose owner died returns to pending
                // within one sleep interval of its lease going stale.
                recoverAbandonedGeneratingJobs();
            } catch (Exception e) {
                Log.error("File system repository encountered an error recovering abandoned jobs. We will try again.", e);
            }
            try{
                // Sleeps up to one check interval; createRequest, deleteReport and shutDown
                // shorten the wait by setting the event.
                eventSignal.waitOne(timeSpanCheckOldJobs.toMillis());
            } catch(InterruptedException e){
                Log.error("Error waiting to check for new jobs.");
            }
        }
        if (Log.isDebugEnabled())
            Log.debug("FileSystemRepository management worker stopped");
    }

    /**
     * Writes each queued request to "<guid>.<type>.pending" while holding that GUID's lock and
     * lease, then signals the job handler. A request that fails to be written is logged and
     * dropped, not put back on the queue.
     */
    private void saveNewRequests() {
        if (queueRequests != null) {
            while (queueRequests.size() > 0) {
                Map.Entry<Template, RepositoryStatus.REQUEST_TYPE> result = queueRequests.remove();
                if (result == null)
                    continue;
                try {
                    String guid = result.getKey().getGuid();
                    lockFile(guid);
                    try {
                        // The request type is lower-cased to match what getFilenameParams and the
                        // pending-name builders elsewhere in this class expect, e.g.
                        // "<guid>.docgen.pending".
                        String filename = result.getKey().getGuid() + "." + result.getValue().toString().toLowerCase() + ".pending";
                        FileSystemUtils.writeDataContractToFile(result.getKey(), FileSystemUtils.getFullFilename(filename));
                    } finally {
                        releaseLock(guid);
                    }
                } catch(RuntimeException ex){
                    Log.error(String.format("Error trying to save request %1$s to disk. Job lost.",
                            result.getKey().getGuid()), ex);
                } catch(IOException ioException){
                    Log.error(String.format("Error trying to save request %1$s to disk. ",
                            result.getKey().getGuid()), ioException);
                }
            }
        }

        // flag the JobHandler so he knows to go get more jobs
        if (getJobHandler() != null) {
            // this is a signal that jobs are available, don't process them unless you can handle them
            getJobHandler().Signal();
        }
    }

    /**
     * Drains the delete queue until poll returns null. For each GUID it first gives up any lock
     * this instance holds, which closes the channel, cancels the lease and deletes the lock and
     * lease files, and then deletes every remaining "<guid>.*" file.
     */
    private void processDeleteRequests() {
        while (true) {
            String guid = queueDeletes.poll();
            if (guid == null)
                return;
            try {
                releaseLock(guid);
                int count = 0;
                String[] files = getFileNames(getReportsDir(), String.format("%1$s.*", guid));
                for (String fileName : files) {
                    Files.deleteIfExists(Paths.get(getReportsDir() + "/" + fileName));
                    count++;
                }
                // One or two files are expected, for example a pending and a generating file seen
                // during a rename. Other counts, including zero, are logged only when debug is
                // enabled.
                if (count != 1 && count != 2 &&  // sometimes we can get a race condition on delete pending and generating
                        Log.isDebugEnabled()) {
                    Log.warn(String.format("DeleteReport(%1$s) found %2$s matching file(s).", guid, count));
                }

            } catch (RuntimeException | IOException ex) {
                Log.error(String.format("Error trying to delete request %1$s from disk.", guid), ex);
            }

        }
    }

    // Deletes all files of jobs whose files have not been accessed within timeSpanDeleteOldJobs.
    private void deleteOldJobs() {
        // Cutoff for "old": with the default 24 hours, a run at 10:00 treats anything last
        // accessed before 10:00 the previous day as old.
        LocalDateTime oldDateTime = LocalDateTime.now().minus(timeSpanDeleteOldJobs);
        HashMap<String, String> guids = new HashMap<>();
        // First pass, over every file in the folder: collects the GUIDs that own at least one file
        // older than the cutoff.
        String[] allFiles =  getFileNames(getReportsDir(), "*");
        for(String file: allFiles) {
            File fi = new File(String.valueOf(Paths.get(reportsDir + "/" + file)));
            Log.info("Deleting file " + fi.getName() + " if it is older than " + oldDateTime.toString()+"\n");
            if(fi.exists()) {
                // null when the file went away or its attributes could not be read meanwhile
                LocalDateTime lastAccessTime = getFileLastAccessTime(fi);
                if (lastAccessTime != null && lastAccessTime.isBefore(oldDateTime)) {
                    // Two extensions are stripped, so "<guid>.docgen.pending" and "<guid>.lock"
                    // both become "<guid>"; names that do not then look like a GUID are ignored.
                    String filenameGuidPart = FilenameUtils.removeExtension(fi.getName());
                    filenameGuidPart = FilenameUtils.removeExtension(filenameGuidPart);
                    if (isGuid(filenameGuidPart)) {
                        if (!guids.containsKey(filenameGuidPart)) {
                            // The map is used as a set; the values are always null.
                            guids.put(filenameGuidPart, null);
                        }
                    }
                }
            }else{
                Log.info("File " + file + " is null. It has been deleted or picked up for processing");
            }
        }
        if (guids.isEmpty()) {
            return;
        }
        // Second pass, per GUID: the job is deleted only if none of its files was accessed at or
        // after the cutoff. A single recent file clears the list and keeps the whole job.
        for (Map.Entry<String, String> pair : guids.entrySet()) {
            ArrayList<String> jobFiles = new ArrayList<>();
            String[] files = getFileNames(getReportsDir(), String.format("%1$s.*", pair.getKey()));
            for(String fileName: files){
                File fi = new File(String.valueOf(Paths.get(reportsDir + "/" + fileName)));
                // A file whose access time cannot be read gives null and is added to the delete
                // list instead of keeping the job alive.
                LocalDateTime ldt = getFileLastAccessTime(fi);
                if (ldt != null && ldt.compareTo(oldDateTime) >= 0) {
                    jobFiles.clear();
                    break;
                }
                jobFiles.add(fileName);
            }

            if (!jobFiles.isEmpty()) {
                try {
                    for(String fileName: jobFiles) {
                        // File.delete reports failure by returning false, so a file that cannot be
                        // deleted is still logged as deleted, and no exception is raised for it.
                        new File(String.valueOf(Paths.get(reportsDir + "/" + fileName))).delete();
                        Log.info("Deleted file " + fileName + " from disk.");
                    }
                    if (Log.isInfoEnabled()) {
                        Log.info(String.format("Deleted abandoned job %1$s", pair.getKey()));
                    }
                } catch (RuntimeException ex) {
                    Log.error(String.format("Error trying to delete all files for %1$s from disk.", pair.getKey()), ex);
                }
            }
        }
    }

    // Returns generating jobs to pending when they have no lock/lease files or their lease is stale.
    private void recoverAbandonedGeneratingJobs() {
        // numSkipped counts both jobs left alone because their lease is active and jobs whose
        // rename failed.
        int numRecovered = 0;
        int numSkipped = 0;
        String[] files = getFileNames(getReportsDir(), "*.generating");
        for (String fileName : files) {
            EnumContainer container = new EnumContainer();
            String guid = getFilenameParams(fileName, container);
            if (isGuid(guid)) {
                String pendingFilename = FileSystemUtils.getFullFilename(String.format("%1$s.%2$s.pending",
                        guid, container.requestType.toString().toLowerCase()));

                // A job that already has a pending file is left alone, so recovery never creates a
                // duplicate.
                if (!new File(pendingFilename).exists()) {
                    String lockFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lock", guid));
                    String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
                    boolean hasLockFile = Files.exists(Paths.get(lockFilename));
                    boolean hasLeaseFile = Files.exists(Paths.get(leaseFilename));
                    // Staleness is checked before any branch, because the stale branch deletes the
                    // very files the check reads.
                    boolean stale = isLeaseStale(guid, lockFilename);

                    // No lock and no lease file means no process is working on the job, so it goes
                    // back to pending at once. Jobs this instance is generating always have both
                    // files and never take this branch.
                    if (!hasLockFile && !hasLeaseFile) {
                        try {
                            lockFile(guid);
                            String generatingPath = Paths.get(getReportsDir()).resolve(fileName).toString();
                            Files.move(Paths.get(generatingPath), Paths.get(pendingFilename));
                            releaseLock(guid);
                            numRecovered++;
                        } catch (IOException ex) {
                            numSkipped++;
                            releaseLock(guid);
                        }
                    } else if (stale) {
                        try {
                            deleteLeaseFiles(guid, lockFilename);
                            lockFile(guid);
                            String generatingPath = Paths.get(getReportsDir()).resolve(fileName).toString();
                            Files.move(Paths.get(generatingPath), Paths.get(pendingFilename));
                            releaseLock(guid);
                            numRecovered++;
                        } catch (IOException ex) {
                            numSkipped++;
                            releaseLock(guid);
                        }
                    } else {
                        numSkipped++;
                    }
                }
            }
        }
        if (Log.isInfoEnabled() && (numRecovered > 0 || numSkipped > 0)) {
            Log.info(String.format("Recovered %1$s abandoned jobs. Skipped %2$s jobs still active.",
                    numRecovered, numSkipped));
        }
    }

    // Last access time of the file in local time, or null if it can't be read.
    public  LocalDateTime getFileLastAccessTime(File file) {
        try {
            BasicFileAttributes attrs =
                    Files.readAttributes(file.toPath(),
                            BasicFileAttributes.class);
            // The file-system timestamp is converted to the JVM's default zone, to match the
            // LocalDateTime.now() cutoffs in deleteOldJobs.
            return LocalDateTime.ofInstant(attrs.lastAccessTime().toInstant(), ZoneId.systemDefault());
        } catch (Exception e) {
            // Any failure, including a file deleted between listing and reading, returns null.
            return null;
        }
    }

    /**
     * A loose shape test only: length 36 with a hyphen at index 8, which the output of
     * UUID.randomUUID().toString() passes. No other characters are checked.
     */
    private static boolean isGuid(String guid) {
        return guid.length() == 36 && guid.charAt(8) == '-';
    }

    @Override
    public final String createRequest(Template template, RepositoryStatus.REQUEST_TYPE requestType) {
        try {
            template.setGuid(UUID.randomUUID().toString());

            // prep a request object to store to disk and pass back on Get requests
            Map.Entry<Template, RepositoryStatus.REQUEST_TYPE> entity = Maps.immutableEntry(template, requestType);

            // Load the object onto the end of the blocking queue
            queueRequests.add(entity);

            //Signal our worker thread that there is a new job
            eventSignal.set();

            //Return new Row GUID
            return template.getGuid();
        } catch (RuntimeException ex) {
            Log.error("ERROR: " + ex);
            Log.error(String.format("CreateRequest(%1$s, %2$s)", template.getGuid(), requestType), ex);
            // keep throwing up
            throw ex;
        }
    }

    @Override
    public final RepositoryRequest takeRequest() {
        try {
            //search for a .pending document
            Iterable<String> files = GetFilesByCreationDate( getReportsDir(), "*.pending");
            for (String filename : files) {
                EnumContainer container = new EnumContainer();
                String guid = getFilenameParams(filename, container);
                String jobFilename = FileSystemUtils.getFullFilename(String.format("%1$s.%2$s.generating", guid, container.requestType.toString().toLowerCase()));

                // The list was taken before this loop, so another worker may already have renamed
                // this file; the existence check skips it cheaply.
                if (!new File(filename).exists()) {
                    // record was stolen out from under us. go try again.
                    continue;
                }
                boolean lockAcquired = false;
                try {
                    lockFile(guid);
                    lockAcquired = true;
                    // The rename is the claim. If another process renamed the file first, it fails
                    // with an IOException and the loop moves on to the next file.
                    Files.move(Paths.get(filename), Paths.get(jobFilename));
                    FileSystemUtils.removeAcceptedRequest(guid);
                    if (Log.isDebugEnabled()) {
                        Log.debug(String.format("Move(%1$s, %2$s) succeeded. %3$s starting processing", filename, jobFilename, guid));
                    }
                } catch (RuntimeException | IOException ex) {
                    IOException ioex = ex instanceof IOException ? (IOException) ex : null;
                    if (Log.isInfoEnabled() &&
                            !(ioex != null && ioex.getMessage().contains("being used by another process"))) {
                        Log.info(String.format("Move(%1$s, %2$s) failed due to %3$s", filename, jobFilename, ex.getMessage()), ex);
                    }

                    // Error in fetching the file so release the lock, if this call took it: a lock
                    // that failed is another worker's, whose lock and lease files must stay
                    if (lockAcquired) {
                        releaseLock(guid);
                    }

                    // we did not get this document, try and get the next one in the list
                    continue;
                }

                // The template is read from the renamed generating file, since the pending path no
                // longer exists.
                Template template = FileSystemUtils.readDataContractFromFile(jobFilename, Template.class);
                // succeeded getting a file and we have a lock on it. requestor is responsible for releasing when done
                return new RepositoryRequest(template, container.requestType);
            }
        } catch (RuntimeException ex) {
            if (Log.isDebugEnabled()) {
                Log.warn("TakeRequest() failed", ex);
            }
            throw ex;
        }
        // We got no hits. Return null and let the job handler sort it out.
        return null;
    }

    /**
     * Takes the per-GUID lock and starts its lease, returning the lock file path. If this instance
     * already holds an open channel for the GUID, it only makes sure renewal is running. It throws
     * IOException when the lock is held elsewhere.
     */
    private String lockFile(String guid) throws IOException {
        final String lockFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lock", guid));
        // A stale lease belongs to an owner that stopped renewing, so its lease and lock files are
        // deleted before the lock is tried.
        if (isLeaseStale(guid, lockFilename)) {
            Log.warn(String.format("Stale lease detected for %1$s. Attempting recovery.", guid));
            deleteLeaseFiles(guid, lockFilename);
        }

        FileChannel existingChannel = lockChannels.get(guid);
        if (existingChannel != null && existingChannel.isOpen()) {
            ScheduledFuture<?> existingLease = leaseTasks.get(guid);
            // A renewal task may have cancelled itself after repeated failures, so it is restarted
            // for a lock that is still held.
            if (existingLease == null || existingLease.isDone()) {
                startLease(guid);
            }
            return lockFilename;
        }
        FileChannel channel = null;
        FileLock lock = null;
        try {
            channel = FileChannel.open(
                    Paths.get(lockFilename),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
            // Try to acquire an exclusive lock on the entire file.
            lock = channel.tryLock(0L, Long.MAX_VALUE, false);
            if (lock == null) {
                channel.close();
                Log.info("File is being used by another process");
                throw new IOException("File is being used by another process");
            }
            // The channel is stored before the lease starts, because closing the channel is what
            // frees the OS lock in releaseLock.
            lockChannels.put(guid, channel);
            startLease(guid);
            return lockFilename;
        } catch (OverlappingFileLockException ex) {
            handleLockException(guid, channel, lock);
            // Already locked by another process/thread.
            Log.info("File is being used by another process");
            throw new IOException("File is being used by another process", ex);
        }
        catch (Exception ex) {
            handleLockException(guid, channel, lock);
            throw ex;
        }
    }

    /**
     * Undoes one failed lockFile attempt: releases the lock and closes the channel it opened. A
     * map entry that points to a different channel is left in place. The GUID's lease task and
     * failure count are cleared in every case.
     */
    private void handleLockException(String guid, FileChannel channel, FileLock lock) {
        if (lock != null) {
            try {
                lock.release();
            } catch (IOException ignore) {
                Log.debug("Release lock failed for {}", guid, ignore);
            }
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignore) {
                Log.debug("Close channel failed for {}", guid, ignore);
            }
        }
        // Don't drop state for a different in-flight attempt
        FileChannel mappedChannel = lockChannels.get(guid);
        if (mappedChannel == channel) {
            lockChannels.remove(guid);
        } else if (mappedChannel == null) {
            lockChannels.remove(guid);
        }

        ScheduledFuture<?> leaseTask = leaseTasks.remove(guid);
        if (leaseTask != null) {
            leaseTask.cancel(false);
        }
        leaseFailureCounts.remove(guid);
    }

    /**
     * Writes the lease once at once and then schedules renewals. A failed first write is counted
     * but not thrown, so the lock is kept and the count carries into the scheduled failures.
     */
    private void startLease(String guid) {
        // Write the lease once right away, then renew it on a schedule
        try {
            writeLease(guid);
            leaseFailureCounts.remove(guid);
        } catch (Exception ex) {
            int failures = leaseFailureCounts.merge(guid, 1, Integer::sum);
            Log.warn(String.format(
                    "Initial lease write failed for %1$s (consecutive failures=%2$d/%3$d)",
                    guid, failures, leaseMaxFailures), ex);
        }

        // A task that is still running is kept, so repeated lockFile calls never stack renewals
        // for one GUID.
        ScheduledFuture<?> existing = leaseTasks.get(guid);
        if (existing != null && !existing.isDone()) {
            return;
        }
        // Fixed-rate renewal: with the default 30-second interval and 300-second timeout, about
        // ten renewals can be missed before the lease looks stale.
        ScheduledFuture<?> future = leaseExecutor.scheduleAtFixedRate(() -> {
            try {
                writeLease(guid);
                leaseFailureCounts.remove(guid);

            } catch (Exception ex) {
                int failures = leaseFailureCounts.merge(guid, 1, Integer::sum);
                // Example with a maximum of 3: a failed first write (count 1) followed by two
                // failed renewals (2 and 3) cancels the task. The lease file then ages until
                // isLeaseStale reports it stale and the job becomes recoverable.
                if (failures >= leaseMaxFailures) {
                    ScheduledFuture<?> task = leaseTasks.remove(guid);
                    if (task != null) {
                        task.cancel(true);
                    }
                    Log.error(String.format(
                            "Canceling lease renewal for %1$s after %2$d consecutive failures.",
                            guid, failures), ex);

                } else {
                    Log.warn(String.format(
                            "Failed to update lease for %1$s (consecutive failures=%2$d/%3$d)",
                            guid, failures, leaseMaxFailures), ex);
                }
            }
        }, leaseInterval.toMillis(), leaseInterval.toMillis(), TimeUnit.MILLISECONDS);

        leaseTasks.put(guid, future);
    }

    /**
     * Overwrites "<guid>.lease" with "user@host:pid" and the current epoch milliseconds on two
     * lines. Staleness is judged from the file's modification time, not from this payload.
     */
    private void writeLease(String guid) {
        String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
        String owner = getLeaseOwnerId();
        String payload = owner + "\n" + System.currentTimeMillis();
        try {
            Files.write(Paths.get(leaseFilename),
                    payload.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
        } catch (IOException ex) {
            // Wrapped as unchecked so that startLease and the scheduled task can handle it with a
            // single catch.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Stale means the lease file was last modified before now minus leaseTimeout; if there is no
     * lease file, the lock file's age is used instead. Example: a 300-second timeout with a lease
     * written at 10:00:00 is stale from 10:05:00 on.
     */
    private boolean isLeaseStale(String guid, String lockFilename) {
        try {
            String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
            Path leasePath = Paths.get(leaseFilename);
            Instant cutoff = Instant.now().minus(leaseTimeout);
            if (Files.exists(leasePath)) {
                Instant lastModifiedInstant = Files.getLastModifiedTime(leasePath).toInstant();
                return lastModifiedInstant.isBefore(cutoff);
            }
            Path lockPath = Paths.get(lockFilename);
            // With neither file present there is no owner to time out, so the job is not stale.
            if (!Files.exists(lockPath)) {
                return false;
            }
            Instant lastModifiedInstant = Files.getLastModifiedTime(lockPath).toInstant();
            return lastModifiedInstant.isBefore(cutoff);
        } catch (Exception ex) {
            Log.warn(String.format("Failed to check lease age for %1$s", guid), ex);
            // A failed check counts as not stale, so a job is never taken over on an unreadable
            // timestamp.
            return false;
        }
    }

    /**
     * Removes both files even though the process that made them may still hold an OS lock; a
     * failure is only logged.
     */
    private void deleteLeaseFiles(String guid, String lockFilename) {
        try {
            String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
            Files.deleteIfExists(Paths.get(leaseFilename));
            Files.deleteIfExists(Paths.get(lockFilename));
        } catch (IOException ex) {
            Log.warn(String.format("Failed to delete stale lease/lock for %1$s", guid), ex);
        }
    }

    /**
     * Identifies this process in the lease payload as "user@host:pid"; "unknown" if the host name
     * lookup fails.
     */
    private String getLeaseOwnerId() {
        try {
            String host = InetAddress.getLocalHost().getHostName();
            String user = System.getProperty("user.name", "unknown");
            long pid = ProcessHandle.current().pid();
            return user + "@" + host + ":" + pid;
        } catch (Exception ex) {
            return "unknown";
        }
    }

    /**
     * Gives up a GUID in this order: closing the channel frees the OS lock, the renewal is
     * cancelled so it cannot recreate the lease file, and then the lock and lease files are
     * deleted. Calling it for a GUID this instance does not hold only deletes the files and logs
     * warnings for any that are missing.
     */
    private void releaseLock(String guid) {
        final String lockFilename;
        FileChannel channel = lockChannels.remove(guid);
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ex) {
                Log.warn(String.format("Failed to close lock channel for %1$s", guid), ex);
            }
        }
        ScheduledFuture<?> leaseTask = leaseTasks.remove(guid);
        if (leaseTask != null) {
            leaseTask.cancel(true);
        }
        leaseFailureCounts.remove(guid);
        lockFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lock", guid));
        if (!new File(lockFilename).delete()) {
            Log.warn("Failed to delete lock file for {}", guid);
        }
        String leaseFilename = FileSystemUtils.getFullFilename(String.format("%1$s.lease", guid));
        if (!new File(leaseFilename).delete()) {
            Log.warn("Failed to delete lease file for {}", guid);
        }
    }

    @Override
    public final void saveReport(Template template, Document document) throws FileSystemException {
        String filename = template.getGuid() + "." + template.getOutputFormat();

        List<String> bitmapExtensions = Arrays.asList(FileExtension.bitMapExtension);
        if (!bitmapExtensions.contains("." + template.getOutputFormat())) {
            FileSystemUtils.WriteDataToFile(document.getData(), filename);
            Log.info("Wrote file: " + filename + " in: " + reportsDir);
        }

        FileSystemUtils.writeDataContractToFile(document,
                FileSystemUtils.getFullFilename(String.format("%1$s.docgen.complete", template.getGuid())));

        completeJob(template);
    }

    @Override
    public final void saveError(Template template, ServiceError error) {
        //if we have already written an error out for this do not write another one
        String licenseErrorFilePath = FileSystemUtils.getFullFilename(template.getGuid() + FileExtension.LicenseError);
        String errorFilePath = FileSystemUtils.getFullFilename(template.getGuid() + FileExtension.Error);
        File licenseErrorFile = new File(licenseErrorFilePath);
        File errorFile = new File(errorFilePath);
        if (!errorFile.exists() && !licenseErrorFile.exists()) {
            // Errors are routed by exception type name: license failures go to the license-error
            // file, which getReportStatus and getError handle separately.
            if ("net.evsavo.util.LicenseException".equals(error.getType())) {
                FileSystemUtils.writeDataContractToFile(error, licenseErrorFilePath);
            } else
                FileSystemUtils.writeDataContractToFile(error, errorFilePath);
        }
        try {
            completeJob(template);
        } catch (FileSystemException e) {
            Log.error(e);
        }
    }

    @Override
    public final void saveTagTree(Template template, TagTree tree) {
        FileSystemUtils.writeDataContractToFile(tree,
                FileSystemUtils.getFullFilename(String.format("%1$s.tagtree.complete", template.getGuid())));
        try {
            completeJob(template);
        } catch (FileSystemException e) {
            Log.error(e);
        }
    }

    @Override
    public final void saveMetrics(Template template, Metrics metrics) {
        FileSystemUtils.writeDataContractToFile(metrics,
                FileSystemUtils.getFullFilename(String.format("%1$s.metrics.complete", template.getGuid())));
        try {
            completeJob(template);
        } catch (FileSystemException e) {
            Log.error(e);
        }
    }

    /**
     * Deletes the job's intermediate files, releases its lock, and then POSTs to the callback if
     * there is one. Callback problems are logged and never reach the caller.
     */
    private void completeJob(Template template) throws FileSystemException {
        String fullPath;
        try {
            String[] files = getFileNames(getReportsDir(), String.format("%1$s.*", template.getGuid()));
            for (String fileName : files) {
                // make sure there is only one of each
                String ext = "."  + FilenameUtils.getExtension(fileName).toLowerCase();
                // Files that end with the complete, error or license-error suffix, or whose last
                // extension is listed in FileExtension.fileExtension, are results and are kept;
                // any other "<guid>.*" file, such as the generating one, is deleted.
                List<String> fileExt = new ArrayList<>(Arrays.asList(FileExtension.fileExtension));
                if (!fileName.endsWith(FileExtension.Complete) && !fileName.endsWith(FileExtension.Error) &&
                        !fileName.endsWith(FileExtension.LicenseError) && !fileExt.contains(ext)) {
                    fullPath = Paths.get(getReportsDir()).resolve(fileName).toString();
                    try {
                        Files.deleteIfExists(Paths.get(fullPath));
                    } catch (IOException ex) {
                        Log.warn(String.format("Could not delete %1$s", fileName), ex);
                    }
                }
            }
        } finally {
            // all done, release the lock and move on. if an exception was thrown then
            // rethrow it
            releaseLock(template.getGuid());
        }
        // all done, call the callback if he gave us one
        if ( shutDown || template.getCallback() == null || template.getCallback().isEmpty() ) {
            return;
        }

        // Every "{guid}" in the callback is replaced with the job's GUID, e.g. a callback ending
        // in "/{guid}" gets the GUID as its last path segment. The POST has no body.
        String url = template.getCallback().replace("{guid}", template.getGuid());
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response =null;
        try {
            HttpPost post = new HttpPost(url);
            httpClient = HttpClients.createDefault();
            response = httpClient.execute(post);
            // A non-200 reply is logged at info level only; it does not count as a failure.
            if (response.getStatusLine().getStatusCode() != 200) {
                if (Log.isInfoEnabled()) {
                    Log.info(String.format("Callback to %1$s returned status code %2$s", url, response.getStatusLine().getStatusCode()));
                }
            }
            httpClient.close();
            response.close();
        }
        catch (RuntimeException | IOException ex) {
            try {
                httpClient.close();
                response.close();
            }catch (Exception e){
                // ignore
            }
            // ignore the fact that we had a problem...
            Log.warn(String.format("Callback for job %1$s to url %2$s threw exception %3$s", template.getGuid(), template.getCallback(), ex.getMessage()), ex);
        }
    }

    /**
     * Tie-break order for getReportStatus when one GUID has several state files; entries 1 (Error)
     * and 2 (LicenseError) are also looked up directly by index.
     */
    private static final RepositoryStatus.JOB_STATUS[] jobOrder = new RepositoryStatus.JOB_STATUS[] {
            RepositoryStatus.JOB_STATUS.Generating, RepositoryStatus.JOB_STATUS.Error, RepositoryStatus.JOB_STATUS.LicenseError,
            RepositoryStatus.JOB_STATUS.Complete, RepositoryStatus.JOB_STATUS.Pending };

    @Override
    public final RequestStatus getReportStatus(String guid){
        try {
            ArrayList<RequestStatus> list = new ArrayList<RequestStatus>();
            List<String> extList = Arrays.asList(FileExtension.fileExtension);
            String[] files = getFileNames(getReportsDir(), String.format("%1$s.*", guid));
            for (String fileName : files) {
                EnumContainer container = new EnumContainer();
                String ext = "."  + FilenameUtils.getExtension(fileName);
                // Output files and the performance file carry no job state, so they are left out
                // of the status list.
                if (!extList.contains(ext) && !FileExtension.DocPerformance.contains(ext)) {
                    getFilenameParams(fileName, container);
                    list.add(new RequestStatus(container.jobStatus, container.requestType));
                }
            }

            // No state file yet means either the job is still queued in memory or it is unknown;
            // only requests recorded as accepted are reported as pending DocGen.
            if (list.isEmpty()) {
                // if we're pending then there are no files on disk yet, check to see if it's an accepted request
                if (FileSystemUtils.isAcceptedRequest(guid)) {
                    return new RequestStatus(RepositoryStatus.JOB_STATUS.Pending, RepositoryStatus.REQUEST_TYPE.DocGen);
                }
                if (Log.isDebugEnabled()) {
                    Log.warn(String.format("Directory.EnumerateFiles(%1$s, \"%2$s.*\") found no files.", getReportsDir(), guid));
                }
                return null;
            }

            // Searched before jobOrder is walked, because jobOrder lists Generating first and a
            // job that has both an error file and a generating file must still report the error.
            RequestStatus errorStatus = null;
            for(RequestStatus status: list){
                if(status.getJobStatus().equals(jobOrder[1])){
                    errorStatus = status;
                    break;
                }
            }

            if(errorStatus != null){
                return errorStatus;
            }

            // some jobs will have multiple files and should pick the most relevant
            for (RequestStatus job: list ){
                if (job.getJobStatus().equals(jobOrder[2])) {
                    return job;
                }
            }

            // now find the first instance of one one of our extensions, in the order of jobOrder
            for (RepositoryStatus.JOB_STATUS jobStatus : jobOrder) {
                for (RequestStatus candidate : list) {
                    if (candidate.getJobStatus().equals(jobStatus)) {
                        return candidate;
                    }
                }
            }
            if (Log.isDebugEnabled()) {
                Log.warn(String.format("GetReportStatus(%1$s, %2$s) found no matching files.", getReportsDir(), guid));
            }
            return null;
        } catch (RuntimeException ex) {
            if (Log.isDebugEnabled()) {
                Log.warn(String.format("GetReportStatus(%1$s) failed", guid), ex);
            }
            throw ex;
        }
    }

    @Override
    public final Document getReport(String guid) {
        String[] files = getFileNames(getReportsDir(), String.format("%1$s.docgen.complete", guid));

        for (String fileName : files) {
            return FileSystemUtils.readDataContractFromFile(getReportsDir() + "/" + fileName, Document.class);
        }
        if (Log.isWarnEnabled()) {
            Log.warn(String.format("GetReport(%1$s) found no matching file.", guid));
        }
        return null;
    }

    @Override
    public final ServiceError getError(String guid) {
        String[] files = getFileNames(getReportsDir(), String.format("%1$s.error", guid));

        for (String fileName : files) {
            return FileSystemUtils.readDataContractFromFile(getReportsDir() + "/" + fileName, ServiceError.class);
        }
        files =  getFileNames(getReportsDir(), String.format("%1$s.licenseError", guid));
        for (String fileName : files) {
            return FileSystemUtils.readDataContractFromFile(getReportsDir() + "/" + fileName, ServiceError.class);
        }
        if (Log.isWarnEnabled()) {
            Log.warn(String.format("GetError(%1$s) found no matching file.", guid));
        }
        return null;
    }

    @Override
    public final TagTree getTagTree(String guid) {
        String[] files = getFileNames(getReportsDir(), String.format("%1$s.tagtree.complete", guid));

        for (String fileName : files) {
            return FileSystemUtils.readDataContractFromFile(getReportsDir() + "/" + fileName, TagTree.class);
        }

        if (Log.isWarnEnabled()) {
            Log.warn(String.format("GetTagTree(%1$s) found no matching file.", guid));
        }
        return null;
    }

    @Override
    public final Metrics getMetrics(String guid) {
        String[] files = getFileNames(getReportsDir(), String.format("%1$s.metrics.complete", guid));

        for (String fileName : files) {
            return FileSystemUtils.readDataContractFromFile(getReportsDir() + "/" + fileName, Metrics.class);
        }
        if (Log.isWarnEnabled()) {
            Log.warn(String.format("GetMetrics(%1$s) found no matching file.", guid));
        }
        return null;
    }

    @Override
    public final void deleteReport(String guid) {
        queueDeletes.add(guid);
        eventSignal.set();
    }

    @Override
    public Object getMeta(String guid) {
        // gets the document with all it's content
        String[] files = getFileNames(getReportsDir(), String.format("%1$s.docgen.complete", guid));
        for (String fileName : files) {
            Document doc = FileSystemUtils.readDataContractFromFile(getReportsDir() + "/" + fileName, Document.class);
            return SetReportMeta(doc);
        }
        if (Log.isWarnEnabled()) {
            Log.warn(String.format("GetReport(%1$s) found no matching file.", guid));
        }

        return null;
    }

    @Override
    public void saveDocumentPerformanceObject(DocumentPerformance data, String guid) {
        String filename = FileSystemUtils.getFullFilename(guid + FileExtension.DocPerformance);
        FileSystemUtils.writeDataContractToFile(data, filename);
    }

    @Override
    public DocumentPerformance getDocumentPerformanceObject(String guid){
        String perfFile = FileSystemUtils.getFullFilename(guid + FileExtension.DocPerformance);
        return FileSystemUtils.readDataContractFromFile(perfFile, DocumentPerformance.class);
    }

    @Override
    public void saveCachedResource(CachedResource cachedObject) throws Exception {
        if (!isInCacheDir(cachedObject.ResourceID + FileExtension.ResourceCache)) {
            throw new IllegalArgumentException("Invalid ResourceID {" + cachedObject.ResourceID + "}.");
        }
        String filename = cacheDir + File.separator + cachedObject.ResourceID + FileExtension.ResourceCache;
        if(Files.exists(Paths.get(filename)) && cachedObject.TemplateID != null){
            throw new Exception("Template with TemplateID {"+cachedObject.ResourceID+"} already exists. Please use a different TemplateID or delete the existing template.");
        }else if (Files.exists(Paths.get(filename)) && cachedObject.TemplateID == null){
            throw new Exception("Resource with ResourceID {"+cachedObject.ResourceID+"} already exists. Please use a different ResourceID or delete the existing resource.");
        }

        FileSystemUtils.writeDataContractToFile(cachedObject, FileSystemUtils.getFullFilenameCache(cachedObject.ResourceID + FileExtension.ResourceCache));
    }

    @Override
    public net.evsavo.util.AccessProviders.models.CachedResource getCachedResource(String id) {
        // Both file names must pass the check, so an ID that is valid for only one is rejected
        // before either file is read.
        if (!isInCacheDir(id + FileExtension.ResourceCache) || !isInCacheDir(id + ".templateCache")) {
            Log.warn("Get Resource (ID: {" + id + "}) is not a valid resource ID.");
            return null;
        }
        String templatePath = cacheDir + File.separator + id + FileExtension.ResourceCache;
        // The resource-cache file is preferred; a ".templateCache" file is read only when there is
        // none, and is converted to a resource first.
        if (Files.exists(Paths.get(templatePath))) {
            CachedResource tmp = FileSystemUtils.readDataContractFromFile(templatePath, CachedResource.class);
            return FileSystemUtils.convertCachedModel(tmp);
        }
        templatePath = cacheDir + "/" + id + ".templateCache";
        if (Files.exists(Paths.get(templatePath))) {
            CachedTemplate tmp = FileSystemUtils.readDataContractFromFile(templatePath, CachedTemplate.class);
            return FileSystemUtils.convertCachedModel(FileSystemUtils.convertTemplateToResource(tmp));
        }

        Log.warn("Get Resource (ID: {" + id + "}) found no matching file.");
        return null;
    }

    @Override
    public void deleteCachedResource(String id) throws FileNotFoundException {
        if (!isInCacheDir(id + FileExtension.ResourceCache)) {
            throw new FileNotFoundException("Could not find file with ID " + id + " to delete in the cache repository.");
        }
        String templatePath = cacheDir + "/" + id + FileExtension.ResourceCache;
        if (Files.exists(Paths.get(templatePath))) {
            try {
                Files.delete(Paths.get(templatePath));
            } catch (IOException e) {
                throw new RuntimeException("Failed to delete file with ID " + id + " from cache repository.", e);
            }
        }else{
            throw new FileNotFoundException("Could not find file with ID " + id + " to delete in the cache repository.");
        }
    }

    // True if the file name resolves to a file directly inside the cache folder.
    private static boolean isInCacheDir(String fileName) {
        // Both paths are normalized, so "../x" resolves to a sibling of the folder and fails
        // startsWith, while "sub/x" passes startsWith but fails the parent check.
        Path base = Paths.get(cacheDir).toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        return target.startsWith(base) && base.equals(target.getParent());
    }

    /**
     * Copies every field that getMeta exposes except the pages, so callers get the summary without
     * the page data.
     */
    private DocumentMeta SetReportMeta(Document doc) {
        // sets everything but the Pages
        DocumentMeta docMeta = new DocumentMeta();
        docMeta.setGuid(doc.getGuid());
        docMeta.setNumberOfPages(doc.getNumberOfPages());
        docMeta.setImportInfo(doc.getImportInfo());
        docMeta.setTag(doc.getTag());
        docMeta.setErrors(doc.getErrors());
        return docMeta;
    }

    public String getReportsDir (){
        return this.reportsDir;
    }

    // Full paths of the matching files in the reports folder, oldest first.
    private ArrayList<String> GetFilesByCreationDate(String path, String searchPatterns) {
        String[] files = getFileNames(path, searchPatterns);
        ArrayList<String> filesWithFullPath = new ArrayList<>();

        for(String file: files){
        filesWithFullPath.add(Paths.get(getReportsDir()).resolve(file).toString());
        }
        return filesWithFullPath;
    }
    private static String getFilenameParams(String fileName, EnumContainer container) {
        // GUID is the segment of the name before the first '.'
        // exts specifies how we will interpret the files. valid values are supported JOB_STATUS values lowercase
        // ex: "d6c6f1ea-5893-4b97-b55d-afac1b8c2208.docgen.pending" or d6c6f1ea-5893-4b97-b55d-afac1b8c2208.complete"
        fileName = new File(fileName).getName();
        // Example "<guid>.docgen.pending": the last extension ".pending" gives the job status, and
        // the extension left after removing it, ".docgen", gives the request type.
        container.jobStatus = RepositoryStatus.StringToJobStatus("." + FilenameUtils.getExtension(fileName));
        String strType = FilenameUtils.removeExtension(fileName);
        strType = "." + FilenameUtils.getExtension(strType);

        if (strType != null && !strType.isEmpty()) {
            container.requestType = RepositoryStatus.StringToRequestType(strType);
        }else{
            container.requestType = RepositoryStatus.REQUEST_TYPE.Unknown;}

        // The GUID is everything before the first '.'; callers pass names from dotted patterns, so
        // a dot is present.
        return fileName.substring(0, fileName.indexOf('.'));
    }

    // Names of the files in the folder that match the wildcard, least recently modified first, so
    // the longest-waiting job is taken first.
    public String[] getFileNames(String reportsDir, String wildcard){
        File dir = new File(reportsDir);
        FileFilter fileFilter = new WildcardFileFilter(wildcard);
        // WildcardFileFilter matches the simple name against the pattern, e.g. "*.pending" or
        // "<guid>.*", and the sort puts the smallest lastModified first.
        File[] files = dir.listFiles(fileFilter);
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));

        String fileNames[] = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            fileNames[i] = files[i].getName();
        }
        return fileNames;
    }
}
