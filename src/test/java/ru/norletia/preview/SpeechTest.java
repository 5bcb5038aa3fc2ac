package ru.norletia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class SpeechTest extends HostTest {
    @Test public void readsAloudWithARussianVoice() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        MainActivity page = open(new Intent(Intent.ACTION_MAIN));
        TextToSpeech engine = speak(page);
        assertEquals("Сделайте вдох.", shadowOf(engine).getLastSpokenText());
    }

    @Test public void withoutARussianVoiceShowsTheNoticeAndSaysNothing() {
        MainActivity page = open(new Intent(Intent.ACTION_MAIN));
        TextToSpeech engine = speak(page);
        assertEquals("Русский системный голос недоступен. Его можно добавить в настройках телефона.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(engine).getLastSpokenText());
    }

    /** Speaks through the bridge; the system engine then reports that it is ready. */
    private static TextToSpeech speak(MainActivity page) {
        page.speak("Сделайте вдох.");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }
}
