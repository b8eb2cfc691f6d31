/*
 * Drives the real game inside MicroEmulator's headless emulator and checks it through the canvas's
 * own key, pointer and paint callbacks. Private fields and methods of MagicSushiCanvas are read,
 * written and invoked by reflection, so tests can lay exact boards and read score, timer and level
 * directly. The midlet and canvas are shared statics; each test starts from a paused loop and a
 * fresh seeded game. Tests that restart the emulator end by starting it again in 240×320 portrait,
 * because the tap geometry assumes that layout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the host does, in MicroEmulator's headless emulator, and plays it
 * through the canvas's own key, pointer and paint callbacks.
 */
public class MagicSushiTest {

    /**
     * Shared by all tests and replaced whenever startGame launches a new emulator instance.
     */
    private static MagicSushi midlet;
    private static MagicSushiCanvas canvas;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Portrait size; the tap and pixel coordinates used throughout match this layout.
        startGame(240, 320);
    }

    /** Stops the game's own loop, deals a new game past the intro and fixes the random seed. */
    @Before
    public void freshGame() throws Exception {
        // Stopping the game loop keeps timer ticks and refills from changing fields while a test
        // sets them up.
        midlet.pauseApp();
        // Gives the loop time to stop before the fields below are rewritten.
        Thread.sleep(150);
        // With introTicks at 0 the intro is skipped, and seed 7 makes every refill repeat from run
        // to run.
        call("newGame");
        set("introTicks", 0);
        set("seed", 7);
    }

    private static void startGame(int w, int h) throws Exception {
        // The previous MIDlet is remembered so the loop below waits for the new instance, not the
        // one still registered from an earlier start.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "" + w, "" + h, "--rms", "memory",
            "--appclassloader", "system", "MagicSushi"});
        // Polls up to 200 × 50 ms, about 10 seconds, for the new MIDlet to show its canvas.
        for (int i = 0; i < 200; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != old && m instanceof MagicSushi && Display.getDisplay(m).getCurrent() instanceof MagicSushiCanvas) {
                midlet = (MagicSushi) m;
                canvas = (MagicSushiCanvas) Display.getDisplay(m).getCurrent();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }

    private static Field field(String name) throws Exception {
        Field f = MagicSushiCanvas.class.getDeclaredField(name);
        // Needed because every field the tests touch is private to the canvas.
        f.setAccessible(true);
        return f;
    }

    private static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    private static int num(String name) throws Exception {
        return (Integer) get(name);
    }

    private static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    private static Object call(String name) throws Exception {
        Method m = MagicSushiCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(canvas);
    }

    private static int[] map() throws Exception {
        return (int[]) get("map");
    }

    /** Lays a board with no line and no move, kinds 5 to 7, which level-1 refills (0 to 4) never match. */
    private static int[] deadBoard() throws Exception {
        int[] map = map();
        // Each row and column cycles 5, 6, 7, so no three neighbours along a line share a kind.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) map[x * 8 + y] = 5 + (x + y) % 3;
        return map;
    }

    private static void put(int x, int y, int tile) throws Exception {
        map()[x * 8 + y] = tile;
    }

    /** Lays the dead board with tile on each cell of the (x, y) pairs. */
    private static void lay(int tile, int... xy) throws Exception {
        deadBoard();
        for (int i = 0; i < xy.length; i += 2) put(xy[i], xy[i + 1], tile);
    }

    /** Swaps two cells the way a player does: a tap on each. */
    private static void swap(int ax, int ay, int bx, int by) {
        tap(ax, ay);
        tap(bx, by);
    }

    private static int at(int x, int y) throws Exception {
        return map()[x * 8 + y];
    }

    /** Taps the centre of board cell (x, y) in the portrait layout: row 0 is the bottom one. */
    private static void tap(int x, int y) {
        // Cell (2, 1), for example, maps to pixel (8 + 56 + 14, 43 + 6 × 28 + 14) = (78, 225).
        tapAt(8 + x * 28 + 14, 43 + (7 - y) * 28 + 14);
    }

    private static void tapAt(int px, int py) {
        canvas.pointerPressed(px, py);
        canvas.pointerReleased(px, py);
    }

    private static void key(int gameAction) {
        // Looks up the device key code for the game action so the canvas maps it back the way real
        // key presses go.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    private static int pixel(int x, int y) {
        Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so results compare as plain 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Two 0s in the bottom row and a third above (2, 0): swapping (2, 1) down makes the line. */
    private static void layBottomLine() throws Exception {
        lay(0, 0, 0, 1, 0, 2, 1);
    }

    @Test
    public void startShowsIntroThenBoardInBothLayouts() throws Exception {
        startGame(240, 320);
        long started = System.currentTimeMillis();
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        assertTrue(num("introTicks") > 0);
        // The intro screen is black before its ticks run out.
        assertEquals(0x000000, pixel(2, 2));
        while (num("introTicks") > 0 && System.currentTimeMillis() - started < 6000) Thread.sleep(50);
        assertEquals(0, num("introTicks"));
        // The intro must last at least 2.5 seconds of wall time.
        assertTrue(System.currentTimeMillis() - started >= 2500);
        assertEquals(0xFFE4C4, pixel(2, 2));
        Arrays.fill(map(), 0);
        // (22, 57) is the centre of top-left cell (0, 7), painted red for kind 0.
        assertEquals(0xFF0000, pixel(22, 57));
        assertEquals(0x4682B4, pixel(195, 305));

        // Landscape restart: the board moves up, so its top-left cell centre is (22, 22) and the
        // quit button sits at (290, 225).
        startGame(320, 240);
        set("introTicks", 0);
        Arrays.fill(map(), 0);
        assertEquals(0xFFEFD0, pixel(2, 2));
        assertEquals(0xFF0000, pixel(22, 22));
        assertEquals(0x4682B4, pixel(290, 225));
        // Restores portrait for the tests that follow.
        startGame(240, 320);
    }

    @Test
    public void cursorMovesOneCellStopsAtEdgesAndIsIgnoredInIntroAndAfterGameOver() throws Exception {
        key(Canvas.LEFT);
        // Neither LEFT nor 8 moves the cursor off (0, 0), so both stop at the edge.
        canvas.keyPressed(Canvas.KEY_NUM8);
        assertEquals(0, num("cursorX"));
        assertEquals(0, num("cursorY"));
        key(Canvas.RIGHT);
        canvas.keyPressed(Canvas.KEY_NUM6);
        // RIGHT and 6 each add one to x, and UP adds one to y: (2, 1).
        key(Canvas.UP);
        assertEquals(2, num("cursorX"));
        assertEquals(1, num("cursorY"));
        // 4 moves left to (1, 1), 2 moves up to (1, 2), and DOWN brings it back to (1, 1).
        canvas.keyPressed(Canvas.KEY_NUM4);
        canvas.keyPressed(Canvas.KEY_NUM2);
        key(Canvas.DOWN);
        assertEquals(1, num("cursorX"));
        assertEquals(1, num("cursorY"));
        // Nine presses from y = 1 stop at the top row, 7.
        for (int i = 0; i < 9; i++) canvas.keyPressed(Canvas.KEY_NUM2);
        assertEquals(7, num("cursorY"));

        set("introTicks", 5);
        // During the intro and after game over the key must leave the cursor at (1, 7).
        key(Canvas.LEFT);
        set("introTicks", 0);
        set("gameOver", true);
        key(Canvas.DOWN);
        assertEquals(1, num("cursorX"));
        assertEquals(7, num("cursorY"));
    }

    @Test
    public void swapByKeysClearsTheLineScoresAndRefills() throws Exception {
        layBottomLine();
        set("remainTime", 40);
        // Moves to (2, 1) and selects it with FIRE; DOWN to (2, 0) and key 5 act as the second
        // selection and swap.
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.UP);
        key(Canvas.FIRE);
        key(Canvas.DOWN);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals(3, num("score"));
        // A fresh game's remainder of 15 falls by one for the single line.
        assertEquals(14, num("remainder"));
        // The clear adds 5 seconds: 40 becomes 45.
        assertEquals(45, num("remainTime"));
        assertEquals(-1, num("selectedX"));
        // Columns 0 to 2 fell one row; the tile swapped up from (2, 0) is back at the bottom.
        assertEquals(6, at(0, 0));
        assertEquals(7, at(1, 0));
        assertEquals(7, at(2, 0));
        for (int x = 0; x < 3; x++) assertTrue(at(x, 7) < 5);
        for (int x = 3; x < 8; x++) assertEquals(5 + (x + 7) % 3, at(x, 7));

        set("remainTime", 49);
        layBottomLine();
        // 49 plus the bonus must stop at 50, not reach 54.
        swap(2, 1, 2, 0);
        assertEquals(50, num("remainTime"));
    }

    @Test
    public void fireDeselectsMovesTheSelectionAndUndoesASwapWithoutALine() throws Exception {
        int[] before = deadBoard().clone();
        tap(3, 3);
        assertEquals(3, num("selectedX"));
        tap(3, 3);
        assertEquals(-1, num("selectedX"));
        // (5, 4) is not next to (3, 3), so the selection moves instead of swapping.
        swap(3, 3, 5, 4);
        assertEquals(5, num("selectedX"));
        assertEquals(4, num("selectedY"));
        // The neighbouring swap makes no line, so the board must come back unchanged and the
        // selection is dropped.
        tap(5, 5);
        assertEquals(-1, num("selectedX"));
        assertArrayEquals(before, map());
        assertEquals(0, num("score"));
    }

    @Test
    public void linesReachingTheLastRowAndColumnClear() throws Exception {
        lay(1, 5, 7, 6, 7, 7, 6);
        // Moving kind 1 from (7, 6) to (7, 7) completes the top row at x 5 to 7.
        swap(7, 6, 7, 7);
        assertEquals(3, num("score"));
        for (int x = 5; x < 8; x++) assertTrue(at(x, 7) < 5);

        lay(1, 7, 5, 7, 6, 6, 7);
        // Moving it from (6, 7) to (7, 7) completes column 7 at y 5 to 7; the score adds to 6.
        swap(6, 7, 7, 7);
        assertEquals(6, num("score"));
        for (int y = 5; y < 8; y++) assertTrue(at(7, y) < 5);
    }

    @Test
    public void fallingTilesThatMakeALineClearInACascade() throws Exception {
        layBottomLine();
        // After the bottom line clears, column 2 falls one row, so this 3 lands at (2, 2) beside
        // the 3s at (3, 2) and (4, 2), forming a second line.
        put(2, 3, 3);
        put(3, 2, 3);
        put(4, 2, 3);
        swap(2, 1, 2, 0);
        // Two lines: score 3 + 3 and remainder 15 − 2.
        assertEquals(6, num("score"));
        assertEquals(13, num("remainder"));
        for (int x = 2; x < 5; x++) assertTrue(at(x, 2) != 3);
    }

    @Test
    public void tapsMoveTheCursorAndFireButNotOffTheBoard() throws Exception {
        layBottomLine();
        // y = 30 is above the board's top edge at 43, and x = 4 below is left of its edge at 8;
        // neither tap may move or select.
        tapAt(8 + 2 * 28 + 14, 30);
        tapAt(4, 43 + 7 * 28 + 14);
        assertEquals(0, num("cursorX"));
        assertEquals(0, num("cursorY"));
        assertEquals(-1, num("selectedX"));
        tap(2, 1);
        assertEquals(2, num("cursorX"));
        assertEquals(1, num("cursorY"));
        tap(2, 0);
        assertEquals(3, num("score"));
    }

    @Test
    public void magicTilesClearTheirShapes() throws Exception {
        set("level", 2);
        set("remainTime", 10);
        lay(9, 3, 3);
        tap(3, 3);
        // At level 2, kind 9 is expected to add 18 points, take 3 off the remainder and add 3
        // seconds.
        assertEquals(9 * 2, num("score"));
        assertEquals(12, num("remainder"));
        assertEquals(13, num("remainTime"));

        lay(10, 0, 0);
        tap(0, 0);
        // Kind 10 in the corner adds 10 points, takes 5 off the remainder and adds 3 seconds.
        assertEquals(18 + 5 * 2, num("score"));
        assertEquals(7, num("remainder"));
        assertEquals(16, num("remainTime"));
        // Each column from 1 to 7 now holds at row 0 the dead-board value from row 1, so every one
        // of them fell by one.
        for (int x = 1; x < 8; x++) assertEquals(5 + (x + 1) % 3, at(x, 0));

        deadBoard();
        // Row 1 holds kinds 0 to 4 at x 0 to 4, and row 5 holds them at x 1 to 5, before kind 8 is
        // tapped.
        for (int k = 0; k < 5; k++) {
            put(k, 1, k);
            put(k + 1, 5, k);
        }
        put(7, 7, 8);
        tap(7, 7);
        assertEquals(28 + 3 * 2, num("score"));
        assertEquals(6, num("remainder"));
        assertEquals(19, num("remainTime"));

        int magic = 0;
        Method random = MagicSushiCanvas.class.getDeclaredMethod("randomTile", boolean.class);
        random.setAccessible(true);
        // At level 2, some of 500 draws are expected to be magic kinds of 8 or more; at level 1,
        // none.
        for (int i = 0; i < 500; i++) if ((Integer) random.invoke(canvas, true) >= 8) magic++;
        assertTrue(magic > 0);
        set("level", 1);
        for (int i = 0; i < 500; i++) assertTrue((Integer) random.invoke(canvas, true) < 5);
    }

    @Test
    public void timerCountsDownInStepsAndEndsTheGame() throws Exception {
        set("remainTime", 1);
        set("tick", 0);
        // Resumes the loop so the timer really ticks; the wait allows about 3 seconds for the one
        // remaining second to run out.
        midlet.startApp();
        for (int i = 0; i < 60 && !(Boolean) get("gameOver"); i++) Thread.sleep(50);
        assertTrue((Boolean) get("gameOver"));
        assertEquals(0, num("remainTime"));
        // Expected colour of the game-over screen at that point.
        assertEquals(0xB22222, pixel(50, 70));
    }

    @Test
    public void reachingTheGoalLevelsUp() throws Exception {
        set("remainder", 1);
        set("remainTime", 10);
        layBottomLine();
        swap(2, 1, 2, 0);
        // The last line meets the goal: level 2 with 45 seconds, a new remainder of 50, an UP
        // message for 12 ticks and five kinds.
        assertEquals(2, num("level"));
        assertEquals(45, num("totalTime"));
        assertEquals(45, num("remainTime"));
        assertEquals(50, num("remainder"));
        assertEquals("UP", get("message"));
        assertEquals(12, num("messageTicks"));
        assertEquals(5, num("typeNum"));

        set("level", 4);
        set("totalTime", 22);
        set("remainder", 1);
        layBottomLine();
        swap(2, 1, 2, 0);
        assertEquals(5, num("level"));
        // From 22 the time drops to 20, not by 5 as from 50 to 45.
        assertEquals(20, num("totalTime"));
        assertEquals(8, num("typeNum"));
    }

    @Test
    public void aClearThatLeavesNoMoveRedealsTheBoard() throws Exception {
        lay(0, 0, 0, 1, 1, 1, 2);
        // Moving 0 from (0, 0) to (1, 0) makes a column line at x = 1.
        swap(0, 0, 1, 0);
        assertEquals(3, num("score"));
        assertEquals("NO", get("message"));
        // After the NO redeal the board has no standing line, still has a move, and holds only
        // level-1 kinds.
        assertFalse((Boolean) call("findMatches"));
        assertTrue((Boolean) call("hasMove"));
        for (int t : map()) assertTrue(t < 5);
    }

    @Test
    public void fireOrATapAfterGameOverStartsANewGame() throws Exception {
        for (int way = 0; way < 2; way++) {
            set("gameOver", true);
            set("score", 120);
            set("level", 3);
            set("totalTime", 40);
            set("remainTime", 0);
            set("remainder", 7);
            int[] old = deadBoard().clone();
            // Key 5 on the first pass and a tap mid-screen on the second must each reset score,
            // level, time and remainder and deal a new board.
            if (way == 0) canvas.keyPressed(Canvas.KEY_NUM5);
            else tapAt(120, 160);
            assertFalse((Boolean) get("gameOver"));
            assertEquals(0, num("score"));
            assertEquals(1, num("level"));
            assertEquals(50, num("totalTime"));
            assertEquals(50, num("remainTime"));
            assertEquals(15, num("remainder"));
            assertFalse(Arrays.equals(old, map()));
        }
    }

    @Test
    public void theRightSoftKeyOrItsButtonQuits() throws Exception {
        // While held, the quit button is drawn dark red instead of steel blue; quitting waits for
        // the release.
        canvas.keyPressed(-7);
        assertEquals(0x8B0000, pixel(195, 305));
        MagicSushi first = midlet;
        canvas.keyReleased(-7);
        assertNotSame(first, MIDletBridge.getCurrentMIDlet());
        assertFalse((Boolean) get("running"));

        startGame(240, 320);
        set("introTicks", 0);
        canvas.pointerPressed(195, 305);
        // Releasing away from the button must cancel the quit, so the game keeps running.
        canvas.pointerReleased(20, 20);
        assertTrue((Boolean) get("running"));
        assertEquals(0x4682B4, pixel(195, 305));
        first = midlet;
        tapAt(195, 305);
        assertNotSame(first, MIDletBridge.getCurrentMIDlet());
        startGame(240, 320);
    }

    @Test
    public void pauseStopsGameTimeAndResumeGoesOn() throws Exception {
        midlet.startApp();
        // About 1.3 seconds of running must lower the 50-second timer.
        Thread.sleep(1300);
        int running = num("remainTime");
        assertTrue(running < 50);
        midlet.pauseApp();
        // After the pause settles, neither the timer nor the tick counter may move.
        Thread.sleep(150);
        int tick = num("tick");
        Thread.sleep(1300);
        assertEquals(running, num("remainTime"));
        assertEquals(tick, num("tick"));
        midlet.startApp();
        Thread.sleep(1300);
        assertTrue(num("remainTime") < running);
    }

    @Test
    public void musicStartsAfterTheIntroAndKey7MutesAndRestartsIt() throws Exception {
        startGame(240, 320);
        set("introTicks", 1);
        Player music = null;
        // With introTicks at 1 the intro ends on the next tick; this polls up to 3 seconds for the
        // music player to start.
        for (int i = 0; i < 60 && (music == null || music.getState() != Player.STARTED); i++) {
            Thread.sleep(50);
            music = (Player) get("bgm");
        }
        assertEquals(Player.STARTED, music.getState());
        // Key 7 toggles the music: the first press stops it, the second starts it again.
        canvas.keyPressed(Canvas.KEY_NUM7);
        assertTrue(music.getState() != Player.STARTED);
        canvas.keyPressed(Canvas.KEY_NUM7);
        assertEquals(Player.STARTED, music.getState());
    }
}
