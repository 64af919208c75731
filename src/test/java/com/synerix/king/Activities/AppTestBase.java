package com.synerix.king.Activities;

import static org.junit.Assert.assertNotEquals;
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

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import standin.StandInServer;

/** Starts the stand-in server, checks that no screen reads the network on the UI thread, and drives screens the way the app joins them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    StandInServer server;
    final ProxySelector direct = ProxySelector.getDefault();
    ServerSocket slow;
    final Recording reads = new Recording();

    @Before
    public void startServer() {
        server = StandInServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_address));
        server.reset();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** The app's OkHttp requests go through a proxy that passes each answer's body on 300 ms after its headers, as a slow network may; socket reads are recorded. */
    @Before
    public void slowAnswersAndRecordSocketReads() throws IOException {
        URI stand = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_address));
        slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket app = slow.accept(), answer = new Socket(stand.getHost(), stand.getPort());
                    new Thread(() -> pass(app, answer, false)).start();
                    new Thread(() -> pass(answer, app, true)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // OkHttp asks with the server's root alone; Volley's requests go direct
                return List.of("/".equals(uri.getPath()) ? new Proxy(Proxy.Type.HTTP, slow.getLocalSocketAddress()) : Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        reads.enable("jdk.SocketRead").withThreshold(Duration.ZERO);
        reads.start();
    }

    static void pass(Socket from, Socket to, boolean answer) {
        try (from; to) {
            byte[] buf = new byte[8192];
            for (int n, head; (n = from.getInputStream().read(buf)) > 0; to.getOutputStream().write(buf, head, n - head)) {
                head = answer ? new String(buf, 0, n, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4 : 0;
                if (head < 4) head = 0;
                else {
                    to.getOutputStream().write(buf, 0, head);
                    Thread.sleep(300);
                }
            }
        } catch (Exception closed) {
        }
    }

    /** Android refuses network reads on its UI thread, which is the test's thread here; Robolectric doesn't, so this checks it. */
    @After
    public void noNetworkReadOnTheUiThread() throws Exception {
        ProxySelector.setDefault(direct);
        slow.close();
        Path file = Files.createTempFile("reads", ".jfr");
        reads.stop();
        reads.dump(file);
        reads.close();
        for (RecordedEvent read : RecordingFile.readAllEvents(file))
            assertNotEquals("network read on the UI thread", Thread.currentThread().getId(), read.getThread().getJavaThreadId());
        Files.delete(file);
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

    /** Runs the main looper for this long in real time, so that answers arrive. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() > end);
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
