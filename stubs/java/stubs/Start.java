/*
 * The app's host for a run here, since Android itself is not to be had: launches MainActivity
 * under Robolectric as the launcher does, with the keystore stand-in in place, and prints what the
 * screen loaded. Not a test; run it with: mvn test -Dtest=Start
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.norletia.preview.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() {
        DeviceKeyStore.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity started: " + shadowOf(page).getLastLoadedUrl()
                + ", bridge NorletiaNative added: " + (shadowOf(page).getJavascriptInterface("NorletiaNative") == activity));
    }
}
