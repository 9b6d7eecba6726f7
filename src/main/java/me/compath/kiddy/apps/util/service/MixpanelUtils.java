/*
 * Sends analytics events and profile properties to Mixpanel through one MixpanelAPI instance,
 * which is fetched lazily from KiddyApplication and cached in a static field. identify and people
 * act only when preferences report a logged-in user, and people also requires the given user's id
 * to match the stored one. flush pushes queued events out immediately.
 */
package me.compath.kiddy.apps.util.service;

import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Map;

import me.compath.kiddy.apps.KiddyApplication;
import me.compath.kiddy.apps.model.User;
import me.compath.kiddy.apps.util.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelUtils {
	private static final String TAG = MixpanelUtils.class
			.getCanonicalName();

	private static MixpanelAPI mixpanel;

	public static void track(String event) {
		mixpanel().track(event, null);
	}

	public static void track(String event,
			Map<String, Object> properties) {
		JSONObject json = new JSONObject(properties);
		mixpanel().track(event, json);
	}

	public static void error(String event, String errorDesc) {
		JSONObject json = new JSONObject();
		try {
			// If put fails, the event is still tracked, just without the Error property.
			json.put("Error", errorDesc);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		mixpanel().track(event, json);
	}

	public static void action() {
		mixpanel().track("Active Action", null);
	}

	public static void flush() {
		mixpanel().flush();
	}

	public static void identify() {
		if (PreferenceUtils.isLogined()) {
			mixpanel().identify(String.valueOf(PreferenceUtils.getUserId()));
		}
	}

	public static void people(User user) {
		if (user != null && PreferenceUtils.isLogined()
				&& PreferenceUtils.getUserId() == user.getId()) {
			mixpanel().getPeople().identify(String.valueOf(user.getId()));
			mixpanel().getPeople().set("user_id", user.getId());
			mixpanel().getPeople().set("family_id", user.getFamilyId());
			// Requires a non-null creation date. The value is sent in Unix seconds, so 1500 ms
			// since the epoch becomes 1.
			mixpanel().getPeople()
					.set("created_at",
							user.getCreatedAt().getTimeInMillis() / 1000);
		}
	}

	/**
	 * The instance is cached only once it is non-null; a null result from getMixpanel is fetched
	 * again on the next call.
	 */
	private static MixpanelAPI mixpanel() {
		if (mixpanel == null) {
			mixpanel = KiddyApplication.getMixpanel();
		}

		return mixpanel;
	}
}
