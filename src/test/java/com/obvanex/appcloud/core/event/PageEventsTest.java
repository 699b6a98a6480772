/*
 * Tests LoadTracker and DeferredTasks by logging task names into one list. LoadTracker runs work
 * at once before any page is created. Between onPageCreated and the finish it holds work back,
 * then runs load listeners ahead of held tasks. DeferredTasks runs the first posted task at once
 * and each later one only when next() is called.
 */
package com.obvanex.appcloud.core.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Page events: work that waits for the page runs when it is ready (listeners once), and deferred tasks run one
 * after another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageEventsTest {

    /**
     * Each test instance gets its own list, so the two tests do not share entries.
     */
    private final List<String> log = new ArrayList<String>();

    @Test
    public void tasksWaitForTheLoadingPage() {
        LoadTracker tracker = new LoadTracker();
        // No page has been created yet, so the task runs at once.
        tracker.runWhenReady(task("now"));
        tracker.onPageCreated();
        // After onPageCreated the task is held until the page is done.
        tracker.runWhenReady(task("click"));
        tracker.addLoadListener(new LoadTracker.LoadListener() {
            @Override
            public void onDone() {
                log.add("reload");
            }
        });
        assertEquals("[now]", log.toString());

        tracker.onPageFinished();
        // After both calls the listener has run, ahead of the held task.
        tracker.onPageSwitched();
        assertEquals("[now, reload, click]", log.toString());
    }

    @Test
    public void deferredTasksRunOneAfterAnother() {
        final DeferredTasks tasks = new DeferredTasks();
        tasks.post(new DeferredTasks.DeferredTask() {
            @Override
            public void run() {
                log.add("first");
            }
        });
        tasks.post(new DeferredTasks.DeferredTask() {
            @Override
            public void run() {
                log.add("second");
                // Calling next() with nothing queued adds nothing, as the final assertion shows.
                tasks.next();
            }
        });
        // Only the first task runs; the second waits for next().
        assertEquals("[first]", log.toString());
        tasks.next();
        assertEquals("[first, second]", log.toString());
    }

    private LoadTracker.Task task(final String name) {
        return new LoadTracker.Task() {
            @Override
            public void run() {
                log.add(name);
            }
        };
    }
}
