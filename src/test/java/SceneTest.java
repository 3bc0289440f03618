/*
 * Checks the post-match scene in mode 8 through Options.scene, first as the running loop plays it
 * and then by calling update directly under the loop lock. Each update advances frameIndex by one
 * and moves the right sprite by that frame's offsets. The last frame, or a key bit 1, 2 or 4 in
 * keyMask, clears active, and the game then returns to mode 4, while bit 8 does not end it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The post-match scene (mode 8) plays its frames, ends by itself or on a key, then mode 4. */
public class SceneTest {
    /** GameMode's loop lock: held, no tick or paint runs. */
    private static Object lock() throws Exception {
        // Boots, then waits for mode 1 or 4 before returning the loop lock.
        GameHarness.boot();
        // A quiet moment: the menu modes move nothing.
        GameHarness.waitFor("a menu mode", () -> GameMode.mode == 1 || GameMode.mode == 4);
        return GameHarness.lock();
    }

    private static void enterScene() throws Exception {
        synchronized (lock()) {
            GameMode.enterMode(8);
        }
    }

    @Test
    public void scenePlaysToItsLastFrameThenMode4AndFireEndsItEarly() throws Exception {
        enterScene();
        Stage scene = Options.scene;
        assertTrue(scene.active);
        // Left alone, the scene must reach mode 4 within 8 s with frameIndex on the last position.
        GameHarness.waitFor("the scene to end by itself", () -> GameMode.mode == 4, 8000);
        assertEquals(scene.positions.length - 1, scene.frameIndex);

        enterScene();
        GameHarness.press(-1);
        assertEquals("a direction key does not end it", 8, GameMode.mode);
        // Fire must end the scene within 1 s, before the last frame.
        GameHarness.press(-5);
        GameHarness.waitFor("fire to end the scene", () -> GameMode.mode == 4, 1000);
        assertTrue(scene.frameIndex < scene.positions.length - 1);
    }

    @Test
    public void eachUpdateStepsOneFrameMovingTheSpritesAndASoftKeyOrTheLastFrameEndsIt() throws Exception {
        Object lock = lock();
        Stage scene = Options.scene;
        synchronized (lock) {
            GameMode.enterMode(8);
            int[] right = (int[])scene.rightSprite;
            for (int f = 1; f < scene.positions.length; f++) {
                // Bit 8 is set before each update and must not end the scene; slots 5 and 6 of the
                // right sprite become 124 plus the x offset and baseY - 10 plus the y offset.
                scene.keyMask |= 8;
                scene.update();
                assertEquals(f, scene.frameIndex);
                assertEquals(124 + scene.positions[f][0], right[5]);
                assertEquals(scene.baseY - 10 + scene.positions[f][1], right[6]);
            }
            assertTrue(scene.active);
            scene.update();
            assertFalse("the last frame ends it", scene.active);

            // For bits 1, 2 and 4: one update reaches frame 1, and the key bit makes the next
            // update end the scene without advancing and clear keyMask.
            for (int bit = 1; bit <= 4; bit <<= 1) {
                GameMode.enterMode(8);
                scene.update();
                scene.keyMask |= bit;
                scene.update();
                assertFalse("bit " + bit + " ends it", scene.active);
                assertEquals(1, scene.frameIndex);
                assertEquals(0, scene.keyMask);
            }
        }
        GameHarness.waitFor("mode 4 after the scene", () -> GameMode.mode == 4);
    }
}
