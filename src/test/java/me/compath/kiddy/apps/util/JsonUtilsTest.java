/*
 * Checks the shared Gson setup through JsonUtils. A response envelope is read into
 * CommandResponse, and its body is mapped onto User with snake_case keys and with dates given as
 * an ISO string and as epoch seconds. A Tokyo Calendar is written back as an ISO string, an error
 * object is read as a generic map, and text that is not JSON must give null.
 */
package me.compath.kiddy.apps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import me.compath.kiddy.apps.command.CommandResponse;
import me.compath.kiddy.apps.model.User;

import me.compath.kiddy.AppTestCase;

import org.junit.Test;

public class JsonUtilsTest extends AppTestCase {

    @Test
    public void readsEnvelopeAndSnakeCaseFieldsWithDatesInBothForms() {
        CommandResponse response = JsonUtils.fromJson("{\"meta\":{\"code\":200},\"response\":"
                + "{\"id\":12,\"display_name\":\"Hana\",\"created_at\":\"2016-05-10T00:00:00+09:00\","
                + "\"birthday\":1462806000}}", CommandResponse.class);
        assertTrue(response.isStatusOK());
        // reconvert turns the body back into a JSON tree, so the Calendar adapter sees created_at
        // as a string and birthday as a number.
        User user = JsonUtils.reconvert(response.getResponse(), User.class);
        assertEquals(12, user.getId());
        assertEquals("Hana", user.getDisplayName());
        // 2016-05-10T00:00:00+09:00 is 1462806000 epoch seconds: both forms read the same instant.
        assertEquals(1462806000000L, user.getCreatedAt().getTimeInMillis());
        assertEquals(1462806000000L, user.getBirthday().getTimeInMillis());
    }

    @Test
    public void writesDatesAsIsoWithOffsetAndReadsThemBack() {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        date.setTimeInMillis(1462806000000L);
        // The Tokyo zone gives the +09:00 offset and a local time of midnight for this instant.
        assertEquals("\"2016-05-10T00:00:00+09:00\"", JsonUtils.toJson(date));
        Map<String, Object> map = JsonUtils.fromJson("{\"errors\":{\"code\":\"MPRS1274E\"}}");
        assertEquals("MPRS1274E", ((Map) map.get("errors")).get("code"));
        // The parse error is logged and turned into a null result instead of an exception.
        assertNull(JsonUtils.fromJson("not json", CommandResponse.class));
    }
}
