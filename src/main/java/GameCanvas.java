/*
 * Runs the game's canvas: it builds the screens, loads the binary data tables and sprite rows into
 * shared static fields, then drives a frame loop on its own thread that feeds keys to the current
 * screen and repaints it. A static flag, BaseCanvas.failed, switches both painting and key
 * handling into a separate paged message dialog. That dialog is a small state machine kept in
 * BaseCanvas.saveMode. Key presses and a 30-frame timer move it along, sending text messages and
 * then granting or undoing an in-game effect for the slot in BaseCanvas.saveSlot.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The frame thread and the event callbacks both touch these fields without locking. Only
 * sendTextMessage is synchronized.
 */
public class GameCanvas extends Canvas implements Runnable {

    GameAppBase app;
    /**
     * Checked once at the end of each frame in updateFrame, so an exit takes effect after the
     * frame in progress finishes.
     */
    boolean exitRequested = false;
    /**
     * Static, so other classes can reach the active screen. The dialog code calls its hooks
     * (resetFlags, onMessage, drawSoftKeys) whatever screen it is.
     */
    public static BaseCanvas currentScreen = null;
    Thread gameThread = null;

    private long startMillis;
    private long elapsedMillis;

    /**
     * Counts frames since the last reset. hideNotify, the dialog transitions and finishSend set it
     * to 0 to restart the resume delay or the 30-frame dialog timer.
     */
    public int frameCount = 0;

    MainScreen worldScreen = null;
    BattleScreen battleScreen = null;
    MenuScreen menuScreen = null;
    GameScene loadingScreen = null;

    private static Random random = new Random();

    /**
     * False after the canvas is hidden. While false, paint shows a waiting image, updateFrame does
     * not tick the screen, and the next key press after frame 3 resumes play.
     */
    public boolean drawn;

    private boolean visible;

    /**
     * Zero means no key is waiting. A second press before the next frame overwrites the first.
     */
    int pendingKey;
    int releasedKey;

    static int lastKey;

    public static String smsAddress;

    /**
     * The order matters here. The painter must exist before any loadRows call, and worldScreen
     * must exist before loadStageData writes its stages. The menu screen is entered and made
     * current last, once every table is loaded.
     */
    protected GameCanvas(GameAppBase app) {
        super();
        setFullScreenMode(true);
        this.app = app;

        BaseCanvas.painter = new TextPainter();
        menuScreen = new MenuScreen();
        loadingScreen = new GameScene();
        worldScreen = new MainScreen();
        battleScreen = new BattleScreen();

        loadStageData();
        loadEquipData();
        BaseCanvas.itemTypes = loadItemRecords("/bin/sg.sg");
        BaseCanvas.rank = loadSkillRecords("/bin/sk.sk");

        BaseCanvas.icons = new Image[35];
        BaseCanvas.buttons = new Image[2];
        BaseCanvas.frames = new Image[2];
        BaseCanvas.backgrounds = new Image[5];
        BaseCanvas.numbers = new Image[8];
        BaseCanvas.tiles = new Image[1];

        GameData.itemSprites = BaseCanvas.painter.loadRows("/dis/en.x");
        loadResources();

        BaseCanvas.overlays = new int[1][][];
        BaseCanvas.overlays[0] = BaseCanvas.painter.loadRows("/f/dialogName");
        BaseCanvas.iconSprites = BaseCanvas.painter.loadRows("/dis/o.x");


        menuScreen.enter(this);
        menuScreen.open((byte) -128, (byte) 0, true, true);
        currentScreen = menuScreen;
    }

    /**
     * Folds a non-negative random value into the inclusive range lo..hi. For example, lo 1, hi 6
     * and r 20 give span 6 and the result 20 % 6 + 1 = 3.
     */
    public static int randomInt(int lo, int hi) {
        int r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        int span = hi + 1 - lo;
        return (r % span) + lo;
    }

    /**
     * Fills the array with 1..n and not 0..n-1. It then swaps only the first n/2 positions with
     * random positions, so later elements move only when picked as a swap target. For n 4,
     * positions 0 and 1 are each swapped with a random index 0..3.
     */
    public static int[] shuffledIndices(int n) {
        int[] a = new int[n];
        for (int i = 0; i < a.length; i++) {
            a[i] = i + 1;
        }
        for (int i = 0; i < a.length / 2; i++) {
            int tmp = a[i];
            int j = randomInt(0, a.length - 1);
            a[i] = a[j];
            a[j] = tmp;
        }
        return a;
    }

    /**
     * The resource starts with a record count and a record size, both shorts. Exactly count
     * records of that size follow, and each is read fully into one reused buffer and then decoded.
     * Any exception is printed and the array is returned as far as it was filled, or null if the
     * header could not be read.
     */
    public MapHeader[] loadItemRecords(String path) {
        MapHeader[] records = null;
        // The cast to Object gives the String class. Its getResourceAsStream resolves the leading
        // "/" path from the root of the packaged resources.
        DataInputStream in = new DataInputStream(((Object) path).getClass().getResourceAsStream(path));

        try {
            int count = in.readShort();
            records = new MapHeader[count];
            int size = in.readShort();
            byte[] buffer = new byte[size];
            for (int i = 0; i < count; ++i) {
                in.readFully(buffer);
                records[i] = new MapHeader();
                readItemRecord(buffer, records[i]);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Every field is stored as a 16-bit big-endian value, and some are narrowed to byte. That is 5
     * + 15 + 2 + 4 = 26 shorts, so the record size must be at least 52 bytes or this throws
     * EOFException to the loader.
     */
    private void readItemRecord(byte[] src, MapHeader dst) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(src);
        DataInputStream in = new DataInputStream(bytes);
        dst.targetSide = (byte) in.readShort();
        dst.stepCount = (byte) in.readShort();
        dst.targetScope = (byte) in.readShort();
        dst.loopMode = (byte) in.readShort();
        dst.priority = (byte) in.readShort();
        // Fifteen shorts in row-major order: five rows of three.
        dst.rank = new short[5][3];
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 3; j++) {
                dst.rank[i][j] = in.readShort();
            }
        }
        dst.mpCost = in.readShort();
        dst.price = in.readShort();
        dst.statusEffect = (byte) in.readShort();
        dst.statusChance = (byte) in.readShort();
        dst.statusValue = in.readShort();
        dst.statusDuration = in.readShort();
        in.close();
        bytes.close();
    }

    /**
     * Same header layout as loadItemRecords. Here a record that comes back short from a single
     * read raises an exception, which stops the loop and leaves the remaining entries null.
     */
    public EnemyData[] loadSkillRecords(String path) {
        EnemyData[] records = null;
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        try {
            int count = in.readShort();
            records = new EnemyData[count];
            int size = in.readShort();
            byte[] buffer = new byte[size];
            for (int i = 0; i < count; ++i) {
                if (in.read(buffer) < buffer.length) {
                    throw new Exception("技能数据异常");
                }
                records[i] = new EnemyData();
                readSkillRecord(buffer, records[i]);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Reads 13 shorts, so it needs a record size of at least 26 bytes.
     */
    private void readSkillRecord(byte[] src, EnemyData dst) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(src);
        DataInputStream in = new DataInputStream(bytes);
        dst.targetSide = (byte) in.readShort();
        // The flag is true when the stored value is zero.
        dst.boss = (in.readShort() == 0);
        dst.baseHp = in.readShort();
        dst.baseAtk = in.readShort();
        dst.casterAnchor = (byte) in.readShort();
        dst.baseDef = in.readShort();
        dst.baseSpeed = in.readShort();
        dst.targetScope = (byte) in.readShort();
        dst.moveMode = (byte) in.readShort();
        dst.shakeStrength = (byte) in.readShort();
        dst.dropTable = new byte[3];
        for (int i = 0; i < 3; i++) {
            dst.dropTable[i] = (byte) in.readShort();
        }

        in.close();
        bytes.close();
    }

    /**
     * Each stage record has a fixed width because every variable table is padded to three rows.
     * That gives 2+2+1+1+33+2+2+1+2+1+3+15+15+1+12+1+21 = 115 bytes per stage when each count is
     * at most 3. Any exception is swallowed silently, leaving later stages null.
     */
    public void loadStageData() {
        DataInputStream in = new DataInputStream(((Object) this).getClass().getResourceAsStream("/bin/mis"));
        try {
            int count = in.readShort();
            worldScreen.stages = new StageData[count];
            // The second header short is read and discarded. The per-stage layout below is fixed.
            in.readShort();

            for (int i = 0; i < worldScreen.stages.length; ++i) {
                worldScreen.stages[i] = new StageData();

                // All three ids are simply the stage's index in the file.
                worldScreen.stages[i].timeLimit = (worldScreen.stages[i].bgmId = worldScreen.stages[i].stageId = (short) i);

                worldScreen.stages[i].kind = in.readByte();
                worldScreen.stages[i].difficulty = in.readByte();

                in.readShort();
                worldScreen.stages[i].unitCount = in.readByte();
                // Stages whose unit count is exactly 1 have their index appended to the shared
                // GameData.spawnList. Calling this twice would add each one twice.
                if (worldScreen.stages[i].unitCount == 1) {
                    Integer index = new Integer(i);
                    GameData.spawnList.addElement(index);
                }

                worldScreen.stages[i].rewardType = in.readByte();
                // A negative count is treated as an empty table, so the padding skip below covers
                // all three slots.
                if (worldScreen.stages[i].rewardType < 0) {
                    worldScreen.stages[i].rewardType = 0;
                }

                // Each row takes 11 bytes: one byte then five shorts.
                worldScreen.stages[i].spawnTable = new short[worldScreen.stages[i].rewardType][6];

                for (int j = 0; j < worldScreen.stages[i].spawnTable.length; ++j) {
                    worldScreen.stages[i].spawnTable[j][0] = (short) in.readByte();
                    for (int k = 1; k < 6; ++k) {
                        worldScreen.stages[i].spawnTable[j][k] = in.readShort();
                    }
                }

                // unused table slots are padded up to three entries
                in.skipBytes((3 - worldScreen.stages[i].rewardType) * 11);
                worldScreen.stages[i].exitX = in.readShort();
                worldScreen.stages[i].exitY = in.readShort();
                worldScreen.stages[i].trapCount = in.readByte();
                worldScreen.stages[i].goalX = in.readShort();
                worldScreen.stages[i].goalY = in.readByte();

                worldScreen.stages[i].lightLevel = in.readByte();
                worldScreen.stages[i].scrollMode = in.readByte();
                worldScreen.stages[i].tileSet = in.readByte();
                if (worldScreen.stages[i].tileSet < 0) {
                    worldScreen.stages[i].tileSet = 0;
                }

                // Each row takes 5 bytes: two shorts then one byte stored in column 2.
                worldScreen.stages[i].wallTable = new short[worldScreen.stages[i].tileSet][3];

                for (int j = 0; j < worldScreen.stages[i].wallTable.length; ++j) {
                    for (int k = 0; k < 2; ++k) {
                        worldScreen.stages[i].wallTable[j][k] = in.readShort();
                    }
                    worldScreen.stages[i].wallTable[j][2] = (short) in.readByte();
                }

                in.skipBytes((3 - worldScreen.stages[i].tileSet) * 5);
                // The enemy block is present in the file either way. It is parsed only when
                // scrollMode is above 1, sized by tileSet and not by its own count. Otherwise its
                // 15 bytes (3 rows of 5) are skipped whole.
                if (worldScreen.stages[i].scrollMode > 1) {
                    worldScreen.stages[i].enemyTable = new short[worldScreen.stages[i].tileSet][3];
                    for (int j = 0; j < worldScreen.stages[i].enemyTable.length; ++j) {
                        worldScreen.stages[i].enemyTable[j][0] = (short) in.readByte();
                        for (int k = 1; k < 3; ++k) {
                            worldScreen.stages[i].enemyTable[j][k] = in.readShort();
                        }
                    }
                    in.skipBytes((3 - worldScreen.stages[i].tileSet) * 5);
                } else {
                    in.skipBytes(15);
                }

                worldScreen.stages[i].eventCount = in.readByte();

                if (worldScreen.stages[i].eventCount < 0) {
                    worldScreen.stages[i].eventCount = 0;
                }
                // Each event row takes 4 bytes (two shorts), padded to 12 bytes in total.
                worldScreen.stages[i].eventTable = new short[worldScreen.stages[i].eventCount][2];
                for (int j = 0; j < worldScreen.stages[i].eventTable.length; ++j) {
                    for (int k = 0; k < 2; ++k) {
                        worldScreen.stages[i].eventTable[j][k] = in.readShort();
                    }
                }
                in.skipBytes((3 - worldScreen.stages[i].eventCount) * 4);
                worldScreen.stages[i].itemCount = in.readByte();
                if (worldScreen.stages[i].itemCount < 0) {
                    worldScreen.stages[i].itemCount = 0;
                }
                // Each item row takes 7 bytes: three shorts and a trailing byte in column 3.
                worldScreen.stages[i].itemTable = new short[worldScreen.stages[i].itemCount][4];
                for (int j = 0; j < worldScreen.stages[i].itemTable.length; ++j) {
                    for (int k = 0; k < 3; ++k)
                        worldScreen.stages[i].itemTable[j][k] = in.readShort();

                    worldScreen.stages[i].itemTable[j][3] = (short) in.readByte();
                }

                in.skipBytes((3 - worldScreen.stages[i].itemCount) * 7);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Stores every equipment record back to back in one flat array. Record i starts at offset i *
     * Item.recordSize, so 10 records of 8 bytes fill 80 bytes.
     */
    public void loadEquipData() {
        DataInputStream in = new DataInputStream(((Object) this).getClass().getResourceAsStream("/bin/eq.eq"));
        try {
            int count = in.readShort();
            Item.recordSize = in.readShort();
            Item.statData = new byte[count * Item.recordSize];
            in.readFully(Item.statData);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the shared sprite tables through the painter, so the painter must already be set. Both
     * monsterSprites slots are written into an existing array.
     */
    public void loadResources() {
        GameData.subtitles = BaseCanvas.painter.loadRows("/dis/ei.x");
        GameData.spriteSet = BaseCanvas.painter.loadRows("/dis/si.x");

        BaseCanvas.monsterSprites[0] = BaseCanvas.painter.loadRows("/dis/mn");
        BaseCanvas.monsterSprites[1] = BaseCanvas.painter.loadRows("/dis/md");
        GameData.partySprites = BaseCanvas.painter.loadRows("/dis/sMstore");
    }


    /**
     * Starts the frame thread on the first show, or after stopThread cleared it. A thread that is
     * still running is left alone.
     */
    protected void showNotify() {
        visible = true;
        elapsedMillis = System.currentTimeMillis() - startMillis;
        if (gameThread == null) {
            startThread();
        }
    }

    /**
     * Acts as a pause. It deactivates the selected hero on the main world page and closes the
     * active sound player. Clearing drawn and frameCount makes the canvas wait for a key press
     * after returning.
     */
    protected void hideNotify() {
        visible = false;
        if (currentScreen == worldScreen && worldScreen.menuPage == 0) {
            MainScreen.heroes[MainScreen.selectedHero].setActive((byte) 0, true);
        }

        if (BaseCanvas.soundEnabled && BaseCanvas.currentPlayer >= 0) {
            currentScreen.stopAllSounds();
            if (BaseCanvas.players[BaseCanvas.currentPlayer] != null) {
                BaseCanvas.players[BaseCanvas.currentPlayer].close();
            }
            BaseCanvas.players[BaseCanvas.currentPlayer] = null;
        }
        drawn = false;
        frameCount = 0;
    }


    /**
     * The new thread runs only while it is the one stored in gameThread. That lets stopThread end
     * it without interrupting it.
     */
    public void startThread() {
        elapsedMillis = System.currentTimeMillis() - startMillis;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clearing gameThread makes run's loop condition fail on its next check.
     */
    public void stopThread() {
        startMillis = System.currentTimeMillis() - elapsedMillis;
        gameThread = null;
    }

    // Hands the purchase to the billing SDK "XConnection", which startGame reaches only when that SDK is
    // present; it is not part of this game, so its glue cannot be written here.
    public void startPurchase() {
    }

    public void requestExit() {
        exitRequested = true;
    }

    /**
     * Called once per frame by run. In dialog mode (failed) it replays the sound on the first
     * frame and calls updateState on frames 29, 59, 89 and so on, counted from the last reset,
     * about once per 0.9 seconds at the 30 ms pace.
     */
    public void updateFrame() {
        if (currentScreen == null) {
            return;
        }
        if (BaseCanvas.failed) {
            if (frameCount % 30 == 29) {
                updateState();
            }

            if (!drawn) {
                drawn = true;
                if (BaseCanvas.soundEnabled) {
                    currentScreen.playSound(BaseCanvas.soundCategory, BaseCanvas.loopCount);
                }
            }
            repaint();
            serviceRepaints();

        } else {
            handleInput();

            // The screen's tick may clear paused to skip this frame's repaint. Resetting both
            // flags here gives each tick a fresh start.
            BaseCanvas.paused = true;
            BaseCanvas.loaded = false;

            if (drawn) {
                currentScreen.tick();
            }

            if (BaseCanvas.paused) {
                repaint();
                serviceRepaints();
            }
        }

        if (exitRequested) {
            stopThread();
            app.notifyDestroyed();
        }

        frameCount++;
    }

    /**
     * In dialog mode keys act at once on the event thread. Otherwise they are queued for the frame
     * thread to pick up in handleInput.
     */
    protected void keyPressed(int code) {
        if (BaseCanvas.failed) {
            handleKeyAction(code);
        } else {
            pendingKey = code;
            lastKey = code;
        }
    }

    protected void keyReleased(int code) {
        releasedKey = code;
    }

    /**
     * A press takes precedence, so a release that arrives in the same frame waits for the next
     * one. While paused, the press is kept until frame 3 and then only resumes play. It is never
     * forwarded.
     */
    private void handleInput() {
        if (pendingKey != 0) {
            if (!drawn) {
                if (frameCount >= 3) {
                    drawn = true;
                    BaseCanvas.needRedraw = true;
                    if (drawn) {
                        if (BaseCanvas.soundEnabled) {
                            currentScreen.playSound(BaseCanvas.soundCategory, BaseCanvas.loopCount);
                        }
                    }
                    pendingKey = 0;
                }
            } else {
                currentScreen.keyPressed(mapKey(pendingKey));
                pendingKey = 0;
            }
        } else if (releasedKey != 0) {
            currentScreen.keyReleased(mapKey(releasedKey));
            releasedKey = 0;
        }
    }

    // Folds the numeric keypad keys onto the matching direction and soft-key codes.
    private int mapKey(int keyCode) {
        // Cases fall through, so each keypad digit shares the result of the code above it.
        // KEY_NUM2 becomes -1, while -5, -6 and KEY_NUM5 all become -6. Unlisted codes pass
        // through unchanged.
        switch (keyCode) {
        case -1:
        case KEY_NUM2:
            return -1;
        case -3:
        case KEY_NUM4:
            return -3;
        case -2:
        case KEY_NUM8:
            return -2;
        case -5:
        case -6:
        case KEY_NUM5:
            return -6;
        case -4:
        case KEY_NUM6:
            return -4;
        case -7:
            return -7;
        case KEY_NUM3:
            return KEY_NUM3;
        }
        return keyCode;
    }

    protected void paint(Graphics g) {
        // Publishes the current Graphics so that the static drawing helpers and drawWrappedText
        // can use it during this paint.
        BaseCanvas.graphics = g;
        if (BaseCanvas.failed) {
            drawScreen();

        } else if (!drawn) {
            currentScreen.drawList(BaseCanvas.iconSprites[10]);

        } else {
            currentScreen.paint();
        }
    }

    /**
     * While the canvas is hidden the loop keeps checking without updating frames. When visible,
     * frames are paced to about 30 ms: an update taking 12 ms sleeps 18 ms, and one taking 45 ms
     * still sleeps 10 ms.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        while (currentThread == gameThread) {
            if (visible) {
                BaseCanvas.lastTick++;
                long tStart = System.currentTimeMillis();
                updateFrame();
                long delta = System.currentTimeMillis() - tStart;


                // With under 10240 bytes free, the thread adds an extra 10 ms sleep before the
                // usual one.
                if (Runtime.getRuntime().freeMemory() < 0x2800) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                }
                try {
                    if (delta < 30L) {
                        Thread.sleep(30L - delta);
                    } else {
                        Thread.sleep(10L);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The slot number's position in the table, plus one, becomes a two-digit code. Slot 18 is at
     * position 2, giving "03", and an unlisted slot gives "00". The resulting pay info is copied
     * into the BaseCanvas fields that the dialog later sends and draws.
     */
    public void sendSms() {
        smsAddress = "sms://0";
        try {
            int[] slots = new int[] { 1, 2, 18, 9, 15, 10 };
            int index = 0;
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == BaseCanvas.saveSlot) {
                    index = i + 1;
                }
            }
            String code = index < 10 ? new StringBuffer().append("0").append(index).toString() : ("" + index);

            currentScreen.dialog = PayCodes.createPayInfo("126", "002", code, "110", "2");

            BaseCanvas.titleText = "sms://" + currentScreen.dialog.getPayCode();
            BaseCanvas.subtitle = currentScreen.dialog.getChannel();
            BaseCanvas.shareText = "sms://" + currentScreen.dialog.getDescription();
            BaseCanvas.shareLabel = currentScreen.dialog.getDestination();
            BaseCanvas.lives = currentScreen.dialog.getPrice();
            BaseCanvas.difficulty = currentScreen.dialog.getCount();
            BaseCanvas.hintText = currentScreen.dialog.getShortCode();
            if (currentScreen.dialog.getPayCode() != null) {
                // A non-null pay code marks that the first message uses titleText and subtitle and
                // not the pending text.
                BaseCanvas.hardMode = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the screen's loadResources is skipped.
            return;
        }
        currentScreen.loadResources();
    }

    /**
     * Handles keys in dialog mode. Left and right page the text in modes 0 and 2, wrapping by the
     * page count drawWrappedText last stored. For example, with 3 pages, left from page 0 gives (0
     * + 3 - 1) % 3 = 2. The soft keys move saveMode between its states.
     */
    private void handleKeyAction(int code) {
        if (code == -3) {
            switch (BaseCanvas.saveMode) {
            case 0:
            case 2:
                BaseCanvas.limit = (BaseCanvas.limit + BaseCanvas.stepCount - 1) % BaseCanvas.stepCount;
                break;
            default:
                break;
            }
        } else if (code == -4) {
            switch (BaseCanvas.saveMode) {
            case 0:
            case 2:
                BaseCanvas.limit = (BaseCanvas.limit + 1) % BaseCanvas.stepCount;
                break;
            default:
                break;
            }
        } else if (code == -6 || code == -7) {
            code = mapKey(code);
            if (code == -6) {
                switch (BaseCanvas.saveMode) {
                // Confirm on the first page sets the sending state, which updateState turns into
                // finishSend on the next 30-frame tick.
                case 0:
                    BaseCanvas.saveMode = 1;
                    BaseCanvas.limit = 0;
                    break;
                case 2:
                    // More messages left: send again. None left: grant the slot's effect through
                    // triggerAction, show the success page (mode 4) and reset the sent counter.
                    if (GameData.remainingCount[BaseCanvas.saveSlot] > 0) {
                        BaseCanvas.smsPending = false;
                        BaseCanvas.saveMode = 1;
                        frameCount = 0;
                    } else if (GameData.remainingCount[BaseCanvas.saveSlot] == 0) {
                        triggerAction(BaseCanvas.saveSlot);
                        BaseCanvas.needRedraw = true;
                        BaseCanvas.saveMode = 4;
                        frameCount = 0;
                        GameData.sentCount[BaseCanvas.saveSlot] = 0;
                    }
                    BaseCanvas.limit = 0;
                    break;
                case 4:
                    BaseCanvas.needRedraw = true;
                    currentScreen.resetFlags();
                    break;
                // Modes 5 and 2 forward to each other by recursing with the other soft key. From
                // the prompt, -6 cancels as if in mode 0 and -7 resumes confirming as if in mode
                // 2.
                case 5:
                    BaseCanvas.saveMode = 0;
                    handleKeyAction(-7);
                    break;
                default:
                    break;
                }
            } else if (code == -7) {
                switch (BaseCanvas.saveMode) {
                case 0:
                    // Cancelling undoes the state the slot's offer interrupted: it restores the
                    // battle target for 18, reopens the world page for 1, or sets battle state 21
                    // for 9.
                    switch (BaseCanvas.saveSlot) {
                    case 18:
                        battleScreen.enemyUnits[battleScreen.currentIndex].xp = BaseCanvas.nextId;
                        battleScreen.remainingSteps = 0;
                        BaseCanvas.maxLevel = 0;
                        battleScreen.advanceToNextTarget();
                        break;
                    case 1:
                        MainScreen.selectedTarget = -1;
                        worldScreen.targetIndex = -1;
                        worldScreen.open(worldScreen.menuPage, (byte) 0, false, false);
                        break;
                    case 9:
                        battleScreen.setState((byte) 21);
                        break;
                    default:
                        break;
                    }
                    BaseCanvas.limit = 0;
                    currentScreen.resetFlags();
                    break;
                case 2:
                    // Cancelling partway through a multi-message send shows the prompt from
                    // drawUnpaidPrompt first.
                    BaseCanvas.limit = 0;
                    BaseCanvas.saveMode = 5;
                    break;
                case 4:
                    BaseCanvas.needRedraw = true;
                    currentScreen.resetFlags();
                    break;
                case 5:
                    BaseCanvas.saveMode = 2;
                    handleKeyAction(-6);
                    break;
                default:
                    break;
                }

            }
        }
    }

    /**
     * hideNotify clears drawn and stops sound. sendTextMessage then calls showNotify in its
     * finally block, because drawn is still false then.
     */
    private void sendPendingSms() {
        BaseCanvas.needRedraw = true;
        hideNotify();
        if (BaseCanvas.hardMode && GameData.sentCount[BaseCanvas.saveSlot] == 0) {
            sendTextMessage(BaseCanvas.titleText, BaseCanvas.subtitle);
        } else {
            sendTextMessage(BaseCanvas.pendingText, BaseCanvas.pendingLabel);
        }
    }

    /**
     * If the send leaves smsPending set and nothing remains, this finishes as if confirm were
     * pressed in mode 2. Otherwise it moves to mode 2 or to the failure state 3. Clearing
     * frameCount delays the next updateState by a full 30 frames.
     */
    private void finishSend() {
        sendPendingSms();
        if (BaseCanvas.smsPending && GameData.remainingCount[BaseCanvas.saveSlot] == 0) {
            BaseCanvas.saveMode = 2;
            handleKeyAction(-6);
        } else
            BaseCanvas.saveMode = BaseCanvas.smsPending ? (byte) 2 : (byte) 3;
        if (BaseCanvas.saveSlot != 9 || BaseCanvas.saveSlot != 10) {
            currentScreen.saveStates(0);
        }
        frameCount = 0;
    }

    /**
     * Runs on the 30-frame timer. Mode 3 applies the same undo as cancelling on the first page,
     * and modes 2, 4 and 5 wait for a key.
     */
    private void updateState() {
        switch (BaseCanvas.saveMode) {
        case 0:
            BaseCanvas.needRedraw = true;
            break;
        case 1:
            finishSend();
            break;
        case 3:
            switch (BaseCanvas.saveSlot) {
            case 18:
                battleScreen.enemyUnits[battleScreen.currentIndex].xp = BaseCanvas.nextId;
                battleScreen.remainingSteps = 0;
                BaseCanvas.maxLevel = 0;
                battleScreen.advanceToNextTarget();
                break;
            case 1:
                MainScreen.selectedTarget = -1;
                worldScreen.targetIndex = -1;
                worldScreen.open(worldScreen.menuPage, (byte) 0, false, false);
                break;
            case 9:
                battleScreen.setState((byte) 21);
                break;
            default:
                break;
            }
            currentScreen.resetFlags();
            break;
        default:
        }
    }

    /**
     * Has an effect only while smsPending is set. Slot 15, for example, grants 20000 through
     * grantCredits.
     */
    private void triggerAction(int code) {
        if (BaseCanvas.smsPending) {
            switch (code) {
            case 1:
                currentScreen.toggleHint();
                break;
            case 2:
                currentScreen.advanceTurn(3);
                break;
            case 9:
                currentScreen.grantRestore();
                break;
            case 10:
                currentScreen.grantRevive();
                break;
            case 15:
                currentScreen.grantCredits(20000);
                break;
            case 18:
                currentScreen.toggleFlag18();
                break;
            default:
            }
        }
    }

    /**
     * Layout assumes a 208 by 208 screen, so 104 is the centre on both axes.
     */
    private void drawScreen() {

        currentScreen.drawFrame(BaseCanvas.icons[30], 0, 0, 208, 208, false);
        switch (BaseCanvas.saveMode) {
        case 0:
            drawSendProgress();
            break;
        case 2:
            drawSentStatus();
            break;
        case 4:
            drawWrappedText(new String[] { "信息发送成功！请保存游戏。以保证购买项目生效！" }, 0, 0, 13, 0, 182, 208, 17);
            // Soft-key labels sit 6 pixels in from each edge. The right one is offset by two
            // character widths to fit a two-character label.
            BaseCanvas.drawText("确定", 0, GameData.font, 6,
                    208 - GameData.buttonRowHeight - 12, 0);
            BaseCanvas.drawText("返回", 0, GameData.font, 208 - 6 - 2 * GameData.charWidth,
                    208 - GameData.buttonRowHeight - 12, 0);
            break;
        case 1:
            BaseCanvas.drawText("短信发送中...", 0, GameData.font, 104, 104, 1);
            break;
        case 3:
            BaseCanvas.drawText("短信发送失败", 0, GameData.font, 104, 104, 1);
            break;
        case 5:
            drawUnpaidPrompt();
            break;
        default:
            break;
        }
    }

    /**
     * Synchronized so that concurrent sends cannot interleave. Any failure, including a bad
     * address, copies waitingAck into smsPending.
     */
    public synchronized void sendTextMessage(String number, String text) {
        String address;
        MessageConnection connection = null;
        try {
            address = number;
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress(address);
            message.setPayloadText(text);
            currentScreen.onMessage(connection, message);
        } catch (Throwable e) {
            BaseCanvas.smsPending = BaseCanvas.waitingAck;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
            connection = null;
            // pausedFlag flips on every call, whether the send worked or not.
            BaseCanvas.pausedFlag = !BaseCanvas.pausedFlag;
            if (!drawn)
            {
                showNotify();
            }
        }
    }

    private void drawSendProgress() {
        String status;
        String title;
        int top;
        // The full page, with the slot's title text, shows only before the first message of the
        // slot goes out. After that, the shorter status page is shown.
        if (GameData.sentCount[BaseCanvas.saveSlot] == 0 ) {
            status = "已成功发送" + GameData.sentCount[BaseCanvas.saveSlot] + "条，"
                    + "还需发送" + GameData.remainingCount[BaseCanvas.saveSlot] + "条。";
            if (BaseCanvas.hardMode)
                status += "第一条免费短信是用来接收免费游戏信息。";
            // A message count of 1 from the pay info selects the first text table. Any other value
            // selects the second.
            if (BaseCanvas.difficulty == 1) {
                title = BaseCanvas.textsFirst[BaseCanvas.saveSlot];
            } else {
                title = BaseCanvas.textsSecond[BaseCanvas.saveSlot];
            }
            // The height leaves room below the text for the soft keys drawn next.
            drawWrappedText(new String[] { title, BaseCanvas.hintText, status }, BaseCanvas.limit, 0, 13, top = 16, 182, 208 - GameData.charWidth - 32, 0);
            currentScreen.drawSoftKeys();
        } else {
            drawSentStatus();
        }
    }

    private void drawSentStatus() {
        String status;
        int top;
        // Also names the next message to confirm. With 1 sent and 1 remaining, the status asks for
        // message 2.
        status = "已成功发送" + GameData.sentCount[BaseCanvas.saveSlot] + "条，"
                + "还需发送"
                + GameData.remainingCount[BaseCanvas.saveSlot]
                + "条。"
                + "请点击确认第"
                + (GameData.sentCount[BaseCanvas.saveSlot] + 1) + "条。";
        if (BaseCanvas.hardMode)
            status += "第一条免费短信是用来接收免费游戏信息。";
        drawWrappedText(new String[] { status, BaseCanvas.hintText }, BaseCanvas.limit, 0 , 13, top = 16, 182,
                208 - GameData.charWidth - 32, 0);
        currentScreen.drawSoftKeys();
    }

    // Word-wraps the given texts into the box and draws only the lines of the requested page.
    public int drawWrappedText(String[] lines, int page, int color, int x, int y, int width,
            int height, int anchor) {
        int count, dctHeight, displayLimit, pageHeight, firstLine, segment, lineNumber = 0, i = 0,
                lineProcessed = 0;
        dctHeight = GameData.charWidth + 1;
        count = lines.length;
        displayLimit = width / GameData.charWidth;
        pageHeight = height / dctHeight - 1;
        firstLine = pageHeight * page;

        BaseCanvas.graphics.setClip(x, y, width, height);
        BaseCanvas.graphics.setColor(color);
        BaseCanvas.graphics.setFont(GameData.font);

        // Anchor 17 is Graphics.HCENTER | TOP. A single short text is centred on the 208 by 208
        // screen, with an estimated row count of length / displayLimit.
        if (count == 1 && anchor == 17) {
            int rows = lines[0].length() / displayLimit;
            if (rows < pageHeight) {
                y = (208 - dctHeight * rows) / 2;
                x = 104;
            }
        }
        for (int j = 0; j < count; ++j) {
            int length = lines[j].length();

            // Starts from the character-count estimate, then shrinks while the measured width is
            // too wide. It grows while the line is more than one character width short and text
            // remains, so lines end as close to the box width as possible.
            for (int start = 0; length > start; start += segment) {
                segment = Math.min(length - start, displayLimit);
                while (lineProcessed == 0) {
                    int textWidth;
                    if ((textWidth = GameData.font.substringWidth(lines[j], start, segment)) > width)
                        --segment;
                    else {
                        if (textWidth <= width && textWidth >= width - GameData.charWidth)
                            ++lineProcessed;
                        else if (start + segment == length) {
                            ++lineProcessed;
                        } else {
                            ++segment;
                        }
                    }
                }

                // Only lines from firstLine onward are drawn, at most pageHeight of them. Earlier
                // lines are still counted so the page count is correct.
                if (lineNumber - firstLine >= 0 && i < pageHeight) {
                    // The clip is reset before each draw, so text is not cut to the box set above.
                    BaseCanvas.graphics.setClip(0, 0, 208, 208);
                    BaseCanvas.graphics.drawSubstring(lines[j], start, segment, x, y + i * dctHeight, anchor);
                    i++;
                }
                lineNumber++;
                lineProcessed = 0;
            }
        }

        // Stores the page count that handleKeyAction wraps by. With 20 lines and 15 per page it is
        // 19 / 15 + 1 = 2. No lines still gives 1, because Java division truncates toward zero.
        BaseCanvas.stepCount = (lineNumber - 1) / pageHeight + 1;
        if (BaseCanvas.stepCount > 1) {

            BaseCanvas.graphics.drawString("<" + (page + 1) + "/" + BaseCanvas.stepCount + ">",
                    x + width / 2, y + height - dctHeight, 17);
        }
        return 0;
    }

    /**
     * Shows the single prompt centred through anchor 17, with the same two soft-key positions as
     * the success page.
     */
    private void drawUnpaidPrompt()
    {
        int n1 = 17;

        drawWrappedText(new String[] {
                "你还未完成付费，建议您继续付费。" }, 0 , 0, 13, 0,
                182, 208, n1);
        BaseCanvas.drawText("退出", 0, GameData.font, 6,
                208 - GameData.buttonRowHeight - 12, 0);
        BaseCanvas.drawText("付费", 0, GameData.font, 208 - 6 - 2 * GameData.charWidth,
                208 - GameData.buttonRowHeight - 12, 0);
    }
}
