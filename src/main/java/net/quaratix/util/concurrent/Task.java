package net.quaratix.util.concurrent;

/**
 * A task for handling by a worker in a Company.
 */
public abstract class Task {

    protected String name_ = "Task";

    public Task(String name) {
        name_ = name;
    }

    public Task() {
    }

    /**
     * No-op hook; subclasses override it as needed.
     */
    protected void done() {
    }

    public String toString() {
        return name_;
    }

}
