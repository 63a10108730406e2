// The README's start command, not a test: runs the backend stand-in on a free loopback port, points
// the app at it, launches DrawerActivity under Robolectric, the app's host here, and prints what
// the first screen shows.
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;

import lt.galterio.questionsandsolutions.DrawerActivity;
import lt.galterio.questionsandsolutions.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("qna.server", "http://127.0.0.1:" + port + "/cms/connector");
        BackendServer server = new BackendServer(port);
        System.out.println("Backend stand-in: " + System.getProperty("qna.server"));

        Activity launcher = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = next == null ? launcher : Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
