/*
 * Reads text aloud through the system text-to-speech engine with a Russian voice, creating the
 * engine on the first speak call. Text waits in pending until initialization finishes; the
 * callback runs on the UI thread, checks the voice, then reads the latest text or shows a notice.
 * close makes any late callback a no-op.
 */
package ru.norletia.preview;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

/**
 * Speech playback through the system text-to-speech engine with a Russian voice; shows a notice
 * when that voice is unavailable.
 */
public final class SpeechOutput {
    private final MainActivity activity;
    private TextToSpeech engine;
    private boolean ready, closed;
    /**
     * Holds at most one text; a newer speak call overwrites it, so only the latest request is
     * read.
     */
    private String pending = "";

    public SpeechOutput(MainActivity activity) { this.activity = activity; }

    public void speak(String text) {
        // Ignored once closed, for null or over-12,000-character text, or while the activity is
        // not visible.
        if (closed || text == null || text.length() > 12_000 || !MainActivity.visible) return;
        pending = text;
        if (engine == null) engine = new TextToSpeech(activity, status -> activity.runOnUiThread(() -> {
            if (closed) return;
            // Ready needs both a successful init and a Russian voice available at least at
            // language level.
            ready = status == TextToSpeech.SUCCESS && engine != null
                    && engine.setLanguage(new Locale("ru", "RU")) >= TextToSpeech.LANG_AVAILABLE;
            if (ready && MainActivity.visible && !pending.isEmpty()) read();
            else if (!ready) {
                pending = "";
                Toast.makeText(activity, "Русский системный голос недоступен. Его можно добавить в настройках телефона.",
                        Toast.LENGTH_LONG).show();
            }
        }));
        else if (ready) read();
    }

    private void read() {
        if (pending.isEmpty()) return;
        String text = pending; pending = "";
        // QUEUE_FLUSH drops whatever is still being spoken.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "mira-explicit-reading");
    }

    public void stop() { pending = ""; if (engine != null) engine.stop(); }

    public void close() {
        stop();
        // Set after stop so an init callback still in flight sees closed and does nothing.
        closed = true;
        if (engine != null) engine.shutdown();
        engine = null;
    }
}
