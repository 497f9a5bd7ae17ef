package com.torvoro.comp.afcatstarredis.distributelock;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterDistributedLockTemplate implements DistributedLockTemplate {

    private Logger logger = LoggerFactory.getLogger(ClusterDistributedLockTemplate.class);
    // 缺省等待时长
    private static final long DEFAULT_WAITTIME = 10;
    // 缺省超时时长
    private static final long DEFAULT_TIMEOUT = 5;
    // 缺省超时时间单位
    private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * If this is never set, getFairLock throws inside the try and lock returns null.
     */
    private RedissonClient redisson;

    public ClusterDistributedLockTemplate() {

    }

    public ClusterDistributedLockTemplate(RedissonClient redisson) {
        this.redisson = redisson;
    }

    @Override
    public <T> T lock(DistributedLockCallback<T> callback) {
        // Waits up to 10 seconds for the lock, then holds it for at most 5.
        return lock(callback, DEFAULT_WAITTIME, DEFAULT_TIMEOUT, DEFAULT_TIME_UNIT);
    }

    @Override
    public <T> T lock(DistributedLockCallback<T> callback, long waitTime, long leaseTime, TimeUnit timeUnit) {
        RLock lock = null;
        boolean isLocked = false;
        try {
            lock = redisson.getFairLock(callback.getLockName());
            // 尝试加锁，最多等待waitTime，锁失效时间leaseTime
            isLocked = lock.tryLock(waitTime, leaseTime, timeUnit);
            if (isLocked) {
                // If process() runs past leaseTime the lock expires by itself, and the finally
                // check then skips unlock.
                return callback.process();
            }
            else {
                logger.error("获取分布式锁失败");
                // Callers can't tell this null from a null process() result or from a Redisson error.
                return null;
            }
        }
        catch (InterruptedException ex) {
            // Keeps the interrupt for the caller; the wait ends with null as when it runs out.
            Thread.currentThread().interrupt();
            logger.error("分布式锁异常", ex);
            return null;
        }
        catch (Exception ex) {
            if (isLocked) {
                // An exception from process() reaches the caller instead of a null result.
                throw ex;
            }
            logger.error("分布式锁异常", ex);
            return null;
        }
        finally {
            // 仅释放当前线程持有的锁
            if (isLocked && lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    public void setRedisson(RedissonClient redisson) {
        this.redisson = redisson;
    }

}
