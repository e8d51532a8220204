/*
 * Runs listener callbacks on one shared static thread pool, so the thread that asks for a callback
 * can block while the callback runs elsewhere.
 */
package com.newland.sdk.emvl3.internal.transaction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class CallbackExecutor {
    private static ExecutorService fixedExecutor = Executors.newFixedThreadPool(5);
    private static ExecutorService executor = createExecutor(5);
    private static boolean enabled = true;

    public static ExecutorService getExecutor(){
        if(executor == null){
            executor = createExecutor(5);
        }
        return executor;
    }

    private static ThreadPoolExecutor createExecutor(int poolSize) {
        if(poolSize<0){
            return null;
        }
        // A SynchronousQueue holds nothing, so each task goes to an idle thread or a new one, with
        // no thread limit. Threads beyond the five core ones end after 3 idle seconds.
        return new ThreadPoolExecutor(
                poolSize, Integer.MAX_VALUE, 3, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    public static void execute(final Runnable runnable) {
        getExecutor().execute(runnable);
    }
}
