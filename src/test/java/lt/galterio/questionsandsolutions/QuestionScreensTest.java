/*
 * Drives the question screens end to end under Robolectric, sharing the Harness helpers with the
 * other screen tests. Each test first seeds questions and solutions through ask and solve, then
 * moves between screens by clicking and by building the activity that the previous screen started.
 * It checks the shown views and the alert texts, and in one case reads the result back through
 * call. Because later screens are built from the recorded intent, a screen only exists once the
 * test builds it with next or Robolectric.buildActivity.
 */
package lt.galterio.questionsandsolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class QuestionScreensTest extends Harness {

    /** Opens the first question of the main screen's list. */
    static ActivityController<QuestionViewActivity> open(String user) {
        // Robolectric only records the intent that the row click starts, so the question screen is
        // built from getNextStartedActivity rather than appearing on its own.
        DrawerActivity main = main(user);
        shadowOf((ListView) main.findViewById(R.id.items_list)).performItemClick(0);
        // The controller is returned, not only the activity, so callers can drive pause and resume
        // later, as writesASolutionShownOnResume does.
        ActivityController<QuestionViewActivity> controller = Robolectric.buildActivity(
                QuestionViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    @Test
    public void asksAQuestionInAChosenCategory() throws Exception {
        DrawerActivity main = main("ona");
        ((EditText) main.findViewById(R.id.search_input)).setText("Kodėl dangus");
        QuestionActivity question = next(main, QuestionActivity.class);
        shadowOf(question).clickMenuItem(R.id.save_question);
        // "Kodėl dangus" has two words, so saving is refused; the expected message ends in a
        // newline and must match exactly.
        assertEquals("Your question should be atleast 3 words!\n", alert());

        ((EditText) question.findViewById(R.id.search_input)).setText("Kodėl dangus mėlynas?");
        shadowOf(question).clickMenuItem(R.id.save_question);
        QuestionCategoryActivity category = next(question, QuestionCategoryActivity.class);
        shadowOf(category).clickMenuItem(R.id.save_question);
        // The first save on the category screen comes before any row is clicked, so it must give
        // the category alert.
        assertEquals("Choose a category for your question!", alert());

        // Row 0 is chosen here, and the check below looks in Science as another user, so the test
        // passes only if row 0 is stored as Science.
        shadowOf((ListView) category.findViewById(R.id.category_list)).performItemClick(0);
        shadowOf(category).clickMenuItem(R.id.save_question);
        idle();
        DrawerActivity back = next(category, DrawerActivity.class);
        assertEquals("Kodėl dangus mėlynas?", text(row(back, R.id.items_list, 0), R.id.question));
        // This counter was 0 before, so it shows the save was counted for ona.
        assertEquals("MY QUESTIONS : 1", text(back, R.id.my_questions));
        JSONArray science = call("action", "get_question_list", "token", token("jonas"), "category", "Science")
                .getJSONArray("questions");
        assertEquals("Kodėl dangus mėlynas?", science.getJSONObject(0).getString("question"));
    }

    @Test
    public void writesASolutionShownOnResume() throws Exception {
        ask("jonas", "How do magnets work?", "Science");
        ActivityController<QuestionViewActivity> controller = open("ona");
        QuestionViewActivity view = controller.get();
        view.findViewById(R.id.button_write_solution).performClick();
        WriteSolutionActivity write = next(view, WriteSolutionActivity.class);

        write.findViewById(R.id.save_solution).performClick();
        // Saving with the input still empty must give the alert and keep the screen open.
        assertEquals("Your solution should not be empty!", alert());
        ((EditText) write.findViewById(R.id.solution_input)).setText("Their domains line up.");
        write.findViewById(R.id.save_solution).performClick();
        idle();
        assertTrue(write.isFinishing());

        // ona's solution was written on another screen, so the view's list only shows it if the
        // pause and resume cycle reloads it.
        controller.pause().resume();
        idle();
        assertEquals("Their domains line up.", text(row(view, R.id.question_solution_list, 0), R.id.solution_text));
    }

    @Test
    public void opensAQuestionUpvotesASolutionAndOpensIt() throws Exception {
        int magnets = ask("jonas", "How do magnets work?", "Science");
        solve("rasa", magnets, "Their domains line up.");
        QuestionViewActivity view = open("ona").get();
        assertEquals("How do magnets work?", text(view, R.id.question));
        assertEquals("jonas", text(view, R.id.question_username));

        View solution = row(view, R.id.question_solution_list, 0);
        assertEquals("rasa", text(solution, R.id.solution_username));
        solution.findViewById(R.id.upvoted_text).performClick();
        idle();
        // ona neither owns the question nor wrote the solution, so the upvote is allowed and the
        // label and count change in place.
        assertEquals("UPVOTED : ", text(solution, R.id.upvoted_text));
        assertEquals("1", text(solution, R.id.upvoted_count));

        shadowOf((ListView) view.findViewById(R.id.question_solution_list)).performItemClick(0);
        SolutionActivity opened = next(view, SolutionActivity.class);
        assertEquals("Their domains line up.", text(opened, R.id.solution_text));
        assertEquals("rasa", text(opened, R.id.solution_username));
    }

    @Test
    public void aReloadAndAnUpvoteSentTogetherEachHandleTheirOwnReply() throws Exception {
        int magnets = ask("jonas", "How do magnets work?", "Science");
        solve("rasa", magnets, "Their domains line up.");
        ActivityController<QuestionViewActivity> controller = open("ona");
        QuestionViewActivity view = controller.get();
        View solution = row(view, R.id.question_solution_list, 0);
        // This solution is written after the view has loaded, so only the reload started by resume
        // can bring the list to 2 rows.
        solve("ona", magnets, "Electrons spin.");

        ArrayList<Runnable> sent = new ArrayList<Runnable>();
        // Tasks are collected in sent instead of running, so the reload from resume and the upvote
        // from the click are both pending before either reply is handled.
        ShadowPausedAsyncTask.overrideExecutor(sent::add);
        controller.pause().resume();
        solution.findViewById(R.id.upvoted_text).performClick();
        sent.forEach(Runnable::run);
        idle();
        // 2 rows means the reload's reply reached the list while the upvote's reply was handled in
        // the same batch.
        assertEquals(2, rows(view, R.id.question_solution_list));
    }

    @Test
    public void sharesAQuestionWithTheStoreAddress() throws Exception {
        ask("jonas", "How do magnets work?", "Science");
        QuestionViewActivity view = open("ona").get();
        view.findViewById(R.id.share_container).performClick();
        Intent chooser = shadowOf(view).getNextStartedActivity();
        // The started intent is a chooser, which carries the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("How do magnets work? " + QuestionViewActivity.APP_PLAYSTORE_URL,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
