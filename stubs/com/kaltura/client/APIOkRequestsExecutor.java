// Stand-in for the media API client's executor: sends each queued request on a pool thread and runs its completion there.
package com.kaltura.client;

import com.kaltura.client.utils.request.RequestElement;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class APIOkRequestsExecutor {
    private static final APIOkRequestsExecutor sExecutor = new APIOkRequestsExecutor();

    // Many threads: a completion may wait for the completions of other requests.
    private final ExecutorService mPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "api-requests");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger mNextId = new AtomicInteger();
    private volatile boolean mLogs;

    public static APIOkRequestsExecutor getExecutor() {
        return sExecutor;
    }

    public void enableLogs(boolean enable) {
        mLogs = enable;
    }

    public String queue(RequestElement<?> request) {
        String id = String.valueOf(mNextId.incrementAndGet());
        mPool.execute(() -> request.send(id, mLogs));
        return id;
    }
}
