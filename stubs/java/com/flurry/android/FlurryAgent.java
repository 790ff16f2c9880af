// Stand-in for the Flurry analytics SDK, which no registry serves: sessions are started and ended
// through FlurryAgentRunnable, and sessions and events are logged (android.util.Log, tag
// FlurryAgent) instead of being sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static final FlurryAgent agent = new FlurryAgent();

	/** Whether the agent was initialized. */
	boolean w;
	private String apiKey;
	private int openSessions;

	public static void onStartSession(Context context, String apiKey) {
		agent.apiKey = apiKey;
		new FlurryAgentRunnable(agent, context, true).run();
	}

	public static void onEndSession(Context context) {
		new FlurryAgentRunnable(agent, context, false).run();
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "Event: " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "Event: " + eventId + " " + parameters);
	}

	/** Initializes the agent. */
	static void access$1400(FlurryAgent flurryAgent, Context context) {
		flurryAgent.w = true;
		Log.i(TAG, "Initialized for " + context.getPackageName() + " with key " + flurryAgent.apiKey);
	}

	/** Starts a session when the flag is set, ends one otherwise. */
	static void access$1700(FlurryAgent flurryAgent, Context context, boolean start) {
		synchronized (flurryAgent) {
			flurryAgent.openSessions = Math.max(0, flurryAgent.openSessions + (start ? 1 : -1));
			Log.i(TAG, (start ? "Session started: " : "Session ended: ") + context.getClass().getSimpleName()
					+ ", open sessions: " + flurryAgent.openSessions);
		}
	}
}
