package com.obvanex.appcloud.core.callback;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A button's actions all run, in the order they were added (navigation, then statistics or a toggle), and then
 * the popup menu holding the button is dismissed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionCallbacksTest {

    @Test
    public void performRunsEveryActionThenDismisses() {
        final List<String> log = new ArrayList<String>();
        ActionCallbacks actions = new ActionCallbacks();
        actions.addActionCallback(new ActionCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                log.add("navigate");
            }
        });
        actions.addActionCallback(new ActionCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                log.add("statistics");
            }
        });
        actions.setDismissListener(new ActionCallbacks.DismissListener() {
            @Override
            public void onDismissRequested() {
                log.add("dismiss");
            }
        });
        // The callbacks run in the order they were added, and the dismiss listener runs only after
        // all of them.
        actions.perform();
        assertEquals("[navigate, statistics, dismiss]", log.toString());
    }
}
