/*
 * Sends the typed username and password as a login request and, on a reply with no errors, stores
 * the returned token encrypted and hex encoded, then opens the main screen and closes itself.
 * ApiConnector reaches loginResponse by reflection, so its name, its public access and its single
 * ApiConnector parameter must stay as they are.
 */
package lt.galterio.questionsandsolutions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The sign-in screen. The token that login answers is stored encrypted in SharedPreferences
 * "user", key "token", and the main screen opens.
 */
public class LoginActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("action", "login");
                // Only the username is trimmed; spaces in the password are sent as typed.
                params.put("username", ((EditText) findViewById(R.id.username)).getText().toString().trim());
                params.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
                ApiConnector api = new ApiConnector(LoginActivity.this, params);
                api.obj = LoginActivity.this;
                try {
                    // If the lookup fails, only a log line records it and the request still runs.
                    api.callback = LoginActivity.this.getClass().getMethod("loginResponse", ApiConnector.class);
                } catch (NoSuchMethodException e) {
                    Log.e("error", e.toString());
                }
                api.execute();
            }
        });
    }

    public void loginResponse(ApiConnector api) throws Exception {
        String errors = DrawerActivity.errorText(api);
        // On any error the alert shows and the user stays on this screen to try again.
        if (errors.length() > 0) {
            DrawerActivity.showAlertDialog(this, errors);
        } else {
            // Throws JSONException when the reply has no "token", which the throws clause passes
            // on.
            String token = new JSONObject(api.returnedString).getString("token");
            getSharedPreferences("user", MODE_PRIVATE).edit()
                    .putString("token", MCrypt.bytesToHex(new MCrypt().encrypt(token))).commit();
            startActivity(new Intent(this, DrawerActivity.class));
            finish();
        }
    }
}
