/*
 * Runs the main screen and its neighbours against the backend from Harness: sign-in and logout,
 * the drawer, the trending, my-questions and my-solutions lists, the search bar and the alerts for
 * server and connection errors. Most tests first put questions, solutions and upvotes on the
 * server through call, ask and solve, then open the screen as a signed-in user and check rows by
 * position.
 */
package lt.galterio.questionsandsolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Harness {

    static SharedPreferences user() {
        // Mode 0 is MODE_PRIVATE, the store that DrawerActivity and LoginActivity use.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
    }

    @Test
    public void signsInRefusesWrongPasswordAndLogsOut() throws Exception {
        // No token yet, so the main screen must start sign-in.
        DrawerActivity start = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        next(start, LoginActivity.class);

        signIn("ona", "wrong");
        // errorText ends each server message with a newline, and no token is stored.
        assertEquals("Wrong username or password.\n", alert());
        assertEquals("", user().getString("token", ""));

        signIn("ona", "ona-secret");
        // The stored value is encrypted hex; decrypting and trimming must give a token the server
        // takes, with error 0.
        String token = new String(new MCrypt().decrypt(user().getString("token", ""))).trim();
        assertEquals(0, call("action", "get_categories", "token", token).getInt("error"));

        DrawerActivity main = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        assertTrue(main.loggedIn);
        // Logout clears the token and must start sign-in again.
        shadowOf(main).clickMenuItem(R.id.logout);
        assertEquals("", user().getString("token", ""));
        next(main, LoginActivity.class);
    }

    @Test
    public void drawerListsRootCategoriesAndShowsAPickedOne() throws Exception {
        ask("jonas", "How do magnets work?", "Science");
        ask("jonas", "Why does bread rise?", "Cooking");
        DrawerActivity main = main("ona");

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // TRENDING plus the three root categories the server answers.
        assertEquals(4, drawer.getCount());
        assertEquals("TRENDING", drawer.getItemAtPosition(0));
        assertEquals("Science", drawer.getItemAtPosition(1));
        assertEquals("Parents' corner", drawer.getItemAtPosition(3));

        // Position 1 is Science, so only the Science question shows.
        shadowOf(drawer).performItemClick(1);
        idle();
        assertEquals(1, rows(main, R.id.items_list));
        assertEquals("How do magnets work?", text(row(main, R.id.items_list, 0), R.id.question));
    }

    @Test
    public void trendingShowsMostUpvotedFirstAndUpvotes() throws Exception {
        int magnets = ask("jonas", "How do magnets work?", "Science");
        ask("rasa", "Why does bread rise?", "Cooking");
        ask("ona", "Where do rainbows end?", "Science");
        // rasa's upvote puts the magnets question first on the trending list.
        call("action", "upvote_question", "token", token("rasa"), "question_id", String.valueOf(magnets));
        DrawerActivity main = main("ona");

        assertEquals("TRENDING", main.getSupportActionBar().getTitle());
        assertEquals("How do magnets work?", text(row(main, R.id.items_list, 0), R.id.question));
        // one's own question can't be upvoted
        View own = row(main, R.id.items_list, 1);
        assertEquals("Where do rainbows end?", text(own, R.id.question));
        assertEquals("UPVOTES : ", text(own, R.id.upvoted_text));

        View bread = row(main, R.id.items_list, 2);
        // rasa's question, which ona may upvote; tapping the label sends the upvote, and after
        // idle the label and count change.
        bread.findViewById(R.id.upvoted_text).performClick();
        idle();
        assertEquals("UPVOTED : ", text(bread, R.id.upvoted_text));
        assertEquals("1", text(bread, R.id.upvoted_count));
    }

    @Test
    public void myQuestionsShowNewSolutionsAndBottomBarCounts() throws Exception {
        int rainbows = ask("ona", "Where do rainbows end?", "Science");
        // jonas answers ona's question, so it has one solution by the time ona opens the app.
        solve("jonas", rainbows, "Nowhere, they are circles.");
        DrawerActivity main = main("ona");
        // The counts are set before either bottom button is tapped.
        assertEquals("MY QUESTIONS : 1", text(main, R.id.my_questions));
        assertEquals("MY SOLUTIONS : 0", text(main, R.id.my_solutions));

        main.findViewById(R.id.my_questions).performClick();
        idle();
        View mine = row(main, R.id.items_list, 0);
        assertEquals("Where do rainbows end?", text(mine, R.id.question));
        // One solution, and the active comment image is expected on the row.
        assertEquals("1", text(mine, R.id.commen_count));
        assertEquals(R.drawable.image_comment_active,
                shadowOf(((ImageView) mine.findViewById(R.id.commen_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mySolutionsShowTheirUpvotesAndOpen() throws Exception {
        int magnets = ask("jonas", "How do magnets work?", "Science");
        solve("ona", magnets, "Their domains line up.");
        String rasa = token("rasa");
        JSONObject solution = call("action", "get_question_solutions", "token", rasa,
                "question_id", String.valueOf(magnets)).getJSONArray("solutions").getJSONObject(0);
        call("action", "upvote_solution", "token", rasa, "solution_id", solution.getString("id"));
        DrawerActivity main = main("ona");

        main.findViewById(R.id.my_solutions).performClick();
        idle();
        assertEquals("MY SOLUTIONS : 1", text(main, R.id.my_solutions));
        View mine = row(main, R.id.items_list, 0);
        // A my-solutions row shows the question's author and text and the solution's upvotes, not
        // ona's own text.
        assertEquals("jonas", text(mine, R.id.solution_username));
        assertEquals("How do magnets work?", text(mine, R.id.solution_text));
        assertEquals("1", text(mine, R.id.upvoted_count));

        shadowOf((ListView) main.findViewById(R.id.items_list)).performItemClick(0);
        SolutionActivity opened = next(main, SolutionActivity.class);
        // The opened screen shows the solution and ona as its author.
        assertEquals("Their domains line up.", text(opened, R.id.solution_text));
        assertEquals("ona", text(opened, R.id.solution_username));
    }

    @Test
    public void searchBarOpensSearchWithTheTypedText() throws Exception {
        int magnets = ask("jonas", "How do magnets work?", "Science");
        ask("jonas", "Why does bread rise?", "Cooking");
        DrawerActivity main = main("ona");

        ((EditText) main.findViewById(R.id.search_input)).setText("magnets ");
        // The search bar hands the text on at once; the search screen shows it trimmed and finds
        // only the magnets question.
        QuestionActivity search = next(main, QuestionActivity.class);
        assertEquals("magnets", text(search, R.id.search_input));
        assertEquals(1, rows(search, R.id.search_results));

        shadowOf((ListView) search.findViewById(R.id.search_results)).performItemClick(0);
        // A result opens QuestionViewActivity with the question's id as "questionId".
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(QuestionViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(magnets, open.getIntExtra("questionId", 0));
    }

    @Test
    public void showsServerAndConnectionErrors() throws Exception {
        // A well-formed encrypted token that the server does not know.
        user().edit().putString("token", MCrypt.bytesToHex(new MCrypt().encrypt("no-such-token"))).commit();
        Robolectric.buildActivity(DrawerActivity.class).setup();
        idle();
        // The server rejects the token and its message reaches an alert.
        assertEquals("Session expired please logout.\n", alert());

        // With the server gone, the connection error, which has no newline, is shown instead.
        server.stop();
        Robolectric.buildActivity(DrawerActivity.class).setup();
        idle();
        assertEquals("Could not connect to server.", alert());
    }

    @Test
    public void anUnreadableStoredTokenAsksToLogOutAndSearchesNothing() throws Exception {
        // "abc" can't be decrypted, so decryptedToken sends "" with every request.
        user().edit().putString("token", "abc").commit();
        DrawerActivity main = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        idle();
        main.findViewById(R.id.my_questions).performClick();
        idle();
        assertEquals("Session expired please logout.\n", alert());

        Intent search = new Intent(main, QuestionActivity.class).putExtra("search", "magnets");
        QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class, search).setup().get();
        idle();
        // With an empty token the search lists nothing.
        assertEquals(0, rows(question, R.id.search_results));
    }
}
