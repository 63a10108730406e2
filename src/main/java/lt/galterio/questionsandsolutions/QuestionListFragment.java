/*
 * Shows a scrollable list of questions for one category and lets the user upvote a question or
 * open it. The list is fetched through the hosting DrawerActivity, which calls back onTaskDone
 * when a request finishes. currentTask records which request is pending so the callback knows how
 * to parse the reply. The reply is turned into QuestionItem objects that back a QuestionAdapter.
 * An upvote click stores the tapped row's views and item in fields before the request, so
 * upvoteResponse can update that row and its model when the reply arrives.
 */
package lt.galterio.questionsandsolutions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListFragment extends Fragment implements FragmentCallback {

    /**
     * The inflated root view, used later to find the list once the question reply has been parsed.
     */
    View fragmentView;
    private DrawerActivity drawerActivity;
    public static final String TASK_GET_QUESTIONS = "get_question_list";
    public static final String TASK_UPVOTE_QUESTION = "upvote_question";
    /**
     * Holds either TASK_GET_QUESTIONS, TASK_UPVOTE_QUESTION or "" when nothing is pending; only
     * one task is tracked at a time, so starting a request overwrites the previous value.
     */
    String currentTask = "";
    ArrayList<QuestionItem> allQuestions;
    LayoutInflater lInflater;
    /**
     * These three fields are set by an upvote click just before the request is sent and are read
     * by upvoteResponse when the reply arrives.
     */
    TextView currentUpvoteText;
    TextView currentUpvoteCount;
    QuestionItem currentQuestion;
    String category;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.list_layout, container, false);
        lInflater = inflater;
        drawerActivity = (DrawerActivity) getActivity();

        // With no arguments the fragment falls back to the "TRENDING" category; with arguments but
        // no "category" key, category ends up null.
        if(getArguments() != null){
            category = getArguments().getString("category");
        }else{
            category = "TRENDING";
        }
        LinearLayout searchLayout = (LinearLayout) drawerActivity.findViewById(R.id.search);
        searchLayout.setVisibility(View.VISIBLE);

        // The request is sent only when the network is up and the user is logged in; a logged-out
        // user gets no request and no message, so the list stays empty.
        if(drawerActivity.isNetworkAvailable()){
            if(drawerActivity.loggedIn){

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("action", TASK_GET_QUESTIONS);
                params.put("category", category);
                MCrypt mCrypt = new MCrypt();
                try {
                    // The stored token is decrypted and trimmed before sending; if decryption
                    // throws, the stack trace is printed and the request still goes out without a
                    // "token" entry.
                    params.put("token", new String(mCrypt.decrypt(getToken())).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // currentTask must be set before apiRequest so that onTaskDone, once the reply
                // arrives, picks the list parser.
                currentTask = TASK_GET_QUESTIONS;
                drawerActivity.apiRequest(params, this);
            }
        }else{
            drawerActivity.showAlertDialog("Connection problem. Verify that WiFi is turned on.");
        }
        return fragmentView;
    }

    @Override
    public void onTaskDone() {

        // A non-empty error string from the activity takes priority, and in that case currentTask
        // is left as it is.
        String errors = drawerActivity.getApiErrors();
        if(errors.length() > 0){
            drawerActivity.showAlertDialog(errors);
        }else{

            if(currentTask.equals(TASK_GET_QUESTIONS)){
                getQuestionList();
                // Clearing currentTask here also keeps the upvote check below from firing on the
                // same reply.
                currentTask = "";
            }
            if(currentTask.equals(TASK_UPVOTE_QUESTION)){
                upvoteResponse();
                currentTask = "";
            }
        }
    }

    private String getToken(){

        SharedPreferences sp = drawerActivity.getSharedPreferences("user", DrawerActivity.MODE_PRIVATE);
        // Returns "" when no token has been saved.
        return sp.getString("token", "");
    }

    private void getQuestionList(){

        try {
            JSONObject obj = new JSONObject(drawerActivity.getLastApiResponse());
            // The "error" key is required; if it is absent, getInt throws and the catch below
            // leaves the list as it was.
            Integer error = obj.getInt("error");
            /* 0 for success */
            allQuestions = new ArrayList<QuestionItem>();
            if(error <= 0){
                // Without a "questions" key no adapter is set and the question counts below are
                // not updated.
                if(obj.has("questions")){
                    JSONArray questionsArray = obj.getJSONArray("questions");
                    for(int j = 0; j < questionsArray.length(); ++j) {
                        JSONObject question = questionsArray.getJSONObject(j);
                        // All eight keys are read with strict getters, so a single item missing
                        // one throws; because the adapter is attached only after the loop, that
                        // drops the whole list.
                        QuestionItem questionItem = new QuestionItem(
                                question.getString("question"),
                                question.getString("solution"),
                                question.getInt("id"),
                                question.getInt("upvotes"),
                                question.getInt("solution_count"),
                                question.getBoolean("can_upvote"),
                                question.getBoolean("can_write_solution"),
                                question.getString("username"));
                        allQuestions.add(questionItem);
                    }

                    ListView list = (ListView) fragmentView.findViewById(R.id.items_list);
                    // The resource argument is a view id, but the adapter inflates its own row
                    // layout in getView, so ArrayAdapter never uses it.
                    final QuestionAdapter adapter = new QuestionAdapter(lInflater, R.id.items_list, allQuestions);
                    list.setAdapter(adapter);

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            Intent intent = new Intent(drawerActivity, QuestionViewActivity.class);
                            // The four extras match the keys that QuestionViewActivity reads in
                            // onCreate.
                            intent.putExtra("question", adapter.getItem(position).question);
                            intent.putExtra("username", adapter.getItem(position).username);
                            intent.putExtra("questionId", adapter.getItem(position).questionId);
                            intent.putExtra("canWriteSolution", adapter.getItem(position).canWriteSolution);
                            startActivity(intent);
                        }
                    });
                    // Each count is refreshed on its own, so when both keys are present
                    // refreshCount runs twice.
                    if(obj.has("my_questions_count")){
                        drawerActivity.myQuestionCount = obj.getInt("my_questions_count");
                        drawerActivity.refreshCount();
                    }
                    if(obj.has("my_solutions_count")){
                        drawerActivity.mySolutionCount = obj.getInt("my_solutions_count");
                        drawerActivity.refreshCount();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void upvoteQuestionAction(int questionId){

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", TASK_UPVOTE_QUESTION);
        // The id travels as a string because every parameter value in the map is a String.
        params.put("question_id", String.valueOf(questionId));
        MCrypt mCrypt = new MCrypt();
        try {
            params.put("token", new String(mCrypt.decrypt(getToken())).trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marks the pending reply as an upvote so onTaskDone routes it to upvoteResponse.
        currentTask = TASK_UPVOTE_QUESTION;
        drawerActivity.apiRequest(params, this);
    }

    private void upvoteResponse(){

        try {
            JSONObject obj = new JSONObject(drawerActivity.getLastApiResponse());
            Integer error = obj.getInt("error");
            /* 0 for success */
            if(error <= 0){
                // On success the row is greyed and its click listener removed, which blocks a
                // second upvote from that row view.
                if(obj.has("success")){
                    boolean success = obj.getBoolean("success");
                    if(success){
                        currentUpvoteText.setText("UPVOTED : ");
                        currentUpvoteText.setTextColor(getResources().getColor(R.color.qna_grey));
                        currentUpvoteText.setOnClickListener(null);

                        if(currentQuestion != null){
                            // The model is updated as well because getView builds rows afresh from
                            // QuestionItem, so a recycled or redrawn row will show the upvoted
                            // state.
                            currentQuestion.canUpvote = false;
                        }
                    }
                }
                // The count is applied even without "success", so the server can correct the
                // number shown, for example 4 stays 4 when the vote was already counted.
                if(obj.has("upvote_count")){
                    int count = obj.getInt("upvote_count");
                    currentUpvoteCount.setText(String.valueOf(count));

                    if(currentQuestion != null){
                        currentQuestion.upvoteCount = count;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class QuestionAdapter extends ArrayAdapter {

        private LayoutInflater inflater;
        private ArrayList<QuestionItem> questions;

        public QuestionAdapter(LayoutInflater viewInflater, int resource, ArrayList<QuestionItem> questions){

            super(viewInflater.getContext(), resource, questions);
            inflater = viewInflater;
            this.questions = questions;
        }

        @Override
        public int getCount() {

            // getCount and getItem read the same list that was passed to super, so both see any
            // change to it.
            return questions.size();
        }

        @Override
        public QuestionItem getItem(int position) {
            return questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the server question id as the row id instead of the position.
            return questions.get(position).questionId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is ignored, so all row state
            // must come from the QuestionItem.
            View rowView = inflater.inflate(R.layout.question_list_item, null);
            TextView questionText = (TextView) rowView.findViewById(R.id.question);
            TextView solutionText = (TextView) rowView.findViewById(R.id.solution);
            final TextView upvotedCount = (TextView) rowView.findViewById(R.id.upvoted_count);
            TextView commentCount = (TextView) rowView.findViewById(R.id.commen_count);
            TextView writeSolution = (TextView) rowView.findViewById(R.id.write_solution);
            final TextView upvotedText = (TextView) rowView.findViewById(R.id.upvoted_text);

            questionText.setText(getItem(position).question);
            solutionText.setText(getItem(position).topSolution);
            upvotedCount.setText(String.valueOf(getItem(position).upvoteCount));
            commentCount.setText(String.valueOf(getItem(position).solutionCount));

            // When canUpvote is false the row keeps the layout's default text and gets no click
            // listener.
            if(getItem(position).canUpvote){
                upvotedText.setText("UPVOTE : ");
                upvotedText.setTextColor(getResources().getColor(R.color.qna_green));
                upvotedText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ListView list = (ListView) fragmentView.findViewById(R.id.items_list);
                        // The position is resolved again from the clicked view at click time;
                        // INVALID_POSITION means the view no longer belongs to a visible row, and
                        // the click is ignored.
                        int position = list.getPositionForView(v);
                        if(position != ListView.INVALID_POSITION){

                            currentUpvoteText = upvotedText;
                            currentUpvoteCount = upvotedCount;
                            currentQuestion = questions.get(position);
                            upvoteQuestionAction(questions.get(position).questionId);
                        }
                    }
                });
            }

            // Rows where writing is not allowed get grey text and no listener, so tapping them
            // does nothing.
            if(getItem(position).canWriteSolution){

                writeSolution.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ListView list = (ListView) fragmentView.findViewById(R.id.items_list);
                        int position = list.getPositionForView(v);
                        if(position != ListView.INVALID_POSITION) {
                            Intent intent = new Intent(drawerActivity, WriteSolutionActivity.class);
                            intent.putExtra("questionId", questions.get(position).questionId);
                            startActivity(intent);
                        }
                    }
                });
            }else{
                writeSolution.setTextColor(getResources().getColor(R.color.qna_grey));
            }

            return rowView;
        }
    }

    private class QuestionItem{

        public String question;
        public String topSolution;
        public int upvoteCount;
        public int solutionCount;
        public boolean canUpvote;
        public boolean canWriteSolution;
        public int questionId;
        public String username;

        /**
         * Note the parameter order: questionId comes before the counts, and topSolution is filled
         * from the reply's "solution" key.
         */
        private QuestionItem(String question, String topSolution, int questionId, int upvoteCount, int solutionCount, boolean canUpvote, boolean canWriteSolution, String username){
            this.question = question;
            this.topSolution = topSolution;
            this.questionId = questionId;
            this.upvoteCount = upvoteCount;
            this.solutionCount = solutionCount;
            this.canUpvote = canUpvote;
            this.canWriteSolution = canWriteSolution;
            this.username = username;
        }
    }
}
