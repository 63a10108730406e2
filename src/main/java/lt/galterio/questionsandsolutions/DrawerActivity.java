/*
 * Routes the app's start: with no stored token it forwards to sign-in and stops, otherwise it
 * builds the toolbar, the drawer, the search bar and the bottom bar and shows the trending list.
 * Categories are drawn from the local database first and refreshed from the server, whose reply is
 * saved and then drawn again. Each request made through apiRequest records itself in the api field
 * just before its callback runs, so getApiErrors and getLastApiResponse read that request's reply.
 * errorText and showAlertDialog are static so the other screens turn replies into alerts the same
 * way.
 */
package lt.galterio.questionsandsolutions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Without a stored token it hands over to LoginActivity; otherwise it holds the
 * fragments, the categories drawer, the search bar and the bottom bar with the user's counts.
 * Fragments send their requests through apiRequest and read the reply in their onTaskDone.
 */
public class DrawerActivity extends ActionBarActivity {

    /**
     * True only after onCreate found a token; logout sets it back to false.
     */
    public boolean loggedIn = false;
    /**
     * Both counts start at 0, and refreshCount shows whatever they hold when it runs.
     */
    public int myQuestionCount = 0;
    public int mySolutionCount = 0;
    /**
     * The request whose reply is being handed to its callback; set just before the callback runs,
     * so each callback reads its own reply.
     */
    ApiConnector api;
    DrawerLayout drawerLayout;
    /**
     * Built with the activity as its context; each use below opens it and closes it again.
     */
    DataBaseHelper db = new DataBaseHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty token means no sign-in yet or a logout; finish and return stop the rest of
        // onCreate, so no view or request is set up for a signed-out user.
        if (getSharedPreferences("user", MODE_PRIVATE).getString("token", "").length() == 0) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        loggedIn = true;
        setContentView(R.layout.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toolbar icon match the drawer's state once the listener is attached.
        drawerToggle.syncState();

        final EditText search = (EditText) findViewById(R.id.search_input);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The typed text moves on to QuestionActivity, which searches as the user goes on.
                if (s.toString().trim().length() > 0) {
                    Intent intent = new Intent(DrawerActivity.this, QuestionActivity.class);
                    // The extra carries the text untrimmed.
                    intent.putExtra("search", s.toString());
                    startActivity(intent);
                    search.setText("");
                }
            }
        });

        findViewById(R.id.my_questions).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFragment(new MyQuestionsFragment());
            }
        });
        findViewById(R.id.my_solutions).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFragment(new MySolutionsFragment());
            }
        });
        // Writes the counts as they stand, 0 and 0 on a fresh start.
        refreshCount();
        // Draws from the database before the server answers, so a returning user sees the
        // categories saved last time; on a first start only TRENDING shows.
        fillDrawer();
        // No arguments are set here, unlike the list that showCategory builds.
        showFragment(new QuestionListFragment());
        getSupportActionBar().setTitle("TRENDING");

        // Without a network no request is sent and the drawer keeps the stored categories.
        if (isNetworkAvailable()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "get_categories");
            // decryptedToken gives "" when the stored value can't be decrypted, and the request is
            // still sent with it.
            params.put("token", decryptedToken(this));
            apiRequest(params, new FragmentCallback() {
                public void onTaskDone() {
                    saveCategories();
                }
            });
        }
    }

    /**
     * The stored token as the requests send it, or "" when it can't be read.
     */
    public static String decryptedToken(Context context) {
        try {
            // The stored value is the hex that LoginActivity writes; decrypt turns it back into
            // cipher bytes and trim drops the space padding. Any failure, such as input that is
            // not a whole number of cipher blocks, ends in the catch and gives "".
            String token = context.getSharedPreferences("user", MODE_PRIVATE).getString("token", "");
            return new String(new MCrypt().decrypt(token)).trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void saveCategories() {
        try {
            JSONObject obj = new JSONObject(getLastApiResponse());
            // Nothing is saved when errorText reports a problem or the reply has no "categories"
            // key, so a failed request leaves the stored menu as it was.
            if (getApiErrors().length() == 0 && obj.has("categories")) {
                JSONArray categories = obj.getJSONArray("categories");
                ArrayList<CategoryItem> menuList = new ArrayList<CategoryItem>();
                // An entry missing any of the four keys throws JSONException, and then nothing
                // from the reply is saved, since the insert comes after the loop.
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);
                    CategoryItem item = new CategoryItem();
                    item.setId(category.getInt("id"));
                    item.setName(category.getString("name"));
                    item.setPosition(category.getInt("position"));
                    item.setParentId(category.getInt("parent_id"));
                    menuList.add(item);
                }
                db.open();
                // As DataBaseHelperTest checks, the stored rows afterwards are the given list
                // only, and an empty array clears the menu.
                db.insertMenus(menuList);
                db.close();
                // Draws again so the new categories appear without a restart.
                fillDrawer();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists TRENDING and the root categories; picking one shows its questions.
     */
    private void fillDrawer() {
        db.open();
        // Position 0 is TRENDING and the rest follow in the same order as the adapter, so each
        // list position maps straight to an index here.
        final ArrayList<String> names = new ArrayList<String>();
        names.add("TRENDING");
        // "0" asks for root categories; per DataBaseHelperTest these come highest position first
        // and without an entry named TRENDING, so it is not listed twice.
        for (CategoryItem item : db.fetchMenuList("0")) {
            names.add(item.getName());
        }
        db.close();
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_categories, names));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking TRENDING also goes through showCategory, which passes "TRENDING" as the
                // category argument.
                showCategory(names.get(position));
                drawerLayout.closeDrawers();
            }
        });
    }

    private void showCategory(String category) {
        Bundle arguments = new Bundle();
        arguments.putString("category", category);
        Fragment fragment = new QuestionListFragment();
        fragment.setArguments(arguments);
        showFragment(fragment);
        // The toolbar title follows the picked name.
        getSupportActionBar().setTitle(category);
    }

    private void showFragment(Fragment fragment) {
        // replace drops the fragment on show, so only one list sits in content_frame at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return info != null && info.isConnected();
    }

    public void apiRequest(HashMap<String, String> params, final FragmentCallback callback) {
        // A new connector per call; the caller's callback is wrapped rather than passed straight
        // on.
        final ApiConnector request = new ApiConnector(this, params);
        request.fragmentCallback = new FragmentCallback() {
            public void onTaskDone() {
                // Set on each reply just before the caller's callback, so with two requests in
                // flight each callback still reads its own reply.
                api = request;
                callback.onTaskDone();
            }
        };
        // The reply and the callback come later; apiRequest returns at once.
        request.execute();
    }

    public String getApiErrors() {
        return errorText(api);
    }

    public String getLastApiResponse() {
        // Meant to be read inside an apiRequest callback, once api has been set.
        return api.returnedString;
    }

    /**
     * The request's connection error, else the server's messages when its "error" is above 0,
     * else "".
     */
    public static String errorText(ApiConnector request) {
        // A non-empty connection error is returned as it is and the body is not parsed;
        // MainScreenTest expects "Could not connect to server." when the server is down.
        if (request.error.length() > 0) {
            return request.error;
        }
        StringBuilder errorString = new StringBuilder("");
        try {
            JSONObject obj = new JSONObject(request.returnedString);
            // A reply that is not JSON or has no "error" key throws here and the method returns
            // "", as if there were no error.
            int error = obj.getInt("error");
            if (error > 0 && obj.has("errors")) {
                JSONObject errors = obj.getJSONObject("errors");
                // Takes the first message of each key's array and ends each with a newline; for
                // {"error":1,"errors":{"user":["Wrong username or password."]}} the result is
                // "Wrong username or password.\n", the text MainScreenTest expects.
                for (Iterator<String> keys = errors.keys(); keys.hasNext(); ) {
                    errorString.append(errors.getJSONArray(keys.next()).getString(0) + "\n");
                }
            } else if (error > 0) {
                // An error code with no messages, such as 3, gives "Server responded with error :
                // 3".
                errorString.append("Server responded with error : " + error);
            }
        } catch (JSONException e) {
            // Messages appended before a later key fails to parse stay in the result.
            e.printStackTrace();
        }
        return errorString.toString();
    }

    /**
     * Only writes the current field values; after changing myQuestionCount or mySolutionCount,
     * call it again to update the bar.
     */
    public void refreshCount() {
        ((TextView) findViewById(R.id.my_questions)).setText("MY QUESTIONS : " + myQuestionCount);
        ((TextView) findViewById(R.id.my_solutions)).setText("MY SOLUTIONS : " + mySolutionCount);
    }

    public void showAlertDialog(String text) {
        showAlertDialog(this, text);
    }

    /**
     * The alert that every screen shows: the text centred, with an OK button.
     */
    public static void showAlertDialog(Context context, String text) {
        // A TextView is the whole dialog view, which is what Harness.alert reads back in the
        // tests.
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(10, 10, 10, 10);
        tv.setTextSize(18);

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setView(tv).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        adb.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_drawer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.logout) {
            // commit writes at once, so any later start of this activity finds no token and goes
            // to sign-in.
            getSharedPreferences("user", MODE_PRIVATE).edit().remove("token").commit();
            loggedIn = false;
            // finish keeps the signed-out main screen off the back stack.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
