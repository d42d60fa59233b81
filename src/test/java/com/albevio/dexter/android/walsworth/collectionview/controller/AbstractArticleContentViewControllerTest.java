/*
 * Checks the ready-to-display signal of an article content controller through a minimal subclass.
 * Controller stubs the abstract members and exposes the protected setReadyToDisplay as ready. The
 * test records each value a handler receives while the state goes true, true, false, then removes
 * the handler and sets true again; only real changes heard by a registered handler may arrive. A
 * bare Application with no manifest is used, so no app startup runs.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.app.Application;
import android.view.View;

import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ready-to-display state of an article's content controller: handlers hear each change once,
 * and a removed handler hears nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, manifest = Config.NONE)
public class AbstractArticleContentViewControllerTest
{
    private static class Controller extends AbstractArticleContentViewController
    {
        Controller()
        {
            // Each controller gets its own SignalFactory, which the base class is handed at
            // construction.
            super(null, new SignalFactory());
        }

        void ready(boolean ready)
        {
            setReadyToDisplay(ready);
        }

        /**
         * These stubs do nothing or return fixed values; the test itself calls none of them.
         */
        @Override public View getView() { return null; }
        @Override public void unloadController() { }
        @Override public void setImmediateVisibility(boolean visibleToUser) { }
        @Override public void setDistanceFromFocusArticle(int distance, boolean visibleToUser) { }
        @Override public void onLifecycleUpdateStarting() { }
        @Override public void updateWindowSize(WindowSize maxSize) { }
        @Override public boolean addMemoryEstimate(WindowLocation location) { return true; }
        @Override public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) { }
        @Override public void setContentScaleToDefault() { }
    }

    @Test
    public void readyToDisplayIsDispatchedOnChangesOnly()
    {
        Controller controller = new Controller();
        final List<Boolean> heard = new ArrayList<Boolean>();
        Signal.Handler<Boolean> handler = new Signal.Handler<Boolean>()
        {
            @Override
            public void onDispatch(Boolean data)
            {
                heard.add(data);
            }
        };
        controller.addReadyToDisplayHandler(handler);

        controller.ready(true);
        // A repeat of the current state, so no second dispatch is expected.
        controller.ready(true);
        // The repeat leaves the state true.
        assertTrue(controller.isReadyToDisplay());
        controller.ready(false);
        controller.removeReadyToDisplayHandler(handler);
        // The handler was removed, so this change must not reach it.
        controller.ready(true);

        // Trace: true dispatches, the second true is a repeat, false dispatches, the last true has
        // no handler, giving [true, false].
        assertEquals(Arrays.asList(true, false), heard);
    }
}
