/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that the
 * app calls. The device's Facebook account comes from the system properties facebook.id,
 * facebook.name and facebook.email; with no facebook.id, opening a session fails.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** The signed-in user's profile, or null when the session is not open. */
	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		final GraphUser user = session != null && session.isOpened() && System.getProperty("facebook.id") != null
				? new GraphUser(System.getProperty("facebook.id"), System.getProperty("facebook.name", ""),
						System.getProperty("facebook.email", ""))
				: null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(user, new Response());
			}
		});
	}
}
