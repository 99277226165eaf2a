package de.ixmedor.util.lender;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class for lending a thing by id to multiple callers without running into
 * synchronization problems which stem from sharing the object. Each caller
 * that wants to modify a thing has to return it to the lender before any other
 * thread can get a lend of it for modification. The objects to be lent have to
 * be cloneable and provide exactly one level of deep cloning (not fully deep
 * cloning).
 * <p>
 * A lend may be taken as an <em>outer</em> lend. Further lends for
 * modification taken by the same thread while the outer lend is open are
 * registered as inner lends and are only finished together with the outer
 * lend. An outer lend can only be ended when none of its inner lends is still
 * pending.
 * </p>
 * <p>
 * A lend is returned with one of three modes:
 * <table>
 * <tr>
 * <td>publish</td>
 * <td>The returned thing is stored under its id.</td>
 * </tr>
 * <tr>
 * <td>ignore</td>
 * <td>The stored thing is left as it was.</td>
 * </tr>
 * <tr>
 * <td>remove</td>
 * <td>The thing is removed from the store.</td>
 * </tr>
 * </table>
 * When several modes apply to the same lend, the strongest wins: remove is
 * stronger than ignore, which is stronger than publish.
 * </p>
 */
public abstract class ThingsLender<T extends Cloneable, I> {

    public static enum ModThingRetMode {
        PUBLISH, IGNORE, REMOVE
    }

    private final Map<I, SoftReference<T>> things_ = new ConcurrentHashMap<I, SoftReference<T>>();

    /**
     * A null mode means none is recorded yet, so the other argument wins. Examples:
     * strongest(PUBLISH, IGNORE) is IGNORE, and strongest(null, PUBLISH) is PUBLISH.
     */
    private static ModThingRetMode strongest(ModThingRetMode a, ModThingRetMode b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        if (a == ModThingRetMode.REMOVE || b == ModThingRetMode.REMOVE)
            return ModThingRetMode.REMOVE;
        if (a == ModThingRetMode.IGNORE || b == ModThingRetMode.IGNORE)
            return ModThingRetMode.IGNORE;
        return ModThingRetMode.PUBLISH;
    }

    /**
     * One record per id under modification. lendCount_ counts nested lends by the owner thread.
     * The record can stay in lentForMod_ with a count of 0 while it is an inner lend waiting for
     * its outer lend to end.
     */
    private static class LentForMod<T extends Cloneable, I> {
        private T thing_;
        private final I id_;
        private final Thread owner_;
        private int lendCount_;
        private final Long modID_;
        private ModThingRetMode retMode_;
        private Set<I> inner_;
        /**
         * Holds the version from before a re-lend of a returned inner lend, so that an IGNORE
         * return can restore it.
         */
        private T previousVersion_;
        private final boolean noConcurrentRead_;

        private LentForMod(T thing, I id, Thread owner, Long modID, boolean noConcurrentRead) {
            thing_ = thing;
            id_ = id;
            owner_ = owner;
            lendCount_ = 1;
            modID_ = modID;
            noConcurrentRead_ = noConcurrentRead;
        }

        private void lentAgain() {
            ++lendCount_;
        }

        /**
         * Returns true only when the owner has given back its last nested lend.
         */
        private boolean unlent() {
            return --lendCount_ == 0;
        }

        private void registerInnerLend(I id) {
            if (inner_ == null)
                inner_ = new HashSet<I>();
            inner_.add(id);
        }

        /**
         * Drops the set once it is empty, so getIDsOfInnerLends falls back to the shared empty
         * set.
         */
        private void deregisterInnerLend(I id) {
            if (inner_ != null) {
                inner_.remove(id);
                if (inner_.isEmpty())
                    inner_ = null;
            }
        }

        private Set<I> getIDsOfInnerLends() {
            return inner_ != null ? inner_ : Collections.<I> emptySet();
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("thing=").append(thing_).append(" ");
            b.append("id=").append(id_).append(" ");
            b.append("owner=").append(owner_).append(" ");
            b.append("lendCount=").append(lendCount_).append(" ");
            if (retMode_ != null)
                b.append("retMode=").append(retMode_).append(" ");
            if (inner_ != null) {
                b.append("inner=");
                boolean first = true;
                for (I iid : getIDsOfInnerLends()) {
                    if (!first)
                        b.append(",");
                    else
                        first = false;
                    b.append(iid);
                }
                b.append(" ");
            }
            if (previousVersion_ != null)
                b.append("previousVersion=").append(previousVersion_).append(" ");
            b.append("modID=").append(modID_).append(" ");
            b.append("noConcurrentRead=").append(noConcurrentRead_);

            return b.toString();
        }

    }

    /**
     * Waiters re-check this map after every notifyAll, because ending or unloading a lend removes
     * its entry.
     */
    private final Map<I, LentForMod<T, I>> lentForMod_ = new ConcurrentHashMap<I, LentForMod<T, I>>();
    private final boolean hierarchicalLending_;
    /**
     * Holds the current thread's outer lend. It is set only when a lend is taken asOuter while no
     * outer lend is open, and it is cleared when that outer lend ends.
     */
    private final ThreadLocal<LentForMod<T, I>> outerLentForMod_ = new ThreadLocal<LentForMod<T, I>>();
    /**
     * Monitors are striped by hash, so different ids may share one monitor. Every wait therefore
     * loops and re-checks its own id.
     */
    private final Object[] monitors_;
    private final int monitorMask_;
    /**
     * incrementAndGet makes the first modification id 1, so 0 is never a real id.
     * getToReadJoiningModification uses 0 to mean any modification.
     */
    private AtomicLong modificationCounter_ = new AtomicLong(0L);

    /**
     * Threads waiting to get a thing for modification, queued per id.
     */
    private Map<I, List<Thread>> aspirants_ = new ConcurrentHashMap<I, List<Thread>>();

    /**
     * Returns a cloned instance of the given t. This must be implemented by the
     * sub classes and is used in getToModify() to hand over a copied version of
     * the thing, which is modifiable without affecting the other objects with
     * the same ID. Guidance: the returned clone object must have been cloned
     * fully up to one level (no deeper cloning).
     * 
     * @param t
     * @return a cloned version of t (to be handed over to the caller)
     */
    protected abstract T clone(T t) throws CloneNotSupportedException;

    private Object accessMonitorFor(I id) {
        // With capacity 1024 the mask is 1023, so hashCode 5000 maps to slot 5000 & 1023 = 904. A
        // negative hashCode also lands in 0..mask.
        int offset = id.hashCode() & monitorMask_;
        Object m;
        // Monitors are created lazily under the array lock, so threads racing for one slot get the
        // same object.
        synchronized (monitors_) {
            m = monitors_[offset];
            if (m == null)
                monitors_[offset] = m = new Object();
        }
        return m;
    }

    /**
     * Loads the thing.
     * 
     * @param id
     * @return the thing
     * @throws Exception
     */
    protected abstract T load(I id) throws Exception;

    private T getAndMakeReadable(I id) throws Exception {
        SoftReference<T> tref = things_.get(id);
        T t;
        // Soft references may be cleared under memory pressure, and the thing is then loaded
        // again. A null load result is not cached.
        if (tref == null || (t = tref.get()) == null) {
            t = load(id);
            if (t != null)
                things_.put(id, new SoftReference<T>(t));
        }
        return t;
    }

    /**
     * @return a new ID for a fresh lend.
     */
    private Long newModificationID() {
        return modificationCounter_.incrementAndGet();
    }

    /**
     * Construct ThingsLender with monitorArrayCapacity monitors for the
     * individual things.
     * 
     * @param monitorArrayCapacity
     *            the monitor array capacity. Must be >= 2 and an integral power
     *            of two, i.e. 2^n for a natural number n>=1
     * @param hierarchicalLending
     *            whether lends for modification are taken as outer lends by
     *            default.
     */
    protected ThingsLender(int monitorArrayCapacity, boolean hierarchicalLending) {
        // bitCount above 1 rejects anything that is not a power of two, so 1024 passes and 1000
        // throws. Only a power of two makes the mask reach every slot.
        if (monitorArrayCapacity < 2 || (Integer.bitCount(monitorArrayCapacity) > 1))
            throw new IllegalArgumentException("Not a legal monitor number: " + monitorArrayCapacity + ", must be 2 raised to a natural number greater than 0.");
        monitors_ = new Object[monitorArrayCapacity];
        monitorMask_ = monitorArrayCapacity - 1;
        hierarchicalLending_ = hierarchicalLending;
    }

    /**
     * Constructs ThingsLender with 1024 monitors.
     * 
     * @param hierarchicalLending
     *            whether lends for modification are taken as outer lends by
     *            default.
     */
    protected ThingsLender(boolean hierarchicalLending) {
        this(1024, hierarchicalLending);
    }

    /**
     * Defaults: 1024 monitors, no hierarchical lending.
     */
    protected ThingsLender() {
        this(1024, false);
    }

    /**
     * Returns the thing for an immutable access.
     * 
     * @param id
     * @return
     * @throws Exception
     */
    public T getToRead(I id) throws Exception {
        final Object monitor = accessMonitorFor(id);
        synchronized (monitor) {
            LentForMod<T, I> lm = lentForMod_.get(id);
            if (lm != null) {
                // The owner reads its own working copy, not the stored thing.
                if (lm.owner_ == Thread.currentThread())
                    return lm.thing_;
                do {
                    // Waits only for lends started from a preliminary thing. Otherwise the stored
                    // version is returned while the modification goes on.
                    if (!lm.noConcurrentRead_)
                        break;
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                    }
                } while ((lm = lentForMod_.get(id)) != null);
            }
            return getAndMakeReadable(id);
        }
    }

    /**
     * Returns the thing for read only access. If it is being modified by
     * another thread and modificationToJoin is 0 or equals the ID of that
     * modification, the call waits until that modification has ended.
     * 
     * @param id
     * @param modificationToJoin
     * @return
     * @throws Exception
     */
    public T getToReadJoiningModification(I id, long modificationToJoin) throws Exception {
        final Object monitor = accessMonitorFor(id);
        synchronized (monitor) {
            LentForMod<T, I> lm = lentForMod_.get(id);
            if (lm != null) {
                if (lm.owner_ == Thread.currentThread())
                    return lm.thing_;
                // 0 joins whatever modification is running. The loop waits until this particular
                // record is gone or has been replaced.
                if (modificationToJoin == 0L || lm.modID_ == modificationToJoin) {
                    do {
                        try {
                            monitor.wait();
                        } catch (InterruptedException e) {
                        }
                    } while (lm == lentForMod_.get(id));
                }
            }
            return getAndMakeReadable(id);
        }
    }

    private void addToAspirants(Thread t, I id) {
        List<Thread> li = aspirants_.get(id);
        if (li == null)
            aspirants_.put(id, li = new LinkedList<Thread>());
        li.add(t);

    }

    private boolean isPrimeAspirant(Thread t, I id) {
        List<Thread> li = aspirants_.get(id);
        return li == null || li.isEmpty() || li.get(0) == t;
    }

    private void removePrimeAspirant(I id) {
        List<Thread> li = aspirants_.get(id);
        if (li != null && !li.isEmpty()) {
            li.remove(0);
            if (li.isEmpty())
                aspirants_.remove(id);
        }
    }

    // assumes the caller holds the monitor for the outer lend's id
    private List<LentForMod<T, I>> getInnerLends(LentForMod<T, I> outer) {
        List<LentForMod<T, I>> li = null;
        for (I id : outer.getIDsOfInnerLends()) {
            LentForMod<T, I> lm = lentForMod_.get(id);
            if (lm == null)
                throw new IllegalStateException("Outer lend references non-existing inner lend.");
            if (li == null)
                li = new LinkedList<LentForMod<T, I>>();
            li.add(lm);
        }
        return li != null ? li : Collections.<LentForMod<T, I>> emptyList();
    }

    /**
     * Returns a clone of the thing for modification. If the current thread
     * already holds a lend for this id, it gets the same instance again. Other
     * threads wait until the lend has been returned.
     * 
     * @param id
     * @param preliminary
     *            used as the thing if none can be loaded for id
     * @param asOuter
     *            whether the lend is to be taken as an outer lend
     * @return the thing, or <code>null</code> if there is none
     * @throws Exception
     */
    public T getToModify(I id, T preliminary, boolean asOuter) throws Exception {
        final Object monitor = accessMonitorFor(id);
        synchronized (monitor) {
            Thread cuth = Thread.currentThread();
            LentForMod<T, I> lm = lentForMod_.get(id);
            if (lm != null) {
                if (lm.owner_ == cuth) {
                    // A count of 0 on an existing record means an inner lend that was returned but
                    // kept until its outer lend ends. It is cloned again and the old copy is kept
                    // for an IGNORE rollback. If it is marked REMOVE, the thing counts as absent.
                    if (lm.lendCount_ == 0) {
                        if (lm.retMode_ == ModThingRetMode.REMOVE) {
                            return null;
                        }
                        lm.previousVersion_ = lm.thing_;
                        lm.thing_ = clone(lm.thing_);
                        lm.lendCount_ = 1;
                    } else
                        lm.lentAgain();
                    return lm.thing_;
                }
                // FIFO queue per id: a thread proceeds only when no lend exists and it heads the
                // queue, and then it leaves the queue.
                addToAspirants(cuth, id);
                do {
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                    }
                } while (lentForMod_.containsKey(id) || !isPrimeAspirant(cuth, id));
                removePrimeAspirant(id);
            }
            T t = getAndMakeReadable(id);
            // The stored thing is cloned so that readers keep seeing it unchanged. A preliminary
            // thing is used as it is and marks the lend as blocking concurrent reads.
            if (t != null)
                t = clone(t);
            else if (preliminary != null)
                t = preliminary;
            else
                return null;
            lm = new LentForMod<T, I>(t, id, cuth, newModificationID(), preliminary != null);
            lentForMod_.put(id, lm);
            LentForMod<T, I> outer = outerLentForMod_.get();
            // Inside an open outer lend the new lend becomes an inner one, and asOuter is then
            // ignored.
            if (outer != null)
                outer.registerInnerLend(id);
            else if (asOuter)
                outerLentForMod_.set(lm);
            return t;
        }
    }

    public T getToModify(I id, T preliminary) throws Exception {
        return getToModify(id, preliminary, hierarchicalLending_);
    }

    public T getToModify(I id, boolean asOuter) throws Exception {
        return getToModify(id, null, asOuter);
    }

    public T getToModify(I id) throws Exception {
        return getToModify(id, null, hierarchicalLending_);
    }

    /**
     * @param id
     * @return the current modification ID of the lent or <code>null</code> when
     *         this thing is not currently locked for modification.
     */
    public Long getModificationID(I id) {
        synchronized (accessMonitorFor(id)) {
            LentForMod<T, I> lm = lentForMod_.get(id);
            return lm != null ? lm.modID_ : null;
        }
    }

    /**
     * A null mode stores nothing, the same as IGNORE. notifyAll wakes every waiter on this
     * monitor, including those for other ids that share it.
     */
    private void doneModifying(I id, T thing, ModThingRetMode retMode) {
        final Object monitor = accessMonitorFor(id);
        synchronized (monitor) {
            lentForMod_.remove(id);
            if (retMode == ModThingRetMode.REMOVE)
                things_.remove(id);
            else if (retMode == ModThingRetMode.PUBLISH)
                things_.put(id, new SoftReference<T>(thing));
            monitor.notifyAll();
        }
    }

    /**
     * @param id
     * @param retMode
     * @param enforceInnerRetMode:
     *            if not null, this overrides the mode(s) with which inner lends
     *            are returned.
     */
    public void doneModifying(I id, ModThingRetMode retMode, ModThingRetMode enforceInnerRetMode) {
        final Object monitor = accessMonitorFor(id);
        synchronized (monitor) {
            LentForMod<T, I> lm = lentForMod_.get(id);
            if (lm == null)
                throw new IllegalStateException("Attempt to end a non-existing lend.");
            if (lm.owner_ != Thread.currentThread())
                throw new IllegalStateException("Attempt to end a lend not owned by the current thread.");
            // Combines the new mode with the modes recorded by earlier returns of this lend.
            ModThingRetMode rm = strongest(lm.retMode_, retMode);
            if (lm.unlent()) {
                LentForMod<T, I> outer = outerLentForMod_.get();
                // A lend outside any hierarchy ends right away.
                if (outer == null || (lm != outer && !outer.getIDsOfInnerLends().contains(id)))
                    doneModifying(id, lm.thing_, rm);
                else if (lm == outer) {
                    // All inner lends are checked before any is ended. On failure the count is
                    // restored, so the outer lend stays open and can be returned again.
                    List<LentForMod<T, I>> innerLends = getInnerLends(outer);
                    for (LentForMod<T, I> ilm : innerLends)
                        if (ilm.lendCount_ > 0) {
                            lm.lentAgain();
                            throw new IllegalStateException("Attempt to end an outer lend while an inner lend is still pending.");
                        }
                    for (LentForMod<T, I> ilm : innerLends)
                        doneModifying(ilm.id_, ilm.thing_, enforceInnerRetMode != null ? enforceInnerRetMode : ilm.retMode_);
                    doneModifying(id, outer.thing_, rm);
                    outerLentForMod_.remove();
                } else if (rm == ModThingRetMode.PUBLISH || rm == ModThingRetMode.REMOVE) {
                    lm.previousVersion_ = null;
                    lm.retMode_ = rm;
                } else if (lm.previousVersion_ != null) {
                    lm.thing_ = lm.previousVersion_;
                    lm.previousVersion_ = null;
                    lm.retMode_ = ModThingRetMode.PUBLISH;
                } else {
                    // There is nothing earlier to keep, so this inner lend ends now and leaves its
                    // outer lend's set.
                    doneModifying(id, lm.thing_, rm);
                    outer.deregisterInnerLend(id);
                }
            } else
                lm.retMode_ = rm;
        }
    }

    public void doneModifying(I id, ModThingRetMode retMode) {
        doneModifying(id, retMode, null);
    }

    /**
     * Returns true, if a thing is stored under id.
     * 
     * @param id
     * @return
     */
    public boolean contains(I id) {
        return things_.containsKey(id);
    }

    /**
     * Tells whether an object is currently bound for being removed under the
     * given id.
     * 
     * @param id
     * @return
     */
    public boolean existsBoundToBeRemoved(I id) {
        synchronized (accessMonitorFor(id)) {
            LentForMod<T, I> lm = lentForMod_.get(id);
            return lm != null && lm.retMode_ == ModThingRetMode.REMOVE;
        }
    }

    public Set<I> getIDs() {
        return new HashSet<I>(things_.keySet());
    }

    /**
     * Removes the thing, any pending lend for modification and the threads
     * waiting to modify it from the registry, and wakes up waiting threads.
     * 
     * @param id
     */
    public void unload(I id) {
        final Object monitor = accessMonitorFor(id);
        synchronized (monitor) {
            things_.remove(id);
            // Waiting threads wake and find no record. The owner of a removed lend later gets an
            // IllegalStateException from doneModifying.
            lentForMod_.remove(id);
            aspirants_.remove(id);
            monitor.notifyAll();
        }
    }

    public void unloadAll() {
        // Works on a snapshot of stored ids. Ids that are lent but have never been stored are not
        // included.
        for (I id : getIDs())
            unload(id);
    }

    LentForMod<T, I> getLentForMod(I id) {
        return lentForMod_.get(id);
    }

}
