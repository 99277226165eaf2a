/*
 * Hands queued tasks to workers that each run on their own daemon thread, with all coordination
 * going through the Company's monitor. Workers pull tasks in getTask, which blocks while the queue
 * is empty or the company is suspended, move them to the ongoing list and report back through
 * doneWith. waitUntilTaskCompletion and quit wait on the same monitor until both lists are empty;
 * quit then sets the flag that makes getTask return null, which ends the worker loops.
 */
package net.quaratix.util.concurrent;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A group of workers for handling tasks. The tasks are conveyed to and handled by worker objects.
 */
public class Company {

    private static Log log_ = LogFactory.getLog(Company.class);

    private String name_ = "Company";

    private int numberOfWorkers_;

    private Queue<Task> queuedTasks_ = new LinkedList<Task>();

    private List<Task> ongoingTasks_ = new LinkedList<Task>();

    private volatile boolean quit_;

    private volatile boolean suspend_;

    private synchronized void clearOpenTasks() {
        while (queuedTasks_.poll() != null);
    }

    public Company(String name) {
        name_ = name;
    }

    public Company() {
    }

    /**
     * Counts the worker and starts its thread at once; because the thread is a daemon, it does not
     * keep the JVM alive.
     */
    public void employ(Worker w) {
        w.noteAffiliation(this);
        numberOfWorkers_++;
        Thread t = new Thread(w, "QuaraTix " + w.name_);
        t.setDaemon(true);
        t.start();
    }

    public synchronized void assign(Task a) {
        synchronized (queuedTasks_) {
            queuedTasks_.offer(a);
        }
        notifyAll();
    }

    /**
     * Returns null only after quit; an interrupt is swallowed and the loop checks the flags again.
     */
    synchronized Task getTask() {
        while (!quit_) {
            if (!suspend_) {
                Task task = queuedTasks_.poll();
                if (task != null) {
                    ongoingTasks_.add(task);
                    return task;
                }
            }
            try {
                wait();
            }
            catch (InterruptedException e) {
            }
        }
        return null;
    }

    synchronized void doneWith(Task task) {
        ongoingTasks_.remove(task);
        notifyAll();
    }

    synchronized boolean ends() {
        return quit_;
    }

    public synchronized int numberOfQueuedTasks() {
        return queuedTasks_.size();
    }

    public synchronized int numberOfOngoingTasks() {
        return ongoingTasks_.size();
    }

    /**
     * Workers running a task are subtracted from all employed workers, so 3 workers with 1 ongoing
     * task gives 2.
     */
    public synchronized int numberOfIdleWorkers() {
        return numberOfWorkers_ - ongoingTasks_.size();
    }

    public boolean hasWorkers() {
        return numberOfWorkers_ > 0;
    }

    public boolean hasIdleWorkers() {
        return numberOfIdleWorkers() > 0;
    }

    public synchronized void waitUntilTaskCompletion() {
        while (queuedTasks_.size() > 0 || ongoingTasks_.size() > 0) {
            try {
                wait();
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * Optionally drops queued tasks, then blocks until queued and ongoing tasks reach zero before
     * the workers are released; wait gives up the monitor so workers can still finish.
     */
    public synchronized void quit(boolean clearOpenTasks) {
        if (clearOpenTasks)
            clearOpenTasks();
        waitUntilTaskCompletion();
        quit_ = true;
        notifyAll();
    }

    public void quit() {
        quit(false);
    }

    public synchronized void suspend() {
        if (!suspend_) {
            suspend_ = true;
            notifyAll();
        }
    }

    public synchronized void resume() {
        if (suspend_) {
            suspend_ = false;
            notifyAll();
        }
    }

    public String toString() {
        return name_;
    }

}
