/*
 * Shows one question passed in through intent extras, together with its solutions, and lets the
 * user upvote a solution, write a new one or share the question. Requests go through ApiConnector,
 * which is given this activity and its apiResponse method, found by reflection, as the callback.
 * apiResponse turns server errors into a dialog and then routes a successful reply by its keys: a
 * "solutions" array rebuilds the list through SolutionAdapter, and otherwise an "upvote_count"
 * goes to upvoteResponse. An upvote click stores the tapped row's text views and SolutionItem in
 * fields first, so the reply can update that row and its model. Solutions are requested in
 * onCreate and again in every onResume.
 */
package lt.galterio.questionsandsolutions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionViewActivity extends ActionBarActivity{

    /**
     * Holds the latest request. Each reply is handed to apiResponse with its own request.
     */
    ApiConnector api;
    /**
     * Replaced on each "solutions" reply; the adapter holds this same list.
     */
    ArrayList<SolutionItem> allSolutions;
    public static final String TASK_UPVOTE_SOLUTION = "upvote_solution";
    /**
     * These three fields are written by an upvote click just before upvoteSolution and are read in
     * upvoteResponse.
     */
    TextView currentUpvoteText;
    TextView currentUpvoteCount;
    SolutionItem currentSolution;
    public static final String APP_PLAYSTORE_URL = "https://play.google.com/store/apps/details?id=lt.galterio.questionsandsolutions";
    /**
     * Stays 0 when the "questionId" extra is absent, and that 0 is then sent in requests.
     */
    int questionId = 0;
    Boolean canWriteSolution = false;

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first start solutions are requested a
        // second time; on return from another screen this reloads the list. Failures are only
        // printed.
        try {
            getQuestionSolutions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_view_layout);

        // The ad banner is loaded with a default request before the rest of the screen is set up.
        AdView mAdView = (AdView) findViewById(R.id.banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // The toolbar is set as the action bar only if it exists in the layout; the calls here
        // assume some action bar is present, since getSupportActionBar would otherwise return
        // null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_arrow_left);

        TextView question = (TextView) findViewById(R.id.question);
        TextView username = (TextView) findViewById(R.id.question_username);
        question.setText(getIntent().getStringExtra("question"));
        username.setText(getIntent().getStringExtra("username"));
        questionId = getIntent().getIntExtra("questionId", 0);
        canWriteSolution = getIntent().getBooleanExtra("canWriteSolution", false);

        Button writeSolution = (Button) findViewById(R.id.button_write_solution);
        writeSolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag comes from the list screen's "canWriteSolution" extra and is read once
                // in onCreate, so it does not change after the user writes a solution.
                if(canWriteSolution) {
                    Intent intent = new Intent(QuestionViewActivity.this, WriteSolutionActivity.class);
                    intent.putExtra("questionId", questionId);
                    startActivity(intent);
                }else{
                    showAlertDialog("You already wrote a solution for this question.");
                }
            }
        });

        View shareContainer = findViewById(R.id.share_container);
        shareContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The question text is read from the intent again at click time rather than from
                // the TextView.
                shareQuestion(getIntent().getStringExtra("question"));
            }
        });
        try {
            getQuestionSolutions();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void shareQuestion(String question){

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The shared text is the question, a space, then the store URL, e.g. "Why? " followed by
        // the URL.
        share.putExtra(Intent.EXTRA_TEXT, question + " " + APP_PLAYSTORE_URL);
        startActivity(Intent.createChooser(share, "Share the question using ..."));
    }

    public void getQuestionSolutions() throws Exception {
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        String token = sp.getString("token", "");
        // With an empty stored token nothing is sent and the user is told the session expired.
        if(token.length() > 0){

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "get_question_solutions");
            params.put("question_id", String.valueOf(questionId));
            MCrypt mCrypt = new MCrypt();
            // Decryption errors are not caught here; they reach the callers, which catch and print
            // them.
            params.put("token", new String(mCrypt.decrypt(token)).trim());

            // A new connector replaces api on each call; the reply is delivered with its own
            // connector, so an older reply still arrives with the right data.
            api = new ApiConnector(this, params);
            try
            {
                api.obj = this;
                // The callback is found by name as a public method taking the request. Renaming
                // apiResponse or changing its parameters makes the lookup throw; that is logged,
                // and the callback is left unset.
                api.callback = this.getClass().getMethod("apiResponse", ApiConnector.class);
            }
            catch(SecurityException e)
            {
                Log.e("error", e.toString());
            }
            catch(NoSuchMethodException e)
            {
                Log.e("error", e.toString());
            }

            // execute is called even when the callback lookup above failed.
            api.execute();
        }else{
            showAlertDialog("Session expired please logout.");
        }
    }

    public void upvoteSolution(int solutionId) throws Exception {
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        String token = sp.getString("token", "");
        if(token.length() > 0){

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", TASK_UPVOTE_SOLUTION);
            params.put("solution_id", String.valueOf(solutionId));
            MCrypt mCrypt = new MCrypt();
            params.put("token", new String(mCrypt.decrypt(token)).trim());

            api = new ApiConnector(this, params);
            try
            {
                api.obj = this;
                // Same callback setup as in getQuestionSolutions, so upvote replies also arrive in
                // apiResponse.
                api.callback = this.getClass().getMethod("apiResponse", ApiConnector.class);
            }
            catch(SecurityException e)
            {
                Log.e("error", e.toString());
            }
            catch(NoSuchMethodException e)
            {
                Log.e("error", e.toString());
            }

            api.execute();
        }else{
            showAlertDialog("Session expired please logout.");
        }
    }

    public void apiResponse(ApiConnector api) throws JSONException {

        // An empty api.error means the transport succeeded; any other value is shown as-is in a
        // dialog.
        if(api.error.equals(""))
        {
            JSONObject obj = new JSONObject(api.returnedString);
            Integer error = obj.getInt("error");
            /* 0 for success */
            if(error > 0){
                if(obj.has("errors")){
                    JSONObject errors = obj.getJSONObject("errors");
                    StringBuilder errorString = new StringBuilder("");
                    // Each key in "errors" maps to an array, and only its first message is used,
                    // one per line, e.g. {"token":["Invalid"],"id":["Missing"]} becomes
                    // "Invalid\nMissing\n" in any key order.
                    for(Iterator<String> keys=errors.keys();keys.hasNext();)
                    {
                        String key = keys.next();
                        errorString.append(errors.getJSONArray(key).getString(0) + "\n");
                    }
                    showAlertDialog(errorString.toString());
                }else{
                    showAlertDialog("Server responded with error : " + error + "\n Send this error code to support email, so we can figure out the problem.");
                }
            }else{

                // A "solutions" key takes priority, so an upvote reply that also carried it would
                // rebuild the list instead of updating the row.
                if(obj.has("solutions")){
                    allSolutions = new ArrayList<SolutionItem>();
                    JSONArray solutionsArray = obj.getJSONArray("solutions");
                    for(int j = 0; j < solutionsArray.length(); ++j) {
                        JSONObject solution = solutionsArray.getJSONObject(j);
                        // Every item must have all six keys; a missing one throws JSONException
                        // out of apiResponse before the adapter is set.
                        SolutionItem solutionItem = new SolutionItem(
                                                solution.getString("solution"),
                                                solution.getInt("id"),
                                                solution.getInt("upvotes"),
                                                solution.getInt("comment_count"),
                                                solution.getBoolean("can_upvote"),
                                                solution.getString("username"));
                        allSolutions.add(solutionItem);
                    }

                    ListView list = (ListView) findViewById(R.id.question_solution_list);
                    // R.id.items_list is passed only to satisfy ArrayAdapter; getView inflates the
                    // row layout itself, so this id is never used.
                    final SolutionAdapter adapter = new SolutionAdapter(getLayoutInflater(), R.id.items_list, allSolutions);
                    list.setAdapter(adapter);

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // SolutionActivity receives the solution text, author and id through
                            // these three extras.
                            Intent intent = new Intent(QuestionViewActivity.this, SolutionActivity.class);
                            intent.putExtra("solution", adapter.getItem(position).solution);
                            intent.putExtra("username", adapter.getItem(position).username);
                            intent.putExtra("solutionId", adapter.getItem(position).solutionId);
                            startActivity(intent);
                        }
                    });
                }else if(obj.has("upvote_count")){
                    upvoteResponse(api);
                }
            }
        } else {
            showAlertDialog(api.error);
        }
    }

    private void upvoteResponse(ApiConnector api){

        try {
            // The reply is parsed a second time here, and the "error" check is repeated on its
            // own.
            JSONObject obj = new JSONObject(api.returnedString);
            Integer error = obj.getInt("error");
            /* 0 for success */
            if(error <= 0){
                if(obj.has("success")){
                    boolean success = obj.getBoolean("success");
                    if(success){
                        // The row is greyed and its listener removed so that view cannot send a
                        // second upvote.
                        currentUpvoteText.setText("UPVOTED : ");
                        currentUpvoteText.setTextColor(getResources().getColor(R.color.qna_grey));
                        currentUpvoteText.setOnClickListener(null);

                        if(currentSolution != null){
                            // The model is changed too, because rows are rebuilt from SolutionItem
                            // whenever the list redraws.
                            currentSolution.canUpvote = false;
                        }
                    }
                }
                if(obj.has("upvote_count")){
                    int count = obj.getInt("upvote_count");
                    // The count comes from the server rather than being incremented locally, so
                    // the row shows the stored total.
                    currentUpvoteCount.setText(String.valueOf(count));

                    if(currentSolution != null){
                        currentSolution.upvoteCount = count;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showAlertDialog(String text) {

        // The message is shown in a centered TextView with 10 px padding and 18 sp text, instead
        // of the dialog's own message field.
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(10, 10, 10, 10);
        textView.setTextSize(18);

        new AlertDialog.Builder(this).setView(textView).setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true with no items inflated shows an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow acts like the back button and closes this screen.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Adapter over the parsed solutions.
     */
    public class SolutionAdapter extends ArrayAdapter {

        private LayoutInflater inflater;
        private ArrayList<SolutionItem> solutions;

        public SolutionAdapter(LayoutInflater viewInflater, int resource, ArrayList<SolutionItem> solutions){

            super(viewInflater.getContext(), resource, solutions);
            inflater = viewInflater;
            this.solutions = solutions;
        }

        @Override
        public int getCount() {

            return solutions.size();
        }

        @Override
        public SolutionItem getItem(int position) {
            return solutions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are server solution ids, not positions.
            return solutions.get(position).solutionId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on each call and convertView is ignored, so the row's look
            // comes only from the SolutionItem.
            View rowView = inflater.inflate(R.layout.solution_list_item, null);
            TextView username = (TextView) rowView.findViewById(R.id.solution_username);
            TextView solutionText = (TextView) rowView.findViewById(R.id.solution_text);
            final TextView upvotedCount = (TextView) rowView.findViewById(R.id.upvoted_count);
            TextView commentCount = (TextView) rowView.findViewById(R.id.commen_count);
            final TextView upvotedText = (TextView) rowView.findViewById(R.id.upvoted_text);

            username.setText(getItem(position).username);
            solutionText.setText(getItem(position).solution);
            upvotedCount.setText(String.valueOf(getItem(position).upvoteCount));
            commentCount.setText(String.valueOf(getItem(position).commentCount));

            // When upvoting is not allowed the row keeps the layout's default label and has no
            // listener.
            if(getItem(position).canUpvote){
                upvotedText.setText("UPVOTE : ");
                upvotedText.setTextColor(getResources().getColor(R.color.qna_green));
                upvotedText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ListView list = (ListView) findViewById(R.id.question_solution_list);
                        // The current position is looked up from the clicked view, and clicks on a
                        // view no longer in the list are ignored.
                        int position = list.getPositionForView(v);
                        if(position != ListView.INVALID_POSITION){
                            // The views and item are stored before the request so the reply can
                            // find them; any exception from upvoteSolution, such as a decryption
                            // failure, is dropped with no message.
                            try {
                                currentUpvoteCount = upvotedCount;
                                currentUpvoteText = upvotedText;
                                currentSolution = solutions.get(position);
                                upvoteSolution(solutions.get(position).solutionId);
                            } catch (Exception e) {

                            }
                        }
                    }
                });
            }

            return rowView;
        }
    }

    private class SolutionItem{

        public String solution;
        public int upvoteCount;
        public int commentCount;
        public boolean canUpvote;
        public int solutionId;
        public String username;

        /**
         * The parameter order differs from the JSON read order in apiResponse: solutionId comes
         * second, before the two counts.
         */
        private SolutionItem(String solution, int solutionId, int upvoteCount, int commentCount, boolean canUpvote, String username){
            this.solution = solution;
            this.solutionId = solutionId;
            this.upvoteCount = upvoteCount;
            this.commentCount = commentCount;
            this.canUpvote = canUpvote;
            this.username = username;
        }
    }
}
