/*
 * Runs one shared render thread for every registered GLStateHolder: adding the first holder starts
 * it, and removing the last one stops it and waits for it to end. The worker loops over `lock` and
 * checks in order: an exit request, then the oldest queued Runnable, then each holder's
 * handleFlags. Events and draws run outside `lock`. The holder list is guarded by its own monitor
 * and copied into an array snapshot, which the loop iterates.
 */
package com.tencent.xcast

import android.os.Process
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread

object GLThread : Runnable {

    private const val TAG: String = "GLThread"

    internal var LOG_THREADS: Boolean = false

    internal var LOG_PAUSE_RESUME: Boolean = false
    internal var LOG_SURFACE: Boolean = false
    internal var LOG_RENDERER: Boolean = false
    @Suppress("UNUSED")
    internal var LOG_RENDERER_DRAW_FRAME: Boolean = false

    /**
     * Monitor the worker waits on; queueEvent and requestExitAndWait change state under it and
     * notify it.
     */
    val lock: Object = Object()
    private var thread: Thread? = null
    @get:AnyThread
    var exited: Boolean = false
        private set
    private var shouldExit: Boolean = false

    private val eventQueue: MutableList<Runnable> = ArrayList()
    private val holders: MutableList<GLStateHolder> = ArrayList()
    /**
     * Rebuilt under `holders` on every add or remove, so the render loop always walks a fixed
     * copy.
     */
    private var immutableHolders: Array<GLStateHolder> = arrayOf()

    override fun run() {
        val tid = Thread.currentThread().id
        Thread.currentThread().name = "$TAG.$tid"

        if (LOG_THREADS) {
            Log.i(TAG, "starting.tid.$tid")
        }

        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
        // Catches the InterruptedException that lock.wait can throw. The finally block marks the
        // thread exited and wakes any caller blocked in requestExitAndWait.
        try {
            guardedRun()
        } catch (e: InterruptedException) {
            Log.e(TAG, "run.$e")
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "run.$e")
        } finally {
            if (LOG_THREADS) {
                Log.i(TAG, "exiting.tid.$tid")
            }
            exited = true
            synchronized(lock) {
                lock.notifyAll()
            }
        }

    }

    @WorkerThread
    private fun guardedRun() {
        var curEvent: Runnable? = null
        try {
            while (true) {
                synchronized(lock)  {
                    while (true) {

                        if (shouldExit) {
                            return
                        }

                        if (eventQueue.isNotEmpty()) {
                            curEvent = eventQueue.removeAt(0)
                            break
                        }

                        var readyToDraw = true
                        synchronized(holders) {
                            for (holder in immutableHolders) {
                                // Because `&&` short-circuits, holders after the first one that
                                // returns false are not asked this pass. With three holders where
                                // the second returns false, the third's handleFlags is skipped,
                                // the loop breaks, and all three draw.
                                readyToDraw = readyToDraw && holder.handleFlags()
                            }
                        }
                        if (!readyToDraw) {
                            break
                        }
                        // Sleeps only when every holder returned true, until queueEvent or
                        // requestExitAndWait notifies.
                        lock.wait()
                    }
                }
                // An event and a draw are never run in the same iteration, so queued events take
                // priority over drawing.
                if (curEvent != null) {
                    curEvent?.run()
                    curEvent = null
                } else {
                    synchronized(holders) {
                        for (holder in immutableHolders) {
                            holder.performDraw()
                        }
                    }
                }
            }
        } finally {
            // Runs on normal exit and on exceptions alike, releasing the context of each holder
            // still in the snapshot.
            synchronized(holders) {
                for (holder in immutableHolders) {
                    holder.releaseContext()
                    synchronized(lock) {
                        lock.notifyAll()
                    }
                }
            }
        }
    }

    private fun requestExitAndWait() {
        synchronized(lock) {
            shouldExit = true
            lock.notifyAll()
            // Waits until run's finally block sets exited; an interrupt re-sets the flag and keeps
            // waiting.
            while (!exited) {
                try {
                    lock.wait()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
            // Clearing this lets a later first addHolder start a fresh thread.
            thread = null
        }
    }


    @MainThread
    fun addHolder(holder: GLStateHolder?) {
        holder ?: return
        var create = false

        if (LOG_THREADS) {
            Log.i(TAG, "addHolder.holder.${holder.hashCode()}")
        }

        // Create thread if necessary
        synchronized(holders) {
            // Adding a holder twice returns early, so it is neither duplicated nor used to start a
            // thread.
            if (holders.contains(holder)) {
                return
            }
            holders.add(holder)
            immutableHolders = holders.toTypedArray()
            // Starts a thread only when the list goes from empty to one holder and no thread is
            // recorded.
            if (holders.size == 1 && thread == null) {
                create = true
            }
        }

        if (create) {
            synchronized(lock) {
                // Resets both flags left over from a previous run before the new thread starts.
                shouldExit = false
                exited = false
                thread = Thread(this)
                thread?.start()
                if (LOG_THREADS) {
                    Log.i(TAG, "addHolder.holder.${holder.hashCode()}.thread.start")
                }
            }
        }

    }

    @MainThread
    fun removeHolder(holder: GLStateHolder?) {
        holder ?: return
        var destroy = false

        if (LOG_THREADS) {
            Log.i(TAG, "removeHolder.holder.${holder.hashCode()}")
        }

        // Stop thread once the last holder is gone
        synchronized(holders) {
            if (holders.contains(holder)) {
                holders.remove(holder)
                immutableHolders = holders.toTypedArray()
                if (holders.isEmpty()) {
                    destroy = true
                }
            }
        }

        if (destroy) {
            if (LOG_THREADS) {
                Log.i(TAG, "removeHolder.holder.${holder.hashCode()}.thread.stop")
            }
            // Blocks the calling thread until the worker has left its loop.
            requestExitAndWait()
        }

    }

    /**
     * Callable from any thread; events run on the render thread in FIFO order.
     */
    fun queueEvent(r: Runnable) {
        synchronized(lock) {
            eventQueue.add(r)
            lock.notifyAll()
        }
    }

    @AnyThread
    fun isInGLThread(): Boolean {
        // Returns false when no thread is running, because `thread` is null then.
        return thread == Thread.currentThread()
    }
}
