/*
 * Runs queued repository jobs on background threads, with a cap on how many workers run at once.
 * SetRepository starts one manager thread, which calls startWaitingJobs and then waits on an
 * auto-reset event until Signal, ShutDown or the check interval wakes it. startWaitingJobs
 * reserves a slot in the shared atomic counter before it takes a job, and starts one thread per
 * job taken. Each worker keeps taking jobs until none remain, shutdown or cancellation is seen, or
 * the count is over the maximum, and it releases its slot in a finally block. SetRepository must
 * run before startWaitingJobs, because it creates the counter.
 */
package net.evsavo.JavaRESTfulEngine.BuinessLogic;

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

import net.evsavo.JavaRESTfulEngine.service.ReportGenerator;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackgroundWorkerJobHandler implements IJobHandler {

    /*
     * Initializes a new instance of the BackgroundWorkerJobHandler class.
     * The background worker will create threads to run jobs.
     * It will look to see if there are new jobs every timeCheckForJobs minutes.
     */

    public BackgroundWorkerJobHandler() {
        // Reads worker settings from JNDI environment entries; any failure, such as no naming
        // context, a missing entry or a non-integer value, falls back to the defaults.
        try {
            Context env = (Context) new InitialContext().lookup("java:comp/env");
            maxThreads = (int) env.lookup("max_threads");
            timeCheckForJobs = (int) env.lookup("time_check");
        }
        catch(Exception e){
            // At least 8 workers, otherwise one per processor: 4 processors gives 8, 16 processors
            // gives 16.
            maxThreads = (Runtime.getRuntime().availableProcessors() < 8 ? 8 : Runtime.getRuntime().availableProcessors());
            // Default interval is 2 minutes between timed checks.
            timeCheckForJobs = 2;
        }
        // Created already signalled, so the manager's first wait returns at once and it checks for
        // jobs a second time with no delay.
        eventSignal = new AutoResetEvent(true);
    }


    /**
     * Set only by ShutDown; the manager loop, startWaitingJobs and each worker between jobs all
     * read it, on other threads, so it is volatile.
     */
    private volatile boolean shutDown;
    private AutoResetEvent eventSignal;

    /*
     * The maximum number of workers allowed at a time.
     */
    private int maxThreads;

    /*
     * The number of threads currently running.
     */
    private AtomicInteger numThreadsRunning;





    /**
     * Minutes the manager waits for a signal before polling the repository again.
     */
    private int timeCheckForJobs;

    /*
     * Logging.
     */
    private static final Logger Log = LogManager.getLogger(BackgroundWorkerJobHandler.class);

    /*
     * Keeps track of the jobs, etc.
     */
    private IRepository repository;

    /*
     * Sets the repository containing the job queue.
     */
    public final void SetRepository(IRepository repo) {
        repository = repo;
        // The counter is created here, so the workers and startWaitingJobs depend on this call.
        // Calling it again resets the count and starts a second manager thread.
        numThreadsRunning = new AtomicInteger(0);

        CancellationTokenSource tokenSource = new CancellationTokenSource();
        CancellationToken token = tokenSource.getToken();
        // If the token is cancelled, the callback sets the event, so a waiting manager wakes and
        // sees the cancellation.
        token.register(() -> this.Signal());

        // The anonymous Runnable receives the token through pass, which returns the Runnable
        // itself so it can go straight into the Thread constructor.
        Thread managerThread = new Thread(new Runnable() {
            CancellationToken cancelToken;

            public Runnable pass(CancellationToken ct){
                this.cancelToken = ct;
                return this;
            }
            @Override
            public void run() {
                manageWorkers(cancelToken);
            }
        }.pass(token));
        managerThread.start();
    }

    // The invoker calls this function when it adds something to the queue.
    public final void Signal(){
        eventSignal.set();
    }

    // Signal sent by program that we should shut down.
    public void ShutDown()
    {
        shutDown = true;
        eventSignal.set();

    }

    // Runs a background thread checking the repository for jobs and launching workers.
    private void manageWorkers(CancellationToken cancelToken){

        // The loop ends only on shutdown or cancellation; exceptions from a single round are
        // logged, so the manager keeps running.
        while (!shutDown && !cancelToken.isCancellationRequested())
        {
            try
            {
            	// launch as many jobs as possible
            	startWaitingJobs();
            }
            catch (Exception ex)
            {
                Log.error("Error thrown starting waiting jobs", ex);
            }

        	// wait for a signal, or until it is time to check for jobs again
        	try
            {
                // With the default of 2 minutes this waits up to 120000 ms; Signal or ShutDown
                // ends the wait early.
                eventSignal.waitOne(TimeUnit.MINUTES.toMillis(timeCheckForJobs));
            }
            catch(InterruptedException ie){
                Log.error("BackgroundWorkerJobHandler.manageWorkders failed.", ie);
            }
            catch (Exception ex)
            {
                Log.error("Error thrown waiting to check for new jobs", ex);
            }
        }
    }

    // Takes waiting jobs from the repository and launches a worker for each, up to the maximum.
    public final void startWaitingJobs(){
        while (!shutDown)
        {
            // if launch exceeds max then quit and let the jobs wait
            int numThreads = numThreadsRunning.incrementAndGet();
        	if (numThreads > maxThreads)
            {
                numThreadsRunning.decrementAndGet();
        		return;
            }
            Log.debug("numThreadsRunning: " + numThreadsRunning);

        	// reserve job; the reserved slot is given back if taking one throws
        	RepositoryRequest job;
            try {
                job = repository.takeRequest();
            } catch (RuntimeException ex) {
                numThreadsRunning.decrementAndGet();
                throw ex;
            }
            // With no job to run, the reserved slot is given back.
            if (job == null)
            {
                numThreadsRunning.decrementAndGet();
                return;
            }

            CancellationTokenSource tokenSource = new CancellationTokenSource();
            CancellationToken token = tokenSource.getToken();


            // The worker thread receives a new RepositoryRequest built from the one taken.
            RepositoryRequest launchedJob = new RepositoryRequest(job);

            Thread workerThread = new Thread(new Runnable() {
                RepositoryRequest job;
                CancellationToken cancelToken;

                public Runnable pass(RepositoryRequest j, CancellationToken ct){
					this.job = j;
					this.cancelToken = ct;
					return this;
				}
                @Override
                public void run() {
                    try {
                        // Exceptions are logged here so the thread ends quietly; runJobs has
                        // already released its slot in its own finally block.
                        runJobs(this.job, cancelToken);
                    }
                    catch (Exception ex)
                    {
                        Log.error("Run jobs crashed on an unknown error", ex);
                    }
                }
            }.pass(launchedJob, token));
            workerThread.start();

            if (Log.isDebugEnabled())
                Log.debug(String.format("Signal launching task for job %1$s", launchedJob.getTemplate().getGuid()));

            // loop, and launch as many threads as possible
        }
	}

    // Runs as a worker, running the given job and then further jobs taken from the repository.
    private void runJobs(RepositoryRequest job, CancellationToken cancelToken)
    {
        try
        {
            if (Log.isDebugEnabled())
                Log.debug(String.format("Worker running job %1$s, numThreads=%2$s", job.getTemplate().getGuid(), numThreadsRunning));

            // keep grabbing and running jobs as long as:
            // - we haven't shut down
            // - we aren't cancelled
            // - we haven't exceeded our worker count
            // - there are more jobs

        	do
            {
                // The license key from the request header is applied before each job, including
                // the extra jobs this worker takes later.
                ProcessReport.applyLicenseKey(job.getTemplate().getLicenseFromHeader());

                // An unknown job type is only logged, and the worker goes on to look for the next
                // job.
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
                        Log.error(String.format( "Requested unknown job %1$s", job));
                        break;
                }


                if (Log.isDebugEnabled())
				    Log.debug(String.format("Worker completed job %1$s, numThreads=%2$s", job.getTemplate().getGuid(), numThreadsRunning));

                // allow this thread to shut down cleanly
                if (shutDown || cancelToken.isCancellationRequested())
                {
                    if (Log.isDebugEnabled())
					    Log.debug("worker is cancelled");
                    return;
                }

                // don't last forever if our max count has been exceeded
                if (numThreadsRunning.get() > maxThreads)
                {
                    if (Log.isDebugEnabled())
						Log.debug(String.format("Too many workers: %1$s > %2$s", numThreadsRunning, maxThreads));
                    return;
                }

                // do we have more jobs?
                job = repository.takeRequest();
                if (job != null && Log.isDebugEnabled())
					Log.debug(String.format("Worker running additional job %1$s, numThreads=%2$s", job.getTemplate().getGuid(), numThreadsRunning));
            }
            while (job != null);
        }
        catch (Exception ex)
        {
            Log.error("Error running jobs", ex);
        }
        finally
        {
            if (Log.isDebugEnabled())
                Log.debug( String.format("Exiting worker, numThreads=%1$s", numThreadsRunning));

            // jobs left in the repository with no workers wait until the next signal
            numThreadsRunning.decrementAndGet();
        }
    }

}
