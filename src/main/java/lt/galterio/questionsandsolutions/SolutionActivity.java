/*
 * Fills the solution text and its author's name from the intent extras into two text views, with a
 * toolbar whose up arrow closes the screen; nothing is loaded from the server.
 */
package lt.galterio.questionsandsolutions;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows one solution and its author, from the extras "solution" and "username".
 */
public class SolutionActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.solution_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_arrow_left);
        getSupportActionBar().setTitle("Solution");

        ((TextView) findViewById(R.id.solution_text)).setText(getIntent().getStringExtra("solution"));
        ((TextView) findViewById(R.id.solution_username)).setText(getIntent().getStringExtra("username"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The arrow works as Back, returning to the screen that opened this one.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
