import java.io.DataInputStream;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MenuScreen extends BaseCanvas {
    public byte selection = 0;

    public MenuScreen() {
        this.level = 1;
    }
    
    /**
     * While the pause menu is shown it takes every key. Pages not listed here, such as logos and
     * transitions, ignore keys.
     */
    public void keyPressed(int input) {
        if (pauseMenuShown) {
            this.pauseMenuKeyPressed(input);
            return;
        }
        
        switch (menuPage) {
            case 1: {
                this.handleTitleKey(input);
                break;
            }
            case 2: {
                this.handleHelpListKey(input);
                break;
            }
            case 3: {
                this.handleSlotKey(input);
                break;
            }
            case 4: {
                this.handleAboutKey(input);
                break;
            }                
            case 5: {
                this.handleSoundSettingKey(input);
                break;
            }
            case 6: {
                this.handleSoundKey(input);
                break;
            }
            case 22: {
                this.handleHelpPageKey(input);
                break;
            }                
        }
    }

    public void paint() {
        if (pauseMenuShown) {
            this.paintPauseMenu();
            return;
        }

        switch (menuPage) {
            case -1:
            case 0: {
                // The logo image is loaded on the first paint that finds the slot empty, and
                // nothing is drawn on that frame. Page -1 uses 1.png and page 0 uses 0.png.
                if (this.frames[0] != null) {
                    // This centres the logo in the 208 by 208 area. For example, a 100 pixel wide
                    // image gets x = 54.
                    this.drawLogo((208 - this.frames[0].getWidth()) / 2, (208 - this.frames[0].getHeight()) / 2);
                    break;
                }
                this.frames[0] = this.loadImage(new StringBuffer("/logo/").append(Math.abs(menuPage)).append(".png").toString());
                break;
            }
            case 1: {
                this.drawBackground();
                this.drawLoading(this.selection);
                this.drawTitle(this.selection);
                break;
            }
            case 2: {
                this.drawBackground();
                this.drawLoading(3);
                // The integer division happens before the multiply. With screenHeight 208 this
                // gives 68 / 13 = 5, times 5 = 25.
                final int pickY = (this.screenHeight - 140) / 13 * 5;
                this.drawListMenu(this.uiSprites[5], this.selection, (this.screenWidth - 101) / 2, pickY, 101, 140, 0);
                break;
            }
            case 3: {
                this.drawSlotMenu(this.host.worldScreen.saveSlot);
                break;
            }
            case 4: {
                this.drawAbout();
                break;
            }                
            case 5: {
                this.drawSoundQuestion(this.soundEnabled ? 4 : 0);
                break;
            }
            case 6: {
                this.drawSoundQuestionFull(this.soundEnabled ? 4 : 0);
                break;
            }
            case 12: {
                this.drawCurtainClose();
                break;
            }
            case 22: {
                this.drawHelpPage(this.selection);
                break;
            }                
        }
    }

    public void tick() {
        switch (menuPage) {
            case 13: {
                this.selection = 0;
                // Transitions take effect on the sixth tick, when the counter reaches 6, and the
                // counter is reset for the next transition.
                if (++this.transitionStep > 5) {
                    this.transitionStep = 0;
                    this.enterPage(menuPage, (byte) 1, true, true);
                    break;
                }
                break;
            }
            case 12: {
                if (++this.transitionStep > 5) {
                    this.transitionStep = 0;
                    this.selection = 0;
                    // The chosen slot is loaded before the scene switch.
                    this.loadGame(this.host.worldScreen.saveSlot);
                    this.host.loadingScreen.switchScene(this, this.host.worldScreen, (byte) 54);
                    break;
                }
                break;
            }
            case 11: {
                if (++this.transitionStep > 5) {
                    this.host.requestExit();
                    lastTick = 0;
                    // a new game starts afresh: no party, items, gold or points of the last game
                    partyCount = supplies = Hero.credits = Hero.bonusCredits = Hero.money = 0;
                    inventory.removeAllElements();
                    if (GameData.flags[1]) {
                        Camera.credits = Camera.credits + 8000;
                    }
                    this.transitionStep = 0;
                    
                    // This must come after the inventory is emptied, because it ends up in
                    // initSpawns, which adds the starting items one at a time.
                    loadData();
                    
                    this.mapX = 0;
                    this.mapY = 0;
                    this.arrivalTile = 0;
                    
                    // Anything this call throws, including failures from the null arguments, is
                    // caught and only clears host.exitRequested. The scene switch below runs
                    // either way.
                    try {
                        this.onMessage((MessageConnection)null, (TextMessage)null);
                    } catch (Throwable t) {
                        this.host.exitRequested = false;
                    }
                    this.host.loadingScreen.switchScene(this, this.host.worldScreen, (byte) 54);
                    break;
                }
                break;
            }
            case 0: {
                // Each logo stays up for 51 ticks. mapKind then selects the next file, so after
                // 0.png comes 1.png, 2.png and so on until one fails to load.
                if (++this.cursorX > 50) {
                    this.cursorX = 0;
                    // The slot is cleared before the next load so that a missing image leaves
                    // null, and that null is what ends the logo sequence.
                    this.frames[0] = null;
                    this.mapKind++;
                    this.frames[0] = this.loadImage(new StringBuffer("/logo/").append(this.mapKind).append(".png").toString());
                    if (this.frames[0] == null) {
                        // This holds only when no logo after 0.png exists.
                        if (this.mapKind == 1) {
                            this.host.sendTextMessage(BaseCanvas.pendingText, BaseCanvas.pendingLabel);
                        }
                        if (smsPending) {
                            this.host.gameThread = null;
                            this.enterPage(menuPage, (byte) -20, true, true);
                        }
                        else {
                            this.enterPage(menuPage, (byte) -1, true, true);
                            resetFlags();
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case -1: {
                // The page -1 logo stays up for 51 ticks before the page 6 sound question.
                if (++this.cursorX > 50) {
                    this.cursorX = 0;
                    this.enterPage(menuPage, (byte) 6, true, true);
                    break;
                }
                break;
            }
        }
    }

    public void keyReleased(int key) {
    }

    public void enter(final GameCanvas host) {
        this.host = host;
    }

    public void leave() {
    }

    /**
     * When restore is set and sub is one of the listed values, the images of the page being left
     * are released first. When instant is set, the images of the new page are loaded.
     */
    public void open(byte page, byte sub, boolean restore, boolean instant) {
        switch (sub) {
            case 0:
            case -1:
            case 1:
            case 2:
            case 4:
            case 6:
            case 12:
            case 11: {
                if (restore) {
                    this.onLeave(page);
                    break;
                }
                break;
            }
        }
        if (instant) {
            this.loadResources(sub);
        }
    }

    /**
     * This releases the images that loadResources loaded for the page being left, using the same
     * index lists, so the two methods must change together. Leaving page 0 releases nothing. The
     * icons and uiSprites loaded there stay in memory for later pages.
     */
    public void onLeave(byte page) {
        switch (page) {
            case -1: {
                this.frames[0] = null;
                break;
            }
            case 0: {
                this.host.sendSms();
                break;
            }
            case 6: {
                this.frames[0] = null;
                break;
            }
            case 3: {
                clearImages(this.icons, new int[] { 1, 19 });
                clearImages(this.backgrounds, new int[] { 1, 3, 4 });
                break;
            }
            case 2: {
                clearImages(this.icons, new int[] { 5, 19 });
                break;
            }
            case 1: {
                clearImages(this.backgrounds, new int[] { 1, 3, 4 });
                break;
            }
        }
    }

    public void loadResources(byte page) {
        switch (page) {
            case -1: {
                this.frames[0] = this.loadImage("/logo/1.png");
                break;
            }
            case 0: {
                this.frames[0] = this.loadImage("/logo/0.png");
                loadImages(this.icons, new int[] { 3, 30 }, "n");
                // The files are /dis/oi0 up to /dis/oiN-1 for N = uiSprites.length. Later pages
                // index uiSprites[5] and uiSprites[8], so the array needs at least 9 entries.
                for (int i = 0; i < this.uiSprites.length; ++i) {
                    this.uiSprites[i] = this.painter.loadRows(new StringBuffer("/dis/oi").append(i).toString());
                }
                break;
            }
            case 1: {
                loadImages(this.backgrounds, new int[] { 1, 3, 4 }, "sm");
                break;
            }
            case 2: {
                loadImages(this.icons, new int[] { 5, 19 }, "n");
                break;
            }
            case 3: {
                loadImages(this.icons, new int[] { 1, 19 }, "n");
                break;
            }
            case 5:
            case 6: {
                loadImages(this.icons, new int[] { 3, 30, 31, 32, 33 }, "n");
                break;
            }
        }
    }

    /**
     * The title has seven entries, 0 to 6. The two horizontal keys step through them and wrap at
     * both ends.
     */
    private void handleTitleKey(int key) {
        switch (key) {
            case -3: {
                if (this.selection - 1 < 0) {
                    this.selection = 6;
                    break;
                }
                --this.selection;
                break;
            }
            case -4: {
                this.selection = (byte)(this.selection + 1);
                if (this.selection >= 7) {
                    this.selection = 0;
                    break;
                }
                break;
            }
            // Both keys confirm.
            case -6:
            case -5: {
                switch (this.selection) {
                    case 5: {
                        this.enterPage(menuPage, (byte) 4, false, true);
                        break;
                    }
                    case 6: {
                        this.host.exitRequested = true;
                        break;
                    }
                    case 4: {
                        this.selection = 0;
                        this.enterPage(menuPage, (byte) 2, false, true);
                        break;
                    }
                    case 3: {
                        // The cursor starts on the current setting. Every toggle flips the cursor
                        // and soundEnabled together, so the two stay in step.
                        this.selection = (byte)(this.soundEnabled ? 1 : 0);
                        this.enterPage(menuPage, (byte) 5, false, true);
                        break;
                    }
                    case 2: {
                        this.openUrl("url");
                        break;
                    }
                    case 1: {
                        this.initSlots();
                        this.host.worldScreen.saveSlot = 0;
                        this.enterPage(menuPage, (byte) 3, false, true);
                        break;
                    }
                    case 0: {
                        this.enterPage(menuPage, (byte) 11, true, true);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * There are three slots, 0 to 2, and the cursor wraps at both ends.
     */
    private void handleSlotKey(int key) {
        switch (key) {
            case -2: {
                this.host.worldScreen.saveSlot++;
                if (this.host.worldScreen.saveSlot > 2) {
                    this.host.worldScreen.saveSlot = 0;
                    break;
                }
                break;
            }
            case -1: {
                this.host.worldScreen.saveSlot--;
                if (this.host.worldScreen.saveSlot < 0) {
                    this.host.worldScreen.saveSlot = 2;
                    break;
                }
                break;
            }
            case -6:
            case -5: {
                // Confirm is ignored on a slot whose status is -1 or below.
                if (slotStatus[this.host.worldScreen.saveSlot] > -1) {
                    this.enterPage(menuPage, (byte) 12, true, true);
                    break;
                }
                break;
            }
            case -7: {
                // Back puts the title cursor on the entry that opened this page. The help, about
                // and sound pages do the same with their entries 4, 5 and 3.
                this.selection = 1;
                this.enterPage(menuPage, (byte) 1, true, true);
                break;
            }
        }
    }
 
    public void handleSoundSettingKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5: {
                // The cancel key restores the previous setting
                if (key == -7) {
                    this.soundEnabled = soundWasEnabled;
                }
                // The current choice becomes the value that a later cancel restores.
                soundWasEnabled = this.soundEnabled;
                if (this.soundEnabled) {
                    this.playSound(soundCategory, -1);
                }
                else {
                    this.stopAllSounds();
                }
                // When this page was opened from the pause menu, it returns to pause page -20
                // instead of the title.
                if (pauseMenuShown) {
                    GameCanvas.currentScreen.menuPage = -20;
                    break;
                }
                this.selection = 3;
                this.enterPage(menuPage, (byte) 1, true, true);
                break;
            }
            case -3:
            case -4: {
                this.soundEnabled = !this.soundEnabled;
                ++this.selection;
                this.selection = (byte)(this.selection % 2);
                break;
            }
        }
    }

    public void handleHelpPageKey(int key) {
        switch (key) {
            case -7:
            case -6: {
                shopSprites = null;
                if (pauseMenuShown) {
                    GameCanvas.currentScreen.menuPage = -25;
                    break;
                }
                this.enterPage(menuPage, (byte) 2, false, false);
                break;
            }
            case -4: {
                pageIndex = (pageIndex + 1) % totalPages;
                break;
            }
            case -3: {
                // Adding totalPages before subtracting keeps the left operand non-negative,
                // because Java's % keeps the sign of a negative operand; from page 0 this wraps to
                // totalPages - 1.
                pageIndex = (pageIndex + totalPages - 1) % totalPages;
                break;
            }
        }
    }

    public void handleHelpListKey(int key) {
        switch (key) {
            case -2: {
                this.selection = (byte)(this.selection + 1);
                this.selection = (byte)(this.selection % 5);
                break;
            }
            case -1: {
                --this.selection;
                if (this.selection < 0) {
                    this.selection = 4;
                    break;
                }
                break;
            }
            case -6:
            case -5: {
                shopSprites = this.painter.wrapText(this.uiSprites[8][this.selection], this.screenWidth - 56);
                // Every screen height below 94 yields zero or fewer lines per page.
                itemsPerPage = (this.screenHeight - 76) / 18;
                // Ceiling division of lines by lines per page. With screenHeight 208 there are
                // (208 - 76) / 18 = 7 lines per page, so 20 wrapped lines give 19 / 7 + 1 = 3
                // pages.
                totalPages = (shopSprites.length - 1) / itemsPerPage + 1;
                pageIndex = 0;
                if (pauseMenuShown) {
                    GameCanvas.currentScreen.menuPage = -27;
                }
                else {
                    this.enterPage(menuPage, (byte) 22, false, false);
                }
                break;
            }
            case -7: {
                if (pauseMenuShown) {
                    GameCanvas.currentScreen.menuPage = -20;
                }
                else {
                    this.selection = 4;
                    this.enterPage(menuPage, (byte) 1, false, false);
                }
                break;
            }
        }
    }

    private void handleAboutKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5: {
                this.selection = 5;
                this.enterPage(menuPage, (byte) 1, false, false);
                break;
            }
        }
    }

    private void handleSoundKey(int key) {
        switch (key) {
            case -4: {
                this.soundEnabled = !this.soundEnabled;
                ++this.selection;
                this.selection = (byte)(this.selection % 2);
                break;
            }
            case -7:
            case -6:
            case -5: {
                // The cancel key restores the previous setting
                if (key == -7) {
                    this.soundEnabled = soundWasEnabled;
                }
                soundWasEnabled = this.soundEnabled;
                if (this.soundEnabled) {
                    this.playSound(0, -1);
                }
                else {
                    this.stopAllSounds();
                }
                this.selection = 0;
                this.enterPage(menuPage, (byte) 1, true, true);
                break;
            }
            case -3: {
                this.soundEnabled = !this.soundEnabled;
                ++this.selection;
                this.selection = (byte)(this.selection % 2);
                break;
            }
        }
    }

    private void drawLogo(int x, int y) {
        int color;
        // The first logo is drawn on white and every later one on black.
        if (this.mapKind == 0) {
            color = 16777215;
        }
        else {
            color = 0;
        }
        this.fillBox(color, 0, 0, 208, 208, 0);
        this.drawImageClipped(this.frames[0], x, y, this.frames[0].getWidth(), this.frames[0].getHeight(), 0, 0);
    }

    /**
     * Heroes are rebuilt from /bin/g.g. The file starts with a record count and one skipped short.
     * Each record starts with one skipped byte. If reading fails, the stack trace is printed, the
     * remaining heroes keep the values of a fresh Camera, and the setup below still runs.
     */
    private void loadData() {
        for (int i = 0; i < heroes.length; ++i) {
            heroes[i] = new Camera();
        }
        
        DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/bin/g.g"));
        try {
          short count = inputStream.readShort();
          inputStream.readShort();
          for (byte b = 0; b < count; ++b) {
              inputStream.readByte();
              // mapId is the record's position, so heroes[0] is always the party leader chosen in
              // initEntities.
              heroes[b].mapId = b;
              heroes[b].imageId = inputStream.readShort();
              heroes[b].spriteId = inputStream.readShort();
              heroes[b].imageIndex = inputStream.readShort();
              heroes[b].spriteIndex = inputStream.readShort();
              heroes[b].moveSpeed = inputStream.readByte();
              // The level is stored as a short but kept as a byte.
              heroes[b].level = (byte)inputStream.readShort();
              // Stamina and mana start full.
              heroes[b].maxStamina = (heroes[b].stamina = inputStream.readShort());
              heroes[b].maxMana = (heroes[b].mana = inputStream.readShort());
              heroes[b].attack = inputStream.readShort();
              heroes[b].defense = inputStream.readShort();
              heroes[b].magic = inputStream.readShort();
              heroes[b].resistance = inputStream.readShort();
              heroes[b].agility = inputStream.readShort();
              heroes[b].luck = inputStream.readShort();
              for (int i = 0; i < heroes[b].growth.length; ++i) {
                heroes[b].growth[i] = inputStream.readByte();
              }
              for (int j = 0; j < heroes[b].defaultEquip.length; ++j) {
                heroes[b].defaultEquip[j] = inputStream.readShort();
              }
              // equipItems has four entries. The loop indexes it, equipLevels and defaultEquip by
              // the same k as equipIds.
              heroes[b].equipItems = new Item[4];
              for (int k = 0; k < heroes[b].equipIds.length; ++k) {
                heroes[b].equipIds[k] = inputStream.readShort();
                heroes[b].equipLevels[k] = inputStream.readByte();
                // A negative id falls back to the default skill at level 0
                if (heroes[b].equipIds[k] < 0) {
                  heroes[b].equipIds[k] = heroes[b].defaultEquip[k];
                  heroes[b].equipLevels[k] = 0;
                }
                heroes[b].equipItems[k] = new Item();
                heroes[b].equipItems[k].load(heroes[b].equipIds[k], heroes[b].equipLevels[k]);
              }
              heroes[b].weaponIcon = inputStream.readByte();
              // Each record ends with 12 rows of 3 bytes, 36 bytes in all.
              heroes[b].actions = new int[12][3];
              for (int l = 0; l < 12; ++l) {
                for (int c = 0; c < 3; ++c) {
                  heroes[b].actions[l][c] = inputStream.readByte();
                }
              }
          }
          inputStream.close();
        } catch (final Exception ex) {
          ex.printStackTrace();
        }
        
        this.initEntities();
        this.initSpawns();
        this.initOptions();
        this.resetLists();
        MainScreen.saveEnabled = false;
    }
    
    private void initEntities() {
        for (int i = 0; i < heroes.length; ++i) {
            heroes[i].applyStats(heroes[i].equipItems);
            heroes[i].xp = 0;
            // For example, a level 3 hero needs 500 + 300 = 800 XP.
            heroes[i].maxXp = 500 + 100 * heroes[i].level;
        }
        // On a new game partyCount and supplies were zeroed first, so both end at 1.
        party[0] = (selectedHero = heroes[0].mapId);
        heroes[party[0]].inBattle = true;
        partyCount++;
        supplies++;
    }
    
    private void initSpawns() {
        for (int i = 0; i < 6; ++i) {
            this.addItem((short)55, 0);
            this.addItem((short)57, 0);
        }
        for (int j = 0; j < 2; ++j) {
            this.addItem((short)74, 0);
        }
    }
    
    /**
     * Stages, active lists and key tables are reset before the spawn missions are activated again.
     */
    private void resetLists() {
        for (int i = 0; i < this.host.worldScreen.stages.length; ++i) {
            this.host.worldScreen.stages[i].state = 0;
        }
        this.host.worldScreen.activeIds.removeAllElements();
        this.host.worldScreen.activeBoxes.removeAllElements();
        this.host.worldScreen.enteredBox = -1;
        for (int j = 0; j < GameState.keyTables.length; ++j) {
            GameState.keyTables[j] = new ShortKeyTable();
        }
        for (int k = 0; k < GameData.spawnList.size(); ++k) {
            int mission = (Integer) GameData.spawnList.elementAt(k);
            this.host.worldScreen.activate(mission);
            // A negative trapCount means the stage has no key table entry.
            if (this.host.worldScreen.stages[mission].trapCount >= 0) {
                GameState.keyTables[this.host.worldScreen.stages[mission].trapCount].setPrimary(this.host.worldScreen.stages[mission].goalX, (short)mission, (byte)(this.host.worldScreen.stages[mission].goalY - 1));
            }
        }
    }
    
    private void initOptions() {
        heroes[selectedHero].recruited = false;
        for (int i = 0; i < Progress.unlocks.length; ++i) {
            Progress.unlocks[i] = true;
        }
        for (int j = 0; j < Progress.clears.length; ++j) {
            Progress.clears[j] = true;
        }
        for (int k = 0; k < Progress.records.length; ++k) {
            for (int l = 0; l < Progress.records[k].length; ++l) {
                Progress.records[k][l] = -2;
            }
        }
    }
}
