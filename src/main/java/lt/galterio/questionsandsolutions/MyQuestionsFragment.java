/*
 * Shows the signed-in user's own questions in a list. onCreateView needs a DrawerActivity host: it
 * hides the activity's search bar, then, if the network is up and the user is logged in, decrypts
 * the stored token and asks DrawerActivity.apiRequest for "get_my_question_list", passing this
 * fragment as the FragmentCallback. onTaskDone reads the activity's last errors and response,
 * parses the JSON into QuestionItems and binds them through QuestionAdapter. Tapping a row opens
 * QuestionViewActivity, and the "write solution" link opens WriteSolutionActivity. Question and
 * solution counts from the same response are pushed to the activity's bottom bar.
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

public class MyQuestionsFragment extends Fragment implements FragmentCallback {
	private DrawerActivity drawerActivity;
	View fragmentView;
	LayoutInflater lInflater;
	/**
	 * Rebuilt on each response, so the list never mixes old and new results.
	 */
	ArrayList<QuestionItem> allQuestions;
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.list_layout, container, false);
		lInflater = inflater;
		// The cast fails for any other host; onTaskDone relies on this field, so onCreateView has
		// to run first.
		drawerActivity = (DrawerActivity)getActivity();
		drawerActivity.getSupportActionBar().setTitle("Your questions");
		LinearLayout searchLayout = (LinearLayout) drawerActivity.findViewById(R.id.search);
		searchLayout.setVisibility(View.GONE);
		if (drawerActivity.isNetworkAvailable()) {
			// When logged out, no request is made and the list stays empty.
			if (drawerActivity.loggedIn) {
				// Initiate API call to fetch all questions from my profile and prepare them
				SharedPreferences pref = drawerActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
				String storedToken = pref.getString("token", "");
				HashMap<String, String> apiParams = new HashMap<String, String>();
				apiParams.put("action", "get_my_question_list");
				MCrypt mCrypt = new MCrypt();
				try {
					// trim strips leading and trailing characters up to space, including NUL. If
					// decryption throws, the request is still sent without a "token" key.
					String token = new String(mCrypt.decrypt(storedToken)).trim();
					apiParams.put("token", token);
				} catch (Exception e) {
					e.printStackTrace();
				}
				drawerActivity.apiRequest(apiParams, this);
			}
		} else {
			drawerActivity.showAlertDialog("Connection problem. Verify that WiFi is turned on."); // If network issues exist
		}
		return fragmentView;
	}

	@Override
	public void onTaskDone() {
		String errors = drawerActivity.getApiErrors();
		// With transport errors, an alert is shown and the response is not parsed.
		if (errors.length() > 0) {
			drawerActivity.showAlertDialog(errors);
		} else {
			JSONObject jResult;
			try {
				jResult = new JSONObject(drawerActivity.getLastApiResponse());
				// first check if return is error free
				Integer err = jResult.getInt("error");
				allQuestions = new ArrayList<QuestionItem>();
				if (err <= 0) {
					// In case everything is good
					if (jResult.has("questions")) {
						QuestionItem  qi = null;
						JSONArray aQuests = jResult.getJSONArray("questions");
						for (int i = 0; i < aQuests.length(); i++) {
							JSONObject jqi = aQuests.getJSONObject(i);
							// Any element missing one of these keys aborts the loop, so no rows
							// are bound and the counts are not updated.
							qi = new QuestionItem(jqi.getString("question"), jqi.getInt("id"), jqi.getInt("solution_count"), jqi.getBoolean("can_write_solution"), jqi.getString("username"), jqi.getBoolean("new_solutions"));
							allQuestions.add(qi);
						}
						// Prepare listview
						ListView list = (ListView) fragmentView.findViewById(R.id.items_list);
						// getView is overridden, so the resource id given to the superclass is
						// never used to build rows.
						final QuestionAdapter adapter = new QuestionAdapter(lInflater, R.id.items_list, allQuestions);
						list.setAdapter(adapter);
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
								Intent myIntent = new Intent(drawerActivity, QuestionViewActivity.class);
								myIntent.putExtra("question",adapter.getItem(position).question);
								myIntent.putExtra("username",adapter.getItem(position).username);
								myIntent.putExtra("questionId", adapter.getItem(position).questionId);
								myIntent.putExtra("canWriteSolution", adapter.getItem(position).canWriteSolution);
								startActivity(myIntent);
							}
						});
					}

					if (jResult.has("my_questions_count")) {
						// Update question count for bottom bar
						drawerActivity.myQuestionCount = jResult.getInt("my_questions_count");
						// refreshCount runs after each count that is present, so a response
						// carrying both counts refreshes twice.
						drawerActivity.refreshCount();
					}

					if (jResult.has("my_solutions_count")) {
						// Update solution count for bottom bar
						drawerActivity.mySolutionCount = jResult.getInt("my_solutions_count");
						drawerActivity.refreshCount();
					}


				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads straight from its own list for count, items and ids instead of relying on
	 * ArrayAdapter's internal storage.
	 */
	public class QuestionAdapter extends ArrayAdapter {

		private LayoutInflater inflater;
		private ArrayList<QuestionItem> questions;
		public QuestionAdapter(LayoutInflater inflater,int viewResourceId, ArrayList<QuestionItem>   questions) {
			super(inflater.getContext(),viewResourceId,questions);
			this.inflater=inflater;
			this.questions = questions;
		}
		public int getCount(){
			return questions.size();
		}
		public QuestionItem getItem(int i) {
			return questions.get(i);
		}
		public long getItemId(int i) {
			// Uses the server question id as the row id.
			return questions.get(i).questionId;
		}
		/**
		 * Inflates a fresh row on every call and ignores convertView, so rows are never recycled.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// get the current item be displayed
			View retval = inflater.inflate(R.layout.question_list_item, null);
			// get the views of the row
			TextView textViewQuestion = (TextView) retval.findViewById(R.id.question);
			TextView textViewSolutionUpvoted = (TextView) retval.findViewById(R.id.solution);
			TextView upvoteCount = (TextView) retval.findViewById(R.id.upvoted_count);
			TextView solutionCount = (TextView) retval.findViewById(R.id.commen_count);
			TextView writeSolution = (TextView) retval.findViewById(R.id.write_solution);
			TextView textViewBest = (TextView) retval.findViewById(R.id.upvoted_text);
			ImageView commentImage = (ImageView) retval.findViewById(R.id.commen_image);
			textViewQuestion.setText(getItem(position).question);
			solutionCount.setText(String.valueOf(getItem(position).solutionCount));
			// In this list, upvote count, best label and upvoted solution text are always hidden.
			upvoteCount.setVisibility(View.GONE);
			textViewBest.setVisibility(View.INVISIBLE);
			textViewSolutionUpvoted.setVisibility(View.GONE);
			// The click listener is attached only when writing is allowed; other rows keep an
			// inert, greyed link.
			if (getItem(position).canWriteSolution) {
				writeSolution.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Get listview object
						ListView lv = (ListView) fragmentView.findViewById(R.id.items_list);
						// find the position of the view from the ListView
						int position = lv.getPositionForView(v);
						// check if position not found
						if (position != ListView.INVALID_POSITION) {
							// call a intent here
							Intent myIntent = new Intent(drawerActivity, WriteSolutionActivity.class);
							myIntent.putExtra("questionId", questions.get(position).questionId);
							startActivity(myIntent);
						}
					}
				});
			} else {
				// writing a solution is not allowed, grey out the link
				writeSolution.setTextColor(getResources().getColor(R.color.qna_grey));
			}
			// Rows with new solutions get the active comment icon; the rest keep the layout's
			// default image.
			if (getItem(position).newSolutions) {
				commentImage.setImageDrawable(getResources().getDrawable(R.drawable.image_comment_active));
			}
			// return the view
			return retval;
		}
	}

	/**
	 * Holds one element of the "questions" array; the adapter and both click handlers read its
	 * fields.
	 */
	private class QuestionItem {
		public String question;
		public boolean canWriteSolution;
		public boolean newSolutions;
		public String username;
		public int solutionCount;
		public int questionId;
		private QuestionItem(String question, int questionId, int solutionCount,  boolean canWriteSolution,	String username, boolean newSolutions) {
			this.question = question;
			this.questionId = questionId;
			this.solutionCount = solutionCount;
			this.canWriteSolution = canWriteSolution;
			this.username = username;
			this.newSolutions = newSolutions;
		}
	}

}
