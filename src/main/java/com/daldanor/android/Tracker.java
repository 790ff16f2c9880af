/*
 * Queues tracking events and posts them from one background thread, so callers never wait on the
 * network. The constructor restores any queue saved by an earlier run before accepting events.
 * notify adds an event and the thread started by start() takes events oldest first and sends each
 * as a form post. A failed send puts the event back and pauses for a minute before retrying.
 * shutdown interrupts the thread, which then writes the remaining queue to a private file for the
 * next run.
 */
package com.daldanor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * For internal purposes.
 */
class Tracker implements Runnable {

    public static final String FILENAME = "DaldaNor.state";

    private static class Event implements Comparable<Event>, Serializable {

        private static final long serialVersionUID = -850132999454439156L;

        /**
         * Creation time orders the queue; it is kept when a failed event is re-offered, so that
         * event stays at the head and is retried first.
         */
        private final Long created;

        private Map<String, String> data;

        private Event(Map<String, String> data) {
            this.created = System.currentTimeMillis();
            this.data = data;
        }

        public int compareTo(Event event) {
            return created.compareTo(event.created);
        }

        public String toString() {
            return "event:" + created + ", data: " + data;
        }
    }

    private final Thread thread = new Thread(this);

    /**
     * Filled by readState in the constructor, so it exists before notify; it is shared between
     * notify callers and the worker thread, and the blocking queue handles that concurrency.
     */
    private BlockingQueue<Event> events;

    private HttpClient http = new DefaultHttpClient();

    private String url;

    private static final long SLEEP_TIME = DateUtils.MINUTE_IN_MILLIS;

    private Context context;

    public Tracker(String url, Context context) {
        this.url = url;
        this.context = context;
        readState();
    }

    @SuppressWarnings("unchecked")
	private void readState() {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(FILENAME));
            // Restores the queue written by writeState; any failure, such as the file not existing
            // on first run, falls back to an empty queue.
            events = (BlockingQueue<Event>) in.readObject();
        } catch (Exception ex) {
            Utils.Log.d(ex.getMessage());
            events = new PriorityBlockingQueue<Event>();
        } finally {
            Utils.closeQuietly(in);
        }
    }

    private void writeState() {
        Utils.Log.d("writing state...");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(context.openFileOutput(FILENAME, Context.MODE_PRIVATE));
            out.writeObject(events);
            out.flush();
        } catch (Exception ex) {
            Utils.Log.e(ex);
        } finally {
            Utils.closeQuietly(out);
        }
    }

    public void start() {
        thread.start();
    }

    public void notify(Map<String, String> params) {
        Event event = new Event(params);
        Log.d(DaldaNor.class.getSimpleName(), "putting " + event);
        // A PriorityBlockingQueue is unbounded, so offer does not reject events.
        events.offer(event);
    }

    public void run() {
        try {
            while (!thread.isInterrupted()) {
                // Blocks until an event arrives; an interrupt here throws and ends the loop.
                Event event = events.take();
                Log.d(DaldaNor.class.getSimpleName(), "sending... " + event);
                if (!send(event.data)) {
                    Log.d(DaldaNor.class.getSimpleName(), "event is not sent");
                    // The event goes back with its original time, so it is the head again after
                    // the one-minute pause; an interrupt during the sleep leaves it queued and
                    // saved.
                    events.offer(event);
                    Thread.sleep(SLEEP_TIME);
                } else {
                    Log.d(DaldaNor.class.getSimpleName(), "event sent");
                }
            }
        } catch (InterruptedException inex) {
            Log.d(DaldaNor.class.getSimpleName(), "tracker interrupted");
        }
        // Reached after interruption, so unsent events are persisted and picked up by readState
        // next time.
        writeState();
    }

    private boolean send(Map<String, String> params) {
        if (Utils.isConnected(context)) {
            try {
                HttpPost post = new HttpPost(url);
                List<NameValuePair> q = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> pair : params.entrySet()) {
                    q.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // These values come from the bind link stored by DaldaNor; until then both are
                // sent as "undefined".
                q.add(new BasicNameValuePair("ic", preferences.getString(DaldaNor.DALDANOR_IC, "undefined")));
                q.add(new BasicNameValuePair("user", preferences.getString(DaldaNor.DALDANOR_USER_ID, "undefined")));
                post.setEntity(new UrlEncodedFormEntity(q, "UTF-8"));
                HttpResponse response = http.execute(post);
                // Only a 2xx status counts as sent; any other status or exception returns false
                // and the event is retried.
                return response.getStatusLine().getStatusCode() > 199 && response.getStatusLine().getStatusCode() < 300;
            } catch (Exception e) {
                Utils.Log.d(e.getMessage());
            }
        }
        return false;
    }

    public void shutdown() {
        // The worker stops at its next loop check or blocking wait, then writes the queue.
        thread.interrupt();
    }
}
