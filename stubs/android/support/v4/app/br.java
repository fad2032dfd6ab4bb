/*
 * Stand-in for the support library's notification builder as this app's build names it (android.support.v4.app.br).
 * It hands on to the platform Notification.Builder; only the members the app calls are here.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class br {
	private final Notification.Builder builder;
	/** The content intent, applied when the notification is built. */
	public PendingIntent d;

	public br(Context context) {
		builder = new Notification.Builder(context);
	}

	/** Small icon. */
	public final br a(int icon) {
		builder.setSmallIcon(icon);
		return this;
	}

	/** Title. */
	public final br a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	/** Alert only once, so progress updates stay quiet. */
	public final br a() {
		builder.setOnlyAlertOnce(true);
		return this;
	}

	/** Text. */
	public final br b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	/** Progress. */
	public final br a(int max, int progress, boolean indeterminate) {
		builder.setProgress(max, progress, indeterminate);
		return this;
	}

	/** Sets or clears a Notification flag; only FLAG_ONGOING_EVENT is used. */
	public final br a(int flag, boolean on) {
		if (flag == Notification.FLAG_ONGOING_EVENT) builder.setOngoing(on);
		return this;
	}

	/** Builds the notification. */
	public final Notification b() {
		builder.setContentIntent(d);
		return builder.build();
	}
}
