/*
 * Checks ClusterDistributedLockTemplate against a local Redis through a Redisson client. Every
 * callback uses the lock name "locktest", so the tests all contend for one fair lock. The tests
 * confirm that the lock is held during the callback and released after a normal return or an
 * exception. They also confirm that lock gives null, without running the callback, when it has no
 * client, when the wait time runs out, or when the waiting thread is interrupted.
 */
package com.torvoro.comp.afcatstarredis.distributelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

/** The template runs a callback under the fair lock of its name, with the caller's RedissonClient. */
public class ClusterDistributedLockTemplateTest {

    /**
     * Created once in start and shut down in stop, so both tests share its connections.
     */
    private static RedissonClient redisson;

    @BeforeClass
    public static void start() {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        redisson = Redisson.create(config);
    }

    @AfterClass
    public static void stop() {
        redisson.shutdown();
    }

    /**
     * Wraps a Supplier as the callback; getLockName is fixed, so every callback made here asks for
     * the same lock.
     */
    private static <T> DistributedLockCallback<T> callback(Supplier<T> process) {
        return new DistributedLockCallback<T>() {
            @Override
            public T process() {
                return process.get();
            }

            @Override
            public String getLockName() {
                return "locktest";
            }
        };
    }

    @Test
    public void processRunsUnderTheNamedLock() {
        ClusterDistributedLockTemplate template = new ClusterDistributedLockTemplate(redisson);
        // The callback reports whether the calling thread holds the fair lock named "locktest", so
        // TRUE shows that the template took that exact fair lock on this thread.
        assertEquals(Boolean.TRUE, template.lock(callback(() -> redisson.getFairLock("locktest").isHeldByCurrentThread())));
        assertFalse(redisson.getFairLock("locktest").isLocked());
        // The no-argument template has no RedissonClient; it returns null, where a callback that
        // ran would have returned "never".
        assertNull(new ClusterDistributedLockTemplate().lock(callback(() -> "never")));
        try {
            // process throws here, and the test expects the same exception to reach the caller
            // unchanged.
            template.lock(callback(() -> {
                throw new IllegalStateException("process failed");
            }));
            fail("process() threw");
        } catch (IllegalStateException e) {
            assertEquals("process failed", e.getMessage());
        }
        // Even after the exception, the lock is not left held.
        assertFalse(redisson.getFairLock("locktest").isLocked());
    }

    @Test
    public void heldLockGivesNullPastWaitTime() throws Exception {
        ClusterDistributedLockTemplate template = new ClusterDistributedLockTemplate(redisson);
        // held tells the test that the holder thread is inside the callback with the lock taken;
        // release lets that thread finish.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The holder keeps the lock until release is counted down or 10 seconds pass, whichever
        // comes first.
        Thread holder = new Thread(() -> template.lock(callback(() -> {
            held.countDown();
            try {
                return release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        })));
        holder.start();
        // Without this wait, the next lock call could win the lock before the holder takes it.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        AtomicBoolean ran = new AtomicBoolean();
        // This call waits up to 300 ms with a 5000 ms lease; the holder still has the lock, so the
        // call gives up, returns null and never runs the callback.
        assertNull(template.lock(callback(() -> ran.getAndSet(true)), 300, 5000, TimeUnit.MILLISECONDS));
        assertFalse(ran.get());
        ScheduledExecutorService interrupter = Executors.newSingleThreadScheduledExecutor();
        // The main thread is interrupted 200 ms into a wait of up to 5000 ms, so any return before
        // 5 seconds comes from the interrupt, not from the wait running out.
        interrupter.schedule(Thread.currentThread()::interrupt, 200, TimeUnit.MILLISECONDS);
        assertNull(template.lock(callback(() -> ran.getAndSet(true)), 5000, 5000, TimeUnit.MILLISECONDS));
        // The interrupt flag is still set after lock returns. Thread.interrupted both checks and
        // clears it, so the join below is not cut short.
        assertTrue(Thread.interrupted());
        interrupter.shutdown();
        assertFalse(ran.get());
        // Lets the holder finish, then join waits until it has released the lock, so the next test
        // starts with the lock free.
        release.countDown();
        holder.join();
    }
}
