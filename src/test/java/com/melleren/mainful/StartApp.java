package com.melleren.mainful;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * Starts the app as its users run it here, with Robolectric as the host: the stand-in backend,
 * then DevModeActivity with the stand-in's two addresses typed in and confirmed, which starts
 * MainActivity. It waits for the lists, saves the screen to target/start.png and prints the texts
 * shown. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp
{
    @Test
    public void Start() throws Exception
    {
        Backend backend = Backend.start(0);

        DevModeActivity devMode = Robolectric.buildActivity(DevModeActivity.class).setup().get();
        AppHarness.Type(devMode, R.id.devMode_mapiUrl, backend.mapiUrl());
        AppHarness.Type(devMode, R.id.devMode_bapiUrl, backend.bapiUrl());
        AppHarness.Click(devMode, "Confirm");

        Intent started = shadowOf(devMode).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        AppHarness.WaitFor(() -> AppHarness.Venues(main).listAdapter != null && AppHarness.Events(main).eventAdapter != null
                && AppHarness.Promos(main).listAdapter != null && AppHarness.Seminars(main).eventAdapter != null);
        // Let the row images arrive.
        long end = System.currentTimeMillis() + 2000;
        AppHarness.WaitFor(() -> System.currentTimeMillis() > end);

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + png.getAbsolutePath());
        PrintTexts(screen);
        backend.stop();
    }

    private static void PrintTexts(View view)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            PrintTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
