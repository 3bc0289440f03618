import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The match loads, the automatic intro plays it with replayed keys, then the real match starts. */
public class IntroTest {
    @Test
    public void matchLoadsAndTheIntroPlaysItWithReplayedKeysThenTheMatchStartsAfresh() {
        GameHarness.enterMatch(8000);
        GameHarness.waitFor("the intro in mode 6", () -> GameMode.mode == 6 && GameMode.started, 30000);
        // Loading put the teams on the pitch, keepers in their goals, the ball on the centre spot.
        assertEquals(16007, DataTable.state[1], 300);
        assertSame(DataTable.players[0][9], DataTable.ball);
        assertEquals(700, DataTable.players[0][0][1]);
        assertEquals(32015 - 700, DataTable.players[1][0][1]);
        // The intro's right soft key reaches the match as a key bit, and pauses nothing.
        GameHarness.waitFor("a replayed key", () -> (IntroController.inputKeys & 32) != 0);
        GameHarness.waitFor("kick-off during the intro", () -> IntroController.phase == 2);
        GameHarness.waitFor("the clock to run", () -> IntroController.seconds > 0);
        assertEquals(6, GameMode.mode);
        GameHarness.waitFor("the hand-over to loading", () -> GameMode.mode == 5, 10000);
        GameHarness.waitFor("the real match", () -> GameMode.mode == 6 && IntroController.phase == 1);
        assertTrue(GameMode.introDone);
        assertEquals(0, IntroController.bonus * 60 + IntroController.seconds);
        assertEquals(0, DataTable.teamFlags[0][6] + DataTable.teamFlags[1][6]);
        GameHarness.waitFor("kick-off", () -> IntroController.phase == 2);
    }
}
