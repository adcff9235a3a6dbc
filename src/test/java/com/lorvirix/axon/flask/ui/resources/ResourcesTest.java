/*
 * Opens the resources tab of a logged-in main screen, waits for the seeded resources to load, taps
 * the first row and checks the viewer that opens. The viewer is a FragmentViewerActivity that an
 * extra tells which fragment to host. The test builds it from the intent the shadow recorded and
 * checks its title, its text and that its web view is hidden.
 */
package com.lorvirix.axon.flask.ui.resources;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.ui.FragmentViewerActivity;
import com.lorvirix.axon.flask.ui.main.MainActivity;
import com.lorvirix.axon.flask.ui.resources.resource.ResourceViewerFragment;
import com.lorvirix.testsupport.AppTestBase;
import com.lorvirix.testsupport.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The resources tab: the study's resources listed, and one opened in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest extends AppTestBase {

    @Test
    public void resourceOpensInTheViewer() {
        MainActivity main = openMainLoggedIn();
        ((BottomNavigationView) main.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.menu_resources);
        main.getSupportFragmentManager().executePendingTransactions();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Rows arrive from the server, so the test waits for them and then lays out the list;
        // without layout there would be no child view to click.
        await("the resources", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        Views.layOut(list);
        // getChildAt(0) is the first laid-out row, which the asserts below expect to be the seed's
        // Contact us resource.
        list.getChildAt(0).performClick();

        Intent viewer = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ResourceViewerFragment.class.getName(), viewer.getStringExtra(FragmentViewerActivity.EXTRA_FRAGMENT_NAME));
        FragmentViewerActivity screen = Robolectric.buildActivity(FragmentViewerActivity.class, viewer).setup().get();
        assertEquals("Contact us", screen.getTitle().toString());
        // The seed's first resource ("Contact us") is plain text: shown as it is, with the web view hidden.
        assertEquals("Write to study@example.org.", ((TextView) screen.findViewById(R.id.resourceText)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.resourceWebView).getVisibility());
    }
}
