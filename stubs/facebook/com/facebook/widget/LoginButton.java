/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that the
 * app calls. The device's Facebook account comes from the system properties facebook.id,
 * facebook.name and facebook.email; with no facebook.id, opening a session fails.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.List;

/** A button that opens a session with the read permissions, or closes the open one. */
public class LoginButton extends Button {

	public interface OnErrorListener {
		void onError(FacebookException error);
	}

	private OnErrorListener onErrorListener;
	private List<String> readPermissions = new ArrayList<String>();
	private Session.StatusCallback statusCallback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session active = Session.getActiveSession();
				if (active != null && active.isOpened()) {
					active.closeAndClearTokenInformation();
					return;
				}
				Session session = new Session(getContext());
				Session.setActiveSession(session);
				session.openForRead(new Session.OpenRequest((Activity) getContext())
						.setCallback(new Session.StatusCallback() {
							@Override
							public void call(Session s, SessionState state, Exception exception) {
								if (exception instanceof FacebookException && onErrorListener != null) {
									onErrorListener.onError((FacebookException) exception);
								}
								if (statusCallback != null) {
									statusCallback.call(s, state, exception);
								}
							}
						}).setPermissions(readPermissions));
			}
		});
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = new ArrayList<String>(permissions);
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		statusCallback = callback;
	}
}
