import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1's start: ProjectMain builds GameMode, shows it and its loop ticks mode 0. */
public class StartTest {
    @Test
    public void midletStartsAndTheLoopRunsMode0() {
        GameHarness.boot();
        assertTrue(GameHarness.canvas().isShown());
        // Mode 0 steps its loading panel tick by tick, then hands over to mode 1.
        GameHarness.waitFor("mode 0 to finish loading", () -> GameMode.mode == 1);
    }
}
