/*
 * Runs the account sync in the background through JobScheduler, as a persisted periodic job every
 * 15 minutes or a one-off job about a second after a request, both needing any network and both
 * skipped while no token is stored. onStartJob runs one sync at a time on a worker thread: it
 * flushes MiraMorningEngine, fetches bootstrap data with the token as bearer and session header,
 * and hands a 200 body to ReminderEngine.sync. The running, stopped, activeJob and connection
 * fields are shared between the job callbacks and that thread, and onStopJob uses them to cut off
 * a run in progress.
 */
package ru.norletia.preview;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class SyncJob extends JobService {
    private boolean running;
    private volatile boolean stopped;
    private int activeJob;
    private volatile HttpsURLConnection connection;

    /**
     * Both job kinds share this component and network constraint; only the id and timing differ.
     */
    private static JobInfo.Builder builder(Context context, int id) {
        return new JobInfo.Builder(id, new ComponentName(context, SyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    }

    public static void ensure(Context context) {
        if (SecureStore.get(context, "token").isEmpty()) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Scheduling only when nothing is pending keeps repeated calls from restarting the
        // 15-minute period.
        if (scheduler.getPendingJob(7001) == null) scheduler.schedule(builder(context, 7001)
                .setPeriodic(15 * 60_000L).setPersisted(true).build());
    }

    public static void request(Context context) {
        if (SecureStore.get(context, "token").isEmpty()) return;
        context.getSystemService(JobScheduler.class).schedule(builder(context, 7002)
                .setMinimumLatency(1_000L).build());
    }

    public static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(7001);
        context.getSystemService(JobScheduler.class).cancel(7002);
    }

    /**
     * A null stream gives "", which JSONObject rejects, so a 401 with no error body ends in the
     * catch and is retried.
     */
    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream stream = input) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // The check runs after each write, so the stream can pass the limit by up to one
                // 4096-byte buffer before this throws.
                if (output.size() > 1_000_000) throw new IOException("Response too large");
            }
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    @Override
    public synchronized boolean onStartJob(JobParameters parameters) {
        // Returning false reports no pending work, so a job that arrives while another sync is
        // running is dropped, not queued.
        if (running) return false;
        running = true;
        // Remembered so onStopJob ignores stop calls for a job this instance did not start.
        activeJob = parameters.getJobId();
        stopped = false;
        new Thread(() -> {
            String token = SecureStore.get(SyncJob.this, "token");
            boolean reschedule = false;
            try {
                if (token.isEmpty()) return;
                MiraMorningEngine.flush(SyncJob.this, token);
                connection = (HttpsURLConnection) new URL("https://app-service.example/booking/app-api.php?route="
                        + "mvp%2Fbootstrap&clientCatalog=5&mira=1&miraDevice="
                        + MiraMorningEngine.device(SyncJob.this)
                        + "&timezone=" + URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8"))
                        .openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("X-BM-Session", token);
                int status = connection.getResponseCode();
                // The token is read again after the request; if the account changed meanwhile, the
                // answer belongs to the old session and is dropped without retry.
                if (!token.equals(SecureStore.get(SyncJob.this, "token"))) {
                    reschedule = false;
                } else if (status == 401) {
                    // Only a 401 whose body reason is session_missing is retried; any other 401
                    // clears reminders.
                    reschedule = "session_missing".equals(
                            new JSONObject(read(connection.getErrorStream())).optString("reason"));
                    if (!reschedule && token.equals(SecureStore.get(SyncJob.this, "token")))
                        ReminderEngine.clear(SyncJob.this);
                } else if (status != 200) reschedule = true;
                else {
                    String payload = read(connection.getInputStream());
                    // The payload is discarded if the job was stopped or the token changed while
                    // the body was being read.
                    if (!stopped && token.equals(SecureStore.get(SyncJob.this, "token")))
                        ReminderEngine.sync(SyncJob.this, payload);
                    reschedule = false;
                }
            } catch (Exception error) {
                // Timeouts, network errors, the size limit and unparsable JSON all end here and
                // ask for a retry.
                reschedule = true;
            } finally {
                if (connection != null) connection.disconnect();
                // When stopped, jobFinished is skipped because onStopJob has already returned true
                // and the system handles the retry.
                synchronized (SyncJob.this) {
                    running = false;
                    if (!stopped) jobFinished(parameters, reschedule);
                }
            }
        }, "account-sync").start();
        return true;
    }

    @Override
    public synchronized boolean onStopJob(JobParameters parameters) {
        if (parameters.getJobId() != activeJob) return false;
        stopped = true;
        // Disconnecting from here makes the worker's blocking request or read throw, so the run
        // ends through the catch.
        if (connection != null) connection.disconnect();
        return true;
    }
}
