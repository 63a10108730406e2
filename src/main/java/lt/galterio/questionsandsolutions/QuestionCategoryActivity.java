/*
 * Shows the question text from the previous screen over a single-choice list of the stored root
 * categories and sends save_question with the chosen name when the save item is tapped. The list's
 * positions match the names field one to one, which saveQuestion relies on to turn the checked row
 * into a category name. A reply with errors keeps the screen open behind an alert; success clears
 * back to the main screen.
 */
package lt.galterio.questionsandsolutions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Second step of asking: the question from extra "question" gets one of the root categories, the
 * one in extra "category" chosen to begin with, and is saved on the server.
 */
public class QuestionCategoryActivity extends ActionBarActivity {

    DataBaseHelper db = new DataBaseHelper(this);
    ListView categories;
    /**
     * Filled once in onCreate in the same order as the adapter, so index i is the name on row i.
     */
    ArrayList<String> names = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_category_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_arrow_left);
        getSupportActionBar().setTitle("Choose a category");

        ((TextView) findViewById(R.id.question)).setText(getIntent().getStringExtra("question"));
        db.open();
        // Root categories only, read from the local copy; if none were saved yet the list is empty
        // and every save ends in the choose-a-category alert.
        for (CategoryItem item : db.fetchMenuList("0")) {
            names.add(item.getName());
        }
        db.close();
        categories = (ListView) findViewById(R.id.category_list);
        categories.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        // indexOf gives -1 when the extra is missing or names no root category, such as
        // "TRENDING", and then nothing is checked.
        int chosen = names.indexOf(getIntent().getStringExtra("category"));
        if (chosen >= 0) {
            categories.setItemChecked(chosen, true);
        }
    }

    private void saveQuestion() {
        int chosen = categories.getCheckedItemPosition();
        // INVALID_POSITION means no row is checked, so no request is sent.
        if (chosen == ListView.INVALID_POSITION) {
            DrawerActivity.showAlertDialog(this, "Choose a category for your question!");
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "save_question");
            params.put("question", getIntent().getStringExtra("question").trim());
            // The server gets the category's name, not its id.
            params.put("category", names.get(chosen));
            params.put("token", DrawerActivity.decryptedToken(this));
            ApiConnector api = new ApiConnector(this, params);
            api.obj = this;
            try {
                api.callback = getClass().getMethod("saveResponse", ApiConnector.class);
            } catch (NoSuchMethodException e) {
                Log.e("error", e.toString());
            }
            api.execute();
        }
    }

    public void saveResponse(ApiConnector api) {
        String errors = DrawerActivity.errorText(api);
        if (errors.length() > 0) {
            DrawerActivity.showAlertDialog(this, errors);
        } else {
            // Back to a fresh main screen, which lists the new question.
            Intent intent = new Intent(this, DrawerActivity.class);
            // With DrawerActivity below in the task, CLEAR_TOP removes every screen above it, this
            // one included.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_question, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like Back; the two ids differ, so at most one branch runs.
            super.onBackPressed();
        }
        if (item.getItemId() == R.id.save_question) {
            saveQuestion();
        }
        return super.onOptionsItemSelected(item);
    }
}
