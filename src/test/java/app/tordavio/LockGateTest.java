/*
 * Checks the play gate with no licence: once the main screen has loaded its channels and its
 * start-up lock screen has been cleared, tapping the first tile must start the lock screen and
 * nothing else.
 */
package app.tordavio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Play with an inactive licence: a tap on a main-screen tile opens the lock screen, not the player. */
@RunWith(RobolectricTestRunner.class)
public class LockGateTest {
    @Test
    public void tileTapWithoutLicenceOpensLockScreen() throws Exception {
        LockActivity.active = false; // an earlier test's main screen may have left the flag of its lock screen set
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 100 rounds for channels; the real sleep gives the loading thread time to
        // run, and the idle runs whatever it posts back.
        for (int i = 0; i < 100 && main.visibleChannels.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // The lock screen the main screen opened at start is closed again before the tap.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(LockActivity.class.getName())) {
                // Building and then destroying the lock screen takes it through its whole
                // lifecycle, which leaves LockActivity.active false, as the next line checks.
                Robolectric.buildActivity(LockActivity.class, started).setup().destroy();
            }
        }
        assertFalse(LockActivity.active);
        // Taps the first tile, which has an adapter position of 0.
        main.channelList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), intent.getComponent().getClassName());
        // Exactly one activity started, so the player was never opened.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
