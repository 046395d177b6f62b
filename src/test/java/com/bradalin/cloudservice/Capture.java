/*
 * Every test in the package hands one Capture to an asynchronous AC call, then blocks in succeeded
 * or failedWith. These run the Robolectric main looper, so callbacks posted there are delivered on
 * the test thread. A single instance can serve as a payload callback or as a void callback, and
 * calls lets a caller wait for more than one delivery, as announceUntil in ACLanTest does.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.bradalin.service.ACException;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Records what a callback was handed; await() runs the main looper, as an app's would, until it was called.
 */
class Capture<T> implements PayloadCallback<T>, VoidCallback {
    T result;
    ACException error;
    /**
     * Every success and every error adds one to calls, so await returns after the first delivery
     * of either kind.
     */
    int calls;

    @Override
    public void success(T result) {
        this.result = result;
        calls++;
    }

    @Override
    public void success() {
        calls++;
    }

    @Override
    public void error(ACException e) {
        error = e;
        calls++;
    }

    Capture<T> await() {
        idleUntil(() -> calls > 0);
        return this;
    }

    /** Asserts that the call failed with that code, and gives its text. */
    String failedWith(int code) {
        await();
        if (error == null) {
            fail("expected error " + code + ", got success");
        }
        // The error's own text is used as the assertion message, so a wrong code shows what the
        // server said.
        assertEquals(error.getMessage(), code, error.getErrorCode());
        return error.getMessage();
    }

    T succeeded() {
        await();
        if (error != null) {
            throw new AssertionError("call failed", error);
        }
        return result;
    }

    /** Runs the main looper until the condition holds, then once more, for up to ten seconds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // One more idle lets anything posted while the condition became true run before
                // the caller checks results.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Runs the main looper until no cloud request is in flight. */
    static void settle() {
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so its count of active threads
        // can be read.
        idleUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }
}
