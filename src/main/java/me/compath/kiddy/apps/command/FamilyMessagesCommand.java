/*
 * Posts a new family message or deletes an existing one, building both URLs from the message's
 * family id, so that id must be set on the object before either call. FamilyMessageCallback
 * decodes a successful response into one FamilyMessage.
 */
package me.compath.kiddy.apps.command;

import java.util.HashMap;
import java.util.Map;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.constant.Constant;
import me.compath.kiddy.apps.model.FamilyMessage;

import org.apache.commons.lang3.Validate;

/**
 * FamilyMessagesCommand
 */
public class FamilyMessagesCommand extends Command {
    private final static String TAG = FamilyMessagesCommand.class.getCanonicalName();
    private static FamilyMessagesCommand sInstance = new FamilyMessagesCommand();
    public static FamilyMessagesCommand getInstance() { return sInstance; }
    private KiddyApplication application = KiddyApplication.getApp();

    // コンストラクタ
    private FamilyMessagesCommand() {}

    public void create(FamilyMessage familyMessage, CommandCallback callback) {
        Validate.notNull(familyMessage);
        Map<String, Object> params = new HashMap<>();
        // Only the content goes in the body; the family id travels in the path.
        params.put("content", familyMessage.getContent());
        String url = Constant.API_ENDPOINT + "/families/" + familyMessage.getFamilyId() + "/message";
        post(application, callback, url, params);
    }

    public void delete(FamilyMessage familyMessage, CommandCallback callback) {
        Validate.notNull(familyMessage);
        // Both ids go into the path, e.g. family 5 and message 9 give "/families/5/message/9".
        String url = Constant.API_ENDPOINT + "/families/" + familyMessage.getFamilyId() + "/message/" + familyMessage.getId();
        delete(application, callback, url);
    }

    /**
     * Callback クラス
     */
    public static abstract class FamilyMessageCallback implements CommandCallback {
        @Override
        public void success(CommandResponse response) {
            FamilyMessage familyMessage = response.getResponse(FamilyMessage.class);
            success(familyMessage);
        }

        public abstract void success(FamilyMessage familyMessage);
    }
}
