package com.lorvirix.axon.flask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resources linked by aapt are the ones the app reads through its generated R classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {
    @Test
    public void inflatesLayoutAndReadsStringThroughGeneratedR() {
        Application app = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(app).inflate(R.layout.fragment_initial_configuration, null);
        Button retry = root.findViewById(R.id.retryButton);
        assertNotNull(root.findViewById(com.lorvirix.axon.R.id.messageView));
        assertEquals(app.getString(R.string.retry_button_text), retry.getText().toString());
        assertEquals("Retry", app.getString(com.lorvirix.axon.R.string.retry_button_text));
    }
}
