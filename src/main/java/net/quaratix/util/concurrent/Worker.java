/*
 * Runnable loop run on the thread that Company.employ starts after setting company_: it takes
 * tasks from its company, passes each one to handle and reports completion, until getTask returns
 * null after quit.
 */
package net.quaratix.util.concurrent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class for an object that handles tasks in the form of Task objects.
 */
public abstract class Worker implements Runnable {

    private static Log log_ = LogFactory.getLog(Worker.class);

    protected String name_ = "Worker";

    protected Company company_;

    public Worker(String name) {
        name_ = name;
    }

    public Worker() {
    }

    void noteAffiliation(Company c) {
        company_ = c;
    }

    /**
     * Handle a task.
     * @param task  A job present to this worker.
     */
    protected abstract void handle(Task task);

    /**
     * A RuntimeException from handle is logged rather than ending the thread, so doneWith still
     * runs and the company's ongoing count drops; done is called after that.
     */
    public void run() {
        try {
            while (true) {
                Task t = company_.getTask();
                if (t == null) {
                    return;
                }
                try {
                    handle(t);
                }
                catch (RuntimeException e) {
                    log_.error("Error handling " + t + " (" + this + ").", e);
                }
                company_.doneWith(t);
                t.done();
            }
        }
        catch (ThreadDeath death) {
            return;
        }
    }

    /**
     * Interrupts during the pause are ignored.
     */
    public void sleep(int ms) {
        try { Thread.sleep(ms); }
        catch (InterruptedException e) {}
    }

    public String toString() {
		return "Worker " + name_;
	}

}
