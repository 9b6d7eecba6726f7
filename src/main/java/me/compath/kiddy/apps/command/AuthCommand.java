/*
 * Singleton that sends account requests to the accounts endpoints as POSTs: easy signup with or
 * without a family invitation, email login, and email registration. AuthCallback unpacks the
 * reply, copies the auth_token value from the response map onto the decoded User, and then passes
 * the User on.
 */
package me.compath.kiddy.apps.command;

import java.util.HashMap;
import java.util.Map;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.util.JsonUtils;

public class AuthCommand extends Command {

    private static final String TAG = AuthCommand.class.getCanonicalName();

    private static AuthCommand sInstance = new AuthCommand();

    public static AuthCommand getInstance() {
        return sInstance;
    }

    private KiddyApplication application;

    private AuthCommand() {
        application = KiddyApplication.getApp();
    }

    public void signup(CommandCallback callback) {
        String url = Constant.API_ENDPOINT + "/accounts/easy_signup";
        // Null params means this POST carries no form fields.
        post(application, callback, url, null);
    }

    /**
     * Uses the same endpoint as the other signup, adding family_id and invitation_code so the new
     * account is tied to an existing family.
     */
    public void signup(CommandCallback callback, Long familyId, String invitationCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("family_id", familyId);
        params.put("invitation_code", invitationCode);

        String url = Constant.API_ENDPOINT + "/accounts/easy_signup";
        post(application, callback, url, params);
    }

    public void login(String email, String password, CommandCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);

        String url = Constant.API_ENDPOINT + "/accounts/login";
        post(application, callback, url, params);
    }

    public void registerEmail(String email, String password, CommandCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);

        String url = Constant.API_ENDPOINT + "/accounts/register_email";
        post(application, callback, url, params);
    }

    public static abstract class AuthCallback implements CommandCallback {

        @Override
        public void success(CommandResponse response) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) response.getResponse();
            String token = (String) map.get("auth_token");
            User user = JsonUtils.reconvert(map.get("user"), User.class);
            // When the reply has no user, the token is discarded and the subclass receives null.
            if (user != null) {
                user.setAuthToken(token);
            }
            success(user);
        }

        public abstract void success(User user);
    }
}
