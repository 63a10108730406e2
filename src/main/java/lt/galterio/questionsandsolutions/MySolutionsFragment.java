/*
 * Shows the signed-in user's solutions in a list and lets them upvote rows, sending every server
 * call through the hosting DrawerActivity. onCreateView sends a list request with this fragment as
 * the callback, and onTaskDone then reads the activity's last response. It tells the two kinds of
 * reply apart by whether a "solutions" key is present. An upvote click stores the row's count
 * view, label view and item in shared fields before calling upvoteSolution, so the later upvote
 * reply can update that same row. Either reply may also carry question and solution counts, which
 * are copied to the activity.
 */
package lt.galterio.questionsandsolutions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySolutionsFragment extends Fragment implements FragmentCallback {
    /**
     * Kept so that onTaskDone and the click listeners can look up the list after onCreateView has
     * returned.
     */
    View fragmentView;
    LayoutInflater lInflater;
    private DrawerActivity drawerActivity;
    ArrayList<SolutionItem> allSolutions;
    /**
     * These three fields are set only by an upvote click and read by onTaskDone when the upvote
     * reply arrives; they stay null until the first click.
     */
    TextView currentUpvoteCount;
    TextView currentUpvoteText;
    SolutionItem currentSolution;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.list_layout, container, false);
        lInflater = inflater;
        // The host must be a DrawerActivity, or this cast throws ClassCastException.
        drawerActivity = (DrawerActivity) getActivity();
        drawerActivity.getSupportActionBar().setTitle("Your solutions");
        LinearLayout searchBar = (LinearLayout) drawerActivity.findViewById(R.id.search);
        // The search bar is part of the activity's layout, not this fragment's, so it is hidden
        // through the activity.
        searchBar.setVisibility(View.GONE);

        if(drawerActivity.isNetworkAvailable()) {

            // When not logged in, no request is sent and no message is shown, so the list stays
            // empty.
            if(drawerActivity.loggedIn) {
                SharedPreferences pref = drawerActivity.getSharedPreferences("user",
                        Context.MODE_PRIVATE);
                String token = pref.getString("token", "");

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("action", "get_my_solutions_list");

                MCrypt mCrypt = new MCrypt();
                try {
                    // The decrypted bytes become a String, and trim drops any characters at or
                    // below space from both ends. If decrypt throws, the trace is printed and the
                    // request is still sent, without a token entry.
                    params.put("token", new String(mCrypt.decrypt(token)).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The activity calls onTaskDone on this fragment when the request finishes.
                drawerActivity.apiRequest(params, this);
            }
        }  else {
            drawerActivity.showAlertDialog("Connection problem. Verify that WiFi is turned on.");
        }
        return fragmentView;
    }

    public void onTaskDone(){
        // A non-empty error string from the activity is shown in a dialog, and the response is not
        // parsed.
        String errors = drawerActivity.getApiErrors();
        if(errors.length() > 0) {
            drawerActivity.showAlertDialog(errors);
        } else {
            try {
                JSONObject obj = new JSONObject(drawerActivity.getLastApiResponse());
                Integer error = obj.getInt("error");
                // A fresh list is built for every reply, including upvote replies; an adapter made
                // from an earlier reply keeps its own reference.
                allSolutions = new ArrayList<SolutionItem>();

                if (error > 0) {
                 // for now skipping errors..
                } else {
                    // A "solutions" key marks a list reply; any other reply is handled as an
                    // upvote result.
                    if(obj.has("solutions")) {
                        JSONArray solutionsArray = obj.getJSONArray("solutions");
                        for (int j = 0; j < solutionsArray.length(); j++) {
                            JSONObject solution = solutionsArray.getJSONObject(j);
                            // Every key read here is required. A missing one makes getString or
                            // getInt throw JSONException, caught below, so one bad entry stops the
                            // whole reply before any list is shown.
                            SolutionItem solutionItem = new SolutionItem(
                                    solution.getString("solution"),
                                    solution.getInt("id"),
                                    solution.getInt("upvotes"),
                                    solution.getInt("comment_count"),
                                    solution.getBoolean("can_upvote"),
                                    solution.getString("username"),
                                    solution.getString("question"),
                                    solution.getString("question_username"),
                                    solution.getBoolean("new_comments")
                            );
                            allSolutions.add(solutionItem);
                        }
                        ListView list = (ListView) fragmentView.findViewById(R.id.items_list);
                        final SolutionAdapter adapter = new SolutionAdapter(lInflater,
                                R.id.items_list, allSolutions);
                        list.setAdapter(adapter);

                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                // Opens SolutionActivity with the clicked row's solution text,
                                // author and id. The position indexes the adapter's list.
                                Intent intent = new Intent(drawerActivity, SolutionActivity.class);
                                intent.putExtra("solution", adapter.getItem(position).solution);
                                intent.putExtra("username", adapter.getItem(position).username);
                                intent.putExtra("solutionId", adapter.getItem(position).solutionId);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // On success the label turns into a grey "UPVOTED" and its listener is
                        // removed, so the same row cannot send a second upvote. Clearing canUpvote
                        // keeps getView from adding the listener back when the row is redrawn.
                        if(obj.has("success") && obj.getBoolean("success")) {
                            // This relies on the click handler having set currentUpvoteText, which
                            // points at the view of the row that was clicked.
                            currentUpvoteText.setText("UPVOTED : ");
                            currentUpvoteText.setTextColor(getResources().getColor(R.color.qna_grey));
                            currentUpvoteText.setOnClickListener(null);
                            if(currentSolution != null) {
                                currentSolution.canUpvote = false;
                            }
                        }

                        // The count from the server replaces the shown number rather than adding
                        // one to it. For example, a row showing 5 shows 7 if the server returns 7.
                        if(obj.has("upvote_count")) {
                            int count = obj.getInt("upvote_count");
                            currentUpvoteCount.setText(String.valueOf(count));

                            if(currentSolution != null) {
                                currentSolution.upvoteCount = count;
                            }
                        }
                    }

                    // refreshCount runs after each count update so the activity shows the new
                    // value.
                    if(obj.has("my_questions_count")) {
                        drawerActivity.myQuestionCount = obj.getInt("my_questions_count");
                        drawerActivity.refreshCount();
                    }

                    if(obj.has("my_solutions_count")) {
                        drawerActivity.mySolutionCount = obj.getInt("my_solutions_count");
                        drawerActivity.refreshCount();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a request like the list request, adding the action and solution_id. The reply comes
     * back to onTaskDone through the same callback.
     */
    private void upvoteSolution(int solutionId) {
        SharedPreferences pref = drawerActivity.getSharedPreferences("user",
                Context.MODE_PRIVATE);
        String token = pref.getString("token", "");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "upvote_solution");
        params.put("solution_id", String.valueOf(solutionId));

        MCrypt mCrypt = new MCrypt();
        try {
            params.put("token", new String(mCrypt.decrypt(token)).trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        drawerActivity.apiRequest(params, this);
    }

    /**
     * Backed by the list passed in; getCount and getItem read that list directly.
     */
    public class SolutionAdapter extends ArrayAdapter {
        private LayoutInflater inflater=null;
        private ArrayList<SolutionItem> solutions;

        public SolutionAdapter( LayoutInflater viewInflater, int resource, ArrayList<SolutionItem> solutions) {
            super(viewInflater.getContext(), resource, solutions);
            inflater = viewInflater;
            this.solutions = solutions;
        }

        public int getCount() {
            return solutions.size();
        }

        public SolutionItem getItem(int position) {
            return solutions.get(position);
        }

        /**
         * The row id is the server's solution id, so onItemClick's id argument equals solutionId.
         */
        public long getItemId(int position) {
            return solutions.get(position).solutionId;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final View rowView;
            // A new row is inflated on every call.
            rowView = inflater.inflate(R.layout.my_solution_list_item, null);
            final TextView username = (TextView) rowView.findViewById(R.id.solution_username);
            final TextView solutionText = (TextView) rowView.findViewById(R.id.solution_text);
            final TextView upvotedCount = (TextView) rowView.findViewById(R.id.upvoted_count);
            final TextView commentCount = (TextView) rowView.findViewById(R.id.commen_count);
            final TextView upvotedText = (TextView) rowView.findViewById(R.id.upvoted_text);
            final ImageView commentImage = (ImageView) rowView.findViewById(R.id.commen_image);

                // The row shows the question's author and question text; the solution text is only
                // passed on to SolutionActivity.
                username.setText(getItem(position).questionUsername);
                solutionText.setText(getItem(position).question);
                upvotedCount.setText(String.valueOf(getItem(position).upvoteCount));
                commentCount.setText(String.valueOf(getItem(position).commentCount));

                // Only rows that can still be upvoted get a green label and a listener; other rows
                // keep the layout's default label.
                if(getItem(position).canUpvote) {
                    upvotedText.setText("UPVOTE : ");
                    upvotedText.setTextColor(getResources().getColor(R.color.qna_green));
                    upvotedText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ListView list = (ListView) fragmentView.findViewById(R.id.items_list);
                            // The position is asked of the ListView at click time. It is
                            // INVALID_POSITION when the view is no longer in the list, and then
                            // the click is ignored.
                            int clickPosition = list.getPositionForView(view);
                            if (clickPosition != ListView.INVALID_POSITION) {
                                try {
                                    // These must be assigned before upvoteSolution, because
                                    // onTaskDone reads them when the reply arrives. A second click
                                    // before that reply overwrites them, so the reply updates the
                                    // row clicked last.
                                    currentUpvoteCount = upvotedCount;
                                    currentUpvoteText = upvotedText;
                                    currentSolution = solutions.get(clickPosition);
                                    // Any exception thrown here is caught and dropped, and no
                                    // request is sent.
                                    upvoteSolution(solutions.get(clickPosition).solutionId);
                                } catch (Exception e) {

                                }
                            }
                        }
                    });
                }

                // A row with new comments gets the active comment icon.
                if(getItem(position).newComments) {
                    commentImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.image_comment_active));
                }

            return rowView;
        }
    }

    /**
     * Plain holder filled from one JSON entry; onTaskDone later changes canUpvote and upvoteCount
     * in place.
     */
    private class SolutionItem {
        public String solution;
        public int solutionId;
        public int upvoteCount;
        public int commentCount;
        public boolean canUpvote;
        public String username;
        String question;
        String questionUsername;
        public boolean newComments;

        private SolutionItem(String solutionText, int id, int upvotes, int comments, boolean upvotable, String userName,
                             String questionText, String questionUser, boolean newComment) {
            solution = solutionText;
            solutionId = id;
            upvoteCount = upvotes;
            commentCount = comments;
            canUpvote = upvotable;
            username = userName;
            question = questionText;
            questionUsername = questionUser;
            newComments = newComment;
        }
    }
}
