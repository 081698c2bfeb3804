/*
 * A named thread that repeats a loop body until terminated, sleeping by parking so it can be woken
 * early.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.locks.LockSupport

interface TerminableLoop {
    /** The loop runs again while this is true. */
    var isAlive: Boolean

    /** Sleeps up to [nanos], or until the thread is awoken. */
    fun sleep(nanos: Long)
}

/** A thread that runs [loop] again and again until it is terminated. */
class TerminableThread(name: String, private val loop: (TerminableLoop) -> Unit) : TerminableLoop {
    @Volatile
    override var isAlive = true
    private val thread = Thread({ while (isAlive) loop(this) }, name)

    fun start() = thread.start()

    fun join() = thread.join()

    override fun sleep(nanos: Long) = LockSupport.parkNanos(nanos)

    fun awakeIfSleeping() = LockSupport.unpark(thread)

    /** Ends the loop after its current pass and waits for the thread. */
    fun terminateSync(interrupt: Boolean) {
        isAlive = false
        if (interrupt) thread.interrupt()
        // Unparking ends any sleep at once, so the cleared flag is seen without waiting out the
        // nanos.
        awakeIfSleeping()
        // A join from the loop thread itself would wait forever, so in that case it only clears
        // the flag.
        if (Thread.currentThread() != thread) thread.join()
    }
}
