/*
 * Sets up one family with two members on the test server and offers helpers that call the HTTP API
 * directly, as a member on another phone would. The constructor creates both users and names the
 * first user's family. It then issues a token for each user and has the second user join with the
 * family's invitation code. api sends the form as multipart when a photo is given and URL-encoded
 * otherwise. It fails the test unless the reply's meta code is 200, then returns the reply's
 * response element.
 */
package me.compath.kiddy.jobs;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import me.compath.kiddy.AppTestCase;
import me.compath.kiddy.apps.constant.Constant;

import stubs.api.ApiState;

/**
 * A diary "Tanaka" on the stand-in server with two members: Alice (admin) and Bob (can_post,
 * joined with the invitation code), each with a token for acting on their own phone.
 */
class FamilyFixture {

    /**
     * Shared by all fixtures in the run. Each construction takes the next number and adds it to
     * both e-mail names, so fixtures built one after another get fresh accounts.
     */
    private static int sCount;

    final ApiState.User alice;
    final ApiState.User bob;
    final String aliceToken;
    final String bobToken;
    final long familyId;

    FamilyFixture() throws IOException {
        int n = ++sCount;
        ApiState server = AppTestCase.server();
        alice = server.createUser("alice" + n + "@family.test", "secret1", "Alice");
        bob = server.createUser("bob" + n + "@family.test", "secret1", "Bob");
        familyId = alice.family_id;
        server.family(familyId).display_name = "Tanaka";
        aliceToken = server.newToken(alice.id);
        bobToken = server.newToken(bob.id);
        // The join goes through api, so a refused join fails the constructor itself.
        api("POST", "/families/" + familyId + "/join", bobToken, null,
                "invitation_code", server.family(familyId).invitation_code);
    }

    /**
     * Returns the id of the new message, read from the response object.
     */
    static long postMessage(long familyId, String token, String content) throws IOException {
        return api("POST", "/families/" + familyId + "/message", token, null, "content", content)
                .getAsJsonObject().get("id").getAsLong();
    }

    /** What a member does on another phone: a request to the server with their token (must succeed). */
    static JsonElement api(String method, String path, String token, byte[] photo, String... form)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Constant.API_ENDPOINT + path).openConnection();
        c.setRequestMethod(method);
        // Sends the token in the Authorization header as Token token="…".
        c.setRequestProperty("Authorization", "Token token=\"" + token + "\"");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (photo != null) {
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xxBOUNDARYxx");
            // form holds name and value pairs in turn. An odd length throws at form[i + 1].
            for (int i = 0; i < form.length; i += 2) {
                body.write(("--xxBOUNDARYxx\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"\r\n\r\n"
                        + form[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The photo part always comes after the text fields, under the name photo with the
            // file name p.jpg.
            body.write(("--xxBOUNDARYxx\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(photo);
            // The closing boundary ends with two dashes, which ends the multipart body.
            body.write("\r\n--xxBOUNDARYxx--\r\n".getBytes(StandardCharsets.UTF_8));
        } else {
            for (int i = 0; i < form.length; i += 2) {
                // Only values are encoded. For example, content and "a b" give content=a+b, and
                // each later pair is joined with &.
                body.write(((i == 0 ? "" : "&") + form[i] + "=" + URLEncoder.encode(form[i + 1], "UTF-8"))
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        // Output is turned on only when there is a body, so a DELETE with no form sends none.
        if (body.size() > 0) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                body.writeTo(out);
            }
        }
        // For codes of 400 and above, getInputStream would throw. Reading the error stream lets
        // the JSON be parsed, so the assertion below reports the server's code instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        JsonElement reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        // The code in the JSON meta must be 200, whatever HTTP status came back.
        assertEquals(200, reply.getAsJsonObject().getAsJsonObject("meta").get("code").getAsInt());
        return reply.getAsJsonObject().get("response");
    }

    /** A small photo as a camera would save it. */
    static byte[] jpeg() {
        // A 40 by 30 bitmap filled with one color and compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
