/*
 * Launches the activity, checks that its list has an adapter, drives it through pause, stop and
 * destroy, and then expects the list to have let go of the adapter.
 */
package com.lanmerix.pop.rock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    /** The track list drops its adapter once the activity is gone and its window detached. */
    @Test
    public void recyclerDropsAdapterAfterDestroy() {
        ActivityController<Activity> controller = AppHost.launch();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());
        // The lifecycle steps run in the order the system would use, and settle lets any queued
        // detach work finish before the check.
        controller.pause().stop().destroy();
        AppHost.settle();
        assertNull(recycler.getAdapter());
    }
}
