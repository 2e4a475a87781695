/*
 * Drives AudioCacheService through Robolectric so tests can observe its behaviour without a
 * device. Constructing a Host creates the service and registers a receiver for its local
 * broadcasts. Each call to start delivers one intent, then repeatedly idles the main looper and
 * runs any service that was queued, until none are left. Every received broadcast is appended to a
 * shared list, which last searches. close must run after each test.
 */
package com.sellalio.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for AudioCacheService under Robolectric, for the tests and the example:
 * creates the service, hands it intents, runs every service that it starts on that service's
 * own worker thread, and records the service's com.sellalio.com.AudioCache broadcasts.
 */
final class Host {

    /**
     * Suffixes only: both the receiver's filter and last prepend the same action prefix to these
     * words.
     */
    static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
            "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"};

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
    /**
     * onCreate runs once here, when the Host is constructed, so it always runs before the first
     * intent arrives.
     */
    final AudioCacheService service = controller.create().get();
    final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Pre-incremented in start, so the first onStartCommand gets id 1 and each later call gets a
     * new id.
     */
    private int startId;

    Host() {
        IntentFilter filter = new IntentFilter();
        for (String word : BROADCASTS) {
            filter.addAction("com.sellalio.com.AudioCache.broadcast." + word);
        }
        // An intent that carries a category matches only if the filter lists it. Adding DEFAULT
        // keeps broadcasts tagged with that category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Destroys the service. LocalBroadcastManager is a process-wide singleton, so receivers
     * left registered would hear the next run's broadcasts.
     */
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
    }

    /**
     * Hands intent to onStartCommand, then runs what it started until nothing is left.
     */
    void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        runStartedServices();
    }

    void runStartedServices() {
        // The looper is idled first so that work posted by onStartCommand runs and can queue its
        // services before the loop checks for them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // A worker may start further services, so this loop keeps going until the queue is empty.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            runWorker(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The worker's IntentService thread handles the intent and stops the service by itself.
     */
    private void runWorker(Intent intent) {
        ServiceController<? extends IntentService> worker;
        try {
            // The class comes from the started intent's component name. asSubclass throws
            // ClassCastException if that class is not an IntentService.
            worker = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Each worker is a new instance, so a start id of 1 never collides with an earlier one.
        worker.create().startCommand(0, 1);
        if (!await(() -> shadowOf(worker.get()).isStoppedBySelf())) {
            throw new IllegalStateException("worker did not finish: " + intent);
        }
        worker.destroy();
    }

    /**
     * Lets the main looper run until the condition holds, for work on background threads such
     * as DeleteFileTask. false after ten seconds.
     */
    boolean await(BooleanSupplier condition) {
        // The deadline uses wall-clock time, and the condition is polled about every 10 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            idleFor(10);
        }
        return true;
    }

    /**
     * The loop scans the whole list and keeps overwriting the match, so the newest broadcast for
     * that word wins. It returns null if none was received.
     */
    Intent last(String word) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.sellalio.com.AudioCache.broadcast." + word)) {
                found = intent;
            }
        }
        return found;
    }

    private static void idleFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the looper is still idled afterwards.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
