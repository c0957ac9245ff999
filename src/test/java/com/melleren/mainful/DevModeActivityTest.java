/*
 * Checks that the developer-mode screen opens with default service addresses. After new ones are
 * typed and confirmed, it stores them on the application object, starts the main screen and
 * finishes itself.
 */
package com.melleren.mainful;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DevModeActivityTest
{
    /**
     * Built as a field, so JUnit's new instance per test gives each test its own backend, stopped
     * after the test.
     */
    private Backend backend = Backend.start(0);

    @After
    public void StopBackend()
    {
        backend.stop();
    }

    @Test
    public void ConfirmStoresTheEditedAddressesAndStartsMain()
    {
        DevModeActivity activity = Robolectric.buildActivity(DevModeActivity.class).setup().get();
        assertEquals("https://mapi.example/", ((EditText) activity.findViewById(R.id.devMode_mapiUrl)).getText().toString());
        assertEquals("https://bapi.example/v1/", ((EditText) activity.findViewById(R.id.devMode_bapiUrl)).getText().toString());

        AppHarness.Type(activity, R.id.devMode_mapiUrl, backend.mapiUrl());
        AppHarness.Type(activity, R.id.devMode_bapiUrl, backend.bapiUrl());
        // The typed addresses are read back from usedURL and parkingURL of the application object
        // below.
        AppHarness.Click(activity, "Confirm");

        DataStorage app = (DataStorage) activity.getApplication();
        assertEquals(backend.mapiUrl(), app.usedURL);
        assertEquals(backend.bapiUrl(), app.parkingURL);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }
}
