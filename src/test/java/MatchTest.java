/*
 * Plays whole matches through GameHarness. Each test starts a match, then either sends key events
 * or writes the ball, clock or player state directly under the harness lock. It then waits for
 * IntroController.phase to reach the value that the rules lead to, and checks IntroController.kind
 * and the score. The tests wait on phases 1 before a kick-off, 2 in play, 4 once the ball is in or
 * out, and 8 at the end of a half, with 16, 2048 and 1073741824 waited on before a throw-in, a
 * goal kick and the post-match scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Keys play the match, goals count, the ball goes out, it pauses, and it ends. */
public class MatchTest {
    /**
     * These are compared with IntroController.kind: GOAL for a ball in the net, OUT over the touch
     * line, and LINE over the goal line wide of the posts, as the tests below use them.
     */
    private static final int GOAL = 16777216, OUT = 67108864, LINE = 268435456;

    private static int[] player(int team, int i) {
        return DataTable.players[team][i];
    }

    /** Sets the ball free at (x, y) moving by (vx, vy) a tick, last touched by toucher. */
    private static void freeBall(int x, int y, int vx, int vy, int[] toucher) {
        synchronized (GameHarness.lock()) {
            DataTable.ball = null;
            DataTable.lastBall = toucher;
            int[] s = DataTable.state;
            s[0] = x; s[1] = y; s[2] = 0; s[4] = vx; s[5] = vy; s[6] = 0;
        }
    }

    /**
     * Waits up to 10 s for the given phase.
     */
    private static void waitPhase(int phase) {
        GameHarness.waitFor("phase " + phase, () -> IntroController.phase == phase, 10000);
    }

    @Test
    public void keysMoveTheControlledPlayerWithTheBall() {
        GameHarness.startMatch(0);
        int[] f = DataTable.focusPos;
        assertSame("the user's forward kicks off", player(0, 9), f);
        int y = f[1], x = f[0];
        GameMode canvas = GameHarness.canvas();
        // Holding key -3 for 600 ms must switch the forward to animation 5 and carry him more than
        // 500 units toward smaller y, with x within 50 and the ball within 400.
        canvas.keyPressed(-3);
        GameHarness.sleep(600);
        assertEquals("running", 5, f[51]);
        canvas.keyReleased(-3);
        assertTrue("left moves along -y", f[1] < y - 500);
        assertEquals(x, f[0], 50);
        assertEquals("the ball goes along", f[1], DataTable.state[1], 400);
        // Key -1 held for 500 ms must move him more than 300 units toward smaller x.
        canvas.keyPressed(-1);
        GameHarness.sleep(500);
        canvas.keyReleased(-1);
        assertTrue("up moves along -x", f[0] < x - 300);
    }

    @Test
    public void aShotInsideTheRangeScoresAndOneOutsideGoesWide() {
        GameHarness.startMatch(0);
        // The same match runs two rounds: a shot released inside the bar's range must add 1 goal,
        // and one released outside must add 0.
        for (int inside = 1; inside >= 0; inside--) {
            int[] f = DataTable.focusPos;
            synchronized (GameHarness.lock()) {
                // Team 0 attacks y 32015 in the first half; the other team is sent far away.
                for (int i = 1; i < 11; i++) player(1, i)[1] = 2000;
                // x 8471 lies between the posts at 7447 and 9495, and y 29000 is 3015 short of the
                // goal line; f[17] is set to 0 and the forward is given the ball.
                f[0] = 8471;
                f[1] = 29000;
                f[17] = 0;
                DataTable.ball = f;
            }
            int goals = DataTable.teamFlags[0][6];
            // Holding -5 opens the shot bar (RangeTimer.mode 1). The release is timed from
            // currentValue against ranges[0] and ranges[1], at least 8 inside or 10 outside the
            // bounds.
            GameHarness.canvas().keyPressed(-5);
            GameHarness.waitFor("the shot's bar", () -> RangeTimer.mode == 1);
            int lo = RangeTimer.ranges[0], hi = RangeTimer.ranges[1];
            boolean in = inside == 1;
            GameHarness.waitFor("the cursor", () -> in ? RangeTimer.currentValue > lo + 8 && RangeTimer.currentValue < hi - 8
                    : RangeTimer.currentValue < lo - 10 || RangeTimer.currentValue > hi + 10);
            GameHarness.canvas().keyReleased(-5);
            // Phase 4 marks the ball in or out, and phase 2 must come back before the next round
            // starts.
            waitPhase(4);
            assertEquals(in ? GOAL : LINE, IntroController.kind);
            assertEquals(goals + inside, DataTable.teamFlags[0][6]);
            waitPhase(2);
        }
    }

    @Test
    public void theGoalLineBetweenThePostsIsAGoalOutsideThemAndOverTheTouchLineOutOfPlay() {
        GameHarness.startMatch(0);
        // x 8000 is between the posts; starting at 31950 and moving 150 a tick, the ball crosses y
        // 32015 on the first tick.
        freeBall(8000, 31950, 0, 150, player(0, 9));
        waitPhase(4);
        assertEquals(GOAL, IntroController.kind);
        assertEquals(1, DataTable.teamFlags[0][6]);
        // The side that conceded kicks off from the centre spot.
        waitPhase(1);
        // Team 1 conceded, so its forward must hold the ball near the centre spot.
        assertSame(player(1, 9), DataTable.ball);
        assertEquals(16007, DataTable.state[1], 300);
        waitPhase(2);

        // Wide of the post, last touched by the attackers: a goal kick for the keeper.
        freeBall(7300, 31950, 0, 150, player(0, 9));
        waitPhase(4);
        assertEquals(LINE, IntroController.kind);
        assertEquals(1, DataTable.teamFlags[0][6]);
        // After phase 2048 the ball must be held by team 1's keeper.
        waitPhase(2048);
        assertSame(player(1, 0), IntroController.heldPos);
        assertSame(player(1, 0), DataTable.ball);
        waitPhase(2);

        // Over the touch line: a throw-in for the other side where the ball went out.
        freeBall(150, 20000, -200, 0, player(0, 5));
        waitPhase(4);
        assertEquals(OUT, IntroController.kind);
        waitPhase(16);
        int[] taker = IntroController.heldPos;
        assertSame(taker, DataTable.ball);
        assertNotSame(player(1, 0), taker);
        // The throw-in goes to side 1, taken at x 100 and within 200 of y 20000.
        assertEquals(1, IntroController.sideIndex);
        assertEquals(100, taker[0]);
        assertEquals(20000, taker[1], 200);
        waitPhase(2);
    }

    @Test
    public void theClockEndsTheHalfTheTeamsChangeEndsAndFullTimeLeadsToMode8() {
        GameHarness.startMatch(0);
        // bonus * 60 + seconds gives 44 * 60 + 50, ten seconds short of 45 minutes, so the half
        // ends soon.
        synchronized (GameHarness.lock()) {
            IntroController.bonus = 44;
            IntroController.seconds = 50;
        }
        waitPhase(8);
        // subStep is 0 at the end of the first half and 1 once the second half is set up, and
        // values[1] plus bonus must make 45.
        assertEquals(0, IntroController.subStep);
        waitPhase(1);
        assertEquals(1, IntroController.subStep);
        assertEquals(45, IntroController.values[1] + IntroController.bonus);
        // After the change of ends, team 0 has bit 1 of teamFlags[0] set and team 1 has it clear.
        assertEquals(1, DataTable.teamFlags[0][0] & 1);
        assertEquals(0, DataTable.teamFlags[1][0] & 1);
        // The other side kicks off the second half, toward y 32015 now.
        assertSame(player(1, 9), DataTable.ball);
        waitPhase(2);
        synchronized (GameHarness.lock()) {
            IntroController.bonus = 44;
            IntroController.seconds = 50;
        }
        waitPhase(8);
        assertEquals(1, IntroController.subStep);
        // Phase 1073741824 follows the end of the second half, and mode 8 must follow within 15 s.
        waitPhase(1073741824);
        GameHarness.waitFor("the post-match scene", () -> GameMode.mode == 8, 15000);
    }

    @Test
    public void aSoftKeyOrHidingPausesTheMatchAndResumeContinuesIt() {
        GameHarness.startMatch(0);
        // Soft key -7 opens mode 7, and the combined clock must then hold still for 300 ms.
        GameHarness.press(-7);
        GameHarness.waitFor("the pause menu", () -> GameMode.mode == 7);
        int clock = IntroController.bonus * 60 + IntroController.seconds;
        GameHarness.sleep(300);
        assertEquals("the clock stops", clock, IntroController.bonus * 60 + IntroController.seconds);
        GameHarness.press(-5);
        GameHarness.waitFor("resume, the pause menu's first item", () -> GameMode.mode == 6);
        GameHarness.waitFor("the clock to run on", () -> IntroController.bonus * 60 + IntroController.seconds > clock);

        // Hiding and then showing the canvas must also end in the pause menu.
        GameHarness.canvas().hideNotify();
        GameHarness.canvas().showNotify();
        GameHarness.waitFor("the pause menu after hiding", () -> GameMode.mode == 7);
    }
}
