/*
 * Draws a football match on a 176×204 display. Pitch coordinates go through a fixed perspective in
 * projectToScreen, and a camera eases toward a target picked from the match phase. Players, ball,
 * nets and markers are bucket-sorted by screen row, then pitch lines, sprites, a HUD strip,
 * pointers and an animated message panel are painted. init must run first, because every loader
 * and drawing routine returns at once until initialised is set, and loadStage then loads resources
 * stage by stage. Each frame, update moves the camera, refills screenPositions, drawList and
 * sortBuckets and steps gameState, and render consumes them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so there is a single match view at a time. screenPos is a shared two-int
 * scratch result that every projectToScreen call overwrites, so callers copy it out before
 * projecting again.
 */
final class MatchRenderer {
    /**
     * Height of the pitch view above the HUD strip: 204 − 48 = 156 px. Pitch clipping, line and
     * arc culling and the camera centring all use it.
     */
    private static int pitchHeight;
    /**
     * Counts render calls. It drives the pointer blink (odd frames), the timer's every-12th-frame
     * repaint and the phase-1024 camera timing (snap when it is 1, wait until it passes 22).
     */
    private static int frameCount;
    public static boolean loaded;
    /**
     * Top-left of the pitch view in projected screen pixels, subtracted from every projected
     * position before drawing. update floors cameraX at 0 but lets cameraY go negative.
     */
    public static int cameraX;
    public static int cameraY;
    private static Image ballImage;
    private static int[] penaltyLines;
    private static int[] centreLines;
    private static int[] goalLines;
    private static int[] boxLines;
    private static int[] arcLines;
    private static int[] touchLines;
    /**
     * The arc arrays hold one pair per arc: centre x,y in arcCentres, width,height in arcSizes,
     * and start angle,extent in arcAngles. render reads ten arcs.
     */
    private static int[] arcSizes;
    private static int[] arcCentres;
    private static int[] arcAngles;
    public static int viewMode;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Absolute screen positions of the pitch points (0,0), (0,32015), (16942,0) and (16942,32015).
     * loadStage(4) fills them, and computeScreenPositions copies them into slots 54–57 every
     * frame, so stage 4 must run before the first update.
     */
    private static int[][] cameraPresets;
    /**
     * Pitch points 1024 either side of the x midpoint 8471, at both ends (y 0 and 32015). They are
     * projected into slots 49–52 to place the four net sprites in the depth order, while the nets
     * themselves are painted at netPositions.
     */
    private static int[][] cornerCoords = {{7447, 0}, {9495, 0}, {7447, 32015}, {9495, 32015}};
    private static SpriteSheet netSprite;
    private static int netWidth;
    private static int netHeight;
    private static int[] netPositions;
    /**
     * Horizontal nudges that update applies to the projected target, set in stage 6: 176/3 = 58,
     * 176/10 = 17 and 176/6 = 29 px.
     */
    private static int panStepLarge;
    private static int panStepSmall;
    private static int panStepMedium;
    /**
     * When false, update multiplies cameraSpeed by 8 before using it as the per-frame cap, so the
     * default 7 allows 56 px. When true, the raw value (3, 4 or 12) is the cap.
     */
    private static boolean snapCamera;
    private static int cameraSpeed;
    /**
     * Camera mode. 0 tracks state[0..1], 1 tracks the focus player or the ball with look-ahead
     * panning, 2 tracks the array cameraTarget, 3 and 5 hold a fixed target, 6 tracks
     * IntroController.targetPos, 7 sweeps along the pitch and 8 frames cameraTarget with an
     * offset.
     */
    private static int cameraState;
    private static int[] cameraTarget;
    /**
     * Camera target in pitch coordinates. In projectToScreen pitch x drives screen y and pitch y
     * drives screen x.
     */
    private static int targetX;
    private static int targetY;
    private static int targetSide;
    private static boolean clampTarget;
    /**
     * When set, update builds cameraY (swapX) or cameraX (swapY) straight from targetX or targetY
     * instead of from the projected target. Only the sweep mode 7 turns them on.
     */
    private static boolean swapX;
    private static boolean swapY;
    /**
     * One-shot flag: the next update jumps straight to the computed camera position without
     * easing, then clears it.
     */
    private static boolean snapNext;
    private static int lastCameraX;
    private static int lastCameraY;
    /**
     * Scratch output of projectToScreen. drawMarkers also passes this same array to drawPointer,
     * which edits it in place.
     */
    public static int[] screenPos = new int[2];
    public static int colourScheme;
    private static SpriteSheet pointerSprite;
    /**
     * Three x,y pairs for marker slots 46–48. drawSortedSprites writes them and drawMarkers reads
     * them later in the same render.
     */
    private static short[] markerCoords;
    private static boolean[] blinkStates;
    /**
     * Holds " 00:00", written by drawTimer. drawFoulMeters rewrites it with a "a : b" score, but
     * the two never draw in the same frame because their phaseStep/subStep tests are mirror
     * images.
     */
    private static TextBuffer timeLabel;
    private static TextBuffer scoreLabel;
    /**
     * Values drawn last time. A change sets redrawNeeded, so the next render clears the HUD strip
     * and repaints it in full.
     */
    private static int lastHomeScore;
    private static int lastAwayScore;
    private static SpriteSheet cardSprite;
    private static int cardOffset;
    private static int lastFocusTeam;
    private static int lastShirt;
    private static int lastStaminaWidth;
    /**
     * Requests a full HUD repaint on the next render. It is also forced on every frame of
     * gameState 1, 3 and 4, while the panel animates over the strip.
     */
    public static boolean redrawNeeded;
    /**
     * True only during a render that has just cleared the HUD strip. drawScores and drawTimer
     * paint their full content when it is set, and drawPlayerCard resets it at its end, so HUD
     * pieces that run after the card see false.
     */
    private static boolean showHud;
    private static int pitchClipHeight;
    private static int textY;
    private static int infoY;
    private static int barY;
    /**
     * Three tables indexed by pose (animInfo[..][1] & 3). Each is a 32-bit little-endian record
     * count, then 8-byte records: a 16-bit frame key and 16-bit signed x, y and z offsets, all
     * little-endian.
     */
    private static byte[][] ballData;
    /**
     * Three sheets, chosen by pose, each holding one entry. All were built from the same
     * two-palette byte block, one palette per team.
     */
    private static SpriteSheet[][] playerSprites;
    private static SpriteSheet[] legSprites;
    public static int playerWidth;
    public static int playerHeight;
    /**
     * Seven bytes per animation: [0] direction mask, [1] pose in its low two bits, [2] 1 to loop,
     * [3] rewritten at load to [4] − [3] when positive, [5] ticks per frame and [6] frame count.
     */
    public static byte[][] animInfo;
    /**
     * Indexed [animation][direction 0–7][frame], giving sprite frame ids. A direction with no data
     * stays null, and getFrameIndex then falls back to the nearest stored one.
     */
    public static short[][][] animFrames;
    /**
     * For each sheet, the leg frame for each body frame. An entry equal to the array's own length
     * means no legs are drawn.
     */
    private static short[][] skinFrames;
    private static int[] teamColoursA;
    private static int[] teamColoursB;
    /**
     * Five colours per row. loadSprites builds the first palette from row 0 and the second from
     * row 1.
     */
    public static int[][] playerAttrs = new int[3][5];
    /**
     * Message panel state: 0 a line sliding in, 1 opening, 2 open and holding, 3 closing, 4 a line
     * sliding out, 5 idle. update advances 0→1, 1→2, 3→4 and 4→5 on its own; 2 waits on
     * pauseTimer, and 5 changes only through setGameState.
     */
    public static int gameState;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Vertical band the panel is clipped to, computed in drawMessagePanel. Both fields are public
     * and are zeroed while gameState 0 draws the menu.
     */
    public static int clipY;
    public static int clipHeight;
    /**
     * stateTimer counts updates in the current gameState. pauseTimer is the hold time given to
     * setGameState, decremented in update.
     */
    private static int stateTimer;
    private static int pauseTimer;
    public static boolean messagePending;
    /**
     * 58 slots of x,y: 0–21 players (team × 11 + index), 44 ball on the ground, 45 ball at height,
     * 46–48 markers, 49–52 net anchors, 53 the focused bench player, 54–57 camera presets.
     */
    private static int[][] screenPositions;
    /**
     * Each entry holds [0] kind, [1] team, [2] player index and [3] screenPositions slot. Only the
     * first drawCount entries are valid this frame.
     */
    private static int[][] drawList;
    private static int drawCount;
    /**
     * One drawList index per two screen rows, or −1 when empty. A byte is enough because there are
     * at most 58 entries.
     */
    private static byte[] sortBuckets;
    private static int bucketCount;
    private static int[] sortKeys;
    /**
     * Set only at the end of init. Until then every guarded method returns immediately.
     */
    private static boolean initialised = false;

    /**
     * Copies array references only, so these fields and PitchData share the same arrays.
     */
    public static void loadPitchData() {
        netPositions = PitchData.netPositions;
        penaltyLines = PitchData.penaltyLines;
        centreLines = PitchData.centreLines;
        goalLines = PitchData.goalLines;
        boxLines = PitchData.boxLines;
        arcLines = PitchData.arcLines;
        touchLines = PitchData.touchLines;
        arcSizes = PitchData.arcSizes;
        arcCentres = PitchData.arcCentres;
        arcAngles = PitchData.arcAngles;
    }

    /**
     * Takes one stage per call; initState(stage) runs first for the same number. Stage 0 needs
     * init done and playerAttrs filled, because loadSprites builds palettes from them.
     * computeScreenPositions reads stage 2's ballData and stage 4's cameraPresets. Any exception
     * sets GameMode.pending to 1 instead of propagating.
     */
    public static void loadStage(int stage) {
        try {
            screenWidth = 176;
            screenHeight = 204;
            pitchHeight = 204 - 48;
            loaded = true;
            initState(stage);
            switch (stage) {
                case 0:
                    loadSprites();
                    screenPositions = new int[58][2];
                    drawList = new int[58][4];
                    // (204 + 1) & ~1 = 204, plus 40 so that the forced marker keys up to 243 still
                    // fit, then halved: 122 buckets, one per two rows.
                    bucketCount = ((screenHeight + 1 & ~1) + 40) >> 1;
                    sortBuckets = new byte[bucketCount];
                    sortKeys = new int[58];
                    break;
                case 1:
                case 5:
                default:
                    break;
                case 6:
                    panStepLarge = screenWidth / 3;
                    panStepSmall = screenWidth / 10;
                    panStepMedium = screenWidth / 6;
                    loaded = true;
                    break;
                case 2:
                    netSprite = SpriteSheet.load("/net_multibox_new_lowheap.spr");
                    netWidth = netSprite.cellWidth(0);
                    netHeight = netSprite.cellHeight(0);
                    ballImage = ResourceLoader.loadImage("/sfball.png");
                    ballData = new byte[3][];
                    ballData[2] = ResourceLoader.readFile("/ball_data_goalkeeper.bin");
                    ballData[0] = ResourceLoader.readFile("/ball_data_common.bin");
                    ballData[1] = ResourceLoader.readFile("/ball_data_outfield.bin");
                    break;
                case 3:
                    loadAnimations();
                    break;
                case 4:
                    // The four extreme pitch points are projected once here. Their screen
                    // positions do not depend on the camera.
                    cameraPresets = new int[4][2];
                    projectToScreen(0, 0, 0);
                    cameraPresets[0][0] = screenPos[0];
                    cameraPresets[0][1] = screenPos[1];
                    projectToScreen(0, 32015, 0);
                    cameraPresets[1][0] = screenPos[0];
                    cameraPresets[1][1] = screenPos[1];
                    projectToScreen(16942, 0, 0);
                    cameraPresets[2][0] = screenPos[0];
                    cameraPresets[2][1] = screenPos[1];
                    projectToScreen(16942, 32015, 0);
                    cameraPresets[3][0] = screenPos[0];
                    cameraPresets[3][1] = screenPos[1];
                    break;
            }
        } catch (Exception e) {
            GameMode.pending = 1;
        }
    }

    /**
     * Drops references so the loaded resources can be collected. initialised, cameraPresets,
     * animInfo and the pitch arrays are kept, so stages 0 and 2 must be loaded again before the
     * next update or render.
     */
    public static void releaseResources() {
        try {
            playerSprites = null;
            legSprites = null;
            screenPositions = null;
            drawList = null;
            sortBuckets = null;
            sortKeys = null;
            pointerSprite = null;
            markerCoords = null;
            timeLabel = null;
            scoreLabel = null;
            cardSprite = null;
            ballImage = null;
            ballData = null;
            netSprite = null;
        } catch (Exception e) {
            GameMode.pending = 1;
        }
    }

    /**
     * Runs once per frame before render, and the order matters. Camera mode comes first, then the
     * target, clamp, projection and pan, then easing, then computeScreenPositions with the new
     * camera, and finally the panel state machine.
     */
    public static void update() {
        DataTable.state[13] = 0;
        updateCameraState();
        updateCameraTarget();
        // Keeps the target within x 2560–15662 and y 0–32015. Modes that follow a single player or
        // sweep the pitch turn clamping off.
        if (clampTarget) {
            if (targetX < 2560) {
                targetX = 2560;
            }
            if (targetX > 15662) {
                targetX = 15662;
            }
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY > 32015) {
                targetY = 32015;
            }
        }
        projectToScreen(targetX, targetY, 0);
        // In follow mode 1 with state[10] bit 128 and the side's flag bit 2, the view is pushed by
        // ball[17]. Values above 192 or below 64 pick one direction and 65–191 the other, while
        // exactly 64 or 192 push nothing. Flag bit 1 flips the sign, and a ball[22] of 85
        // suppresses the small 17 px step.
        if (cameraState == 1 && (DataTable.state[10] & 128) != 0 && DataTable.ball != null && (DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 2) {
            boolean scrollLeft = false;
            boolean scrollRight = false;
            int nearGoal;
            if ((nearGoal = DataTable.ball[17]) > 192 || nearGoal < 64) {
                scrollRight = true;
            } else if (nearGoal < 192 && nearGoal > 64) {
                scrollLeft = true;
            }
            if ((DataTable.teamFlags[IntroController.sideIndex][0] & 1) == 1) {
                if (scrollLeft) {
                    screenPos[0] -= panStepLarge;
                } else if (scrollRight && DataTable.ball[22] != 85) {
                    screenPos[0] -= panStepSmall;
                }
            } else {
                if (scrollLeft && DataTable.ball[22] != 85) {
                    screenPos[0] += panStepSmall;
                } else if (scrollRight) {
                    screenPos[0] += panStepLarge;
                }
            }
        } else if ((DataTable.state[10] & 128) != 0 && (DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 0 && DataTable.ball != null) {
            int nearGoal;
            if ((nearGoal = DataTable.ball[17]) > 192 || nearGoal < 64) {
                screenPos[0] += panStepMedium;
            } else if (nearGoal < 192 && nearGoal > 64) {
                screenPos[0] -= panStepMedium;
            }
        }
        // Centres the view on the target: 88 px left of the projected x and 78 px above the
        // projected y. In sweep mode the raw pitch coordinate is used in place of the projection.
        if (!swapY) {
            cameraX = screenPos[0] - (screenWidth >> 1);
        } else {
            cameraX = targetY - (screenWidth >> 1);
        }
        if (!swapX) {
            cameraY = screenPos[1] - (pitchHeight >> 1);
        } else {
            cameraY = targetX - (pitchHeight >> 1);
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        // Differences are scaled by 256 so the 1/4 or 1/6 easing keeps fractional precision until
        // the >> 8 below. Example: the camera is 120 px behind with 1/6 easing: 30720 / 6 = 5120,
        // a 20 px step this frame.
        int dx = cameraX - lastCameraX << 8;
        int dy = cameraY - lastCameraY << 8;
        if (!snapNext) {
            int moveX;
            int moveY;
            // Faster 1/4 easing applies when state[10] has bit 32 without bit 1024, or has bit 64
            // or bit 8192.
            if (((DataTable.state[10] & 32) != 0 && (DataTable.state[10] & 1024) == 0) || ((DataTable.state[10] & 64) != 0) | ((DataTable.state[10] & 8192) != 0)) {
                moveX = dx / 4;
                moveY = dy / 4;
            } else {
                moveX = dx / 6;
                moveY = dy / 6;
            }
            if (!snapCamera) {
                // updateCameraState resets cameraSpeed to 7 on every frame, so this ×8 does not
                // build up across frames.
                cameraSpeed <<= 3;
            }
            // Caps each axis to ±cameraSpeed px per frame. With the default 56, a 600 px gap would
            // give a 100 px step but is cut to 56, so the camera takes several frames to catch up.
            if (moveX > cameraSpeed << 8) {
                moveX = cameraSpeed << 8;
            }
            if (moveY > cameraSpeed << 8) {
                moveY = cameraSpeed << 8;
            }
            if (moveX < -cameraSpeed << 8) {
                moveX = -cameraSpeed << 8;
            }
            if (moveY < -cameraSpeed << 8) {
                moveY = -cameraSpeed << 8;
            }
            cameraX = lastCameraX + (moveX >> 8);
            cameraY = lastCameraY + (moveY >> 8);
            lastCameraX = cameraX;
            lastCameraY = cameraY;
        } else {
            // Jumps without easing and records the jump as the new base, so easing resumes
            // smoothly from there.
            snapNext = false;
            lastCameraX = cameraX;
            lastCameraY = cameraY;
        }
        // Must follow the camera update, because every slot is converted to view coordinates with
        // the final cameraX and cameraY.
        computeScreenPositions();
        // The || short-circuits, so pauseTimer is decremented only on updates where the first
        // clause fails: states 2 and 5, or stateTimer at 4 or less. It goes on falling in state 5.
        // A state entered by advancing starts with stateTimer 1 and is left on its fifth update.
        if (gameState != 5 && gameState != 2 && stateTimer > 4 || --pauseTimer <= 0 && gameState == 2 && stateTimer > 4) {
            // State 2 steps Options.progress before closing. Example: progress 0, step 10, limit
            // 25 advances to 10, then 20, each followed by a 20-update hold; 30 is not below 25,
            // so the next pass moves on to state 3.
            if (gameState == 2 && Options.progress + Options.step < Options.limit) {
                Options.progress += Options.step;
                pauseTimer = 20;
                stateTimer = 0;
                return;
            }
            gameState++;
            stateTimer = 0;
        }
        stateTimer++;
    }

    /**
     * Paint order sets the layering: background, pitch lines and arcs, a ground target mark,
     * depth-sorted sprites, a raised target mark, then the range bar, pointers, HUD and menu or
     * message panel.
     */
    public static void render(Graphics g) {
        boolean skipSpriteDraw = false;
        g.setClip(0, 0, 176, 204);
        drawBackground(g);
        g.setClip(0, 0, 176, pitchHeight);
        if (colourScheme == 0) {
            g.setColor(12249238);
        } else {
            g.setColor(10933378);
        }
        // touchLines and penaltyLines use 14 values (7 points, 6 segments). The other line sets
        // use 8 values (4 points, 3 segments).
        drawLines(g, touchLines, 0, 14);
        if (colourScheme == 0) {
            g.setColor(12249238);
        } else {
            g.setColor(10933378);
        }
        drawLines(g, penaltyLines, 0, 14);
        drawLines(g, centreLines, 0, 8);
        drawLines(g, goalLines, 0, 8);
        drawLines(g, boxLines, 0, 8);
        drawLines(g, arcLines, 0, 8);
        g.setColor(12249238);
        // Arcs 0–6 are outlined and culled by their bounding box against the view. Arcs 7–9 are
        // filled with no bounds test. Each box's top-left is the centre minus half the size.
        for (int k = 0; k < 10; ++k) {
            if (k < 7) {
                int arcX = arcCentres[k << 1] - (arcSizes[k << 1] >> 1);
                int arcY = arcCentres[(k << 1) + 1] - (arcSizes[(k << 1) + 1] >> 1);
                int arcW = arcSizes[k << 1];
                int arcH = arcSizes[(k << 1) + 1];
                int startAngle = arcAngles[k << 1];
                int arcExtent = arcAngles[(k << 1) + 1];
                if (arcX + arcW >= cameraX && arcX <= cameraX + 176
                        && arcY + arcH >= cameraY && arcY <= cameraY + pitchHeight) {
                    g.drawArc(arcX - cameraX, arcY - cameraY, arcW, arcH, startAngle, arcExtent);
                }
                continue;
            }
            int arcX = arcCentres[k << 1] - (arcSizes[k << 1] >> 1);
            int arcY = arcCentres[(k << 1) + 1] - (arcSizes[(k << 1) + 1] >> 1);
            int arcW = arcSizes[k << 1];
            int arcH = arcSizes[(k << 1) + 1];
            int startAngle = arcAngles[k << 1];
            int arcExtent = arcAngles[(k << 1) + 1];
            g.fillArc(arcX - cameraX, arcY - cameraY, arcW, arcH, startAngle, arcExtent);
        }
        // During phase 1024 detail 16384, or a switching 8192 phase, with the side's flag bit 2, a
        // small cross marks targetPos on the ground (z 0). It is drawn before the sprites so
        // players cover it.
        if ((IntroController.phase == 1024 && IntroController.phaseDetail == 16384
                || IntroController.phase == 8192 && IntroController.isSwitching())
                && (DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 2) {
            projectToScreen(IntroController.targetPos[0], IntroController.targetPos[1], 0);
            screenPos[0] -= cameraX;
            screenPos[1] -= cameraY;
            g.setClip(0, 0, 176, pitchHeight);
            g.setColor(16711935);
            g.setColor(4227080);
            g.fillRect(screenPos[0] - 4, screenPos[1] - 1, 8, 2);
            g.fillRect(screenPos[0] - 1, screenPos[1] - 2, 2, 4);
        }
        drawSortedSprites(g, skipSpriteDraw);
        // The same target is marked again after the sprites, at targetPos's own height and with a
        // taller vertical bar, so this mark stays on top.
        if ((IntroController.phase == 1024 && IntroController.phaseDetail == 16384
                || IntroController.phase == 8192 && IntroController.isSwitching())
                && (DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 2) {
            projectToScreen(IntroController.targetPos[0], IntroController.targetPos[1], IntroController.targetPos[2]);
            screenPos[0] -= cameraX;
            screenPos[1] -= cameraY;
            g.setClip(0, 0, 176, pitchHeight);
            g.setColor(16711935);
            g.setColor(16316416);
            g.fillRect(screenPos[0] - 4, screenPos[1] - 1, 8, 2);
            g.fillRect(screenPos[0] - 1, screenPos[1] - 4, 2, 8);
        }
        if (!skipSpriteDraw) {
            drawRangeBar(g, -1, -1);
            drawMarkers(g);
            // Clears the 48 px HUD strip below the pitch and sets showHud, so the score, timer and
            // card code repaint into it this frame instead of drawing only the parts that change.
            if (redrawNeeded && (gameState != 2 || gameState != 3 && gameState != 4 && gameState != 5) || messagePending) {
                g.setColor(16128);
                g.setClip(0, pitchHeight, 176, 204 - pitchHeight);
                g.fillRect(0, pitchHeight, 176, 204 - pitchHeight);
                showHud = true;
                redrawNeeded = false;
            }
            // States 1, 3 and 4 animate the panel over the strip, so it is cleared again on the
            // next frame.
            if (gameState == 1 || gameState == 3 || gameState == 4) {
                redrawNeeded = true;
            }
            // Menu choice 6 keeps the HUD from being cleared or repainted outside states 3 to 5.
            if (gameState != 3 && gameState != 4 && gameState != 5 && Options.choice == 6) {
                redrawNeeded = false;
                showHud = false;
            }
            // GameMode 7 or phase bits 0x40000088 hide this group. Scores and timer are also
            // skipped in phase 1 detail 512 when the current side equals state[14] bit 0.
            // drawScores and drawTimer must run before drawPlayerCard, which resets showHud.
            if (GameMode.mode != 7 && (IntroController.phase & 0x40000088) == 0) {
                if (IntroController.phase != 1 || IntroController.phaseDetail != 512 || IntroController.currentSide() != (DataTable.state[14] & 1)) {
                    drawScores(g);
                    drawTimer(g);
                }
                drawPlayerCard(g);
                drawStatsOverlay(g);
            }
            if (GameMode.mode != 7) {
                drawEventIcon(g);
            }
            // In state 5, or for any menu choice outside the listed panel choices, the plain menu
            // is drawn; otherwise drawMessagePanel draws the panel, which calls the menu itself.
            if (gameState == 5 || Options.choice != -52 && Options.choice != -53 && Options.choice != -54 && Options.choice != 5 && Options.choice != -51 && Options.choice != 6) {
                Options.drawMenu(g);
            } else {
                drawMessagePanel(g);
            }
            if (GameMode.mode != 7 && IntroController.phase != 128) {
                drawFoulMeters(g);
            }
        } else {
            Options.drawMenu(g);
        }
        ++frameCount;
    }

    /**
     * Bits 6–7 of flags (the pose field drawSortedSprites packs there) pick one of three sheets,
     * and bit 8 (the team) is passed as the fifth paint argument. The legs and their skin layer
     * are drawn on top only when the sheet's skinFrames entry names a frame. The skin layer always
     * gets 0 in that position.
     */
    private static void drawPlayerFrame(Graphics g, int destX, int destY, int frameIdx, int flags, boolean pal) {
        if (!initialised) {
            return;
        }
        int spriteIdx = 0;
        int team = flags >> 6 & 3;
        int jersey = flags >> 8 & 1;
        playerSprites[team][spriteIdx].paint(g, destX, destY, frameIdx, jersey, 0, 0);
        if (skinFrames[team][frameIdx] != skinFrames[team].length) {
            legSprites[0].paint(g, destX, destY, skinFrames[team][frameIdx], jersey, 0, 0);
            legSprites[1].paint(g, destX, destY, skinFrames[team][frameIdx], 0, 0, 0);
        }
    }

    /**
     * Reads the array as a polyline of x,y pairs and draws count/2 − 1 segments. A segment is
     * skipped only when both ends lie past the same edge of the 176 × pitchHeight view, so a
     * segment crossing near a corner may still be drawn.
     */
    private static void drawLines(Graphics g, int[] lines, int offset, int count) {
        for (int i = 0; i < count - 2; i += 2) {
            int sx1 = lines[i] - cameraX;
            int sy1 = lines[i + 1] - cameraY;
            int sx2 = lines[i + 2] - cameraX;
            int sy2 = lines[i + 2 + 1] - cameraY;
            if ((sx1 < 0 && sx2 < 0) || (sx1 > 176 && sx2 > 176) || (sy1 < 0 && sy2 < 0) || (sy1 > pitchHeight && sy2 > pitchHeight)) {
                continue;
            }
            g.drawLine(sx1, sy1, sx2, sy2);
        }
    }

    /**
     * Fills the full screen size, but under a pitch-height clip, so only the pitch area is painted
     * and the HUD strip is left as it was.
     */
    private static void drawBackground(Graphics g) {
        if (!initialised) {
            return;
        }
        g.setClip(0, 0, 176, pitchHeight);
        g.setColor(5609762);
        g.fillRect(0, 0, 176, 204);
    }

    /**
     * Picks cameraState, and the array cameraTarget for the follow modes, from
     * IntroController.phase. Each call first restores the defaults (no swaps, speed 7, easing on).
     * Branches that assign nothing keep last frame's cameraState, so a mode lasts until some phase
     * picks another.
     */
    private static void updateCameraState() {
        if (!initialised) {
            return;
        }
        swapX = false;
        swapY = false;
        cameraSpeed = 7;
        snapCamera = false;
        phaseSwitch:
        switch (IntroController.phase) {
            case 2:
                if (IntroController.phaseStep == 2) {
                    cameraState = 0;
                    clampTarget = true;
                    break;
                }
                // With state[10] bit 8192 and not 65536, or bit 32 without 1024 and a lastPos, the
                // camera follows lastBall or lastPos, but only once state[3] reaches 128. Until
                // then the previous mode is kept. Any other case uses follow mode 1 with clamping.
                if ((DataTable.state[10] & 8192) != 0 && (DataTable.state[10] & 65536) == 0) {
                    if (DataTable.state[3] >= 128) {
                        cameraState = 2;
                        cameraTarget = DataTable.lastBall;
                        break;
                    }
                } else if (IntroController.lastPos != null && (DataTable.state[10] & 32) != 0 && (DataTable.state[10] & 1024) == 0) {
                    if (DataTable.state[3] >= 128) {
                        cameraState = 2;
                        cameraTarget = IntroController.lastPos;
                        break;
                    }
                } else {
                    cameraState = 1;
                    clampTarget = true;
                    break;
                }
                break;
            case 16:
            case 2048:
            case 4096:
                // Phases 16, 2048 and 4096 follow heldPos, but only for a side with flag bit 2.
                if ((DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 2) {
                    cameraState = 2;
                    cameraTarget = IntroController.heldPos;
                    break;
                }
                break;
            case 32:
            case 8192:
                // For phases 32 and 8192 with flag bit 2: while switching, the camera tracks
                // targetPos if one exists; otherwise it follows teamAPos.
                if ((DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 2) {
                    if (IntroController.isSwitching()) {
                        if (IntroController.targetPos != null) {
                            cameraState = 6;
                            break;
                        }
                    } else {
                        cameraState = 2;
                        cameraTarget = IntroController.teamAPos;
                        break;
                    }
                }
                break;
            case 64:
                if (IntroController.phaseDetail == 524288) {
                    if ((DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 2) {
                        cameraState = 2;
                        cameraTarget = IntroController.heldPos;
                        break;
                    }
                    break;
                }
                if (IntroController.phaseDetail == 262144 && (DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 2) {
                    cameraState = 2;
                    cameraTarget = IntroController.teamAPos;
                    break;
                }
                break;
            // Starts the pitch sweep once: both swaps on, no clamp, speed 12 with easing off.
            // Setting cameraState to 7 stops this block from running again, so later changes to
            // targetSide and speed made in updateCameraTarget hold.
            case 128:
                if (cameraState != 7) {
                    targetSide = -1;
                    targetX = -64;
                    targetY = screenWidth;
                    swapX = true;
                    swapY = true;
                    clampTarget = false;
                    cameraSpeed = 12;
                    snapCamera = true;
                    cameraState = 7;
                }
                break;
            case 1:
                switch (IntroController.phaseDetail) {
                    case 1:
                        if (cameraState != 2) {
                            cameraState = 2;
                            cameraTarget = DataTable.players[0][0];
                            clampTarget = false;
                            break phaseSwitch;
                        }
                        break;
                    case 2:
                        // The fixed point (8471, 8003) is the midpoint of the 0–16942 x range and
                        // about a quarter of the 0–32015 y range used for cameraPresets.
                        if (IntroController.subStep == 0) {
                            cameraState = 3;
                            targetX = 1000 + 7471;
                            targetY = 8003;
                            break;
                        }
                        cameraState = 0;
                        break;
                    case 16777216:
                    case 33554432:
                        // Re-aims and snaps only when the bench target changes, so a new
                        // substitute selection jumps straight to that player.
                        if (cameraState != 2 || cameraTarget != DataTable.bench[DataTable.subIndex]) {
                            cameraState = 2;
                            cameraTarget = DataTable.bench[DataTable.subIndex];
                            snapNext = true;
                            clampTarget = false;
                            break phaseSwitch;
                        }
                        break;
                    case 67108864:
                        if (cameraState != 0) {
                            cameraState = 0;
                            snapNext = true;
                            break phaseSwitch;
                        }
                        break;
                    case 4:
                    case 8:
                        cameraState = 0;
                        break;
                    case 512:
                        // Mode 8 frames the player at row and col without clamping. The guard
                        // keeps cameraTarget fixed until another mode has been set.
                        if (cameraState != 8) {
                            cameraState = 8;
                            cameraTarget = DataTable.players[IntroController.row][IntroController.col];
                            clampTarget = false;
                            break phaseSwitch;
                        }
                        break;
                    case 4096:
                        break;
                    default:
                        break phaseSwitch;
                }
                break;
            case 1024:
                // On the frame when frameCount is 1, the camera snaps to (8471, 16007), the
                // midpoint of both pitch ranges. Nothing else changes until frameCount passes 22.
                if (frameCount == 1) {
                    cameraState = 3;
                    snapNext = true;
                    targetX = 8471;
                    targetY = 16007;
                } else if (frameCount > 22) {
                    // After that wait, with phaseDetail bits 24576 and flag bit 2: a heldPos[22]
                    // of 12 tracks targetPos (mode 6). Otherwise, with no fouls counted yet and a
                    // targetPos present, the camera follows nearestPos.
                    if ((IntroController.phaseDetail & 24576) != 0) {
                        if ((DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 2) {
                            if (IntroController.heldPos[22] == 12) {
                                if (IntroController.targetPos != null) {
                                    cameraState = 6;
                                    break;
                                }
                            } else if (IntroController.foulCount == 0 && IntroController.targetPos != null) {
                                cameraState = 2;
                                cameraTarget = IntroController.nearestPos;
                            }
                        }
                    } else {
                        cameraState = 0;
                    }
                }
                break;
            default:
                cameraState = 0;
                break;
        }
    }

    /**
     * Turns cameraState into targetX and targetY. Modes 3 and 5 leave the target as it was set,
     * and mode 7 also decides the sweep's direction and speed.
     */
    private static void updateCameraTarget() {
        if (!initialised) {
            return;
        }
        switch (cameraState) {
            case 0:
                // A y outside −768 to 32783 leaves the previous target in place.
                if (DataTable.state[1] > -768 && DataTable.state[1] < 32783) {
                    targetX = DataTable.state[0];
                    targetY = DataTable.state[1];
                }
                break;
            case 1:
                // Prefers the focus player when it is the ball array itself, then the ball, then
                // state[0..1] within the same y window as mode 0.
                if ((DataTable.state[10] & 128) != 0 && DataTable.ball != null && DataTable.focusPos != null && DataTable.ball == DataTable.focusPos) {
                    targetX = DataTable.focusPos[0];
                    targetY = DataTable.focusPos[1];
                } else if (DataTable.ball != null && (DataTable.state[10] & 128) != 0) {
                    targetX = DataTable.ball[0];
                    targetY = DataTable.ball[1];
                } else if (DataTable.state[1] > -768 && DataTable.state[1] < 32783) {
                    targetX = DataTable.state[0];
                    targetY = DataTable.state[1];
                }
                break;
            case 2:
                targetX = cameraTarget[0];
                targetY = cameraTarget[1];
                swapX = false;
                swapY = false;
                break;
            case 3:
            case 5:
                break;
            case 6:
                targetX = IntroController.targetPos[0];
                targetY = IntroController.targetPos[1];
                break;
            case 8:
                // Centres the view 768 pitch units short of the player in x. Since pitch x maps to
                // screen y, the player sits below the view centre.
                targetX = cameraTarget[0] - 768;
                targetY = cameraTarget[1];
                swapX = false;
                swapY = false;
                break;
            case 7:
                // targetX becomes −64 + 102 = 38. swapX makes update set cameraY from this value
                // directly.
                targetX = -64 + (screenHeight >> 1);
                swapX = true;
                snapCamera = true;
                if (targetSide >= 0) {
                    cameraSpeed = 4;
                } else {
                    targetY = 32015;
                }
                projectToScreen(targetX, targetY, 0);
                int endCameraY;
                if (!swapX) {
                    endCameraY = screenPos[1] - (screenHeight >> 1);
                } else {
                    endCameraY = targetX - (screenHeight >> 1);
                }
                int endCameraX;
                if (!swapY) {
                    endCameraX = screenPos[0] - (screenWidth >> 1);
                } else {
                    endCameraX = targetY - (screenWidth >> 1);
                }
                boolean cameraAtTarget;
                // The camera counts as arrived when both axes are within 5 px of the position the
                // current target implies.
                if (cameraX < endCameraX - 5 || cameraX > endCameraX + 5 || cameraY < endCameraY - 5 || cameraY > endCameraY + 5) {
                    cameraAtTarget = false;
                } else {
                    cameraAtTarget = true;
                }
                if (cameraAtTarget) {
                    // On arrival the far end is chosen from cameraX compared with 280: below it
                    // heads to y 32015, above it to y 0. targetSide stops the same end being
                    // picked twice, and the speed drops to 3 px per frame.
                    if (cameraX < 280 && targetSide != 1) {
                        targetSide = 1;
                        targetY = 32015;
                    }
                    if (cameraX > 280 && targetSide != 0) {
                        targetSide = 0;
                        targetY = 0;
                    }
                    targetX = -64;
                    swapX = true;
                    cameraSpeed = 3;
                }
                break;
        }
    }

    /**
     * Projects every drawable into screenPositions, moves each to view coordinates, keeps the
     * visible ones in drawList and bucket-sorts them by screen row. It also places the ball from
     * ballData for players with flag 8192 and sets the marker slots.
     */
    private static void computeScreenPositions() {
        if (!initialised) {
            return;
        }
        // Marker slots start each frame at −999 and are overwritten only when a matching player is
        // found in the loop below.
        screenPositions[46][0] = -999;
        screenPositions[46][1] = -999;
        screenPositions[47][0] = -999;
        screenPositions[47][1] = -999;
        screenPositions[48][0] = -999;
        screenPositions[48][1] = -999;
        int i, idx;
        for (i = 0; i < 2; ++i) {
            for (idx = 0; idx < 11; ++idx) {
                int[] pl;
                // Players with [43] equal to 2 are left out unless their [22] is 75.
                if ((pl = DataTable.players[i][idx])[43] == 2 && pl[22] != 75) {
                    continue;
                }
                // For a player with flag 8192 the animation is advanced here, whether visible or
                // not. The record whose key equals the current frame moves state[0..2], the
                // position later drawn as the ball, to the player's position plus that record's
                // offsets.
                if ((pl[10] & 8192) != 0) {
                    advanceFrame(pl);
                    int pose = animInfo[pl[51]][1] & 3;
                    int frame = getFrameIndex(pl);
                    // Little-endian 32-bit record count from the first four bytes of the pose's
                    // table.
                    int count = (ballData[pose][0] & 255) | (ballData[pose][1] & 255) << 8 | (ballData[pose][2] & 255) << 16 | (ballData[pose][3] & 255) << 24;
                    for (int j = 0; j < count; ++j) {
                        int offset = 4 + (j << 3);
                        int key = (ballData[pose][offset + 1] & 255) << 8 | ballData[pose][offset] & 255;
                        if (key == frame) {
                            short dx = (short) ((ballData[pose][offset + 3] & 255) << 8 | ballData[pose][offset + 2] & 255);
                            short dy = (short) ((ballData[pose][offset + 5] & 255) << 8 | ballData[pose][offset + 4] & 255);
                            short dz = (short) ((ballData[pose][offset + 7] & 255) << 8 | ballData[pose][offset + 6] & 255);
                            DataTable.state[0] = pl[0] + dx;
                            DataTable.state[1] = pl[1] + dy;
                            DataTable.state[2] = pl[2] + dz;
                        }
                    }
                }
                projectToScreen(pl[0], pl[1], pl[2]);
                screenPositions[i * 11 + idx][0] = screenPos[0];
                screenPositions[i * 11 + idx][1] = screenPos[1];
                // The key lifts with height exactly as projectToScreen does. Example: z 1000 gives
                // (1000 × −2384) >> 16 = −37.
                sortKeys[i * 11 + idx] = screenPositions[i * 11 + idx][1] + ((pl[2] * -2384) >> 16);
                // Markers are assigned only for a side whose flag has bit 2.
                if ((DataTable.teamFlags[i][0] & 2) != 2) {
                    continue;
                }
                // Slot 46 takes the focus player, player 0 in phase 256 or 16384, or heldPos
                // during phase bit 8192. Each continue means a player fills at most one marker
                // slot, checked in the order 46, 47, 48.
                if (pl == DataTable.focusPos || (IntroController.phase == 256 || IntroController.phase == 16384) && idx == 0 || pl == IntroController.heldPos && (IntroController.phase & 8192) != 0) {
                    projectToScreen(pl[0], pl[1], pl[2]);
                    screenPositions[46][0] = screenPos[0];
                    screenPositions[46][1] = screenPos[1];
                    sortKeys[46] = screenPositions[46][1];
                    continue;
                }
                if (pl == IntroController.teamAPos || pl == IntroController.refPos) {
                    projectToScreen(pl[0], pl[1], pl[2]);
                    screenPositions[47][0] = screenPos[0];
                    screenPositions[47][1] = screenPos[1];
                    sortKeys[47] = screenPositions[47][1];
                    continue;
                }
                if (pl == IntroController.teamBPos || pl == IntroController.lastPos || pl == IntroController.refereePos) {
                    projectToScreen(pl[0], pl[1], pl[2]);
                    screenPositions[48][0] = screenPos[0];
                    screenPositions[48][1] = screenPos[1];
                    sortKeys[48] = screenPositions[48][1];
                }
            }
        }
        // Slot 44 is the ball's ground point, used for the shadow, and slot 45 the ball at its
        // height. Both share one sort key.
        projectToScreen(DataTable.state[0], DataTable.state[1], 0);
        screenPositions[44][0] = screenPos[0];
        screenPositions[44][1] = screenPos[1];
        sortKeys[44] = screenPositions[22][1];
        projectToScreen(DataTable.state[0], DataTable.state[1], DataTable.state[2]);
        screenPositions[45][0] = screenPos[0];
        screenPositions[45][1] = screenPos[1];
        sortKeys[45] = sortKeys[44];
        // In phase 4 without state[10] bit 256, the airborne ball's key is lowered by 10.
        if (IntroController.phase == 4 && (DataTable.state[10] & 256) == 0) {
            sortKeys[45] -= 10;
        }
        // Net anchors 0 and 2 have their keys pushed 10 later or earlier depending on state[10]
        // bit 256.
        for (i = 0; i < 4; ++i) {
            projectToScreen(cornerCoords[i][0], cornerCoords[i][1], 0);
            screenPositions[i + 49][0] = screenPos[0];
            screenPositions[i + 49][1] = screenPos[1];
            sortKeys[i + 49] = screenPositions[i + 49][1];
            if (i == 0 || i == 2) {
                if ((DataTable.state[10] & 256) == 0) {
                    sortKeys[i + 49] += 10;
                } else if ((DataTable.state[10] & 256) != 0) {
                    sortKeys[i + 49] -= 10;
                }
            }
        }
        // The focused bench player is placed only when that entry exists and its [22] is non-zero;
        // otherwise slot 53 keeps last frame's values.
        if (DataTable.bench[DataTable.focusIndex] != null && DataTable.bench[DataTable.focusIndex][22] != 0) {
            projectToScreen(DataTable.bench[DataTable.focusIndex][0], DataTable.bench[DataTable.focusIndex][1], DataTable.bench[DataTable.focusIndex][2]);
            screenPositions[53][0] = screenPos[0];
            screenPositions[53][1] = screenPos[1];
            sortKeys[53] = screenPositions[53][1] + ((DataTable.bench[DataTable.focusIndex][2] * -2384) >> 16);
        }
        // The presets are already absolute screen positions, so they are copied in and go through
        // the same camera subtraction below.
        for (i = 0; i < 4; ++i) {
            screenPositions[i + 54][0] = cameraPresets[i][0];
            screenPositions[i + 54][1] = cameraPresets[i][1];
            sortKeys[i + 54] = screenPositions[i + 54][1];
        }
        // Converts all 58 slots to view coordinates, including the −999 marker defaults and slots
        // 22–43.
        for (i = 0; i < 58; ++i) {
            screenPositions[i][0] -= cameraX;
            screenPositions[i][1] -= cameraY;
        }
        drawCount = 0;
        for (i = 0; i < 58; ++i) {
            // Players and the bench entry get a margin of one player sprite, corners a margin of
            // the net sprite, and presets must lie strictly inside the pitch view. Ball and
            // marker slots are always listed, so marker positions are recorded every frame. Slots
            // 22–43 never enter the list.
            if ((i < 22 || i == 53)
                    && screenPositions[i][0] > -playerWidth && screenPositions[i][0] < screenWidth + playerWidth
                    && screenPositions[i][1] > -playerHeight && screenPositions[i][1] < pitchHeight + playerHeight
                    || (i >= 49 && i < 53
                    && screenPositions[i][0] > -netWidth && screenPositions[i][0] < screenWidth + netWidth
                    && screenPositions[i][1] > -netHeight && screenPositions[i][1] < pitchHeight + netHeight)
                    || (i >= 54 && i < 58
                    && screenPositions[i][0] > 0 && screenPositions[i][0] < screenWidth
                    && screenPositions[i][1] > 0 && screenPositions[i][1] < pitchHeight)
                    || (i >= 44 && i < 46)
                    || (i >= 46 && i < 49)) {
                if (i < 22) {
                    drawList[drawCount][0] = 0;
                    drawList[drawCount][1] = i / 11;
                    // This equals i % 11, the player index within the team.
                    drawList[drawCount][2] = (i - (i / 11) * 11) % 11;
                    // Visible players without flag 8192 advance their animation here. Off-screen
                    // ones stand still, and flag-8192 players were advanced already in the loop
                    // above.
                    if ((DataTable.players[drawList[drawCount][1]][drawList[drawCount][2]][10] & 8192) == 0) {
                        advanceFrame(DataTable.players[drawList[drawCount][1]][drawList[drawCount][2]]);
                    }
                } else if (i == 44) {
                    drawList[drawCount][0] = 2;
                } else if (i == 45) {
                    drawList[drawCount][0] = 3;
                } else if (i == 46) {
                    drawList[drawCount][0] = 4;
                } else if (i == 47) {
                    drawList[drawCount][0] = 5;
                } else if (i == 48) {
                    drawList[drawCount][0] = 6;
                } else if (i < 53) {
                    // Net anchors become kinds 7–10, and the presets (below) kinds 13–16.
                    drawList[drawCount][0] = i - 49 + 7;
                } else if (i == 53) {
                    drawList[drawCount][0] = 12;
                    drawList[drawCount][1] = IntroController.currentSide();
                    drawList[drawCount][2] = DataTable.bench[DataTable.focusIndex][13];
                } else if (i < 58) {
                    drawList[drawCount][0] = i - 54 + 13;
                }
                drawList[drawCount][3] = i;
                ++drawCount;
            }
        }
        // Depth-sort visible entries into buckets by half screen row
        for (i = 0; i < bucketCount; ++i) {
            sortBuckets[i] = -1;
        }
        for (i = 0; i < drawCount; ++i) {
            // Rows below the screen clamp to 204. The three marker kinds get keys 243, 242 and
            // 241, buckets 121 and 120, so they sort after every other entry.
            int yKey = screenPositions[drawList[i][3]][1];
            if (yKey > screenHeight) {
                yKey = screenHeight;
            }
            if (drawList[i][0] == 4) {
                yKey = screenHeight + 39;
            } else if (drawList[i][0] == 5) {
                yKey = screenHeight + 38;
            } else if (drawList[i][0] == 6) {
                yKey = screenHeight + 37;
            }
            // A taken bucket is probed toward later buckets when yKey is below 51, otherwise
            // toward earlier ones. Example: feet at rows 100 and 101 both map to bucket 50; the
            // second entry moves to 49 and is drawn before the first. Negative rows start at
            // bucket 0.
            int bucketIdx = yKey >> 1;
            if (bucketIdx < 0) {
                bucketIdx = 0;
            }
            if (bucketIdx < bucketCount) {
                for (; sortBuckets[bucketIdx] >= 0; ) {
                    if (yKey < screenHeight >> 2) {
                        ++bucketIdx;
                    } else {
                        --bucketIdx;
                    }
                }
                sortBuckets[bucketIdx] = (byte) i;
            }
        }
    }

    /**
     * Walks the buckets in ascending order, so entries lower on screen paint later and overlap
     * those above. Markers come last and only record positions for drawMarkers.
     */
    private static void drawSortedSprites(Graphics g, boolean skip) {
        if (!initialised) {
            return;
        }
        if (skip) {
            return;
        }
        int idx = 0;
        for (int i = 0; i < bucketCount; ++i) {
            if ((idx = sortBuckets[i]) < 0) {
                continue;
            }
            if (drawList[idx][0] == 0 || drawList[idx][0] == 12) {
                int[] pl;
                if (drawList[idx][0] == 0) {
                    pl = DataTable.players[drawList[idx][1]][drawList[idx][2]];
                } else {
                    pl = DataTable.bench[DataTable.focusIndex];
                }
                // Packs team into bit 8, pose into bits 6–7 and pl[44]'s five low bits into bits
                // 0–4. drawPlayerFrame reads only bits 6–8.
                int frame = getFrameIndex(pl);
                int team = drawList[idx][1] & 1;
                int offside = pl[44] & 1;
                int pose = animInfo[pl[51]][1] & 3;
                int colour = pl[44] >> 1 & 3;
                int jersey = pl[44] >> 3 & 3;
                int flags = team << 8 | pose << 6 | jersey << 3 | colour << 1 | offside;
                g.setClip(0, 0, 176, pitchHeight);
                // Sprites are anchored 12 px left of and 25 px above the projected feet.
                drawPlayerFrame(g, screenPositions[drawList[idx][3]][0] - 12, screenPositions[drawList[idx][3]][1] - 25, frame, flags, false);
                continue;
            }
            int j;
            int posX;
            int posY;
            // The ground slot draws a 3×2 shadow, then the ball image's top-left 4×4 region at the
            // ball's projected height, shifted 2 left and 3 up.
            if (drawList[idx][0] == 2) {
                g.setClip(0, 0, 176, pitchHeight);
                g.setColor(2774289);
                posX = screenPositions[drawList[idx][3]][0] - 2;
                posY = screenPositions[drawList[idx][3]][1] - 2;
                g.fillRect(posX, posY, 3, 2);
                projectToScreen(DataTable.state[0], DataTable.state[1], DataTable.state[2]);
                screenPos[0] -= cameraX;
                screenPos[1] -= cameraY;
                screenPos[0] -= 2;
                screenPos[1] -= 3;
                // Skips the ball when the image is smaller than the 4×4 region being copied.
                if (4 <= ballImage.getWidth() && 4 <= ballImage.getHeight()) {
                    FrameDrawer.drawRegion(g, ballImage, 0, 0, 4, 4, 0, screenPos[0], screenPos[1]);
                }
                continue;
            }
            // Kinds 4–6 map to pairs 0–2 in markerCoords.
            if (drawList[idx][0] == 4 || drawList[idx][0] == 5 || drawList[idx][0] == 6) {
                markerCoords[drawList[idx][0] - 4 << 1] = (short) screenPositions[drawList[idx][3]][0];
                markerCoords[(drawList[idx][0] - 4 << 1) + 1] = (short) screenPositions[drawList[idx][3]][1];
                continue;
            }
            // Net j is painted at its fixed pitch position minus the camera, using frame j.
            if (drawList[idx][0] >= 7 && drawList[idx][0] <= 10) {
                j = drawList[idx][0] - 7;
                posX = netPositions[j << 1];
                posY = netPositions[(j << 1) + 1];
                posX -= cameraX;
                posY -= cameraY;
                netSprite.paint(g, posX, posY, j, 0, 20, 0);
            }
        }
    }

    /**
     * Draws only when phaseStep is 3 or subStep is 4: two rows of five 8 px boxes at x 9 and x 91,
     * row y 21, each with a white frame and a colour fill.
     */
    private static void drawFoulMeters(Graphics g) {
        if (!initialised) {
            return;
        }
        if (IntroController.phaseStep != 3 && IntroController.subStep != 4) {
            return;
        }
        g.setClip(0, 0, 176, pitchHeight);
        for (int team = 0; team < 2; ++team) {
            int xOffset = team == 0 ? 9 : 91;
            for (int i = 0; i < 5; ++i) {
                int colour;
                // The filled boxes alternate between the sides, team 0 first. Example: foulCount 3
                // fills (3 + 1) >> 1 = 2 boxes for team 0 and 3 >> 1 = 1 for team 1. A filled
                // box's colour depends on foulFlags, and an empty one gets colour 0.
                if (i < (IntroController.foulCount % 10 + (1 - team)) >> 1) {
                    if (IntroController.foulFlags[team][i]) {
                        colour = 65280;
                    } else {
                        colour = 16711680;
                    }
                } else {
                    colour = 0;
                }
                g.setColor(16777215);
                g.drawRect(xOffset + i * 8, 21, 8, 8);
                g.setColor(colour);
                g.fillRect(xOffset + i * 8 + 1, 22, 7, 7);
            }
        }
        // Outside phaseStep 3, the two teamFlags[..][15] values are shown as "a : b" using the
        // shared timeLabel buffer.
        if (IntroController.phaseStep != 3) {
            timeLabel.setLength(0);
            timeLabel.append(DataTable.teamFlags[0][15]);
            timeLabel.append(" : ");
            timeLabel.append(DataTable.teamFlags[1][15]);
            Options.drawText(g, 61, textY, 0, timeLabel, 0, timeLabel.length, 5, 0, 20);
        }
    }

    /**
     * Labels are drawn at x 32 and 114 and the two-digit scores at x 53 and 135, all on textY. A
     * score change marks redrawNeeded even when this frame paints nothing.
     */
    private static void drawScores(Graphics g) {
        if (!initialised) {
            return;
        }
        // In phase 1 with detail bits 4099, nothing is drawn unless the strip was just cleared.
        if (IntroController.phase == 1 && (IntroController.phaseDetail & 4099) != 0 && !showHud) {
            return;
        }
        g.setClip(0, 0, 176, 204);
        if (showHud) {
            Options.drawText(g, 32, textY, 0, Options.scoreLabels[0], 0, 3, 5, 0, 20);
            Options.drawText(g, 114, textY, 0, Options.scoreLabels[1], 0, 3, 5, 0, 20);
        }
        short score = DataTable.teamFlags[0][6];
        if (lastHomeScore != score) {
            redrawNeeded = true;
        }
        lastHomeScore = score;
        if (showHud) {
            // Two characters, with a leading space below 10. Example: 7 gives " 7" and 12 gives
            // "12".
            if (score >= 10) {
                scoreLabel.setChar(0, (char) (score / 10 + 48));
                scoreLabel.setChar(1, (char) (score % 10 + 48));
            } else {
                scoreLabel.setChar(0, ' ');
                scoreLabel.setChar(1, (char) (score + 48));
            }
            Options.drawText(g, 53, textY, 0, scoreLabel, 0, 2, 5, 0, 20);
        }
        score = DataTable.teamFlags[1][6];
        if (lastAwayScore != score) {
            redrawNeeded = true;
        }
        lastAwayScore = score;
        if (showHud) {
            if (score >= 10) {
                scoreLabel.setChar(0, (char) (score / 10 + 48));
                scoreLabel.setChar(1, (char) (score % 10 + 48));
            } else {
                scoreLabel.setChar(0, ' ');
                scoreLabel.setChar(1, (char) (score + 48));
            }
            Options.drawText(g, 135, textY, 0, scoreLabel, 0, 2, 5, 0, 20);
        }
    }

    /**
     * Writes digits into the fixed " 00:00" layout at indices 0–2 (minutes) and 4–5 (seconds),
     * keeping the colon at 3. It first clears a 42×12 box at x 71 on the HUD strip.
     */
    private static void drawTimer(Graphics g) {
        if (!initialised) {
            return;
        }
        if (IntroController.phase == 1 && (IntroController.phaseDetail & 4099) != 0) {
            return;
        }
        if (IntroController.phaseStep == 3 || IntroController.subStep == 4) {
            return;
        }
        // Without a full HUD repaint, the timer is redrawn only every 12th frame and only in phase
        // 2, phase 536870912 or detail 32.
        if ((frameCount % 12 != 0 || IntroController.phase != 2 && IntroController.phase != 536870912 && IntroController.phaseDetail != 32) && !showHud) {
            return;
        }
        g.setColor(16128);
        g.fillRect(71, pitchHeight, 42, 12);
        int minute;
        // Minute = values[subStep] + bonus. From 100 the hundreds digit goes in index 0: 105 gives
        // '1', '0', '5'. Below 100 only indices 1 and 2 are written.
        if ((minute = IntroController.values[IntroController.subStep] + IntroController.bonus) >= 100) {
            timeLabel.setChar(0, (char) (minute / 100 + 48));
            timeLabel.setChar(1, (char) ((minute - 100) / 10 + 48));
        } else {
            timeLabel.setChar(1, (char) (minute / 10 + 48));
        }
        timeLabel.setChar(2, (char) (minute % 10 + 48));
        timeLabel.setChar(4, (char) (IntroController.seconds / 10 + 48));
        timeLabel.setChar(5, (char) (IntroController.seconds % 10 + 48));
        Options.drawText(g, 71, textY, 0, timeLabel, 0, 6, 5, 0, 20);
        // In state 2 with menu choice 5, a full repaint marks the panel for redrawing.
        if (showHud && Options.choice == 5 && gameState == 2) {
            messagePending = true;
        }
    }

    /**
     * Runs only in gameState 5. Shows the focused player's name, card icons and stamina bar on the
     * HUD strip, and ends by clearing showHud.
     */
    private static void drawPlayerCard(Graphics g) {
        if (!initialised) {
            return;
        }
        if (gameState != 5) {
            return;
        }
        int focusTeam = IntroController.currentSide();
        int[] focus;
        // Normally the focus player, or teamBPos when there is none. In phaseStep 3 or phase 1024
        // it is nearestPos, with the side taken from focusSide. Several phase bits then switch to
        // teamAPos.
        if (IntroController.phaseStep != 3 && IntroController.phase != 1024) {
            if (DataTable.focusPos != null) {
                focus = DataTable.focusPos;
            } else {
                focus = IntroController.teamBPos;
            }
        } else {
            focus = IntroController.nearestPos;
            focusTeam = IntroController.focusSide;
        }
        if ((IntroController.phase & 32) != 0 || (IntroController.phase & 64) != 0 && (IntroController.phaseDetail & 262144) != 0 || (IntroController.phase & 8192) != 0 && !IntroController.isSwitching() && IntroController.teamAPos != null) {
            focus = IntroController.teamAPos;
        }
        boolean dead = false;
        // With no focus player, certain phases fall back to the current side's player 0 for a side
        // with flag bit 2. Otherwise the card is skipped and the stamina bar is drawn empty.
        if (focus == null) {
            if ((IntroController.phase & 0x2400c300) != 0 || (IntroController.phase == 1 && (IntroController.phaseDetail & 48) != 0)) {
                if ((DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 2) {
                    focus = DataTable.players[IntroController.currentSide()][0];
                } else {
                    dead = true;
                }
            } else {
                dead = true;
            }
        }
        if (IntroController.phase != 8 && IntroController.phase != 1073741824 && (focus != null || (DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 2 && IntroController.phaseDetail == 262144 || IntroController.phaseStep == 3 || IntroController.phase == 1024) && (IntroController.phase != 1 || (IntroController.phaseDetail & 4099) == 0) && !dead) {
            int shirt = focus[13];
            // A change of side or shirt number triggers a full HUD repaint next frame.
            if (lastFocusTeam != focusTeam || lastShirt != shirt) {
                redrawNeeded = true;
            }
            lastFocusTeam = focusTeam;
            lastShirt = shirt;
            if (showHud) {
                // Index 0 picks the current side's glyph table and 1 the other side's, using the
                // player's [54] × 3 entry for the name.
                int teamIdx = focusTeam == IntroController.currentSide() ? 0 : 1;
                TextBuffer playerName = Options.makeText(Options.glyphTables[teamIdx][focus[54] * 3], 0, -1);
                Options.drawText(g, 32, infoY, 0, playerName, 0, playerName.length, 5, 0, 20);
                int nameWidth = Options.layoutText(playerName, Options.labelOffsets[DataTable.teamFlags[0][4]][focus[13]] + 46, 0);
                Options.drawText(g, 19, infoY, 0, playerName, 0, nameWidth, 5, 0, 1);
            }
            g.setClip(0, 0, 176, 204);
            // Icons stack right to left from cardX + 22: each drawn icon moves the next one left
            // by its width plus 2 px. They are drawn only during a full repaint.
            cardOffset = 3;
            int cardX = 176 - cardSprite.cellWidth(0) * 3;
            if (showHud && focus[43] == 1) {
                cardSprite.paint(g, cardX + 25 - cardOffset, infoY + 3, 1, 0, 24, 0);
                cardOffset += cardSprite.cellWidth(1) + 2;
            }
            if (showHud && (focus[10] & 16777216) != 0) {
                cardSprite.paint(g, cardX + 25 - cardOffset, infoY + 3, 3, 0, 24, 0);
                cardOffset += cardSprite.cellWidth(3) + 2;
            }
            if (showHud && IntroController.phaseDetail != 4 && IntroController.phaseDetail != 8 && (Options.glyphTables[0][focus[54] * 3 + 2][0] & 8) != 0) {
                cardSprite.paint(g, cardX + 25 - cardOffset, infoY + 3, 6, 0, 24, 0);
            }
        }
        int staminaWidth;
        if (dead) {
            staminaWidth = 0;
        } else {
            // Scales staminaMax onto 64 px, plus 1. Example: 2500 gives (2500 × 64) / 5000 + 1 =
            // 33, so 33 px stay in the bar colour and the other 31 are painted back to the strip
            // colour.
            staminaWidth = (Options.staminaMax[focus[45]] << 6) / 5000 + 1;
        }
        if (lastStaminaWidth != staminaWidth) {
            redrawNeeded = true;
        }
        lastStaminaWidth = staminaWidth;
        // The whole 64×2 bar is filled first, then the part from staminaWidth onward is
        // overpainted.
        if (showHud) {
            g.setColor(16128);
            g.setColor(5496591);
            g.fillRect(10, barY, 64, 2);
            g.setColor(16128);
            g.fillRect(staminaWidth + 10, barY, 64 - staminaWidth, 2);
        }
        // Every later HUD routine in this render now sees a partial repaint.
        showHud = false;
    }

    /**
     * Phase 1 with detail bit 1 only. The two team names are centred at rows (204 >> 4) × 2 = 24
     * and × 4 = 48, with status entry 7 at row 36 when subStep is 0. From subStep 1 each name
     * carries its score instead.
     */
    private static void drawStatsOverlay(Graphics g) {
        if (!initialised) {
            return;
        }
        if (IntroController.phase != 1) {
            return;
        }
        if ((IntroController.phaseDetail & 1) == 0) {
            return;
        }
        Options.panelText.setLength(0);
        Options.panelText.append(Options.teamNames[0]);
        if (IntroController.subStep != 0) {
            Options.panelText.append(" " + String.valueOf(DataTable.teamFlags[0][6]));
        }
        Options.drawText(g, screenWidth >> 1, screenHeight >> 4 << 1, 0, Options.panelText, 0, Options.panelText.length, 3, 0, 17);
        if (IntroController.subStep == 0) {
            Options.layoutText(Options.statusText, 324, 7);
            Options.drawText(g, screenWidth >> 1, (screenHeight >> 4) * 3, 0, Options.statusText, 0, Options.statusText.length, 3, 0, 17);
        }
        Options.panelText.setLength(0);
        Options.panelText.append(Options.teamNames[1]);
        if (IntroController.subStep != 0) {
            Options.panelText.append(" " + String.valueOf(DataTable.teamFlags[1][6]));
        }
        Options.drawText(g, screenWidth >> 1, screenHeight >> 4 << 2, 0, Options.panelText, 0, Options.panelText.length, 3, 0, 17);
    }

    /**
     * Maps the phase to an entry of the status text laid out with 324 and draws it at the screen
     * centre; −1 draws nothing.
     */
    private static void drawEventIcon(Graphics g) {
        if (!initialised) {
            return;
        }
        int eventIdx = -1;
        if (IntroController.phase == 4) {
            switch (IntroController.kind) {
                case 16777216:
                    eventIdx = 0;
                    break;
                case 67108864:
                    eventIdx = 2;
                    break;
                case 64:
                    eventIdx = 1;
                    break;
                case 268435456:
                    if (IntroController.subType == 4) {
                        eventIdx = 19;
                    } else {
                        eventIdx = 3;
                    }
                    break;
            }
        } else if (IntroController.phase == 1) {
            if (IntroController.phaseDetail == 8) {
                switch (IntroController.subStep) {
                    case 0:
                        if (IntroController.bonus < 1) {
                            eventIdx = 4;
                        }
                        break;
                    case 1:
                        if (IntroController.bonus < 1) {
                            eventIdx = 5;
                        }
                        break;
                    case 2:
                        if (IntroController.bonus < 1) {
                            eventIdx = 6;
                        }
                        break;
                    case 3:
                        if (IntroController.bonus < 1) {
                            eventIdx = 6;
                        }
                        break;
                }
            } else if (IntroController.phaseDetail == 512) {
                eventIdx = 16;
            } else if (IntroController.phaseDetail == 1024) {
                eventIdx = 15;
            }
        } else if (IntroController.phase == 65536) {
            if (IntroController.subType == 3) {
                if (IntroController.lineup[43] == 2) {
                    eventIdx = 13;
                } else {
                    eventIdx = 12;
                }
            }
        } else if (IntroController.phase == 8) {
            switch (IntroController.subStep) {
                case 0:
                    eventIdx = 8;
                    break;
                case 1:
                case 3:
                    eventIdx = 20;
                    break;
                case 2:
                    eventIdx = 18;
                    break;
            }
        } else if (IntroController.phase == 1073741824) {
            // Compares the current side's goals with the other side's: ahead gives entry 9, level
            // 10 and behind 11.
            short ourGoals = DataTable.teamFlags[IntroController.currentSide()][6];
            short theirGoals = DataTable.teamFlags[IntroController.currentSide() ^ 1][6];
            if (ourGoals > theirGoals) {
                eventIdx = 9;
            } else if (ourGoals == theirGoals) {
                eventIdx = 10;
            } else {
                eventIdx = 11;
            }
        } else if (IntroController.phaseDetail == 8192 && IntroController.subStep != 4) {
            eventIdx = 17;
        }
        if (eventIdx >= 0) {
            g.setClip(0, 0, 176, 204);
            int length = Options.layoutText(Options.statusText, 324, eventIdx);
            Options.drawText(g, screenWidth >> 1, screenHeight >> 1, 0, Options.statusText, 0, length, 3, 0, 1);
        }
    }

    /**
     * Builds two 93-byte palettes, one per team, joins them into a 186-byte block and loads all
     * five sheets from it. It also loads each sheet's skin-frame table.
     */
    private static void loadSprites() {
        if (!initialised) {
            return;
        }
        teamColoursA = new int[]{16766881, 9002575, 12884600, 10859450};
        teamColoursB = new int[]{15654246, 7820353, 2236962, 12679976};
        playerSprites = new SpriteSheet[3][1];
        legSprites = new SpriteSheet[2];
        int teamIdx = 2;
        int[] palette = new int[10];
        palette[7] = 0;
        palette[8] = 3755075;
        palette[0] = playerAttrs[1][0];
        palette[1] = playerAttrs[1][1];
        palette[2] = playerAttrs[1][2];
        palette[3] = playerAttrs[1][3];
        palette[4] = playerAttrs[1][4];
        byte[] combined = new byte[186];
        palette[0] = playerAttrs[0][0];
        palette[1] = playerAttrs[0][1];
        palette[2] = playerAttrs[0][2];
        palette[3] = playerAttrs[0][3];
        palette[4] = playerAttrs[0][4];
        // Palette slots 5, 6 and 9 both come from entry 2 of the two fixed colour tables, so the
        // two teams differ only in slots 0–4.
        palette[5] = teamColoursA[teamIdx];
        palette[6] = teamColoursA[teamIdx];
        palette[9] = teamColoursB[teamIdx];
        byte[] homePalette = buildPaletteBytes(palette);
        palette[0] = playerAttrs[1][0];
        palette[1] = playerAttrs[1][1];
        palette[2] = playerAttrs[1][2];
        palette[3] = playerAttrs[1][3];
        palette[4] = playerAttrs[1][4];
        palette[5] = teamColoursA[teamIdx];
        palette[6] = teamColoursA[teamIdx];
        palette[9] = teamColoursB[teamIdx];
        byte[] awayPalette = buildPaletteBytes(palette);
        // Palette 0 occupies bytes 0–92 and palette 1 bytes 93–185, matching the 31-colour,
        // 2-palette arguments passed to each load.
        System.arraycopy(homePalette, 0, combined, 0, 93);
        System.arraycopy(awayPalette, 0, combined, 93, 93);
        playerSprites[2][0] = SpriteSheet.loadFromBytes("/gk.spr", combined, 0, 31, 2, false);
        playerSprites[1][0] = SpriteSheet.loadFromBytes("/of.spr", combined, 0, 31, 2, false);
        playerSprites[0][0] = SpriteSheet.loadFromBytes("/dg.spr", combined, 0, 31, 2, false);
        legSprites[0] = SpriteSheet.loadFromBytes("/legs_medium.spr", combined, 0, 31, 2, false);
        legSprites[1] = SpriteSheet.loadFromBytes("/legskin_medium.spr", combined, 0, 31, 2, false);
        skinFrames = new short[3][];
        skinFrames[2] = ResourceLoader.readShorts("/gkl");
        skinFrames[1] = ResourceLoader.readShorts("/ofl");
        skinFrames[0] = ResourceLoader.readShorts("/dgl");
        // The goalkeeper sheet's first cell size is the culling margin computeScreenPositions uses
        // for players.
        playerWidth = playerSprites[2][0].cellWidth(0);
        playerHeight = playerSprites[2][0].cellHeight(0);
    }

    /**
     * Parses the animation file into animInfo and animFrames. A header with version and flags
     * comes first, then a 16-bit count and a skipped table, then per animation six header bytes
     * and one block of frame ids per bit of its direction mask.
     */
    private static void loadAnimations() {
        if (!initialised) {
            return;
        }
        String path = "/players.anim";
        int length = 0;
        int extraLength = 0;
        int offset = 0;
        byte[] data = ResourceLoader.readBytes(path, ResourceLoader.findLength(path));
        ++offset;
        ++offset;
        ++offset;
        ++offset;
        // Byte 3 is the version. From version 2, byte 4 holds flags: bit 0 one-byte frame ids, bit
        // 1 extra data follows each block, bit 2 one length per animation instead of per
        // direction.
        int version = data[3] & 255;
        boolean singleByte = false;
        boolean hasExtra = true;
        boolean sharedLength = false;
        if (version >= 2) {
            ++offset;
            int flags = data[4] & 255;
            if ((flags & 1) != 0) {
                singleByte = true;
            }
            if ((flags & 2) == 0) {
                hasExtra = false;
            }
            if ((flags & 4) != 0) {
                sharedLength = true;
            }
        }
        // Little-endian 16-bit animation count.
        int countLow = data[offset++] & 255;
        int countHigh = data[offset++] & 255;
        int animCount = countHigh << 8 | countLow;
        animInfo = new byte[animCount][7];
        animFrames = new short[animCount][8][];
        // Skips 2 bytes, a 2-byte entry per animation, then 2 more before the first record.
        ++offset;
        ++offset;
        for (int i = 0; i < animCount; ++i) {
            offset += 2;
        }
        ++offset;
        ++offset;
        int anim = 0;
        while (anim < animCount) {
            // Reads six header bytes into slots 0–5. Slot 6 is reserved for the frame count.
            for (int j = 0; j < 7; ++j) {
                if (j != 6) {
                    animInfo[anim][j] = data[offset++];
                }
            }
            // With a shared length, the count is read once here and used for every direction. It
            // is stored in slot 6 truncated to a byte.
            if (sharedLength) {
                int low = data[offset++] & 255;
                int high = data[offset++] & 255;
                length = high << 8 | low;
                animInfo[anim][6] = (byte) length;
            }
            int dirIdx = 0;
            while (true) {
                // one entry per set bit of the direction mask
                int mask = animInfo[anim][0] & 255;
                int dirCount = 0;
                while (mask != 0) {
                    mask &= mask - 1;
                    dirCount++;
                }
                // Stops after as many blocks as the mask has set bits. Example: a mask of 0x15 has
                // three bits, so three blocks.
                if (dirIdx >= dirCount) {
                    anim++;
                    break;
                }
                int direction = data[offset++] & 255;
                if (!sharedLength) {
                    int low = data[offset++] & 255;
                    int high = data[offset++] & 255;
                    length = high << 8 | low;
                    if (dirIdx == 0) {
                        animInfo[anim][6] = (byte) length;
                    }
                }
                if (hasExtra) {
                    int low = data[offset++] & 255;
                    int high = data[offset++] & 255;
                    extraLength = high << 8 | low;
                }
                // The direction byte indexes an 8-entry array, so it must be 0–7.
                animFrames[anim][direction] = new short[length];
                for (int k = 0; k < length; ++k) {
                    int low = data[offset++] & 255;
                    int high;
                    if (singleByte) {
                        high = 0;
                    } else {
                        high = data[offset++] & 255;
                    }
                    animFrames[anim][direction][k] = (short) (high << 8 | low);
                }
                if (hasExtra) {
                    for (int k = 0; k < extraLength; ++k) {
                        ++offset;
                    }
                }
                dirIdx++;
            }
        }
        // For animations whose byte 3 is positive, byte 3 is replaced by byte 4 minus byte 3.
        for (int i = 0; i < animCount; ++i) {
            if (animInfo[i][3] > 0) {
                animInfo[i][3] = (byte) (animInfo[i][4] - animInfo[i][3]);
            }
        }
    }

    /**
     * Turns a player's tick counter and heading into a sprite frame id, falling back to the
     * nearest direction that holds the frame.
     */
    private static int getFrameIndex(int[] player) {
        if (player[22] == 9 && (player[10] & 16777216) != 0) {
            player[50] = player[50];
        }
        int animId = player[51];
        // Rounds the 0–255 heading to one of eight 32-unit sectors. Example: 250 gives (266 & 255)
        // >> 5 = 0, and 100 gives 116 >> 5 = 3.
        int yaw = (player[17] + 16 & 255) >> 5;
        if (player[50] < 0) {
            player[50] = 0;
        }
        // Ticks divided by the animation's ticks per frame. Example: tick 7 with 3 ticks per frame
        // is frame 2.
        int frame = player[50] / animInfo[player[51]][5];
        short bits = -1;
        int i = 0;
        // search the nearest stored direction on either side
        do {
            // Tries direction +i, then −i, widening i until a stored direction is found. A direction
            // too short to hold the frame is passed over like a missing one.
            try {
                if (animFrames[animId][yaw + i & 7] != null) {
                    bits = animFrames[animId][yaw + i & 7][frame];
                } else if (animFrames[animId][yaw - i & 7] != null) {
                    bits = animFrames[animId][yaw - i & 7][frame];
                } else {
                    i++;
                }
            } catch (Exception e) {
                i++;
            }
        } while (bits == -1);
        return bits;
    }

    /**
     * Steps the tick counter. At the frame count it wraps to 0 for looping animations or holds on
     * the last tick. Example: 3 ticks per frame and 4 frames: tick 12 gives frame 4, so it wraps
     * to 0 or stays at 4 × 3 − 1 = 11.
     */
    public static void advanceFrame(int[] player) {
        int frame;
        if ((frame = ++player[50] / animInfo[player[51]][5]) >= animInfo[player[51]][6]) {
            if (animInfo[player[51]][2] == 1) {
                player[50] = 0;
            } else {
                player[50] = animInfo[player[51]][6] * animInfo[player[51]][5] - 1;
            }
        }
    }

    /**
     * Expands ten colours into 31 RGB triples (93 bytes). The first triple stays zero. Most
     * colours get 3 shades, colour 6 gets 6, colour 7 reserves one zero triple and colour 8 writes
     * two fixed triples.
     */
    private static byte[] buildPaletteBytes(int[] palette) {
        if (!initialised) {
            return null;
        }
        int idx = 0;
        int shade = 0;
        byte[] out = new byte[93];
        // Counting triples: 1 leading, 6 × 3 for colours 0–5, 6 for colour 6, 1 for 7, 2 for 8 and
        // 3 for 9 gives 31.
        int pos = 3;
        for (int i = 0; i < 10; ++i) {
            idx = 3;
            if (i == 6) {
                idx = 6;
            } else if (i == 8) {
                idx = 0;
                out[pos++] = 57;
                out[pos++] = 76;
                out[pos++] = 67;
                out[pos++] = 58;
                out[pos++] = 104;
                out[pos++] = 34;
            } else if (i == 7) {
                idx = 0;
                pos += 3;
            }
            for (int j = 0; j < idx; ++j) {
                for (int k = 0; k < 3; ++k) {
                    // Channels are taken red, green, blue from the packed 24-bit colour.
                    shade = palette[i] >> ((2 - k) << 3) & 255;
                    if (idx == 6) {
                        if (shade > 80) {
                            shade -= j * 25;
                        } else {
                            shade -= j * 15;
                        }
                    } else {
                        // Three-shade ramps subtract 0, 40 and 60. Example: channel 200 gives 200,
                        // 160, 140. Six-shade ramps subtract 25 per step above 80 (200, 175, … 75)
                        // or 15 per step otherwise, and every value is clamped at 0.
                        shade -= (50 - j * 10) * j;
                    }
                    if (shade < 0) {
                        shade = 0;
                    }
                    if (pos < 93) {
                        out[pos + k] = (byte) shade;
                    }
                }
                pos += 3;
            }
        }
        return out;
    }

    /**
     * The state changes only from 5 to 0, from 2 to 3, or when pauseTimer is already negative;
     * otherwise only the duration and messagePending are set. stateTimer starts at -1 because
     * update increments it at the end, so the next update leaves it at 0.
     */
    public static void setGameState(int state, int duration) {
        if (gameState == 5 && state == 0 || gameState == 2 && state == 3 || pauseTimer < 0) {
            gameState = state;
            stateTimer = -1;
        }
        pauseTimer = duration;
        messagePending = true;
    }

    /**
     * Draws the message panel for the current gameState inside a clip band that grows or shrinks
     * around the panel's middle. It also draws two edge lines, and calls Options.refresh on every
     * call.
     */
    private static void drawMessagePanel(Graphics g) {
        if (!initialised) {
            return;
        }
        if (gameState != 2 || messagePending) {
            clipY = panelY;
            clipHeight = panelHeight;
            switch (gameState) {
                case 0:
                case 4:
                    clipY = panelY + (panelHeight >> 1);
                    clipHeight = 1;
                    break;
                case 1:
                    // Opening grows the band by a quarter of the panel per tick around its middle.
                    // Example: panelHeight 40 at stateTimer 2 gives clipY = panelY + 20 − 10 and a
                    // 20 px band. State 3 mirrors this with 4 − stateTimer.
                    clipY = panelY + (panelHeight >> 1) - (panelHeight / 8) * stateTimer;
                    clipHeight = panelHeight / 4 * stateTimer;
                    break;
                case 2:
                    break;
                case 3:
                    clipY = panelY + (panelHeight >> 1) - (panelHeight / 8) * (4 - stateTimer);
                    clipHeight = panelHeight / 4 * (4 - stateTimer);
                    break;
            }
            g.setClip(0, clipY, panelWidth, clipHeight);
            // States 1–3 fill the panel background. States 0 and 4 show only the thin band.
            if (gameState == 1 || gameState == 2 || gameState == 3) {
                g.setColor(2263605);
                g.fillRect(0, panelY, panelWidth, panelHeight);
            }
            if (gameState == 0 || gameState == 4) {
                // On every frame of state 0 the menu is drawn once with the public
                // clipY/clipHeight zeroed, then restored. The panel geometry is then read from
                // Options.fieldHeights[1] and [3].
                if (gameState == 0) {
                    int ySave = clipY;
                    int hSave = clipHeight;
                    clipY = 0;
                    clipHeight = 0;
                    Options.drawMode = 1;
                    Options.drawMenu(g);
                    clipY = ySave;
                    clipHeight = hSave;
                    panelX = 0;
                    panelY = Options.fieldHeights[1];
                    panelWidth = screenWidth;
                    panelHeight = Options.fieldHeights[3];
                }
                Options.fillBar(0, 5, 255, 2);
            } else {
                Options.drawMode = 1;
                Options.drawMenu(g);
                if (Options.choice != -54 && Options.choice != -51 && Options.choice != -57) {
                }
            }
            g.setClip(0, 0, 176, 204);
            int lineColor = 0;
            int lineShift = 0;
            if (gameState == 0 || gameState == 4) {
                // Lines slide 44 px (176/4) per tick: in state 0 from the right (shift 176 − 44t,
                // so 88 at t = 2), in state 4 off to the left (−44t).
                lineColor = 5592405 * stateTimer;
                int slide = (screenWidth / 4) * stateTimer;
                if (gameState == 0) {
                    lineShift = screenWidth - slide;
                } else {
                    lineShift = -slide;
                }
            }
            g.setColor(lineColor);
            g.drawLine(lineShift, clipY, lineShift + 176 - 1, clipY);
            g.drawLine(lineShift, clipY + clipHeight - 1, lineShift + 176 - 1, clipY + clipHeight - 1);
        }
        Options.refresh();
    }

    /**
     * Stage 0 loads the pointer sprite and HUD text buffers and sets the HUD rows; stage 1 puts
     * gameState at 5. Exceptions are swallowed here, so a failed load leaves the fields null.
     */
    private static void initState(int stage) {
        try {
            switch (stage) {
                case 0:
                    byte[] data;
                    // Bytes 4–5 give a little-endian stride per palette. After the 8-byte header
                    // the file holds (length − 8) / stride palettes of stride / 3 colours.
                    int stride = (data = ResourceLoader.readFile("/pointers_newpal.bin"))[4] & 255 | (data[5] & 255) << 8;
                    int count = (data.length - 8) / stride;
                    pointerSprite = SpriteSheet.loadFromBytes("/pointers_new.spr", data, 8, stride / 3, count, true);
                    markerCoords = new short[6];
                    blinkStates = new boolean[3];
                    // Text sits on row 155, one above the HUD strip's top at pitchHeight.
                    textY = (pitchClipHeight = pitchHeight) - 1;
                    timeLabel = new TextBuffer(6, 1);
                    timeLabel.append(" 00:00");
                    scoreLabel = new TextBuffer(2, 1);
                    cardSprite = SpriteSheet.load("/mcards.spr");
                    // The info row leaves font height + 8 px of room at the bottom, and the
                    // stamina bar sits 12 px lower.
                    infoY = screenHeight - Options.fontHeight(0) - 2 - 7 + 1;
                    barY = infoY + 12;
                    redrawNeeded = true;
                    break;
                case 1:
                    gameState = 5;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    // Perspective projection of pitch coordinates into screenPos
    public static void projectToScreen(int x, int y, int z) {
        // Pitch x drives screen y and pitch y drives screen x. The result is scaled to 75% and
        // then lifted by height. Example: (0, 0, 0) gives (252, 21) and (0, 32015, 0) gives (861,
        // 21); z 1000 subtracts 37.
        int depth = 32015 - y;
        int scaledX = x * 1509 >> 8;
        int row = (1024 - (99840 - scaledX << 10) / 294982) * scaledX >> 10;
        int column = ((16007 - depth) * (149760 - ((99840 - row) * 118 >> 8) >> 4) / 16007 << 4) + 149760;
        screenPos[0] = (column >> 8) + 158;
        screenPos[1] = (row >> 8) + 28;
        // Integer division truncates, so the 75% scale can lose up to one pixel on each axis.
        screenPos[0] = (screenPos[0] * 75) / 100;
        screenPos[1] = (screenPos[1] * 75) / 100;
        screenPos[1] += (z * -2384) >> 16;
    }

    /**
     * Called with 0, 0 it draws nothing; with -1, -1 it anchors on the focused player, 12 px left
     * of the feet. The 24 px bar spans 33 to 27 px above the anchor. Ranges scale 0–100 onto the
     * bar by 240/1000, so 25–50 covers px 6–12. The cursor, 0–99, scales by 230/1000, so it stays
     * at px 22 or less.
     */
    private static void drawRangeBar(Graphics g, int x, int y) {
        if (!initialised) {
            return;
        }
        if (x == 0 && y == 0) {
            return;
        }
        if (RangeTimer.mode != 1) {
            return;
        }
        if (x == -1 && y == -1 && DataTable.focusPos != null) {
            projectToScreen(DataTable.focusPos[0], DataTable.focusPos[1], DataTable.focusPos[2]);
            screenPos[0] -= cameraX + 16;
            screenPos[1] -= cameraY;
            x = screenPos[0];
            y = screenPos[1];
        } else if (IntroController.phaseDetail == 32768 || IntroController.phase == 2048) {
            projectToScreen(IntroController.heldPos[0], IntroController.heldPos[1], 0);
            screenPos[0] -= cameraX + 16;
            screenPos[1] -= cameraY;
            x = screenPos[0];
            y = screenPos[1];
        }
        x += 4;
        g.setClip(0, 0, 176, pitchHeight);
        g.setColor(14618386);
        g.fillRect(x, y - 33, 24, 6);
        for (int i = 0; i < RangeTimer.rangeCount; ++i) {
            int barStart = x + RangeTimer.ranges[i << 1] * 240 / 1000;
            int barEnd = x + RangeTimer.ranges[(i << 1) + 1] * 240 / 1000;
            g.setClip(barStart, y - 33, barEnd - barStart, 6);
            g.setColor(5496591);
            g.fillRect(barStart, y - 33, barEnd - barStart, 6);
        }
        g.setClip(0, 0, 176, pitchHeight);
        int cursorX = RangeTimer.currentValue * 230 / 1000;
        g.setColor(16777215);
        g.fillRect(x + cursorX, y - 33, 1, 6);
    }

    /**
     * Paints a pointer for each of the three marker slots from the positions drawSortedSprites
     * recorded this frame. It is skipped in phase 1 with detail bits 4111 and in GameMode 7.
     */
    private static void drawMarkers(Graphics g) {
        if (!initialised) {
            return;
        }
        if (IntroController.phase == 1) {
            if ((IntroController.phaseDetail & 4111) != 0) {
                return;
            }
        }
        g.setClip(0, 0, 176, pitchHeight);
        int slot = 0;
        while (slot < 3) {
            screenPos[0] = markerCoords[slot << 1];
            screenPos[1] = markerCoords[(slot << 1) + 1];
            if ((screenPos[0] != -999 || screenPos[1] != -999) && GameMode.mode != 7) {
                drawPointer(g, slot, screenPos);
            }
            ++slot;
        }
    }

    /**
     * Slot 0 points at the focus player, 1 at teamAPos and 2 at teamBPos, with base frames 0, 4
     * and 2. Blinking, the frame-3 override and edge clamping all happen inside the phase
     * condition below; outside it nothing is drawn.
     */
    private static void drawPointer(Graphics g, int slot, int[] pos) {
        if (!initialised) {
            return;
        }
        int frame = 0;
        switch (slot) {
            case 0:
                if (RangeTimer.mode == 1 || IntroController.phase == 67108864) {
                    return;
                }
                break;
            case 1:
                if (IntroController.teamAPos == null && IntroController.refPos == null || (DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 0) {
                    return;
                }
                frame = 4;
                break;
            case 2:
                if ((IntroController.teamBPos != null || IntroController.lastPos != null || IntroController.refereePos != null) && IntroController.phase != 8192 && (DataTable.teamFlags[IntroController.sideIndex][0] & 2) != 0) {
                    if (pos[0] < 0 && (IntroController.phase == 67108864 || IntroController.phase == 536870912) && IntroController.refereePos != null) {
                        pos[0] = IntroController.refereePos[0];
                        pos[1] = IntroController.refereePos[1];
                    }
                    frame = 2;
                    break;
                }
                return;
        }
        boolean blink = false;
        // Pointers are shown only outside phaseStep 3, outside phaseStep 1 with subStep 4, and
        // outside phase 1 with detail bits 0x1ea00.
        if (IntroController.phaseStep != 3 && (IntroController.phaseStep != 1 || IntroController.subStep != 4) && (IntroController.phase != 1 || (IntroController.phaseDetail & 0x1ea00) == 0)) {
            if ((DataTable.teamFlags[IntroController.sideIndex][0] & 2) == 2) {
                if ((DataTable.state[10] & 32) != 0) {
                    return;
                }
                if (IntroController.pulse && (slot == 1 || slot == 2)) {
                    if (IntroController.teamBPos != null && slot == 1 && IntroController.phase != 64) {
                        return;
                    }
                    blink = true;
                }
                if (IntroController.phase != 67108864 && IntroController.selected != null) {
                    if (IntroController.selected == IntroController.teamAPos && slot == 1) {
                        blink = true;
                    }
                    if (IntroController.selected == IntroController.teamBPos && slot == 2) {
                        blink = true;
                    }
                }
            }
            // On odd frames a blinking pointer alternates between frames 1 and 5 using its own
            // blinkStates entry; even frames keep the base frame.
            if (blink && (frameCount & 1) != 0) {
                if (blinkStates[slot]) {
                    frame = 1;
                    blinkStates[slot] = false;
                } else {
                    frame = 5;
                    blinkStates[slot] = true;
                }
            }
            if (slot == 1 || slot == 2) {
                int[] target;
                if (slot == 1) {
                    target = IntroController.teamAPos;
                } else {
                    target = IntroController.teamBPos;
                }
                if (target == null) {
                    return;
                }
                // Frame 3 marks a teamAPos or teamBPos target past the other side's limit in y, on
                // the side given by the current side's flag bit 1.
                if (Options.controlMode == 1 && (DataTable.teamFlags[IntroController.currentSide()][0] & 1) == 1 && target[1] < IntroController.sideLimits[IntroController.currentSide() ^ 1] || (DataTable.teamFlags[IntroController.currentSide()][0] & 1) == 0 && target[1] > IntroController.sideLimits[IntroController.currentSide() ^ 1]) {
                    frame = 3;
                }
            }
            // The pointer is placed 10 px left of and 40 px above the player.
            pos[0] -= 10;
            pos[1] -= 40;
            int edges = 0;
            int clipH = pitchHeight;
            int direction = 0;
            int pw = pointerSprite.cellWidth(0);
            int ph = pointerSprite.cellHeight(0);
            // Off-screen pointers are clamped onto the pitch view, and the edge hit is added into
            // direction, which becomes the sprite cell. Left adds 1, right 3 and top 2, and a
            // pointer off both the left and top edges is not drawn.
            if (pos[0] < 0 && pos[1] < 0) {
                return;
            }
            if (pos[0] < 0) {
                ++direction;
                pos[0] = 0;
                if (pos[1] < 0) {
                    pos[1] = 0;
                } else if (pos[1] > clipH - pw) {
                    pos[1] = clipH - pw;
                }
            } else if (pos[0] > screenWidth - ph) {
                direction += 3;
                pos[0] = screenWidth - ph - ph;
                if (pos[1] < 0) {
                    pos[1] = 0;
                } else if (pos[1] > clipH - pw) {
                    pos[1] = clipH - pw;
                }
            }
            if (pos[1] < 0) {
                direction += 2;
                pos[1] = 0;
            } else if (pos[1] > clipH - ph) {
                pos[1] = clipH - ph - ph;
            }
            int[] target = null;
            switch (slot) {
                case 0:
                    target = DataTable.focusPos;
                    break;
                case 1:
                    target = IntroController.teamAPos;
                    break;
                case 2:
                    target = IntroController.teamBPos;
                    break;
            }
            if (target == null) {
                return;
            }
            // Glyph-table bit 8 on the target forces cell 4.
            if ((Options.glyphTables[0][target[54] * 3 + 2][0] & 8) != 0) {
                direction = 4;
            }
            pointerSprite.paint(g, pos[0], pos[1], direction, frame, 0, 0);
            return;
        }
    }

    /**
     * Shows menu 6 with value adjust + message and asks for state 0 with an 84-update hold. Per
     * setGameState, this starts the panel only from state 5 or when pauseTimer is negative;
     * otherwise it just resets the hold time.
     */
    public static void showMessage(int adjust, int message) {
        messagePending = true;
        Options.setMenu(6);
        Options.menuValues[0] = adjust + message;
        Options.drawMode = 1;
        setGameState(0, 84);
    }

    /**
     * Every call here runs before initialised is set, so each one returns at its guard and the net
     * effect is only setting initialised. It must run before loadStage, whose loaders would
     * otherwise return without loading.
     */
    public static void init() {
        if (initialised) {
            return;
        }
        drawBackground(null);
        computeScreenPositions();
        drawSortedSprites(null, false);
        loadSprites();
        drawPlayerFrame(null, 0, 0, 0, 0, false);
        buildPaletteBytes(null);
        loadAnimations();
        drawStatsOverlay(null);
        drawScores(null);
        drawEventIcon(null);
        drawTimer(null);
        drawPlayerCard(null);
        drawMarkers(null);
        drawPointer(null, 0, null);
        drawFoulMeters(null);
        drawRangeBar(null, 0, 0);
        updateCameraTarget();
        updateCameraState();
        drawMessagePanel(null);
        initialised = true;
    }
}
