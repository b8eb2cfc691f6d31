/*
 * Plays a timed match-three game on an 8-by-8 board, drawn on a full-screen MIDP canvas. The run()
 * loop calls step() about every 100 ms; step() counts down an intro, then game seconds, and ends
 * the game when time reaches zero. Key and pointer handlers move a cursor and call fire(), which
 * either triggers a magic tile or swaps two neighbouring tiles, keeping the swap only when
 * findMatches() marks a run. afterClear() then collapses columns, refills them from the top,
 * clears again while runs remain, raises the level and reshuffles when hasMove() finds no move.
 * findMatches() writes the shared mark array; clearMarked() or clearMarksOnly() must follow it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Runs its own timer thread: step() advances game time about every 100 ms, and input arrives
 * through the Canvas key and pointer callbacks. step() and the press callbacks hold the canvas
 * lock, so a clear or a restart never runs while step() changes the same state.
 */
public final class MagicSushiCanvas extends Canvas implements Runnable {

    /**
     * The board is 8 by 8 tiles of 28 pixels, so it spans 224 pixels each way; idx() shifts by 3,
     * which only works while GRID is 8.
     */
    private static final int GRID = 8;
    private static final int TILE = 28;
    /**
     * Normal tiles are 0 up to typeNum-1: five kinds at first, eight from level 5 on.
     */
    private static final int NORMAL_TYPES_START = 5;
    private static final int NORMAL_TYPES_MAX = 8;
    /**
     * EMPTY is beyond the 11-slot tileImages array, so drawBoard skips it, and isNormal() rejects
     * it, so it never forms a run.
     */
    private static final int EMPTY = 255;
    /**
     * The three magic values sit right after the eight normal ones, so together they index
     * tileImages 0 through 10. Any value at or above MAGIC_SAME counts as magic in hasMove().
     */
    private static final int MAGIC_SAME = 8;
    private static final int MAGIC_BOX = 9;
    private static final int MAGIC_CROSS = 10;

    private final MagicSushi midlet;
    /**
     * The state of the LCG in rand(); it starts from a fixed value, so every run deals the same
     * sequence of boards.
     */
    private int seed = 324508639;
    private Thread loop;
    private boolean running;
    private boolean paused;
    private boolean mute;
    private Player bgm;

    private Image background;
    private Image[] tileImages = new Image[11];
    private Image cursorImage;
    private Image selectedImage;
    private Image upImage;
    private Image downImage;
    private Image upLevelImage;
    private Image noMoveImage;
    private Image gameOverImage;
    private Image scoreBgImage;
    private Image foodImage;
    private Image[] digits = new Image[10];

    private static final String[] ITEM_FILES = {
        "/gx_magicsushi_item_1.png",
        "/gx_magicsushi_item_2.png",
        "/gx_magicsushi_item_3.png",
        "/gx_magicsushi_item_4.png",
        "/gx_magicsushi_item_5.png",
        "/gx_magicsushi_item_6.png",
        "/gx_magicsushi_item_7.png",
        "/gx_magicsushi_item_8.png"
    };

    private static final String[] DIGIT_FILES = {
        "/gx_magicsushi_num_0.png",
        "/gx_magicsushi_num_1.png",
        "/gx_magicsushi_num_2.png",
        "/gx_magicsushi_num_3.png",
        "/gx_magicsushi_num_4.png",
        "/gx_magicsushi_num_5.png",
        "/gx_magicsushi_num_6.png",
        "/gx_magicsushi_num_7.png",
        "/gx_magicsushi_num_8.png",
        "/gx_magicsushi_num_9.png"
    };

    /**
     * Column-major board: cell (x, y) is at x*8+y, and y=0 is the bottom row on screen.
     */
    private int[] map = new int[GRID * GRID];
    /**
     * Scratch flags set by findMatches(); clearMarked() empties those cells, and clearMarksOnly()
     * resets the flags without touching the board.
     */
    private boolean[] mark = new boolean[GRID * GRID];
    private int cursorX;
    private int cursorY;
    /**
     * -1 in selectedX means no tile is selected; fire() tests only selectedX.
     */
    private int selectedX = -1;
    private int selectedY = -1;
    private int level = 1;
    private int typeNum = NORMAL_TYPES_START;
    private int score;
    /**
     * Counts down towards the next level. It starts at 15 on level 1 and is reset to 50 on each
     * level-up; reaching 0 or below raises the level.
     */
    private int remainder = 15;
    /**
     * The length of the time bar in seconds. Each level cuts 5 from it, down to a floor of 20.
     */
    private int totalTime = 50;
    private int remainTime = 50;
    /**
     * Counts 100 ms steps; every 10 steps one second is taken from remainTime.
     */
    private int tick;
    private int messageTicks;
    private String message;
    private boolean gameOver;
    private boolean softDown;
    /**
     * About 3 seconds of intro screen (30 steps of 100 ms). While it is above 0, input is ignored
     * and the music does not start.
     */
    private int introTicks = 30;

    private int screenW;
    private int screenH;
    private int boardX;
    private int boardY;
    private int scoreX;
    private int scoreY;
    private int levelX;
    private int levelY;
    private int timeX;
    private int timeY;
    private int remX;
    private int remY;
    private int barW;
    private int softX;
    private int softY;
    private boolean landscape;

    /**
     * Resources load and the first board is dealt before the timer thread exists, so step() and
     * paint() never see an empty map.
     */
    public MagicSushiCanvas(MagicSushi midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        loadResources();
        newGame();
    }

    /**
     * Calling start() again only clears paused, because the thread is made once. Music starts here
     * only if the intro is over; otherwise step() starts it when introTicks reaches zero.
     */
    public void start() {
        paused = false;
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
        if (introTicks <= 0) playBgm();
    }

    public void pauseGame() {
        paused = true;
    }

    /**
     * The loop sees the cleared flag on its next pass, after at most one sleep of 100 ms.
     */
    public void stopGame() {
        running = false;
    }

    /**
     * While paused, the thread keeps sleeping in 100 ms steps without stepping or repainting, so
     * game time stands still.
     */
    public void run() {
        while (running) {
            if (!paused) {
                step();
                repaint();
                serviceRepaints();
            }
            try { Thread.sleep(100L); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * An image that fails to load stays null, and drawImage() skips it, so a missing file leaves a
     * blank spot instead of stopping the game.
     */
    private void loadResources() {
        background = loadImage("/gx_magicsushi_background.png");
        selectedImage = loadImage("/gx_magicsushi_select.png");
        cursorImage = loadImage("/gx_magicsushi_select1.png");
        upImage = loadImage("/gx_magicsushi_up.png");
        downImage = loadImage("/gx_magicsushi_down.png");
        upLevelImage = loadImage("/gx_magicsushi_uplevel.png");
        noMoveImage = loadImage("/gx_magicsushi_nomoremove.png");
        gameOverImage = loadImage("/gx_magicsushi_gameover_TimeOut_E.png");
        scoreBgImage = loadImage("/gx_magicsushi_ScoreBG.png");
        foodImage = loadImage("/gx_magicsushi_Food.png");

        // Normal tile images fill slots 0 to 7, and the magic ones take slots 8 to 10, matching
        // the tile values stored in map.
        for (int i = 0; i < NORMAL_TYPES_MAX; i++) tileImages[i] = loadImage(ITEM_FILES[i]);
        tileImages[MAGIC_SAME] = loadImage("/gx_magicsushi_magic_1.png");
        tileImages[MAGIC_BOX] = loadImage("/gx_magicsushi_magic_2.png");
        tileImages[MAGIC_CROSS] = loadImage("/gx_magicsushi_magic_3.png");

        for (int i = 0; i < 10; i++) digits[i] = loadImage(DIGIT_FILES[i]);
    }

    private Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Media errors are left, the way loadImage leaves an image that fails: the game stays silent.
     */
    private void playBgm() {
        if (mute) return;
        try {
            if (bgm == null) {
                bgm = Manager.createPlayer(getClass().getResourceAsStream("/gx_magicsushi_bgm.mid"), "audio/midi");
                bgm.setLoopCount(-1);
            }
            bgm.start();
        } catch (Exception e) {
        }
    }

    /**
     * A short beep through Manager.playTone (note 72, 80 ms, volume 60), used for a selection, a
     * clear and the end of the game.
     */
    private void playOnce() {
        if (mute) return;
        try {
            Manager.playTone(72, 80, 60);
        } catch (Exception e) {
        }
    }

    /**
     * Resets every counter to level-1 values and then deals boards until at least one move exists.
     */
    private void newGame() {
        score = 0;
        level = 1;
        typeNum = NORMAL_TYPES_START;
        totalTime = 50;
        remainTime = totalTime;
        remainder = 15;
        tick = 0;
        gameOver = false;
        cursorX = 0;
        cursorY = 0;
        selectedX = -1;
        selectedY = -1;
        message = null;
        messageTicks = 0;
        fillBoardNoMatches();
        while (!hasMove()) fillBoardNoMatches();
    }

    /**
     * Fills the board row by row from the bottom. Each cell's left and lower neighbours are
     * already set, so checking those two is enough to avoid a ready-made run of three. After 20
     * tries the last pick is kept even if it completes a run.
     */
    private void fillBoardNoMatches() {
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                int tries = 0;
                int t;
                do {
                    t = randomTile(false);
                    tries++;
                } while (tries < 20 && createsImmediateMatch(x, y, t));
                map[idx(x, y)] = t;
            }
        }
    }

    /**
     * Column-major index: for example, idx(2, 3) = 2*8 + 3 = 19.
     */
    private int idx(int x, int y) {
        return (x << 3) + y;
    }

    /**
     * Refills from collapse() allow magic from level 2: a roll of 0 to 1 gives MAGIC_SAME, 2 to 3
     * gives MAGIC_BOX and 4 to 5 gives MAGIC_CROSS, so about 6 in 100 new tiles are magic. New
     * boards pass false and hold only normal tiles.
     */
    private int randomTile(boolean allowMagic) {
        if (allowMagic && level >= 2) {
            int v = rand(100);
            if (v < 2) return MAGIC_SAME;
            if (v < 4) return MAGIC_BOX;
            if (v < 6) return MAGIC_CROSS;
        }
        return rand(typeNum);
    }

    /**
     * Only the two cells to the left and the two below are checked, because those are the only
     * ones filled so far when fillBoardNoMatches() reaches (x, y).
     */
    private boolean createsImmediateMatch(int x, int y, int tile) {
        if (x >= 2 && map[idx(x - 1, y)] == tile && map[idx(x - 2, y)] == tile) return true;
        if (y >= 2 && map[idx(x, y - 1)] == tile && map[idx(x, y - 2)] == tile) return true;
        return false;
    }

    /**
     * Holds the canvas lock, the same one the press handlers use, so the timer never changes
     * remainTime or message in the middle of a move.
     */
    private synchronized void step() {
        if (introTicks > 0) {
            introTicks--;
            if (introTicks == 0) playBgm();
            return;
        }
        if (gameOver) return;
        // A message such as "UP" or "NO" lasts 12 steps, about 1.2 seconds, before it is cleared.
        if (messageTicks > 0) {
            messageTicks--;
            if (messageTicks == 0) message = null;
        }
        tick++;
        // Ten 100 ms steps make one game second. When time runs out it is clamped to 0 and the
        // game ends; input then only restarts or quits.
        if (tick >= 10) {
            tick = 0;
            remainTime--;
            if (remainTime <= 0) {
                remainTime = 0;
                gameOver = true;
                playOnce();
            }
        }
    }

    /**
     * layout() runs on every paint, so the positions follow the canvas size at that moment.
     */
    protected void paint(Graphics g) {
        layout();
        if (introTicks > 0) {
            drawIntro(g);
            return;
        }
        if (landscape) drawLandscapeBackground(g);
        else drawImage(g, background, 0, 0);

        drawBoard(g);
        drawHud(g);
        if (message != null) drawMessage(g, message);
        if (gameOver) drawGameOver(g);
    }

    /**
     * Landscape needs a width of at least 300 and more width than height. For example, 320x240
     * gives landscape and 240x320 gives portrait. The HUD and soft-key positions are fixed pixel
     * spots for each of the two shapes.
     */
    private void layout() {
        screenW = getWidth();
        screenH = getHeight();
        landscape = screenW >= 300 && screenW > screenH;

        if (landscape) {
            boardX = 8;
            boardY = 8;
            scoreX = 305; scoreY = 103;
            levelX = 305; levelY = 67;
            timeX = 239; timeY = 180;
            remX = 239; remY = 214;
            barW = 75;
            softX = 279; softY = 220;
        } else {
            boardX = 8;
            boardY = 43;
            scoreX = 105; scoreY = 26;
            levelX = 105; levelY = 8;
            timeX = 75; timeY = 276;
            remX = 75; remY = 291;
            barW = 155;
            softX = 190; softY = 299;
        }
    }

    private void drawIntro(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenW, screenH);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xFFFFFF);
        int line = 24;
        // Centres three lines of 24 pixels vertically: with a screen 320 high, the first line
        // starts at (320-72)/2 = 124.
        int y = (screenH - line * 3) / 2;
        int cx = screenW / 2;
        g.drawString("Magic Sushi được Port lên JAVA", cx, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString("bởi PortAuthor", cx, y + line, Graphics.HCENTER | Graphics.TOP);
        g.drawString("dựa theo mã nguồn mở", cx, y + line * 2, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawLandscapeBackground(Graphics g) {
        g.setColor(0xFFEFD0);
        g.fillRect(0, 0, screenW, screenH);
        g.setColor(0xB64722);
        // The frame sits 2 pixels outside the board; drawBoard adds a second frame 1 pixel outside
        // it.
        g.drawRect(boardX - 2, boardY - 2, GRID * TILE + 3, GRID * TILE + 3);
        g.setColor(0xFFF4D4);
        g.fillRoundRect(238, 62, 78, 60, 8, 8);
        g.fillRoundRect(235, 176, 82, 47, 8, 8);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0x8A2452);
        g.drawString("LEVEL", 244, 67, Graphics.TOP | Graphics.LEFT);
        g.drawString("SCORE", 244, 103, Graphics.TOP | Graphics.LEFT);
        g.drawString("Time", 239, 164, Graphics.TOP | Graphics.LEFT);
        g.drawString("Remain", 239, 198, Graphics.TOP | Graphics.LEFT);
    }

    private void drawBoard(Graphics g) {
        g.setColor(0xF7E9B8);
        g.fillRect(boardX, boardY, GRID * TILE, GRID * TILE);

        // Rows are drawn from y=7 down to 0, so row 7 is at the top of the screen and row 0 at the
        // bottom, which matches collapse() dropping tiles towards y=0.
        for (int y = GRID - 1; y >= 0; y--) {
            for (int x = 0; x < GRID; x++) {
                int drawX = boardX + x * TILE;
                int drawY = boardY + (GRID - 1 - y) * TILE;
                // A checkerboard of two cream shades, chosen by whether x+y is even.
                if (((x + y) & 1) == 0) g.setColor(0xF7E9B8);
                else g.setColor(0xFFF6CE);
                g.fillRect(drawX, drawY, TILE, TILE);
                int tile = map[idx(x, y)];
                // The range test also keeps EMPTY and any value out of bounds from indexing
                // tileImages.
                if (tile >= 0 && tile < tileImages.length && tile != EMPTY) {
                    drawImage(g, tileImages[tile], drawX, drawY);
                }
            }
        }
        // The selection marker and the cursor use the same flip of y as the tiles, so they sit on
        // the cell they refer to.
        if (selectedX >= 0) drawImage(g, selectedImage, boardX + selectedX * TILE, boardY + (GRID - 1 - selectedY) * TILE);
        drawImage(g, cursorImage, boardX + cursorX * TILE, boardY + (GRID - 1 - cursorY) * TILE);
        g.setColor(0xB64722);
        g.drawRect(boardX - 1, boardY - 1, GRID * TILE + 1, GRID * TILE + 1);
    }

    private void drawHud(Graphics g) {
        drawNumber(g, levelX, levelY, level);
        drawNumber(g, scoreX, scoreY, score);

        drawBar(g, timeX, timeY, barW, 4, remainTime, totalTime, 0x00E020);
        // The red bar shows 50 minus remainder, clamped to 0 to 50. On level 1, where remainder
        // starts at 15, it begins 35 of 50 full; after a level-up it starts empty.
        int progress = 50 - remainder;
        if (progress < 0) progress = 0;
        if (progress > 50) progress = 50;
        drawBar(g, remX, remY, barW, 4, progress, 50, 0xE00000);

        drawImage(g, softDown ? downImage : upImage, softX, softY);
    }

    private void drawBar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        // The filled width is w*value/max, clamped to 0 to w. For example, 155*25/50 = 77 pixels.
        // A max of 0 or less gives an empty bar.
        int fw = max <= 0 ? 0 : (w * value / max);
        if (fw < 0) fw = 0;
        if (fw > w) fw = w;
        g.setColor(0xFFF4D4);
        g.fillRect(x, y, w, h + 2);
        g.setColor(color);
        g.fillRect(x, y, fw, h);
        g.setColor(0x9D4C31);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    /**
     * Draws from the units digit leftwards in 10-pixel steps from the right edge: 305 puts 5 at
     * right, 0 at right-10 and 3 at right-20. Zero draws one digit; a negative value draws
     * nothing.
     */
    private void drawNumber(Graphics g, int right, int y, int n) {
        if (n == 0) {
            drawImage(g, digits[0], right, y);
            return;
        }
        int x = right;
        int v = n;
        while (v > 0) {
            int d = v % 10;
            drawImage(g, digits[d], x, y);
            x -= 10;
            v /= 10;
        }
    }

    /**
     * "UP" and "NO" are codes for the level-up and no-move images; any other string is drawn as
     * text in a framed box.
     */
    private void drawMessage(Graphics g, String msg) {
        int w = 200;
        int h = 57;
        int x = (screenW - w) / 2;
        int y = (screenH - h) / 2;
        if ("UP".equals(msg)) drawImage(g, upLevelImage, x, y);
        else if ("NO".equals(msg)) drawImage(g, noMoveImage, x, y);
        else {
            g.setColor(0xFFF4D4);
            g.fillRoundRect(x, y, w, h, 8, 8);
            g.setColor(0x8A2452);
            g.drawRoundRect(x, y, w, h, 8, 8);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(msg, screenW / 2, y + 18, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawGameOver(Graphics g) {
        g.setColor(0xFFEFD0);
        g.fillRect(0, 0, screenW, screenH);
        int w = 152;
        int x = (screenW - w) / 2;
        int y = landscape ? 35 : 65;
        drawImage(g, gameOverImage, x, y);
        g.setColor(0xFFBD08);
        g.fillRect((screenW - 200) / 2, y + 45, 200, 62);
        drawImage(g, scoreBgImage, (screenW - 200) / 2 + 2, y + 48);
        drawImage(g, foodImage, (screenW - 200) / 2 + 2, y + 110);
        g.setColor(0x8A2452);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("SCORE", (screenW - 200) / 2 + 15, y + 63, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, (screenW - 200) / 2 + 160, y + 66, score);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("5: chơi lại   Phím phải: thoát", screenW / 2, screenH - 24, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Null images are skipped, and an IllegalArgumentException from drawImage is caught and
     * ignored, so one bad image does not end the paint.
     */
    private void drawImage(Graphics g, Image im, int x, int y) {
        if (im == null) return;
        try {
            g.drawImage(im, x, y, Graphics.LEFT | Graphics.TOP);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Checks run in order: mute, then fire or restart, then the right soft key (-7), then
     * movement. That way 5 and FIRE still work after the game ends, while moving does not.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (introTicks > 0) return;
        int action = getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM7) {
            mute = !mute;
            // Unmuting calls playBgm(), which builds the player if needed; muting stops it if it
            // exists.
            if (!mute) playBgm();
            else if (bgm != null) try { bgm.stop(); } catch (Exception ignored) {}
            return;
        }
        if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            if (gameOver) {
                newGame();
                playBgm();
            } else fire();
            return;
        }
        // Pressing only shows the pressed image. The quit itself happens in keyReleased, so the
        // pressed look is drawn before the application leaves.
        if (keyCode == -7) { // soft key phải
            softDown = true;
            repaint();
            return;
        }
        if (gameOver) return;
        // Rows are drawn bottom-up, so moving up increases cursorY.
        if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) moveCursor(-1, 0);
        else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) moveCursor(1, 0);
        else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) moveCursor(0, 1);
        else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) moveCursor(0, -1);
    }

    protected void keyReleased(int keyCode) {
        if (keyCode == -7) {
            softDown = false;
            midlet.quit();
        }
    }

    /**
     * Recomputes the layout first, so the hit tests use the current screen size even before the
     * first paint.
     */
    protected synchronized void pointerPressed(int x, int y) {
        if (introTicks > 0) return;
        layout();
        if (x >= softX && x < softX + 40 && y >= softY && y < softY + 20) {
            softDown = true;
            repaint();
            return;
        }
        if (gameOver) {
            newGame();
            playBgm();
            return;
        }
        // Integer division truncates towards zero, so touches just left of or above the board
        // would round to column 0 or row 7. The x >= boardX and y >= boardY tests reject them. For
        // example, in portrait, y from 43 to 70 maps to row 7, the top row.
        int bx = (x - boardX) / TILE;
        int by = GRID - 1 - ((y - boardY) / TILE);
        if (x >= boardX && y >= boardY && bx < GRID && by >= 0) {
            cursorX = bx;
            cursorY = by;
            fire();
        }
    }

    /**
     * Quits only if the press started on the soft key and the release is still inside its 40-by-20
     * area, so sliding off cancels.
     */
    protected void pointerReleased(int x, int y) {
        if (softDown) {
            softDown = false;
            layout();
            if (x >= softX && x < softX + 40 && y >= softY && y < softY + 20) {
                midlet.quit();
            }
        }
    }

    /**
     * Moves that would leave the 8-by-8 board are ignored, so the cursor stops at the edges.
     */
    private void moveCursor(int dx, int dy) {
        int nx = cursorX + dx;
        int ny = cursorY + dy;
        if (nx < 0 || nx >= GRID || ny < 0 || ny >= GRID) return;
        cursorX = nx;
        cursorY = ny;
        repaint();
    }

    /**
     * With no selection, a magic tile under the cursor fires at once, and any other tile becomes
     * selected. With a selection, the same cell deselects, an orthogonal neighbour (Manhattan
     * distance 1) is tried as a swap, and any farther cell becomes the new selection.
     */
    private void fire() {
        if (selectedX < 0) {
            int t = map[idx(cursorX, cursorY)];
            if (t == MAGIC_SAME) {
                clearSameRandom(cursorX, cursorY);
                afterClear();
                return;
            }
            if (t == MAGIC_BOX) {
                clearBox(cursorX, cursorY);
                afterClear();
                return;
            }
            if (t == MAGIC_CROSS) {
                clearCross(cursorX, cursorY);
                afterClear();
                return;
            }
            selectedX = cursorX;
            selectedY = cursorY;
            playOnce();
        } else {
            int d = abs(selectedX - cursorX) + abs(selectedY - cursorY);
            if (d == 0) {
                selectedX = -1;
                selectedY = -1;
            } else if (d == 1) {
                swap(selectedX, selectedY, cursorX, cursorY);
                // The swap stays only if it makes a run. Otherwise the second swap restores the
                // board, and the selection is dropped either way.
                if (findMatches()) {
                    selectedX = -1;
                    selectedY = -1;
                    clearMarked();
                    afterClear();
                } else {
                    swap(selectedX, selectedY, cursorX, cursorY);
                    selectedX = -1;
                    selectedY = -1;
                }
            } else {
                selectedX = cursorX;
                selectedY = cursorY;
            }
        }
        repaint();
    }

    private int abs(int v) { return v < 0 ? -v : v; }

    /**
     * Linear congruential step that relies on int overflow wrapping; >>> 1 clears the sign bit, so
     * the result is always in 0 to mod-1. A mod of 1 or less returns 0 without advancing the seed.
     */
    private int rand(int mod) {
        if (mod <= 1) return 0;
        seed = seed * 1103515245 + 12345;
        return (seed >>> 1) % mod;
    }

    private void swap(int ax, int ay, int bx, int by) {
        int tmp = map[idx(ax, ay)];
        map[idx(ax, ay)] = map[idx(bx, by)];
        map[idx(bx, by)] = tmp;
    }

    /**
     * Clears every mark, then scans each row and column for runs of three or more equal normal
     * tiles and marks all of their cells. A cell in both a row run and a column run is marked
     * once, so an L or T shape clears each tile a single time.
     */
    private boolean findMatches() {
        boolean found = false;
        for (int i = 0; i < GRID * GRID; i++) mark[i] = false;

        // This pass scans rows across and the next one scans columns up.
        for (int y = 0; y < GRID; y++) {
            // n counts the current run. The extra pass with x == GRID matches nothing, which
            // flushes a run that reaches the right edge.
            int n = 1;
            for (int x = 1; x <= GRID; x++) {
                if (x < GRID && isNormal(map[idx(x, y)]) && map[idx(x, y)] == map[idx(x - 1, y)]) n++;
                else {
                    // For example, a row of 3,3,3,1 breaks at x=3 with n=3, so cells x=0 to 2 are
                    // marked. The isNormal test keeps a run of EMPTY or magic cells from being
                    // marked.
                    if (n >= 3 && isNormal(map[idx(x - 1, y)])) {
                        for (int k = x - n; k < x; k++) mark[idx(k, y)] = true;
                        found = true;
                    }
                    n = 1;
                }
            }
        }
        for (int x = 0; x < GRID; x++) {
            int n = 1;
            for (int y = 1; y <= GRID; y++) {
                if (y < GRID && isNormal(map[idx(x, y)]) && map[idx(x, y)] == map[idx(x, y - 1)]) n++;
                else {
                    if (n >= 3 && isNormal(map[idx(x, y - 1)])) {
                        for (int k = y - n; k < y; k++) mark[idx(x, k)] = true;
                        found = true;
                    }
                    n = 1;
                }
            }
        }
        return found;
    }

    private boolean isNormal(int t) {
        return t >= 0 && t < NORMAL_TYPES_MAX;
    }

    /**
     * Scoring per clear: level times cells cleared, remainder cut by cleared/3 (5 cells gives 1),
     * and a time bonus of totalTime/10 (5 seconds when totalTime is 50) capped at totalTime.
     */
    private void clearMarked() {
        int cleared = 0;
        for (int x = 0; x < GRID; x++) {
            for (int y = 0; y < GRID; y++) {
                if (mark[idx(x, y)]) {
                    map[idx(x, y)] = EMPTY;
                    cleared++;
                }
            }
        }
        if (cleared > 0) {
            score += cleared * level;
            remainder -= cleared / 3;
            if (remainder < 0) remainder = 0;
            remainTime += totalTime / 10;
            if (remainTime > totalTime) remainTime = totalTime;
        }
    }

    /**
     * Collapses first, because a magic clear leaves holes without marks. It then repeats find,
     * clear and collapse until the refilled board has no run, so chain reactions score at the
     * current level.
     */
    private void afterClear() {
        playOnce();
        collapse();
        while (findMatches()) {
            clearMarked();
            collapse();
        }
        // Level-up resets time and sets remainder to 50. The level-5 step to eight tile kinds only
        // changes later draws.
        if (remainder <= 0) {
            level++;
            if (level > 4) typeNum = NORMAL_TYPES_MAX;
            totalTime -= 5;
            if (totalTime < 20) totalTime = 20;
            remainTime = totalTime;
            remainder = 50;
            message = "UP";
            messageTicks = 12;
        }
        // With no move left the whole board is dealt again until a move exists; the score and
        // level are kept.
        if (!hasMove()) {
            message = "NO";
            messageTicks = 12;
            fillBoardNoMatches();
            while (!hasMove()) fillBoardNoMatches();
        }
    }

    /**
     * Compacts each column downwards, towards y=0 at the bottom of the screen, keeping the order
     * of the tiles, then fills the freed top cells with new tiles that may be magic.
     */
    private void collapse() {
        for (int x = 0; x < GRID; x++) {
            int w = 0;
            for (int y = 0; y < GRID; y++) {
                if (map[idx(x, y)] != EMPTY) {
                    map[idx(x, w)] = map[idx(x, y)];
                    w++;
                }
            }
            while (w < GRID) {
                map[idx(x, w)] = randomTile(true);
                w++;
            }
        }
    }

    /**
     * Clears every tile of one normal kind, chosen at random and not from the board, plus the
     * magic cell itself. If no tile of that kind is present, only the magic cell goes.
     */
    private void clearSameRandom(int cx, int cy) {
        int t = rand(typeNum);
        int cleared = 0;
        for (int x = 0; x < GRID; x++) {
            for (int y = 0; y < GRID; y++) {
                if (map[idx(x, y)] == t || (x == cx && y == cy)) {
                    map[idx(x, y)] = EMPTY;
                    cleared++;
                }
            }
        }
        score += cleared * level;
        remainder -= cleared / 3;
        remainTime += 3;
        if (remainTime > totalTime) remainTime = totalTime;
    }

    /**
     * Clears the 3-by-3 square around the magic tile, cut off at the edges: a corner cell clears 4
     * cells. Score counts the cells, while remainder always drops by 3.
     */
    private void clearBox(int cx, int cy) {
        int cleared = 0;
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int y = cy - 1; y <= cy + 1; y++) {
                if (x >= 0 && x < GRID && y >= 0 && y < GRID && map[idx(x, y)] != EMPTY) {
                    map[idx(x, y)] = EMPTY;
                    cleared++;
                }
            }
        }
        score += cleared * level;
        remainder -= 3;
        remainTime += 3;
        if (remainTime > totalTime) remainTime = totalTime;
    }

    /**
     * Empties the whole row and column through the cell, 15 distinct cells since the centre is
     * shared. The credit is a flat 5 times level and 5 off remainder, however many tiles were
     * there.
     */
    private void clearCross(int cx, int cy) {
        for (int i = 0; i < GRID; i++) {
            map[idx(cx, i)] = EMPTY;
            map[idx(i, cy)] = EMPTY;
        }
        score += 5 * level;
        remainder -= 5;
        remainTime += 3;
        if (remainTime > totalTime) remainTime = totalTime;
    }

    /**
     * Any magic tile counts as a move. Otherwise it tries each swap to the right and upwards, and
     * undoes it whether or not it matched. The board is unchanged on return and the marks are
     * cleared on both paths.
     */
    private boolean hasMove() {
        for (int x = 0; x < GRID; x++) {
            for (int y = 0; y < GRID; y++) {
                if (map[idx(x, y)] >= MAGIC_SAME) return true;
                if (x + 1 < GRID) {
                    swap(x, y, x + 1, y);
                    if (findMatches()) {
                        swap(x, y, x + 1, y);
                        clearMarksOnly();
                        return true;
                    }
                    swap(x, y, x + 1, y);
                }
                if (y + 1 < GRID) {
                    swap(x, y, x, y + 1);
                    if (findMatches()) {
                        swap(x, y, x, y + 1);
                        clearMarksOnly();
                        return true;
                    }
                    swap(x, y, x, y + 1);
                }
            }
        }
        clearMarksOnly();
        return false;
    }

    /**
     * Resets the flags without touching map, used after hasMove() has probed with findMatches().
     */
    private void clearMarksOnly() {
        for (int x = 0; x < GRID; x++)
            for (int y = 0; y < GRID; y++)
                mark[idx(x, y)] = false;
    }
}
