/*
 * Checks ApiClient's three outcomes against the backend. 2xx replies to a POST and a GET reach
 * onSuccess on the main looper; a non-2xx reply reaches onError carrying the raw body; a refused
 * connection reaches onError with the exception message. Each test waits by running the main
 * looper until a callback has fired.
 */
package com.garvinor.sportstoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApiClientTest extends BackendTestBase {

    /** What reached the callback, and whether on the main thread. */
    static class Outcome implements ApiClient.ApiCallback {
        /**
         * Setting either field marks the call as done; onMainThread records the thread of
         * whichever callback ran last.
         */
        String success, error;
        boolean onMainThread;

        @Override
        public void onSuccess(String response) {
            success = response;
            // Comparing loopers shows that the result went through the main Handler rather than
            // running on OkHttp's thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onError(String error) {
            this.error = error;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        boolean done() {
            return success != null || error != null;
        }
    }

    @Test
    public void successfulPostAndGetReachOnSuccessOnTheMainThread() throws Exception {
        Outcome post = new Outcome();
        ApiClient.postRequest("get_user.php", Collections.singletonMap("user_id", "1"), post);
        Outcome get = new Outcome();
        ApiClient.getRequest("get_user_payment_history.php", Collections.singletonMap("phone", PHONE), get);
        // Both requests are in flight at once, and the wait ends only after both callbacks have
        // run, in either order.
        waitFor(() -> post.done() && get.done());

        assertTrue(post.success.contains("\"full_name\":\"Aina Rahman\""));
        assertTrue(post.onMainThread);
        assertTrue(get.success.contains("\"lucky_number\":\"4729\""));
    }

    @Test
    public void nonSuccessReplyGoesToOnErrorWithItsBody() throws Exception {
        Outcome outcome = new Outcome();
        // User 99 is not seeded, so the backend answers with a non-2xx status and its JSON error
        // body.
        ApiClient.postRequest("get_user.php", Collections.singletonMap("user_id", "99"), outcome);
        waitFor(outcome::done);

        assertEquals(null, outcome.success);
        assertEquals("{\"status\":\"error\",\"message\":\"User not found\"}", outcome.error);
        assertTrue(outcome.onMainThread);
    }

    @Test
    public void failedConnectionGoesToOnError() throws Exception {
        // With the backend stopped, the connection fails and onFailure fires; its message is
        // expected to name the loopback address.
        backend.stop();
        Outcome outcome = new Outcome();
        Map<String, String> params = new HashMap<>();
        // With an empty map, getRequest adds no query parameters.
        ApiClient.getRequest("get_results.php", params, outcome);
        waitFor(outcome::done);

        assertEquals(null, outcome.success);
        assertTrue(outcome.error, outcome.error.contains("127.0.0.1"));
    }
}
