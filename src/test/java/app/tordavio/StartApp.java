/*
 * Launches the app in a single Robolectric test and follows it through each screen it opens. It
 * starts StandInServer first, marks the device as a television, and builds MainActivity from the
 * package's own launch intent. It then builds, in turn, every activity that any built activity
 * starts. After each setup, settle lets queued main-thread work and background results land,
 * printTexts writes the visible text tree to standard output, and screenshot renders the decor
 * view to a PNG under target. The server has to run before the app creates a network client, and
 * the UI mode is set before any activity is built so that the first activity already sees it.
 */
package app.tordavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.StandInServer;

/** The start: launches the manifest's launcher activity in Robolectric against the stand-ins, prints its texts, writes a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        // The device is a TV: the layout with the country rows beside the channel grid.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle(5000);
        System.out.println("== " + main.getClass().getSimpleName());
        printTexts(main.getWindow().getDecorView());
        screenshot(main, new File("target/screenshot.png"));
        Intent next;
        // getNextStartedActivity removes each intent it returns, so the loop ends once no activity
        // has started another; an activity that starts a new one on every setup would keep it
        // running.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // asSubclass throws ClassCastException if the started component's class is not an
            // Activity, which ends the test.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity top = Robolectric.buildActivity(type, next).setup().get();
            settle(3000);
            System.out.println("== " + type.getSimpleName());
            printTexts(top.getWindow().getDecorView());
            screenshot(top, new File("target/screenshot-" + type.getSimpleName() + ".png"));
        }
    }

    /** Runs the main looper while the app's background threads finish their work. */
    static void settle(long millis) throws InterruptedException {
        // The limit is wall-clock time, not looper time: each pass moves the main looper's clock
        // 50 ms and sleeps 20 ms, so 5000 ms gives at most 250 passes, fewer when idling work
        // takes time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static void printTexts(View view) {
        // A view that is invisible or gone ends the walk for its whole subtree, so no text inside
        // it is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, …) keeps createBitmap from rejecting a zero width or height when the decor
        // view has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality value 100 has no effect on the output.
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + file);
    }
}
