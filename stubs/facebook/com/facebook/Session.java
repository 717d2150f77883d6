/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that the
 * app calls. The device's Facebook account comes from the system properties facebook.id,
 * facebook.name and facebook.email; with no facebook.id, opening a session fails.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;
		List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private String accessToken;
	private StatusCallback callback;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public void openForPublish(OpenRequest request) {
		openForRead(request);
	}

	/** Signs in with the device's account; the callback hears of it on the main thread. */
	public void openForRead(OpenRequest request) {
		callback = request.callback;
		if (System.getProperty("facebook.id") == null) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			notifyCallback(new FacebookException("No Facebook account on this device"));
			return;
		}
		permissions.addAll(request.permissions);
		accessToken = "token-" + UUID.randomUUID();
		state = SessionState.OPENED;
		notifyCallback(null);
	}

	/** Granted as a user tapping Allow would: the callback runs again with the new permissions. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		state = SessionState.OPENED_TOKEN_UPDATED;
		notifyCallback(null);
	}

	private void notifyCallback(final Exception exception) {
		if (callback == null) {
			return;
		}
		final SessionState now = state;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.call(Session.this, now, exception);
			}
		});
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
		permissions.clear();
	}

	/** The stand-in opens no login dialog, so there is no result for it to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
