/*
 * Lets the user type a question, searches the server for matching questions as they type, and can
 * pass the text on to the question-entry flow. onCreate fills the search field from the launching
 * intent, builds a category dropdown from DataBaseHelper, and schedules a search on each edit.
 * initSearch builds the request, with the category if one is chosen, and hands it to ApiConnector,
 * which reports back through searchResults. Picking a result opens QuestionViewActivity. The save
 * menu item requires at least three words, counted by countWords, before opening
 * QuestionCategoryActivity. selectedCategory is shared by the search request and the save step.
 */
package lt.galterio.questionsandsolutions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionActivity extends ActionBarActivity {
    /**
     * Created with the activity at field initialisation; the database is opened only around
     * fetchMenuList.
     */
    DataBaseHelper db = new DataBaseHelper(this);
    /**
     * An empty string means no category is chosen, and initSearch then leaves out the category
     * parameter.
     */
    String selectedCategory = "";
    EditText search;
    private ApiConnector api;
    /**
     * Reset to false whenever searchResults finishes.
     */
    boolean searching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_layout);
        AdView mAdView = (AdView) findViewById(R.id.banner);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional, but the calls below need some action bar to exist, either from
        // this toolbar or from the theme.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_arrow_left);

        LinearLayout searchBar = (LinearLayout) findViewById(R.id.search);
        searchBar.setVisibility(View.VISIBLE);

        search = (EditText) findViewById(R.id.search_input);
        // The launching intent must carry a "search" extra, because trim is called on it directly.
        // The cursor is then moved to the end and the keyboard is requested.
        search.setText(getIntent().getStringExtra("search").trim());
        search.setSelection(search.getText().length());
        search.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank edits schedule nothing. Each non-blank edit posts its own initSearch call
                // 500 ms later on the main thread, and each call reads the field when it runs, so
                // several quick edits send several searches, all with the latest text.
                if(s.toString().trim().length() > 0) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            initSearch();
                        }
                    }, 500);
                }
            }
        });


        final ListView categories = (ListView) findViewById(R.id.root_categories);
        // The database stays open only around the fetch.
        db.open();
        ArrayList<CategoryItem> items = db.fetchMenuList("0");
        db.close();
        final ArrayList<String> strings = new ArrayList<String>();
        for (CategoryItem item : items) {
            // Null items are kept as null entries so that positions still match the items.
            strings.add(item != null ? item.toString() : null);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_categories, strings);
        categories.setAdapter(adapter);

        categories.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View positionView, int position, long id)
            {
                // The shown string becomes selectedCategory and is sent as the category parameter.
                selectCategory(strings.get(position));
            }
        });
        // setText ran before the watcher was added, so the watcher did not fire for the starting
        // text; this call runs the first search when that text is not empty.
        if(search.length() > 0) {
            initSearch();
        }
    }

    private void initSearch() {
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        String token = pref.getString("token", "");
        try {

            // With no stored token, an alert is shown and no request is sent.
            if (token.length() > 0) {
                HashMap<String, String> params = new HashMap<String, String>();

                if (!selectedCategory.equals(""))
                    params.put("category", selectedCategory);

                params.put("action", "search_questions");
                params.put("search_text", search.getText().toString().trim());


                MCrypt mCrypt = new MCrypt();

                // If decrypt throws, control jumps to the catch, the trace is printed and nothing
                // is sent.
                params.put("token", new String(mCrypt.decrypt(token)).trim());

                api = new ApiConnector(null, params);
                api.obj = this;
                // The result handler is found by name through reflection, so searchResults must
                // stay public and take the request. Renaming it throws NoSuchMethodException,
                // which the catch below prints, and no search is sent.
                api.callback = getClass().getMethod("searchResults", ApiConnector.class);

            } else {
                showAlertDialog("Session expired please logout.");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Reached only when a token was present and the callback lookup succeeded.
        api.execute();
    }

    /**
     * Called by ApiConnector with the finished request; the body is read from returnedString.
     */
    public void searchResults(ApiConnector api) {
        try {
            JSONObject obj = new JSONObject(api.returnedString);
            Integer error = obj.getInt("error");

            // With a positive error, or no "found_questions" key, the results list keeps whatever
            // the previous search showed.
            if (error <= 0) {
                final ArrayList<String> questions = new ArrayList<String>();
                final ArrayList<Integer> questionsIds = new ArrayList<Integer>();
                // Keyed by question id, with each username read from a nested "username" object;
                // if an id appears twice, the later username replaces the earlier one.
                final HashMap<Integer, String> usernames = new HashMap<Integer, String>();

                if(obj.has("found_questions")) {
                    JSONArray questionsArray = obj.getJSONArray("found_questions");
                    for (int j = 0; j < questionsArray.length(); j++) {
                        JSONObject question = questionsArray.getJSONObject(j);
                        questions.add(question.getString("question"));
                        questionsIds.add(question.getInt("id"));
                        usernames.put(question.getInt("id"),
                                question.getJSONObject("username").getString("username"));
                    }
                    // An empty "found_questions" array still shows the results list, with no rows.
                    ArrayAdapter adapter = new ArrayAdapter(this, R.layout.search_item, questions);
                    ListView list = (ListView) findViewById(R.id.search_results);
                    list.setAdapter(adapter);
                    list.setVisibility(View.VISIBLE);

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            Intent intent = new Intent(QuestionActivity.this,
                                    QuestionViewActivity.class);
                            intent.putExtra("question", questions.get(position));
                            intent.putExtra("username", usernames.get(questionsIds.get(position)));
                            intent.putExtra("questionId", questionsIds.get(position));
                            // Questions opened from search always allow writing a solution.
                            intent.putExtra("canWriteSolution", true);
                            startActivity(intent);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            // searching is cleared on both paths; after a JSON error the previous results stay on
            // screen.
            searching = false;
            e.printStackTrace();
        }
        searching = false;
    }

    /**
     * Sets the label, closes the dropdown and searches again with whatever is in the field, even
     * blank text.
     */
    private void selectCategory(String category) {
        selectedCategory = category;
        TextView selectedText = (TextView) findViewById(R.id.category_text);
        selectedText.setText(category);
        hideDropdown();
        initSearch();
    }

    private void confirm() {
        // This local looks up the same view as the search field.
        EditText search = (EditText) findViewById(R.id.search_input);

        StringBuilder errors = new StringBuilder("");

        // For example, "how do i" counts 3 and passes, while "why not" counts 2 and shows the
        // error.
        if(countWords(search.getText().toString()) < 3) {
            errors.append("Your question should be atleast 3 words!\n");
        }

        if(errors.length()  > 0) {
            showAlertDialog(errors.toString());
        } else {
            Intent myIntent = new Intent(this, QuestionCategoryActivity.class);
            myIntent.putExtra("question", search.getText().toString());
            // The category is an empty string when none was chosen.
            myIntent.putExtra("category", selectedCategory);
            startActivity(myIntent);
        }
    }

    /**
     * Counts runs of letters; digits, spaces and punctuation only separate words. An empty string
     * gives 0, "3 apples" gives 1 and "don't" gives 2, since the apostrophe splits it. The final
     * letter is handled by the third branch, so "how do i" ends with the count going from 2 to 3
     * at the "i".
     */
    public static int countWords(String s){

        int wordCount = 0;

        boolean word = false;
        // Lets a letter in the last position close the final word, so a single-letter string such
        // as "a" counts 1.
        int endOfLine = s.length() - 1;

        for (int i = 0; i < s.length(); i++) {
            // if the char is a letter, word = true.
            if (Character.isLetter(s.charAt(i)) && i != endOfLine) {
                word = true;
                // if char isn't a letter and there have been letters before,
                // counter goes up.
            } else if (!Character.isLetter(s.charAt(i)) && word) {
                wordCount++;
                word = false;
                // last word of String; if it doesn't end with a non letter, it
                // wouldn't count without this.
            } else if (Character.isLetter(s.charAt(i)) && i == endOfLine) {
                wordCount++;
            }
        }
        return wordCount;
    }

    /**
     * A custom TextView is used so the message can be centred and enlarged; OK only dismisses the
     * dialog.
     */
    public void showAlertDialog(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(10, 10, 10, 10);
        tv.setTextSize(18);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setView(tv).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        adb.show();
    }

    /**
     * Shows or hides the dropdown depending on the category list's current visibility; the View
     * argument is not used.
     */
    public void toggleDropdown(View v) {
        ListView categories = (ListView) findViewById(R.id.root_categories);
        if(categories.getVisibility() == View.VISIBLE) {
            hideDropdown();
        } else {
            showDropdown();
        }
    }

    /**
     * The down caret is shown while the list is hidden, and the up caret while it is open.
     */
    public void hideDropdown() {
        ImageView caretDown = (ImageView) findViewById(R.id.caret_down);
        ImageView caretUp = (ImageView) findViewById(R.id.caret_up);
        ListView categories = (ListView) findViewById(R.id.root_categories);
        caretDown.setVisibility(View.VISIBLE);
        caretUp.setVisibility(View.GONE);
        categories.setVisibility(View.GONE);
    }

    public void showDropdown() {
        ImageView caretDown = (ImageView) findViewById(R.id.caret_down);
        ImageView caretUp = (ImageView) findViewById(R.id.caret_up);
        ListView categories = (ListView) findViewById(R.id.root_categories);
        caretDown.setVisibility(View.GONE);
        caretUp.setVisibility(View.VISIBLE);
        categories.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_question, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/Up goes back, save_question validates and continues.
        int id = item.getItemId();

        // Home calls super.onBackPressed directly; every branch still returns the result of
        // super.onOptionsItemSelected.
        if (id == android.R.id.home) {
            super.onBackPressed();
        }

        if (id == R.id.save_question) {
            confirm();
        }

        return super.onOptionsItemSelected(item);
    }
}
