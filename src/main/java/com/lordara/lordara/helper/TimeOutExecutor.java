/*
 * Watches for a signal with a timeout on background threads. submit starts a one-off thread whose
 * callable waits on monitor until finish() sets finished, and the listener's onTimeOut runs if
 * that wait exceeds outLength milliseconds or fails. submit, finish and the waiting callable all
 * use the same monitor and finished flag, so finish may come before or after the wait starts.
 */
package com.lordara.lordara.helper;

import com.lordara.lordara.listener.TimeOutListener;
import com.lordara.lordara.utils.AppUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeOutExecutor {
    /**
     * Timeout in milliseconds, 10 seconds by default. It is read when execute runs on the
     * background thread.
     */
    long outLength = 10000;

    Object monitor = new Object();

    boolean finished;

    public long getOutLength() {
        return outLength;
    }

    public void setOutLength(long outLength) {
        this.outLength = outLength;
    }

    /**
     * Wakes the waiting callable. If the wait has not begun yet, the finished flag makes it
     * return at once.
     */
    public void finish() {
        synchronized (monitor) {
            finished = true;
            monitor.notify();
        }
    }

    TimeOutListener timeOutListener;

    public void submit(TimeOutListener timeOutListener) {
        this.timeOutListener = timeOutListener;
        synchronized (monitor) {
            // Resetting the flag under the monitor means a finish() from an earlier submit cannot
            // end this watch.
            finished = false;
        }
        ExecutorService submitExec = Executors.newSingleThreadExecutor();
        submitExec.execute(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
        // A fresh executor is made for each submit, and shutdown lets its thread exit once execute
        // returns.
        submitExec.shutdown();
    }

    private void execute() {
        ExecutorService exec = Executors.newFixedThreadPool(1);
        // waits until finish() is called
        Callable<Integer> call = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                synchronized (monitor) {
                    while (!finished) {
                        monitor.wait();
                    }
                }

                return 0;
            }
        };


        try {
            Future<Integer> future = exec.submit(call);
            // Blocks for at most outLength milliseconds. If finish() is not called by then,
            // TimeoutException is thrown.
            future.get(outLength, TimeUnit.MILLISECONDS);
            AppUtils.log("Socket正常发送");
        } catch (TimeoutException ex) {
            AppUtils.log("Socket处理超时");
            timeOutListener.onTimeOut();
            ex.printStackTrace();
        } catch (Exception e) {
            AppUtils.log("Socket处理失败");
            timeOutListener.onTimeOut();
            e.printStackTrace();
        }

        // 关闭线程池
        exec.shutdownNow();
    }
}
