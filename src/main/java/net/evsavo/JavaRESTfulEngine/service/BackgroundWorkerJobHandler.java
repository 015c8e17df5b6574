/*
 * Runs repository jobs on background threads while capping how many run at once. SetRepository
 * zeroes the counters and starts one dispatcher thread in manageWorkers. That thread calls
 * startWaitingJobs, which claims a slot, takes a request and starts a worker for it, repeating
 * until the repository is empty or the cap is hit; it then waits for Signal, ShutDown or the poll
 * timeout. Each worker in runJobs keeps taking further requests after finishing one and releases
 * its slot on exit. Once created, runningWorkerSlots and activeWorkerThreads change only inside
 * workerCounterLock blocks, and after each pass the dispatcher resets the first to the second.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.ServiceError;

import EvsavoRepository.AutoResetEvent;
import EvsavoRepository.IJobHandler;
import EvsavoRepository.IRepository;
import EvsavoRepository.RepositoryRequest;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.InitialContext;

import net.evsavo.xmlreport.ProcessReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a simple jobHandler as really all we want is to allow up to maxThreads to run
 * at once.
 * Mechanism of operation:
 * When this is started, via SetRepository(), it uses that reference to poll jobs from the repository, and
 * starts threads accordingly.
 * Signal() sets the event signal and lets the checking thread run through the "take a job" logic.
 * The checking thread also runs through the job-taking logic on a periodic basis, default every two
 * minutes.
 */
public class BackgroundWorkerJobHandler implements IJobHandler
{
    /**
     * Set by SetRepository. The dispatcher and every worker take requests from it and record lease
     * owners and errors on it.
     */
    private IRepository repository;

    /**
     * Set by ShutDown. It is read by the dispatcher loop, by each dispatch iteration and by each
     * worker between jobs, so it is volatile.
     */
    private volatile boolean shutDown;
    /**
     * Created already signalled, so the dispatcher's first wait returns at once and a second
     * dispatch pass follows straight away.
     */
    private AutoResetEvent eventSignal;

    //max threads we support
    private int maxThreads;
    // Slots claimed by the dispatcher or held by running workers. Incremented in
    // tryClaimDispatcherSlot() and decremented in releaseManagerSlot() / releaseWorkerSlot().
    private AtomicInteger runningWorkerSlots;
    // Tracks threads that have been started and are still running (incremented by the
    // dispatcher thread when transferSlotAndStartWorker() is called, decremented by the
    // worker thread in releaseWorkerSlot() on exit). This is true concurrent-worker count.
    private AtomicInteger activeWorkerThreads;
    /**
     * Counts the times tryClaimDispatcherSlot refused a slot because the cap was reached.
     */
    private AtomicInteger saturationEventCount;
    /**
     * Counts each time a counter was clamped at zero or reset during reconciliation.
     */
    private AtomicInteger counterCorrectionCount;
    /**
     * Guards every read-modify-write of the two slot counters, so checks such as "increment, then
     * compare with maxThreads" and the reconciliation see both counters in a consistent state.
     */
    private final Object workerCounterLock = new Object();
    //number of minutes to check for new jobs if nothing is Signal()ed
    private int timeCheckForJobs;

    private static final Logger Log = LogManager.getLogger(BackgroundWorkerJobHandler.class);

    /**
     * Reads max_threads and time_check from the JNDI java:comp/env context. If any lookup or cast
     * fails, both values fall back together, even a max_threads that was already read. maxThreads
     * becomes the processor count but at least 8 (4 cores give 8, 16 give 16), and the poll
     * interval becomes 2 minutes.
     */
    public BackgroundWorkerJobHandler()
    {
        try {
            Context initCtx = new InitialContext();
            Context envCtx = (Context) initCtx.lookup("java:comp/env");
            // The looked-up object is cast to int, so the entry must be an Integer; any other type
            // throws and triggers the fallback.
            maxThreads = (int) envCtx.lookup("max_threads");
            timeCheckForJobs = (int) envCtx.lookup("time_check");
        } catch (Exception ignored) {
            maxThreads = Runtime.getRuntime().availableProcessors() < 8 ? 8 : Runtime.getRuntime().availableProcessors();
            timeCheckForJobs = 2;
        }
        //create the AutoResetEvent and say we already have a signal
        eventSignal = new AutoResetEvent(true);
    }

    /**
     * Set up with a repository handle, then start doing work
     * @param repo (IRepository) handle to the repo, from which jobs are pulled
     */
    @Override
    public final void SetRepository(IRepository repo)
    {
        // The counters are only created here, so the metric getters return 0 until this has run.
        repository = repo;
        // initialize the thread count storage items
        runningWorkerSlots = new AtomicInteger(0);
        activeWorkerThreads = new AtomicInteger(0);
        saturationEventCount = new AtomicInteger(0);
        counterCorrectionCount = new AtomicInteger(0);
        //create a cancellation token to tell the manager thread to stop running
        CancellationTokenSource tokenSource = new CancellationTokenSource();
        // Registering Signal on the token makes a cancellation wake the dispatcher from its wait,
        // so it can see the cancelled token and leave its loop.
        CancellationToken token = tokenSource.getToken();
        //when a cancellation is requested, we signal our eventSignal
        token.register(() -> Signal());
        //start the manage worker task
        new Thread(new Runnable()
        {
            // pass stores the token and returns the Runnable itself, so the token is in place
            // before the thread starts.
            CancellationToken cancelToken;
            public Runnable pass(CancellationToken ct) { cancelToken = ct; return this; }
            @Override
            public void run() {manageWorkers(cancelToken);}
        }.pass(token)).start();
    }

    /**
     * Causes a blocked manager thread to wake up and start pulling jobs
     * Also used by the cancellation token
     */
    @Override
    public final void Signal()
    {
        // Wakes the dispatcher's waitOne early so it runs another dispatch pass without waiting
        // out the poll interval.
        eventSignal.set();
    }

    public final int getRunningThreadCountMetric()
    {
        // The null check covers calls made before SetRepository, when the counters do not exist
        // yet.
        return runningWorkerSlots == null ? 0 : runningWorkerSlots.get();
    }

    public final int getSaturationEventCountMetric()
    {
        return saturationEventCount == null ? 0 : saturationEventCount.get();
    }

    public final int getCounterCorrectionCountMetric()
    {
        return counterCorrectionCount == null ? 0 : counterCorrectionCount.get();
    }

    @Override
    public void ShutDown()
    {
        // The event is set after the flag so the dispatcher wakes and sees the flag without
        // waiting out the poll interval. Running workers stop only after finishing their current
        // job.
        shutDown = true;
        eventSignal.set();
    }

    /**
     * This is where the work starts, and where we manage the workers
     * The eventSignal is used to trigger this thread to start looking for work
     * It will thrash down the request queue, starting jobs, until there are no more jobs,
     * then it'll wait for another signal
     */
    private void manageWorkers(CancellationToken cancelToken)
    {
        //keep being on duty while we're alive or until cancelled
        while (!shutDown && !cancelToken.isCancellationRequested())
        {
            // Errors other than InternalError and ThreadDeath are logged and the loop carries on;
            // those two are rethrown and end the dispatcher thread. The finally block still
            // reconciles the slot counters after each pass, even when it failed.
            try {
                //start dealing with jobs in the db
                startWaitingJobs();
            } catch (Throwable t) {
                Log.error("Error thrown starting waiting jobs", t);
                if (t instanceof InternalError || t instanceof ThreadDeath) throw (Error)t;
            } finally {
                // Keep manager dispatch counter aligned with launched workers and covered polling failures.
                reconcileRunningCounterWithActiveWorkers("manageWorkers.loop");
            }
            //now wait for the next Signal() (or until the timeout expires)
            try {
                // Blocks for up to timeCheckForJobs minutes (2 by default, which is 120000 ms) or
                // until Signal or ShutDown sets the event.
                eventSignal.waitOne(TimeUnit.MINUTES.toMillis(timeCheckForJobs));
            } catch (InterruptedException e) {
                // The interruption only wakes the dispatcher: its status stays cleared, so the next
                // wait blocks again. ShutDown and the cancellation token are what end the loop.
                Log.warn("BackgroundWorkerJobHandler.manageWorkers interrupted during wait.", e);
            } catch (Throwable t) {
                Log.error("Error thrown waiting to check for new jobs", t);
                if (t instanceof InternalError || t instanceof ThreadDeath) throw (Error)t;
            }
        }
    }

    /**
     * Trawl through the repository jobs in the waiting state and stick them in the work queue for
     * processing
     */
    public final void startWaitingJobs()
    {
        //assume at least one job is waiting
        while (!shutDown)
        {
            // Each iteration claims a slot before polling. When the cap is reached the pass ends,
            // and waiting requests stay in the repository for a later pass or for a worker that
            // chains to them.
            if (!tryClaimDispatcherSlot())
                return;

            // These three track how far setup got. The catch and finally blocks use them to decide
            // which job to mark as errored and whether the dispatcher still owns the slot.
            RepositoryRequest polledJob = null;
            RepositoryRequest launchedJob = null;
            boolean slotTransferredToThread = false;
            try {
                //try to get a job off the waiting queue
                polledJob = repository.takeRequest();
                // Nothing is waiting, so the pass ends here and the finally block gives the
                // claimed slot back.
                if (polledJob == null)
                    return;

                // Copy the job for the worker thread.
                launchedJob = new RepositoryRequest(polledJob);

                //now launch a worker thread to grind on it
                CancellationTokenSource tokenSource = new CancellationTokenSource();
                CancellationToken token = tokenSource.getToken();
                // The thread is built but not started yet, so the lease can name it as owner
                // before it runs any job.
                Thread workerThread = new Thread(new Runnable()
                {
                    RepositoryRequest job;
                    CancellationToken cancelToken;
                    public Runnable pass(RepositoryRequest j, CancellationToken ct) { job = j; cancelToken = ct; return this; }
                    @Override
                    public void run() {
                        try {
                            runJobs(job, cancelToken);
                        } catch (Throwable t) {
                            Log.error("Run jobs crashed on an unknown error", t);
                        }
                    }
                }.pass(launchedJob, token));

                // Set the lease ownership to the worker thread.
                try {
                    // A failure to set the lease is only logged; the worker is still started.
                    repository.setLeaseOwner(launchedJob.getTemplate().getGuid(), workerThread);
                } catch (Throwable leaseT) {
                    Log.error("Failed to set lease owner for started worker thread", leaseT);
                }

                // Once this returns, the slot belongs to the worker, which releases it in runJobs'
                // finally block. The flag keeps the finally block below from releasing it a second
                // time.
                transferSlotAndStartWorker(workerThread);
                slotTransferredToThread = true;

                if (Log.isDebugEnabled()) {
                    try {
                        Log.debug(String.format("Signal launching task for job %1$s", launchedJob.getTemplate().getGuid()));
                    } catch (Throwable t) {
                        Log.debug(String.format("Signal launching task for job (guid unavailable: %1$s)", t.getMessage()));
                    }
                }
            } catch (Throwable t) {
                // Ensure a failure while setting up or starting a worker doesn't leave a request orphaned in Running state.
                // If the worker wasn't started, reclaim the lease and mark the job errored.
                Log.error("Failed to set up or start worker thread", t);
                if (!slotTransferredToThread) {
                    // Prefers the copy, but falls back to the polled request when building the
                    // copy itself threw.
                    RepositoryRequest errorJob = (launchedJob != null) ? launchedJob : polledJob;
                    if (errorJob != null) {
                        try {
                            repository.setLeaseOwner(errorJob.getTemplate().getGuid(), Thread.currentThread());
                        } catch (Throwable leaseT) {
                            Log.error("Failed to reclaim lease owner after worker start failure", leaseT);
                        }
                        try {
                            repository.saveError(errorJob.getTemplate(), new ServiceError(t));
                        } catch (Throwable saveT) {
                            Log.error("Failed to persist error for job " + errorJob.getTemplate().getGuid(), saveT);
                        }
                    }
                }
                // Any setup failure ends this dispatch pass instead of moving on to the next
                // request.
                return;
            } finally {
                if (!slotTransferredToThread) {
                    // Covers the empty-repository return, an exception from takeRequest and a
                    // failed start, so every slot claimed in this iteration is released or handed
                    // to a worker.
                    releaseManagerSlot("startWaitingJobs.failedPollOrDispatch");
                }
            }
        }
    }

    /**
     * Given a job to start, run it and keep running until we successfully Take no further jobs or are
     * over the thread limit.
     * @param job As above
     */
    private void runJobs(RepositoryRequest job, CancellationToken cancelToken)
    {
        // Holds the job being processed so the outer catch can save the error against it.
        RepositoryRequest currentJob = job;
        try
        {
            if (Log.isDebugEnabled())
                Log.debug(String.format("Worker running job %1$s, runningWorkerSlots=%2$s", job.getTemplate().getGuid(), runningWorkerSlots));
            do
            {
                currentJob = job;
                //apply the license key from the request header
                ProcessReport.applyLicenseKey(job.getTemplate().getLicenseFromHeader());

                //depending on type, call the workflow to grind away
                switch (job.getType())
                {
                    case DocGen:
                        ReportGenerator.generate(job.getTemplate());
                        break;
                    case Metrics:
                        ToolsGenerator.metrics(job.getTemplate());
                        break;
                    case TagTree:
                        ToolsGenerator.tagTree(job.getTemplate());
                        break;
                    default:
                        Log.error(String.format("Requested unknown job %1$s", job));
                        break;
                }
                if (Log.isDebugEnabled())
                    Log.debug(String.format("Worker completed job %1$s, runningWorkerSlots=%2$s", job.getTemplate().getGuid(), runningWorkerSlots));
                //are we stopping?
                if (shutDown || cancelToken.isCancellationRequested())
                {
                    if (Log.isDebugEnabled())
                        Log.debug("worker is cancelled");
                    return;
                }
                //if we're over the max threads limit, kill this thread
                if (runningWorkerSlots.get() > maxThreads)
                {
                    if (Log.isDebugEnabled())
                        Log.debug(String.format("Too many workers: %1$s > %2$s", runningWorkerSlots, maxThreads));
                    return;
                }
                //get another job, keep running us
                try {
                    // A request taken here runs on this same thread and slot, so chained jobs do
                    // not go through the dispatcher or claim new slots.
                    job = repository.takeRequest();
                } catch (Throwable takeT) {
                    Log.error("takeRequest() threw in runJobs loop; stopping job chaining.", takeT);
                    return;
                }
                if (job != null && Log.isDebugEnabled())
                    Log.debug(String.format("Worker running additional job %1$s, runningWorkerSlots=%2$s", job.getTemplate().getGuid(), runningWorkerSlots));

            } while (job != null);
        }
        catch (Throwable t)
        {
            // A job failure ends this worker; any requests still waiting are left for the
            // dispatcher's next pass.
            Log.error("Error running jobs", t);
            // Persist the error for the job that failed.
            if (currentJob != null) {
                try {
                    repository.saveError(currentJob.getTemplate(), new ServiceError(t));
                } catch (Throwable saveT) {
                    Log.error("Failed to persist error for job " + currentJob.getTemplate().getGuid(), saveT);
                }
            }
        }
        finally
        {
            // Runs on every exit path, so each started worker gives back exactly one slot and one
            // active-thread count.
            releaseWorkerSlot("runJobs.finally");
            if (Log.isDebugEnabled())
                Log.debug(String.format("Exiting worker, runningWorkerSlots=%1$s", runningWorkerSlots));
        }

    }

    // Claims a dispatcher slot, refusing when the worker pool is saturated.
    private boolean tryClaimDispatcherSlot() {
        // Increments first and rolls back when over the cap. With maxThreads 8 and 8 slots held,
        // the count goes to 9, returns to 8, and one saturation event is recorded. Holding the
        // lock keeps concurrent releases from interleaving with the check.
        synchronized (workerCounterLock) {
            int claimedThreads = runningWorkerSlots.incrementAndGet();
            if (claimedThreads > maxThreads) {
                int runningAfterRelease = runningWorkerSlots.decrementAndGet();
                int saturationEvents = saturationEventCount.incrementAndGet();
                Log.warn("Worker pool saturation attempt detected. claimedThreads={}, runningAfterRelease={}, maxThreads={}, saturationEvents={}",
                    claimedThreads, runningAfterRelease, maxThreads, saturationEvents);
                return false;
            }
            if (Log.isDebugEnabled())
                Log.debug("runningWorkerSlots: " + runningWorkerSlots);
            return true;
        }
    }

    // Starts the worker only after the active-thread counter has been credited under the same lock.
    private void transferSlotAndStartWorker(Thread workerThread) {
        // activeWorkerThreads is credited before start and under the lock, so a worker that
        // finishes at once cannot decrement it first, and reconciliation never sees the slot
        // without its active count. On a start failure the credit is undone and the error
        // rethrown, so startWaitingJobs releases the slot.
        synchronized (workerCounterLock) {
            activeWorkerThreads.incrementAndGet();
            try {
                workerThread.start();
            } catch (Throwable startT) {
                int activeAfterRollback = activeWorkerThreads.decrementAndGet();
                if (activeAfterRollback < 0) {
                    activeWorkerThreads.set(0);
                    int correctionCount = counterCorrectionCount.incrementAndGet();
                    Log.error("Corrected active worker counter drift in {}. activeWorkerThreads dropped below zero ({}). correctionCount={}",
                        "transferSlotAndStartWorker.startFailure", activeAfterRollback, correctionCount);
                }
                throw startT;
            }
        }
    }

    // Releases a manager-owned slot (polling / failed-start path) without touching active-worker accounting.
    private void releaseManagerSlot(String context) {
        // Only runningWorkerSlots changes, because no thread was credited for this slot. A result
        // below zero is clamped to zero and counted as a correction.
        synchronized (workerCounterLock) {
            int runningAfterRelease = runningWorkerSlots.decrementAndGet();
            if (runningAfterRelease < 0) {
                runningWorkerSlots.set(0);
                int correctionCount = counterCorrectionCount.incrementAndGet();
                Log.error("Corrected worker counter drift in {}. runningWorkerSlots dropped below zero ({}). correctionCount={}",
                    context, runningAfterRelease, correctionCount);
            }
        }
    }

    // Releases a worker's slot on exit, protecting against counter underflow.
    private void releaseWorkerSlot(String context) {
        // Drops both counters, because the slot was credited to both when the worker started. Each
        // counter is clamped at zero separately.
        synchronized (workerCounterLock) {
            int activeAfterRelease = activeWorkerThreads.decrementAndGet();
            if (activeAfterRelease < 0) {
                activeWorkerThreads.set(0);
                int correctionCount = counterCorrectionCount.incrementAndGet();
                Log.error("Corrected active worker counter drift in {}. activeWorkerThreads dropped below zero ({}). correctionCount={}",
                    context, activeAfterRelease, correctionCount);
            }

            int runningAfterRelease = runningWorkerSlots.decrementAndGet();
            if (runningAfterRelease < 0) {
                runningWorkerSlots.set(0);
                int correctionCount = counterCorrectionCount.incrementAndGet();
                Log.error("Corrected running worker counter drift in {}. runningWorkerSlots dropped below zero ({}). correctionCount={}",
                    context, runningAfterRelease, correctionCount);
            }
        }
    }

    // Resynchronize running counter with active worker count after each manager loop.
    private void reconcileRunningCounterWithActiveWorkers(String context) {
        // Treats activeWorkerThreads as the true count. For example, 5 slots counted with 3 active
        // workers resets the slot count to 3 and records one correction. This runs after a
        // dispatch pass, when every slot the dispatcher claimed has been released or handed to a
        // worker.
        synchronized (workerCounterLock) {
            int observedRunning = runningWorkerSlots.get();
            int expectedRunning = activeWorkerThreads.get();
            if (observedRunning != expectedRunning) {
                runningWorkerSlots.set(expectedRunning);
                int correctionCount = counterCorrectionCount.incrementAndGet();
                Log.error("Corrected worker counter drift in {}. observedRunning={}, expectedRunning={}, correctionCount={}",
                    context, observedRunning, expectedRunning, correctionCount);
            }
        }
    }
}
