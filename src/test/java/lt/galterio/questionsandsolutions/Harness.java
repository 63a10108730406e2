/*
 * Gives each test a fresh backend server on one fixed loopback port and the helpers to drive the
 * app against it. call posts a request straight through ApiConnector without any screen, and
 * token, ask and solve put data on the server with it, while signIn, main and next drive real
 * activities and idle delivers their replies. row, text, rows and alert read what the screens and
 * the last dialog show.
 */
package lt.galterio.questionsandsolutions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendServer;

/**
 * Runs each test against a new backend stand-in. ApiConnector reads the server's address once, so
 * every stand-in of a run takes the same free loopback port.
 */
public abstract class Harness {

    /**
     * Picked once when the class loads; the socket is closed at once so each server can bind the
     * port.
     */
    static final int PORT = freePort();
    BackendServer server;

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Set before every test, always to the same address.
        System.setProperty("qna.server", "http://127.0.0.1:" + PORT + "/cms/connector");
        server = new BackendServer(PORT);
        // Requests run as they are sent; their replies reach the app on idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Stops each test's server so the next test can bind the same port with a new one.
        server.stop();
    }

    /** Sends a request as the app does and gives the server's answer. */
    static JSONObject call(String... keysAndValues) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // postData runs on the calling thread with no context, so the answer is at hand when call
        // returns.
        return new JSONObject(new ApiConnector(null, params).postData());
    }

    static String token(String user) throws Exception {
        // Every test user's password is the name plus "-secret", such as "ona-secret"; each call
        // signs in again and gets a token.
        return call("action", "login", "username", user, "password", user + "-secret").getString("token");
    }

    static int ask(String user, String question, String category) throws Exception {
        // Returns the new question's id, which solve and the upvote calls take.
        return call("action", "save_question", "token", token(user), "question", question, "category", category)
                .getInt("question_id");
    }

    static void solve(String user, int questionId, String solution) throws Exception {
        call("action", "write_solution", "token", token(user), "question_id", String.valueOf(questionId),
                "solution", solution);
    }

    static void idle() {
        // Runs the main looper's pending tasks, where finished requests hand their replies to the
        // app.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the sign-in screen. */
    static void signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Delivers loginResponse, which stores the token when the password matches.
        idle();
    }

    /** Signs in and opens the main screen with its replies handled. */
    static DrawerActivity main(String user) {
        signIn(user, user + "-secret");
        DrawerActivity main = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Handles the categories reply and any other replies queued by then.
        idle();
        return main;
    }

    /** Starts the activity that the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started intent off the shadow's queue, so a second call sees the one
        // after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static View row(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // Lays out the rows so getChildAt finds them; the row returned is live and later clicks
        // change it.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static int rows(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        // 0 when no adapter is set yet.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The text of the alert on show, or "". */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog whose view is a TextView counts, which is how showAlertDialog
        // builds them; otherwise the result is "".
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getView() instanceof TextView
                ? ((TextView) shadowOf(dialog).getView()).getText().toString() : "";
    }
}
