package com.garvinor.sportstoto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/**
 * Each test runs against a fresh backend stand-in on loopback, seeded with the user 1
 * (+60123456789) and that user's payment history. The app's classes are instrumented, so that
 * their clock is the main looper's, which starts a day after boot (a clock that reads 0 would make
 * every cache look fresh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garvinor.sportstoto")
public abstract class BackendTestBase {
    static final String PHONE = "+60123456789";
    /** A phone that the backend holds no payments for. */
    static final String OTHER_PHONE = "+60111222333";

    protected BackendStub backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        // Runs before each test, before anything is cached.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        backend = BackendStub.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    void logIn(String userId, String phone) {
        // "Old Name" and balance "1" differ from the seeded user, so a test can see when backend
        // values replace them.
        new SessionManager(app).setLogin(true, userId, phone, "Old Name", "1");
    }

    static <T extends Activity> T launch(Class<T> screen) {
        // setup() takes the activity through create, start and resume, so its views and first
        // requests exist on return.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Runs the main looper, with the backend's replies as they arrive, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms sleep, about five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            // Runs what is posted to the main thread, including ApiClient's deliveries.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Gives OkHttp's threads time to bring the reply.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** A fresh ResultsManager: it is one per process, and would keep an earlier test's results. */
    static void resetResultsManager() throws ReflectiveOperationException {
        // Found by name at runtime, so renaming the field breaks this only when a test runs.
        Field instance = ResultsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    Intent waitForNextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept here rather than
        // fetched twice.
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    static String screenOf(Intent intent) {
        // The short name keeps a leading dot for classes in the app's package, e.g.
        // ".TicketsActivity" gives "TicketsActivity".
        return intent.getComponent().getShortClassName().replaceFirst("^\\.", "");
    }

    /** The row at a position, after the list is laid out. */
    static View row(RecyclerView list, int position) {
        // Measuring and laying out makes the RecyclerView bind its rows. Before that,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
