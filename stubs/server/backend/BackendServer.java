// Stand-in for the app's backend, which can't be had here: a small HTTP server on a loopback port
// that takes ApiConnector's POST, decodes it with the app's own MCrypt, checks its SHA-1 and answers
// every action of the protocol in shared/JOBS.md. Users and categories come from data.json beside
// this file; questions, solutions and upvotes live in memory.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lt.galterio.questionsandsolutions.MCrypt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {

    static class Question {
        int id;
        String text, category, username;
        Set<String> upvoters = new HashSet<String>();
        boolean newSolutions;
    }

    static class Solution {
        int id;
        Question question;
        String text, username;
        Set<String> upvoters = new HashSet<String>();
    }

    private final HttpServer server;
    private final JSONArray categories;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final List<Question> questions = new ArrayList<Question>();
    private final List<Solution> solutions = new ArrayList<Solution>();

    /** Serves at http://127.0.0.1:port/cms/connector until stop(). */
    public BackendServer(int port) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/backend/data.json")), StandardCharsets.UTF_8));
        categories = data.getJSONArray("categories");
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            passwords.put(users.getJSONObject(i).getString("username"), users.getJSONObject(i).getString("password"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cms/connector", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
            answer = answer(form.get("action"), decode(form.get("data"))).toString();
        } catch (Exception e) {
            answer = "{\"error\":2,\"errors\":{\"request\":[\"Bad request.\"]}}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Base64 of the hex of MCrypt("SHA1?query") back to the query's parameters. */
    private Map<String, String> decode(String data) throws Exception {
        String hex = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
        String text = new String(new MCrypt().decrypt(hex), StandardCharsets.UTF_8).trim();
        int mark = text.indexOf('?');
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.substring(mark + 1).getBytes(StandardCharsets.UTF_8));
        StringBuilder sha1 = new StringBuilder();
        for (byte b : digest) {
            sha1.append(String.format("%02X", b & 0xFF));
        }
        if (mark < 0 || !sha1.toString().equals(text.substring(0, mark))) {
            throw new IllegalArgumentException("SHA-1 does not match");
        }
        return parse(text.substring(mark + 1), false);
    }

    private static Map<String, String> parse(String query, boolean urlEncoded) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                params.put(pair.substring(0, eq), urlEncoded ? URLDecoder.decode(value, "UTF-8") : value);
            }
        }
        return params;
    }

    private JSONObject answer(String action, Map<String, String> p) throws JSONException {
        if ("login".equals(action)) {
            String username = p.get("username");
            if (username == null || !passwords.containsKey(username) || !passwords.get(username).equals(p.get("password"))) {
                return failure("password", "Wrong username or password.");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, username);
            return success().put("token", token);
        }
        String user = tokens.get(p.get("token"));
        if (user == null) {
            return failure("token", "Session expired please logout.");
        }
        if ("get_categories".equals(action)) {
            return success().put("categories", categories);
        }
        if ("get_question_list".equals(action)) {
            String category = p.get("category");
            List<Question> chosen = new ArrayList<Question>();
            for (Question q : questions) {
                if ("TRENDING".equals(category) || q.category.equals(category)) {
                    chosen.add(0, q);
                }
            }
            if ("TRENDING".equals(category)) {
                chosen.sort((a, b) -> b.upvoters.size() - a.upvoters.size());
            }
            JSONArray list = new JSONArray();
            for (Question q : chosen) {
                Solution top = null;
                for (Solution s : solutionsOf(q)) {
                    if (top == null || s.upvoters.size() > top.upvoters.size()) {
                        top = s;
                    }
                }
                list.put(new JSONObject().put("id", q.id).put("question", q.text)
                        .put("solution", top == null ? "" : top.text).put("upvotes", q.upvoters.size())
                        .put("solution_count", solutionsOf(q).size()).put("can_upvote", canUpvote(q.username, q.upvoters, user))
                        .put("can_write_solution", canWriteSolution(q, user)).put("username", q.username));
            }
            return counts(success().put("questions", list), user);
        }
        if ("upvote_question".equals(action)) {
            Question q = question(p.get("question_id"));
            if (q == null || !canUpvote(q.username, q.upvoters, user)) {
                return failure("question_id", "You can not upvote this question.");
            }
            q.upvoters.add(user);
            return success().put("success", true).put("upvote_count", q.upvoters.size());
        }
        if ("get_question_solutions".equals(action)) {
            Question q = question(p.get("question_id"));
            if (q == null) {
                return failure("question_id", "No such question.");
            }
            if (q.username.equals(user)) {
                q.newSolutions = false;
            }
            JSONArray list = new JSONArray();
            for (Solution s : solutionsOf(q)) {
                list.put(new JSONObject().put("id", s.id).put("solution", s.text).put("upvotes", s.upvoters.size())
                        .put("comment_count", 0).put("can_upvote", canUpvote(s.username, s.upvoters, user))
                        .put("username", s.username));
            }
            return success().put("solutions", list);
        }
        if ("upvote_solution".equals(action)) {
            for (Solution s : solutions) {
                if (String.valueOf(s.id).equals(p.get("solution_id")) && canUpvote(s.username, s.upvoters, user)) {
                    s.upvoters.add(user);
                    return success().put("success", true).put("upvote_count", s.upvoters.size());
                }
            }
            return failure("solution_id", "You can not upvote this solution.");
        }
        if ("write_solution".equals(action)) {
            Question q = question(p.get("question_id"));
            String text = p.containsKey("solution") ? p.get("solution").trim() : "";
            if (text.length() == 0) {
                return failure("solution", "Your solution should not be empty!");
            }
            if (q == null || !canWriteSolution(q, user)) {
                return failure("question_id", "You can not write a solution for this question.");
            }
            Solution s = new Solution();
            s.id = solutions.size() + 1;
            s.question = q;
            s.text = text;
            s.username = user;
            solutions.add(s);
            q.newSolutions = true;
            return success().put("success", true).put("my_solutions_count", mySolutionCount(user));
        }
        if ("get_my_question_list".equals(action)) {
            JSONArray list = new JSONArray();
            for (Question q : questions) {
                if (q.username.equals(user)) {
                    list.put(new JSONObject().put("id", q.id).put("question", q.text)
                            .put("solution_count", solutionsOf(q).size()).put("can_write_solution", canWriteSolution(q, user))
                            .put("username", q.username).put("new_solutions", q.newSolutions));
                }
            }
            return counts(success().put("questions", list), user);
        }
        if ("get_my_solutions_list".equals(action)) {
            JSONArray list = new JSONArray();
            for (Solution s : solutions) {
                if (s.username.equals(user)) {
                    list.put(new JSONObject().put("id", s.id).put("solution", s.text).put("upvotes", s.upvoters.size())
                            .put("comment_count", 0).put("can_upvote", canUpvote(s.username, s.upvoters, user))
                            .put("username", s.username).put("question", s.question.text)
                            .put("question_username", s.question.username).put("new_comments", false));
                }
            }
            return counts(success().put("solutions", list), user);
        }
        if ("search_questions".equals(action)) {
            String text = String.valueOf(p.get("search_text")).toLowerCase();
            JSONArray list = new JSONArray();
            for (Question q : questions) {
                if (q.text.toLowerCase().contains(text) && (!p.containsKey("category") || q.category.equals(p.get("category")))) {
                    list.put(new JSONObject().put("id", q.id).put("question", q.text)
                            .put("username", new JSONObject().put("username", q.username)));
                }
            }
            return success().put("found_questions", list);
        }
        if ("save_question".equals(action)) {
            String text = p.containsKey("question") ? p.get("question").trim() : "";
            if (text.length() == 0) {
                return failure("question", "Your question should not be empty!");
            }
            if (!isRootCategory(p.get("category"))) {
                return failure("category", "Choose a category for your question!");
            }
            Question q = new Question();
            q.id = questions.size() + 1;
            q.text = text;
            q.category = p.get("category");
            q.username = user;
            questions.add(q);
            return success().put("success", true).put("question_id", q.id).put("my_questions_count", myQuestionCount(user));
        }
        return failure("action", "Unknown action.");
    }

    private static boolean canUpvote(String owner, Set<String> upvoters, String user) {
        return !owner.equals(user) && !upvoters.contains(user);
    }

    private boolean canWriteSolution(Question q, String user) {
        for (Solution s : solutionsOf(q)) {
            if (s.username.equals(user)) {
                return false;
            }
        }
        return !q.username.equals(user);
    }

    private boolean isRootCategory(String name) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            if (category.getString("name").equals(name) && category.getInt("parent_id") == 0 && !"TRENDING".equals(name)) {
                return true;
            }
        }
        return false;
    }

    private Question question(String id) {
        for (Question q : questions) {
            if (String.valueOf(q.id).equals(id)) {
                return q;
            }
        }
        return null;
    }

    private List<Solution> solutionsOf(Question q) {
        List<Solution> list = new ArrayList<Solution>();
        for (Solution s : solutions) {
            if (s.question == q) {
                list.add(s);
            }
        }
        return list;
    }

    private int myQuestionCount(String user) {
        int count = 0;
        for (Question q : questions) {
            count += q.username.equals(user) ? 1 : 0;
        }
        return count;
    }

    private int mySolutionCount(String user) {
        int count = 0;
        for (Solution s : solutions) {
            count += s.username.equals(user) ? 1 : 0;
        }
        return count;
    }

    private JSONObject counts(JSONObject answer, String user) throws JSONException {
        return answer.put("my_questions_count", myQuestionCount(user)).put("my_solutions_count", mySolutionCount(user));
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("error", 0);
    }

    private static JSONObject failure(String field, String message) throws JSONException {
        return new JSONObject().put("error", 1).put("errors", new JSONObject().put(field, new JSONArray().put(message)));
    }
}
