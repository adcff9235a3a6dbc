/*
 * Checks the main screen's bottom navigation and how it reacts when the session ends, starting
 * from a main screen the base class opens with a logged-in account. shown runs pending fragment
 * transactions before it looks up the fragment in mainContainer, so that a tab switch made just
 * before is already visible. The tasks fragment taken at the start is kept so that a new task
 * count can be posted to it after the tab has changed.
 */
package com.lorvirix.axon.flask.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity;
import com.lorvirix.axon.flask.ui.profile.ProfileFragment;
import com.lorvirix.axon.flask.ui.resources.ResourcesFragment;
import com.lorvirix.axon.flask.ui.tasks.TasksFragment;
import com.lorvirix.axon.Axon;
import com.lorvirix.testsupport.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's tabs, and the way back to the start when the session ends. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    private Fragment shown(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    @Test
    public void tabsSwitchBetweenTasksResourcesAndProfile() {
        MainActivity main = openMainLoggedIn();
        BottomNavigationView bar = main.findViewById(R.id.bottomBar);
        TasksFragment tasks = (TasksFragment) shown(main);
        bar.setSelectedItemId(R.id.menu_resources);
        assertTrue(shown(main) instanceof ResourcesFragment);
        bar.setSelectedItemId(R.id.menu_profile);
        assertTrue(shown(main) instanceof ProfileFragment);
        // A new count of tasks redraws the badge and leaves the chosen tab.
        tasks.getCurrentTasksAvailableCount().postValue(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof ProfileFragment);
    }

    @Test
    public void endedSessionReturnsToTheStart() {
        MainActivity main = openMainLoggedIn();
        // Logging out through the shared Axon client rather than the UI stands for the session
        // ending elsewhere; any fault is ignored, and the main screen is expected to start the
        // launcher.
        Axon.sharedInstance().getCortex().logout(fault -> { });
        assertEquals(InitialConfigurationActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }
}
