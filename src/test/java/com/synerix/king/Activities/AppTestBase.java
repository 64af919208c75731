package com.synerix.king.Activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.synerix.king.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server, and drives screens the way the app joins them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_address));
        server.reset();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    static <T extends Activity> T launch(Class<T> screen) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) {
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().windowFocusChanged(true).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, its clock going as the real one, until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Waits until the screen starts another one of the app's screens, and launches it. */
    static <T extends Activity> T next(Activity from) {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null && started[0].getComponent() != null);
        return launch(started[0]);
    }

    /** Clicks the view and launches the screen it opens. */
    static <T extends Activity> T open(Activity screen, int id) {
        click(screen, id);
        return next(screen);
    }

    /** Runs the looper until the latest toast shows this text. */
    static void toasted(String text) {
        until(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Logs in from the app's start as the seed's account Ravi (9876543210 / ravi123) and returns Home. */
    static Home loginAsRavi() {
        AuthLogin login = next(launch(Splash.class));
        type(login, R.id.col1, "9876543210");
        type(login, R.id.col2, "ravi123");
        click(login, R.id.login);
        return next(next(login));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }
}
