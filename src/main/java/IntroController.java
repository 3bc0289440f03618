/**
 * The match's rules and flow. GameMode calls step once a tick in mode 6; MatchRenderer reads the
 * phase fields for its camera, HUD and event texts. Phases: 1 the screens before a kick-off
 * (phaseDetail 1 the team names, 8 the period's name, 4 a plain wait), 2 play, 4 an event (kind:
 * a goal, the ball out over a touch line or a goal line), 8 the end of a period (subStep 0 half
 * time, 1 full time), 16 / 2048 / 4096 a throw-in, goal kick or corner taken by heldPos, and
 * 1073741824 the result. Fouls, cards, free kicks, penalties and substitutions are not played, so
 * their fields keep their defaults.
 */
final class IntroController {
    public static int phase;
    public static int phaseDetail;
    public static int phaseStep;
    /** The period: 0 first half, 1 second half. */
    public static int subStep;
    public static int subType;
    public static int kind;
    /** The side in possession, or taking the restart. */
    public static int sideIndex;
    public static int focusSide;
    public static int seconds;
    /** Minutes into the period; the clock shows values[subStep] + bonus. */
    public static int bonus;
    /** The minute each period starts at. */
    public static int[] values = new int[5];
    public static int inputKeys;
    public static int introType;
    public static int screenState;
    public static boolean pendingIntro;
    public static boolean pulse;
    public static int foulCount;
    public static boolean[][] foulFlags = new boolean[2][5];
    public static int[] sideLimits = new int[2];
    public static int row;
    public static int col;
    public static int[] teamAPos;
    public static int[] teamBPos;
    /** The player taking a throw-in, goal kick or corner. */
    public static int[] heldPos;
    public static int[] lastPos;
    public static int[] nearestPos;
    public static int[] refPos;
    public static int[] refereePos;
    public static int[] targetPos;
    public static int[] selected;
    public static int[] lineup;

    /**
     * cx and cy are half the pitch: 16942 / 2 = 8471, and 32015 / 2 rounds down to 16007.
     */
    private static final int width = 16942, length = 32015, cx = 8471, cy = 16007;
    /**
     * The posts sit 1024 either side of cx (8471 - 1024 = 7447). A ball in the goal must also be
     * below bar.
     */
    private static final int postL = 7447, postR = 9495, bar = 800;
    /**
     * The kind values are distinct bits, and MatchRenderer compares kind against them.
     */
    private static final int goal = 16777216, out = 67108864, line = 268435456;
    private static final int fullTime = 1073741824;
    private static final int period = 45;
    private static final int whistleTrack = 1, goalTrack = 2;
    /**
     * 4-4-2 spots with the own goal at y 0, by player index as /teams.txt lists the positions:
     * keeper, four defenders, three midfielders, two forwards, the fourth midfielder.
     */
    private static final int[] formX = {cx, 2600, 6300, 10600, 14300, 2600, 6300, 10600, 6800, 10100, 14300};
    private static final int[] formY = {700, 5500, 4800, 4800, 5500, 10500, 9800, 9800, 14800, 14800, 10500};

    /** Ticks left in the current phase. */
    private static int timer;
    private static int lastKeys;
    private static int kickCooldown;
    private static int tackleCooldown;
    /** The free ball is a shot: nobody takes it while it is fast, so a shot on target scores. */
    private static boolean shot;
    private static int barDir;
    /** The restart that follows the current event: phase, side and spot. */
    private static int nextPhase, nextSide, nextX, nextY;

    public static void init() {
        // The second half's clock starts at minute 45, and the first half's at values[0], which
        // stays 0.
        values[1] = period;
    }

    /**
     * The match's last loading steps: 0 clears the tables, 1 hands the pitch markings to the
     * renderer, 2 resets the clock and lines the teams up for the user's kick-off.
     */
    public static void showFrame(int frame) {
        switch (frame) {
            case 0:
                DataTable.init();
                break;
            case 1:
                MatchRenderer.loadPitchData();
                break;
            case 2:
                subStep = 0;
                bonus = 0;
                seconds = 0;
                kind = 0;
                subType = 0;
                heldPos = null;
                shot = false;
                // Team 0 kicks off after 60 ticks of the team-names screen (phaseDetail 1).
                kickOff(0, 1, 60);
                break;
        }
    }

    /**
     * A soft key pressed during the match opens the pause menu the way hiding the game does
     * (GameMode.setState(3)); the loop runs on. Keys replayed by the intro go to SoundPlayer and
     * never reach here.
     */
    public static void handleInput(int key) {
        // Only the soft keys count, and not while the intro is still playing.
        if (GameMode.mode == 6 && (key == -6 || key == -7) && !(GameMode.started && !GameMode.introDone)) {
            GameMode.setState(3);
            GameMode.setState(2);
        }
    }

    /** Cards are not part of this match; nothing sets screenState to 128, so this is not reached. */
    public static void showCard(int a, int b, int c, int d) { }

    /** A free kick's aiming switch; free kicks are not played. */
    public static boolean isSwitching() { return false; }

    /** The user's side: the team whose flags hold 2. */
    public static int currentSide() {
        return (DataTable.teamFlags[1][0] & 2) != 0 ? 1 : 0;
    }

    /** One tick of the match. reset is set after the game was hidden: held keys start afresh. */
    public static void step(boolean reset) {
        int keys = inputKeys;
        // After a reset, keys already held are not read as new presses.
        if (reset) lastKeys = keys;
        // A key counts as pressed only on the tick it goes down.
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        if (timer > 0) timer--;
        // A game second a tick while the ball is in play, out of it, or in a goal: the period ends
        // at the first moment of play from its 45th minute on.
        if ((phase & (2 | 4 | 16 | 2048 | 4096)) != 0 && ++seconds == 60) {
            // 60 ticks make one game minute, so a 45-minute period lasts 2700 counted ticks.
            // Phases 1, 8 and the result stop the clock.
            seconds = 0;
            bonus++;
        }
        if (kickCooldown > 0) kickCooldown--;
        if (tackleCooldown > 0) tackleCooldown--;
        switch (phase) {
            case 1:
                if (timer == 0) {
                    if (phaseDetail == 1) {
                        phaseDetail = 8;
                        // After the team names, the period's name shows for 50 ticks before play
                        // starts.
                        timer = 50;
                    } else {
                        phase = 2;
                        phaseDetail = 0;
                        whistle();
                    }
                }
                break;
            case 2:
                play(keys, pressed);
                break;
            case 4:
                moveOthers(null);
                moveBall();
                if (timer == 0) {
                    // After a goal, the conceding side (nextSide) kicks off, with a 40-tick plain
                    // wait.
                    if (kind == goal) kickOff(nextSide, 4, 40);
                    else takeRestart();
                }
                break;
            case 16:
            case 2048:
            case 4096:
                restart(keys, pressed);
                break;
            case 8:
                if (timer == 0) {
                    if (subStep == 0) {
                        // The second half: the teams change ends and the other side kicks off.
                        subStep = 1;
                        bonus = 0;
                        seconds = 0;
                        // Toggling bit 1 swaps the ends both teams attack; ownY and attackAngle
                        // follow from it.
                        DataTable.teamFlags[0][0] ^= 1;
                        DataTable.teamFlags[1][0] ^= 1;
                        kickOff(1, 8, 60);
                    } else {
                        // The result: the renderer writes win, draw or lose under a FULL TIME box.
                        phase = fullTime;
                        timer = 100;
                        MatchRenderer.showMessage(324, 20);
                    }
                }
                break;
            case fullTime:
                // The result stays up until its message box has closed; fire closes it early.
                if ((pressed & 16) != 0 && MatchRenderer.gameState == 2) MatchRenderer.setGameState(3, 0);
                // Mode 8 is entered only once both the timer and the message box are done.
                if (timer == 0 && MatchRenderer.gameState == 5) GameMode.enterMode(8);
                break;
        }
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                int[] p = DataTable.players[t][i];
                // p[5] locks the kick animation. stand and run change the animation only once it
                // reaches 0.
                if (p[5] > 0) p[5]--;
                if (phase == 1 || phase == 8 || phase == fullTime) stand(p);
                // Flag 8192 is rebuilt every tick from DataTable.ball, so it marks exactly one
                // holder or none.
                p[10] = p == DataTable.ball ? p[10] | 8192 : p[10] & ~8192;
            }
        }
        DataTable.state[10] = DataTable.ball != null ? DataTable.state[10] | 128 : DataTable.state[10] & ~128;
    }

    /** Phase 2: the user's player, the other 21, the ball and the clock. */
    private static void play(int keys, int pressed) {
        int[] f = DataTable.focusPos;
        int dir = keyAngle(keys);
        // A player with the ball runs at 54 a tick, one without it at 60.
        if (dir >= 0) run(f, dir, f == DataTable.ball ? 54 : 60);
        else stand(f);
        if (RangeTimer.mode == 1) {
            // The shot's bar: the cursor sweeps to and fro until fire is let go or time runs out.
            RangeTimer.currentValue += barDir * RangeTimer.step;
            // The cursor bounces between 0 and 99, reversing at each end.
            if (RangeTimer.currentValue > 99) { RangeTimer.currentValue = 99; barDir = -1; }
            if (RangeTimer.currentValue < 0) { RangeTimer.currentValue = 0; barDir = 1; }
            if ((keys & 16) == 0 || System.currentTimeMillis() - RangeTimer.startTime > RangeTimer.duration) {
                RangeTimer.finish();
                // If the ball was lost while the bar ran, the bar closes with no shot.
                if (f == DataTable.ball) shoot(f, RangeTimer.classify() == 2, RangeTimer.distanceToRange());
            }
        } else if ((pressed & 16) != 0) {
            if (f != DataTable.ball) {
                switchFocus();
            } else if (toGoal(f) < 10000) {
                // Closer to goal the range on the bar is wider.
                int w = 24 - toGoal(f) / 700;
                // For example, 3500 from goal gives w = 24 - 5 = 19 and a range of 31..69; 9999
                // gives w = 10 and 40..60.
                RangeTimer.ranges = new int[] {50 - w, 50 + w};
                RangeTimer.start(1, 1500, 0, 3);
                barDir = 1;
            } else {
                pass(f);
            }
        }
        moveOthers(f);
        tackle();
        moveBall();
        // phase is checked again because moveBall may have just started an event. The period ends
        // only during play.
        if (phase == 2 && bonus >= period) {
            phase = 8;
            timer = 120;
            RangeTimer.finish();
            stop();
            whistle();
        }
    }

    /** Everyone but skip: keepers, the holder, in play one chaser per side, the rest in formation. */
    private static void moveOthers(int[] skip) {
        int[] holder = DataTable.ball;
        for (int t = 0; t < 2; t++) {
            int[] chaser = null;
            // Only in play does a side without the ball send one outfield chaser after it.
            if (phase == 2 && (holder == null || team(holder) != t)) {
                chaser = nearest(t, 1, DataTable.state[0], DataTable.state[1], skip);
            }
            for (int i = 0; i < 11; i++) {
                int[] p = DataTable.players[t][i];
                if (p == skip) continue;
                if (i == 0) {
                    keeper(p);
                } else if (p == holder) {
                    carry(p);
                } else if (p == chaser) {
                    goTo(p, DataTable.state[0], DataTable.state[1], 50);
                } else {
                    // The formation spot shifted after the ball, a little further up when the own
                    // side has it.
                    int by = ownY(t, DataTable.state[1]);
                    // For example, the ball 21000 from the own goal line shifts the spot 5000
                    // upfield, plus 2000 if the own side holds it.
                    int y = formY[i] + (by - 11000) / 2 + (holder != null && team(holder) == t ? 2000 : 0);
                    int x = formX[i] + (DataTable.state[0] - cx) / 3;
                    // Spots are kept 400 from the touch lines and 300 from the goal lines,
                    // measured from the own goal before conversion.
                    goTo(p, TrigMath.max(400, TrigMath.min(x, width - 400)), ownY(t, TrigMath.max(300, TrigMath.min(y, length - 300))), 40);
                }
            }
        }
    }

    /** A keeper keeps between the ball and the middle of his goal; holding the ball he clears it. */
    private static void keeper(int[] p) {
        int t = team(p);
        if (p == DataTable.ball) {
            stand(p);
            // p[6] counts the ticks the keeper has held the ball; on the 41st tick he clears it
            // upfield.
            if (++p[6] > 40) {
                p[6] = 0;
                aimUpfield(p);
                pass(p);
            }
            return;
        }
        p[6] = 0;
        // The keeper follows a quarter of the ball's x offset, clamped 200 inside the posts
        // (7647..9295), 600 off his line.
        goTo(p, TrigMath.max(postL + 200, TrigMath.min(cx + (DataTable.state[0] - cx) / 4, postR - 200)), ownY(t, 600), 40);
    }

    /** The computer's holder runs at the user's goal, passes when pressed and shoots when near. */
    private static void carry(int[] p) {
        int t = team(p);
        // Shoots within 7000 of the goal line and 5000 of the middle. The shot is on target 35% of
        // the time and misses by up to 9 steps.
        if (toGoal(p) < 7000 && TrigMath.abs(p[0] - cx) < 5000) {
            shoot(p, random(100) < 35, random(10));
        } else if (near(t ^ 1, p, 900) != null && random(12) == 0) {
            p[17] = attackAngle(t);
            pass(p);
        } else {
            // The holder drifts halfway to the middle while running at the user's goal line.
            goTo(p, cx + (p[0] - cx) / 2, ownY(t, length), 48);
        }
    }

    /** An opponent next to the holder may win the ball; the user's player wins it more often. */
    private static void tackle() {
        int[] holder = DataTable.ball;
        if (holder == null || isKeeper(holder) || tackleCooldown > 0) return;
        // The distance is measured from the ball point (state 0..1), not from the holder.
        int[] q = near(team(holder) ^ 1, DataTable.state, 230);
        // Each tick next to the holder, the user's player wins the ball with chance 1 in 5, any
        // other opponent 1 in 30.
        if (q != null && random(q == DataTable.focusPos ? 5 : 30) == 0) {
            tackleCooldown = 40;
            take(q);
        }
    }

    /**
     * Phases 16, 2048 and 4096: heldPos waits with the ball. The user aims with the keys and passes
     * with fire, or the pass goes upfield when timer runs out.
     */
    private static void restart(int keys, int pressed) {
        int[] p = heldPos;
        moveOthers(p);
        moveBall();
        int dir = keyAngle(keys);
        boolean user = team(p) == currentSide();
        if (user && dir >= 0) p[17] = dir;
        // The user's fire passes at once. The computer's side, or a user who has not pressed fire,
        // waits for timer and then passes upfield.
        if (!user || (pressed & 16) == 0) {
            if (timer > 0) return;
            aimUpfield(p);
        }
        phase = 2;
        heldPos = null;
        pass(p);
    }

    /** After an out-of-play event: the side that did not touch it last restarts from the spot. */
    private static void takeRestart() {
        // A goal kick (2048) is taken by the keeper; throw-ins and corners by the nearest outfield
        // player.
        int[] p = nextPhase == 2048 ? DataTable.players[nextSide][0] : nearest(nextSide, 1, nextX, nextY, null);
        p[0] = nextX;
        p[1] = nextY;
        // The taker faces the centre spot.
        p[17] = TrigMath.atan2(cx - nextX, cy - nextY);
        stand(p);
        take(p);
        heldPos = p;
        phase = nextPhase;
        // The user gets 90 ticks to aim, the computer takes 45.
        timer = nextSide == currentSide() ? 90 : 45;
        if (nextSide == currentSide()) DataTable.focusPos = p;
    }

    /** Lines both teams up, side's forward with the ball on the centre spot. */
    private static void kickOff(int side, int detail, int ticks) {
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                int[] p = DataTable.players[t][i];
                p[0] = formX[i];
                p[1] = ownY(t, formY[i]);
                p[2] = 0;
                p[5] = 0;
                p[17] = attackAngle(t);
                stand(p);
            }
        }
        int[] p = DataTable.players[side][9];
        p[0] = cx;
        // Placed 160 behind the centre line so that pinBall, 160 ahead along the attack facing,
        // puts the ball on the centre spot.
        p[1] = ownY(side, cy - 160);
        take(p);
        int us = currentSide();
        // The user controls forward 9 when kicking off, otherwise forward 8.
        DataTable.focusPos = DataTable.players[us][side == us ? 9 : 8];
        RangeTimer.finish();
        phase = 1;
        phaseDetail = detail;
        timer = ticks;
        kind = 0;
        shot = false;
    }

    /** Makes p the holder of the ball; the user's player takes over a teammate who gets it. */
    private static void take(int[] p) {
        DataTable.ball = p;
        DataTable.lastBall = p;
        sideIndex = team(p);
        shot = false;
        // A moment's grace before the new holder can be tackled.
        if (tackleCooldown < 15) tackleCooldown = 15;
        stop();
        int us = currentSide();
        // When the user's keeper takes the ball, control stays with the outfield player who had
        // it.
        if (sideIndex == us && !isKeeper(p)) DataTable.focusPos = p;
        else if (sideIndex != us) switchFocus();
        pinBall(p);
    }

    private static void pinBall(int[] p) {
        // The held ball sits 160 ahead of the holder along his facing.
        DataTable.state[0] = ahead(p, 160, 0);
        DataTable.state[1] = ahead(p, 160, 1);
        // A keeper holds the ball at height 300, in his hands.
        DataTable.state[2] = isKeeper(p) ? 300 : 0;
    }

    /** The user's control goes to the outfield player nearest the ball. */
    private static void switchFocus() {
        DataTable.focusPos = nearest(currentSide(), 1, DataTable.state[0], DataTable.state[1], null);
    }

    /** A pass to the teammate best placed along p's facing, or into the space ahead. */
    private static void pass(int[] p) {
        int t = team(p);
        int[] best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 1; i < 11; i++) {
            int[] q = DataTable.players[t][i];
            int dx = q[0] - p[0], dy = q[1] - p[1];
            int d = dist(dx, dy);
            int diff = TrigMath.angleDiff(TrigMath.atan2(dx, dy), p[17]);
            // Candidates must be 800..15000 away and within 40 of the facing, where 256 is a full
            // turn.
            if (q == p || d < 800 || d > 15000 || diff > 40) continue;
            // A lower score is better; for example, 5000 away and 10 off the facing scores 7000.
            if (d + diff * 200 < bestScore) {
                bestScore = d + diff * 200;
                best = q;
            }
        }
        int tx = ahead(p, 4000, 0);
        int ty = ahead(p, 4000, 1);
        if (best != null) {
            tx = best[0];
            ty = best[1];
        }
        // Speed is the distance / 24 + 20, clamped to 60..240; for example, 4000 away gives 186.
        kick(p, tx, ty, TrigMath.max(60, TrigMath.min(dist(tx - DataTable.state[0], ty - DataTable.state[1]) / 24 + 20, 240)), 0);
        if (t == currentSide()) {
            if (best != null) DataTable.focusPos = best;
            else switchFocus();
        }
    }

    /**
     * A shot at the goal p attacks: on target it heads between the posts, otherwise wide of them
     * by more the further the bar's cursor was from its range.
     */
    private static void shoot(int[] p, boolean onTarget, int miss) {
        int goalLine = ownY(team(p), length);
        // A miss lands 400 + miss * 60 outside a post; for example, miss 10 lands 1000 wide.
        int x = onTarget ? postL + 250 + random(postR - postL - 500)
                : random(2) == 0 ? postL - 400 - miss * 60 : postR + 400 + miss * 60;
        // The aim is 600 beyond the line, so the ball crosses it rather than stopping short.
        kick(p, x, goalLine + (goalLine == 0 ? -600 : 600), 300, 24);
        shot = true;
    }

    private static void kick(int[] p, int x, int y, int speed, int lift) {
        int dx = x - DataTable.state[0], dy = y - DataTable.state[1];
        int d = dist(dx, dy);
        // d must not be 0: the target must lie outside the 8-unit grain of dist, or the division
        // throws.
        DataTable.state[4] = dx * speed / d;
        DataTable.state[5] = dy * speed / d;
        DataTable.state[6] = lift;
        p[17] = TrigMath.atan2(dx, dy);
        if (!isKeeper(p)) {
            setAnim(p, 2);
            // 12 ticks hold the kick animation before running or standing can replace it.
            p[5] = 12;
        }
        DataTable.ball = null;
        DataTable.lastBall = p;
        // For 10 ticks the kicker cannot take his own kick back.
        kickCooldown = 10;
    }

    /**
     * The ball at the holder's feet, or in flight: it drops, bounces and rolls to a stop, and is
     * taken by the nearest player it reaches. In play, crossing a line is a goal or out of play.
     */
    private static void moveBall() {
        int[] s = DataTable.state;
        int px = s[0], py = s[1];
        if (DataTable.ball != null) {
            pinBall(DataTable.ball);
        } else {
            s[0] += s[4];
            s[1] += s[5];
            s[2] += s[6];
            // Gravity takes 2 off the upward speed each tick while the ball is in the air.
            if (s[2] > 0) {
                s[6] -= 2;
            } else {
                s[2] = 0;
                // Landing faster than 6 bounces back at half speed; slower landings stop the
                // bounce.
                s[6] = s[6] < -6 ? -s[6] / 2 : 0;
                // On the ground, speed decays by 1/32 each tick.
                s[4] = s[4] * 31 / 32;
                s[5] = s[5] * 31 / 32;
            }
        }
        // Lines are only checked in play, so events and restarts cannot start another event.
        if (phase != 2) return;
        if (s[1] < 0 || s[1] > length) {
            int goalLine = s[1] < 0 ? 0 : length;
            int[][] q = TrigMath.quadPoints;
            q[0][0] = px; q[0][1] = py;
            q[1][0] = s[0]; q[1][1] = s[1];
            q[2][0] = postL; q[2][1] = goalLine;
            q[3][0] = postR; q[3][1] = goalLine;
            // Finds where this tick's path, from the previous point px, py, crossed the goal line,
            // to test it against the posts.
            TrigMath.intersectSegments(true);
            int x = TrigMath.intersectionPoint[0];
            // attackers is the team that attacks this goal line.
            int attackers = ownY(0, length) == goalLine ? 0 : 1;
            if (x >= postL && x <= postR && s[2] < bar) {
                // The goal counts for the attackers, and the other side kicks off.
                DataTable.teamFlags[attackers][6]++;
                event(goal, 0, 0, attackers ^ 1, x, goalLine + (goalLine == 0 ? -300 : 300));
                timer = 120;
                SoundPlayer.playTrack(goalTrack, 0);
                SoundPlayer.vibrate(500);
            } else if (team(DataTable.lastBall) == attackers) {
                // Last touched by the attackers: a goal kick to the defenders, 1500 from their
                // line.
                event(line, 4, 2048, attackers ^ 1, cx, goalLine == 0 ? 1500 : length - 1500);
            } else {
                // Last touched by the defenders: a corner to the attackers, 300 from the corner on
                // the side the ball crossed.
                event(line, 0, 4096, attackers, x < cx ? 300 : width - 300, goalLine == 0 ? 300 : length - 300);
            }
        } else if (s[0] < 0 || s[0] > width) {
            // A throw-in to the side that did not touch the ball last, 100 inside the line, with y
            // kept 300 from the goal lines.
            event(out, 0, 16, team(DataTable.lastBall) ^ 1, s[0] < 0 ? 100 : width - 100, TrigMath.max(300, TrigMath.min(s[1], length - 300)));
        } else if (DataTable.ball == null) {
            take();
        }
    }

    /** Stops play for an event shown by the renderer; the restart follows when timer runs out. */
    private static void event(int k, int type, int next, int side, int x, int y) {
        phase = 4;
        kind = k;
        subType = type;
        nextPhase = next;
        nextSide = side;
        nextX = x;
        nextY = y;
        timer = 60;
        stop();
        DataTable.ball = null;
        RangeTimer.finish();
        // A ball out of play is pulled back onto the pitch. A goal ball rests in the net, 300 past
        // the line.
        if (k != goal) {
            DataTable.state[0] = TrigMath.max(0, TrigMath.min(DataTable.state[0], width));
            DataTable.state[1] = TrigMath.max(0, TrigMath.min(DataTable.state[1], length));
        } else {
            DataTable.state[0] = x;
            DataTable.state[1] = y;
        }
    }

    /** A free ball low enough goes to the nearest player within reach, save a fast shot. */
    private static void take() {
        int[] s = DataTable.state;
        // && binds before ||. A ball above 250 is never taken; a shot is not taken while |vx| +
        // |vy| exceeds 60.
        if (s[2] > 250 || shot && TrigMath.abs(s[4]) + TrigMath.abs(s[5]) > 60) return;
        // Right after a kick, the kicker is left out so the ball can leave his feet.
        int[] skip = kickCooldown == 0 ? null : DataTable.lastBall;
        int[] best = nearest(0, 0, s[0], s[1], skip);
        int[] other = nearest(1, 0, s[0], s[1], skip);
        if (dist(other[0] - s[0], other[1] - s[1]) < dist(best[0] - s[0], best[1] - s[1])) best = other;
        // The ball is taken only within a reach of 260.
        if (dist(best[0] - s[0], best[1] - s[1]) < 260) take(best);
    }

    private static void stop() {
        DataTable.state[4] = 0;
        DataTable.state[5] = 0;
        DataTable.state[6] = 0;
    }

    private static void whistle() {
        if (!SoundPlayer.isPlaying()) SoundPlayer.playTrack(whistleTrack, 0);
    }

    private static void goTo(int[] p, int x, int y, int speed) {
        int dx = x - p[0], dy = y - p[1];
        // Standing within twice the step keeps the player from stepping back and forth over the
        // target.
        if (TrigMath.abs(dx) + TrigMath.abs(dy) <= speed * 2) stand(p);
        else run(p, TrigMath.atan2(dx, dy), speed);
    }

    private static void run(int[] p, int angle, int speed) {
        p[17] = angle;
        // Players may run up to 600 beyond the lines, off the pitch.
        p[0] = TrigMath.max(-600, TrigMath.min(ahead(p, speed, 0), width + 600));
        p[1] = TrigMath.max(-600, TrigMath.min(ahead(p, speed, 1), length + 600));
        if (p[5] == 0) setAnim(p, isKeeper(p) ? 4 : p == DataTable.ball ? 5 : 1);
    }

    /** p's x (axis 0) or y (axis 1) moved d along his facing. */
    private static int ahead(int[] p, int d, int axis) {
        // The 256-entry table is scaled by 65536; adding 64, a quarter turn, gives the cosine for
        // y. Facing 0, d 160 moves y by 160 and x by 0.
        return p[axis] + (d * TrigMath.sinTable[p[17] + axis * 64 & 255] >> 16);
    }

    private static void stand(int[] p) {
        if (p[5] == 0) setAnim(p, isKeeper(p) ? 3 : 0);
    }

    /** A new animation starts at its first tick; the renderer advances it from there. */
    private static void setAnim(int[] p, int anim) {
        // The tick resets only when the animation changes, so repeated calls do not restart it.
        if (p[51] != anim) {
            p[51] = anim;
            p[50] = 0;
        }
    }

    /** The keys' direction as an angle (right is +y, down is +x on the screen), or -1. */
    private static int keyAngle(int keys) {
        // Bit 8 is down (+x), 4 up, 2 right (+y), 1 left; opposite keys cancel.
        int dx = ((keys & 8) != 0 ? 1 : 0) - ((keys & 4) != 0 ? 1 : 0);
        int dy = ((keys & 2) != 0 ? 1 : 0) - ((keys & 1) != 0 ? 1 : 0);
        return dx == 0 && dy == 0 ? -1 : TrigMath.atan2(dx, dy);
    }

    /** The player of team t nearest to (x, y), other than skip: first 1 leaves the keeper out. */
    private static int[] nearest(int t, int first, int x, int y, int[] skip) {
        int[] best = null;
        int bestD = Integer.MAX_VALUE;
        // With first 1 there are 10 candidates and skip removes at most one, so a player is always
        // found.
        for (int i = first; i < 11; i++) {
            int[] p = DataTable.players[t][i];
            int d = dist(p[0] - x, p[1] - y);
            if (p != skip && d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** A player of team t within range of point a, or null. */
    private static int[] near(int t, int[] a, int range) {
        for (int i = 0; i < 11; i++) {
            int[] p = DataTable.players[t][i];
            // Returns the first match in index order, not the nearest.
            if (dist(p[0] - a[0], p[1] - a[1]) < range) return p;
        }
        return null;
    }

    private static boolean isKeeper(int[] p) {
        // Compared by identity, so only the arrays in players count.
        return p == DataTable.players[0][0] || p == DataTable.players[1][0];
    }

    private static int team(int[] p) {
        // Any array not in team 1, including null, counts as team 0.
        for (int i = 0; i < 11; i++) {
            if (DataTable.players[1][i] == p) return 1;
        }
        return 0;
    }

    /** A length y measured from team t's own goal line, as a pitch y. */
    private static int ownY(int t, int y) {
        // With bit 1 set, team t's own goal is at y 32015, so lengths count down from there.
        return (DataTable.teamFlags[t][0] & 1) != 0 ? length - y : y;
    }

    /** Turns p toward the middle of the half his team attacks. */
    private static void aimUpfield(int[] p) {
        // 24000 is about three quarters of the pitch length from the own goal line.
        p[17] = TrigMath.atan2(cx - p[0], ownY(team(p), 24000) - p[1]);
    }

    private static int attackAngle(int t) {
        // 0 faces +y and 128 faces -y.
        return (DataTable.teamFlags[t][0] & 1) != 0 ? 128 : 0;
    }

    /** How far p is from the goal line his team attacks. */
    private static int toGoal(int[] p) {
        return length - ownY(team(p), p[1]);
    }

    private static int dist(int dx, int dy) {
        // Shifting by 3 keeps the sum of squares in an int: 32015 squared, twice, would overflow.
        // Results come in steps of 8.
        dx >>= 3;
        dy >>= 3;
        return TrigMath.sqrt(dx * dx + dy * dy) << 3;
    }

    private static int random(int n) {
        // The remainder can be negative, so abs maps it to 0..n-1; n must be positive.
        return TrigMath.abs(TrigMath.nextRandom() % n);
    }
}
