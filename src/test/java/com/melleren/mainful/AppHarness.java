package com.melleren.mainful;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melleren.mainful.Fragments.EventsFragment;
import com.melleren.mainful.Fragments.PromoFragment;
import com.melleren.mainful.Fragments.SeminarFragment;
import com.melleren.mainful.Fragments.VenueFragment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/**
 * What the tests share: the stand-in backend the app is pointed at, waiting for the app's
 * background work, and finding and pressing views as a user would.
 */
final class AppHarness
{
    static final String DEMO_EMAIL = "demo@mainful.example", DEMO_PASSWORD = "password1";

    /**
     * Starts the stand-in backend and points the app at it, as DevModeActivity does.
     */
    static Backend StartBackend()
    {
        Backend backend = Backend.start(0);
        DataStorage app = (DataStorage) RuntimeEnvironment.getApplication();
        app.usedURL = backend.mapiUrl();
        app.parkingURL = backend.bapiUrl();
        return backend;
    }

    /**
     * A server on 127.0.0.1 that answers every request with this status and body: a backend in
     * maintenance (503) or one whose reply the app can't read. Its address, like mapiUrl(), ends in "/".
     */
    static HttpServer Answering(int status, String body) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String Address(HttpServer server)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * A stand-in backend for each test, the app pointed at it.
     */
    static final class BackendRule extends ExternalResource
    {
        Backend backend;

        @Override
        protected void before()
        {
            backend = StartBackend();
        }

        @Override
        protected void after()
        {
            backend.stop();
        }
    }

    /**
     * Runs the main looper until the condition holds: AsyncTasks work on real threads.
     */
    static void WaitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting");
    }

    /**
     * Starts the launcher screen and waits for page 1 of all four lists.
     */
    static MainActivity StartMain()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WaitFor(() -> Venues(activity).listAdapter != null && Promos(activity).listAdapter != null
                && Events(activity).eventAdapter != null && Seminars(activity).eventAdapter != null);
        return activity;
    }

    /**
     * Logs in as the seeded account through the login screen.
     */
    static void LogIn()
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Type(login, R.id.login_email, DEMO_EMAIL);
        Type(login, R.id.login_password, DEMO_PASSWORD);
        Click(login, "Login");
        WaitFor(() -> !Token().isEmpty());
    }

    /**
     * Location granted, and the device's last fix at this point.
     */
    static void PutUserAt(double latitude, double longitude)
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    static String Token()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(RuntimeEnvironment.getApplication().getString(R.string.tokenStorage_name), "");
    }

    static VenueFragment Venues(MainActivity activity)
    {
        return (VenueFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    static PromoFragment Promos(MainActivity activity)
    {
        return (PromoFragment) activity.getSupportFragmentManager().getFragments().get(1);
    }

    static EventsFragment Events(MainActivity activity)
    {
        return (EventsFragment) activity.getSupportFragmentManager().getFragments().get(2);
    }

    static SeminarFragment Seminars(MainActivity activity)
    {
        return (SeminarFragment) activity.getSupportFragmentManager().getFragments().get(3);
    }

    static void Type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Presses the view showing exactly this text, as a user would.
     */
    static void Click(Activity activity, String text)
    {
        View view = FindText(activity.getWindow().getDecorView(), text);
        assertTrue("No view shows " + text, view != null && view.performClick());
    }

    static View FindText(View root, String text)
    {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
        {
            return root;
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                View found = FindText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on screen.
     */
    static void PressDialogButton(int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The dialog hands the click to its listener through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The list the dialog on screen shows, or null.
     */
    static ListView DialogList()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : FindList(dialog.getWindow().getDecorView());
    }

    static ListView FindList(View root)
    {
        if (root instanceof ListView)
        {
            return (ListView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            ListView found = FindList(((ViewGroup) root).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * The message of the dialog on screen, or null when none is showing.
     */
    static String DialogMessage()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
        {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
