/*
 * Checks the typed solution, sends it with the question id and the user's token as a
 * write_solution request, and closes once errorText finds nothing in the reply. An empty or blank
 * solution is stopped here with an alert and never sent. ApiConnector reaches saveResponse by
 * reflection, so it must stay public with that name and its one ApiConnector parameter.
 */
package lt.galterio.questionsandsolutions;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Writes a solution to the question given as extra "questionId". The screen closes once the server
 * has taken it, and QuestionViewActivity reloads its solutions when it resumes.
 */
public class WriteSolutionActivity extends ActionBarActivity {

    /**
     * Stays 0 when the intent has no "questionId", and is then sent as "0".
     */
    int questionId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_solution_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_arrow_left);
        getSupportActionBar().setTitle("Write solution");
        questionId = getIntent().getIntExtra("questionId", 0);

        findViewById(R.id.save_solution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSolution();
            }
        });
    }

    private void saveSolution() {
        // Trimmed first, so text of spaces only counts as empty.
        String solution = ((EditText) findViewById(R.id.solution_input)).getText().toString().trim();
        if (solution.length() == 0) {
            DrawerActivity.showAlertDialog(this, "Your solution should not be empty!");
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "write_solution");
            params.put("question_id", String.valueOf(questionId));
            params.put("solution", solution);
            params.put("token", DrawerActivity.decryptedToken(this));
            ApiConnector api = new ApiConnector(this, params);
            api.obj = this;
            try {
                // A failed lookup is only logged; the request is still sent.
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
            // The screen stays open with the typed text still in the field, so the user can retry.
            DrawerActivity.showAlertDialog(this, errors);
        } else {
            // Returns to the screen below.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
