/*
 * Runs a turn-based battle as a state machine whose state is kept in the inherited menuPage.
 * setState(byte) does each state's entry work and then stores the new state; tick() advances the
 * timed states; keyPressed() handles the menu states, and only while playerPhase is true; paint()
 * draws according to the state. A turn passes through command choice (3), target choice (4),
 * approach (6), target resolution (7), the hit animation with damage (8) and status effects (9).
 * advanceTurn then picks the next unit in the agility-sorted turnOrder whose needsRefresh is set.
 * When playerCount reaches zero, states from 20 on hand out experience, level-ups, money and drops
 * before returning to the world map; when enemyCount reaches zero, startGame(9) is called.
 * playerUnits and enemyUnits must be assigned before enter(), and the static drop fields are
 * shared with the result screens.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Unqualified names such as heroes, party, itemTypes, rank, icons, numbers, painter and skillLevel
 * are not declared here and come from BaseCanvas or its supertypes.
 */
public class BattleScreen extends BaseCanvas {
    /**
     * Highlighted command slot, 0 to 5, in the command strip; confirming copies it into
     * currentUnit.cooldown. On computer turns rollAction reuses it as the chosen skill slot, which
     * prepareAttack turns into animation state slotIndex + 7.
     */
    private int slotIndex;
    /**
     * Frame counter of the sprite 398 cursor drawn over the command strip, fed back from
     * SpriteBank.draw on each paint.
     */
    private int animTick;
    /**
     * State to return to after message state 15, where 3 ends the turn instead. It holds 9 while
     * the attacker walks home, so that arriving in state 6 leads to state 9 rather than 8; it is
     * reset to -1 once used.
     */
    private byte pendingCommand;
    /**
     * Side made of PlayerCharacter objects; fallen members slide past x 0 and are removed, and
     * their collisionGrid, speedX and speedY feed the drops, money and credits at the end.
     */
    public PlayerCharacter[] playerUnits;
    /**
     * Side made of Camera objects; a turn by one of these sets playerPhase, and this side receives
     * the shared experience and level-ups and is listed in the bottom bars.
     */
    public Camera[] enemyUnits;
    /**
     * Living member counts per side: lowered when a unit's stamina reaches zero and raised on
     * revival; advanceMovement ends the battle when either count is zero.
     */
    private int playerCount;
    private int enemyCount;
    /**
     * Every unit sorted by agility, highest first, at setup; fallen PlayerCharacter units are
     * removed in advanceMovement, and advanceTurn cycles through the rest.
     */
    private Vector turnOrder;
    /**
     * The same units in drawing order, sorted by pixelY so that lower units paint over higher
     * ones; re-sorted whenever the attacker moves.
     */
    private Vector activeUnits;
    /**
     * Position of currentUnit in turnOrder during combat; in result states 22 to 27 it is instead
     * the index into enemyUnits of the unit receiving experience.
     */
    public int currentIndex;
    public Character currentUnit;
    /**
     * True when the acting unit is not a PlayerCharacter. Only then does keyPressed act; otherwise
     * rollAction and selectTargets choose automatically.
     */
    private boolean playerPhase;
    /**
     * Unit carrying out the current action, fixed by selectTargets; it stays set through the
     * approach, hit and return steps.
     */
    private Character attacker;
    /**
     * candidates holds the units picked at target selection and is what status effects are applied
     * to; targets holds the units hit by the current step, is rebuilt per step by prepareTargets
     * and can differ from candidates in multi-step actions.
     */
    private Vector targets;
    private Vector candidates;
    /**
     * Glyph array drawn by painter, holding either the target's name or a battle message.
     */
    private int[] currentText;
    /**
     * actionId indexes itemTypes for the chosen attack or skill. stepIndex selects the row of its
     * rank table: column 0 picks the EnemyData effect, column 1 is an extra argument to the magic
     * and heal formulas, and column 2 picks the formula.
     */
    private int actionId;
    private int stepIndex;
    /**
     * EnemyData for the current step, taken from the inherited rank array; its boss, targetSide,
     * targetScope, moveMode and sprite ids drive movement, targeting and effect playback.
     */
    private EnemyData currentAction;
    /**
     * Three rows of floating numbers indexed by each target's popupRow. Entries are BattleReward
     * objects: attack and defense hold the screen position, exp the amount, hasItem the critical
     * flag, itemId the digit style and gold the age in ticks.
     */
    private Vector[] damagePopups;
    /**
     * Rolled per step in prepareTargets: one critical flag for the whole step and one blocked flag
     * per target, and a blocked flag zeroes calcDamage and calcMagicDamage results for that
     * target.
     */
    private boolean critical;
    private boolean[] blocked;
    /**
     * Result-screen counters: stepAmount is the experience each unit gains, remainingSteps the
     * level-ups still to show for the current unit, and pendingCount the skills still to announce
     * at its new level.
     */
    public int stepAmount;
    public int remainingSteps;
    public int pendingCount;
    /**
     * First and last unit, in activeUnits order, of the screen row holding the attacker and of
     * each target row. Back effect layers are drawn just before the first unit of a row and front
     * layers just after the last, so an effect sits among that row's sprites.
     */
    private Vector rowStarts;
    private Vector targetRowStarts;
    private Vector rowEnds;
    private Vector targetRowEnds;
    /**
     * Image loaded from /h/ for the acting unit at the start of a playerPhase turn, and cleared on
     * other turns.
     */
    private Image dialogImage;
    /**
     * sideUnit, when set, replaces the bottom unit bars with its detailed panel; targetUnit, when
     * set, shows a strip at the top with name, level and stamina.
     */
    private Character sideUnit;
    private Character targetUnit;
    /**
     * Shared drop bookkeeping: dropList merges identical id and level pairs, drops is its array
     * copy for painting, and the enumerator and current item are scratch state for addDrop and
     * finalizeDrops.
     */
    public static Vector dropList = null;
    public static Enumeration dropEnumerator;
    public static Item dropCurrent;
    public static Item[] drops;
    /**
     * flashPhase picks the background effect in drawFlash (0 none, 1 shake, 2 to 4 one flash
     * colour, 5 and up cycling colours), and flashTimer counts the ticks left before applyDamage
     * returns it to 0.
     */
    private int flashPhase;
    private int flashTimer;
    /**
     * Flash fill colours as packed RGB: 0xFF0000, 0x000000 and 0xFFFFFF.
     */
    private int[] flashColors = {16711680, 0, 16777215};
    private final byte playerSideId;
    private final byte enemySideId;
    /**
     * Progress of four effect layers. The caster effect (baseAtk sprite) and the target effect
     * (baseSpeed sprite) each have a front channel 1 and a back channel 0, with their own frame
     * counter and done flag. effectActive holds the target effect back until the caster effect
     * reaches a hit frame.
     */
    private boolean attackerFrontDone;
    private boolean targetFrontDone;
    private boolean attackerBackDone;
    private boolean targetBackDone;
    private boolean effectActive;
    private int attackerFrontFrame;
    private int targetFrontFrame;
    private int attackerBackFrame;
    private int targetBackFrame;
    /**
     * Amount per target for one hit frame, parallel to targets; -1 marks a target to be skipped,
     * and values of 0 or less draw the numbers[3] image instead of digits.
     */
    private int[] damageValues;
    /**
     * Per skill slot, whether its mpCost fits the unit's current mana; filled when the command
     * state opens and read by rollAction.
     */
    private boolean[] affordable;
    /**
     * Destination of the approach in state 6. savedX and savedY keep the spot chosen for the last
     * single-target hostile step, so that later group steps of the same action reuse it;
     * hasSavedPos is cleared when targets are confirmed.
     */
    private int moveTargetX;
    private int moveTargetY;
    private int savedX;
    private int savedY;
    private boolean hasSavedPos;
    /**
     * Upward offset of a popup for each age from 0 to 7: numbers rise, then hold near the top
     * until updatePopups removes them at age 8.
     */
    private int[] popupOffsets;
    /**
     * Formation slots, indexed [unit count - 1][slot], giving {x, y}. Left and right entries
     * mirror each other around x 109 (13 and 205, 36 and 182). Index [2][1] is the middle of a
     * three-unit formation and serves as the centre point for whole-side effects.
     */
    public static short[][][] leftAnchors;
    public static short[][][] rightAnchors;

    static {
        leftAnchors = new short[][][]{{{13, 139}}, {{36, 119}, {36, 159}}, {{36, 99}, {13, 139}, {36, 179}}};
        rightAnchors = new short[][][]{{{205, 139}}, {{182, 119}, {182, 159}}, {{182, 99}, {205, 139}, {182, 179}}};
    }

    /**
     * When false, choosing command slot 4 never rolls and always goes to message state 15; when
     * true, rollEscape decides between states 14 and 15.
     */
    public static boolean autoSelect;
    /**
     * Backdrop drawn by drawFlash, possibly offset by the shake; leave() drops the reference.
     */
    Image background;

    /**
     * Requires playerUnits and enemyUnits to be set beforehand, because setupEncounter reads both.
     * Creates the three popup rows, loads the status overlay sprite 397 that is drawn whenever a
     * unit's pathIndex is non-zero, and raises the inherited maxLevel counter while flag 18 is
     * unset.
     */
    public void enter(GameCanvas canvas) {
        this.setupEncounter();
        this.damagePopups = new Vector[3];
        for (int i = 0; i < this.damagePopups.length; ++i) {
            this.damagePopups[i] = new Vector();
        }
        SpriteBank.instance.load("/s/397.png", "/s/397.sprite", 397, 397);
        if (!GameData.flags[18])
            ++maxLevel;
    }

    public void open(byte kind, byte variant, boolean resume, boolean fade) {
    }

    public void keyReleased(int key) {
    }

    /**
     * Releases what the battle loaded: party sprites (regenerating members flagged inBattle and
     * resetting their animation frame), sprites 398 and 397, the images of playerUnits, number and
     * icon slots, and the unit lists. damagePopups becomes null, so tick or paint must not run
     * again before enter().
     */
    public void leave() {
        heroes[selectedHero].setActive((byte) 0, true);
        for (int i = 0; i < partyCount; ++i) {
            SpriteBank.instance.unload(heroes[party[i]].imageIndex, heroes[party[i]].spriteIndex);
            if (heroes[party[i]].inBattle) {
                heroes[party[i]].regenerate();
                heroes[party[i]].stepAccumulator = 0;
            }
        }
        SpriteBank.instance.unload(398, 398);
        for (int i = 0; i < this.playerUnits.length; ++i) {
            SpriteBank.instance.unload(this.playerUnits[i].imageIndex, this.playerUnits[i].spriteIndex);
        }
        SpriteBank.instance.unload(397, 397);
        this.dialogImage = null;
        for (int i = 0; i < 8; ++i)
            numbers[i] = null;
        // Only these icon slots are cleared; the other slots are left as they are.
        int[] freedIcons = {0, 1, 4, 5, 6, 7, 9, 11, 13, 14, 16, 17, 18, 19, 26, 27, 28, 29};
        for (int i = 0; i < freedIcons.length; ++i)
            icons[freedIcons[i]] = null;
        this.background = null;
        this.turnOrder.removeAllElements();
        this.activeUnits.removeAllElements();
        this.currentIndex = 0;
        this.enemyUnits = null;
        this.playerUnits = null;
        this.targetUnit = null;
        this.sideUnit = null;
        this.currentUnit = null;
        this.currentAction = null;
        // Back to 1, the level used for basic attacks.
        skillLevel = 1;
        for (int i = 0; i < 3; ++i)
            this.damagePopups[i] = null;
        this.damagePopups = null;
    }

    /**
     * Moves to the next unit after currentUnit whose needsRefresh is set, wrapping around
     * turnOrder. If currentUnit is no longer in turnOrder (a removed PlayerCharacter), the old
     * index is kept and wrapped. Example: order A, B, C with B down and currentUnit A: the index
     * becomes 1, B is skipped, and C at index 2 acts. The loop depends on at least one unit still
     * having needsRefresh set. It ends by entering state 1.
     */
    public void advanceTurn() {
        if (this.turnOrder.contains(this.currentUnit))
            this.currentIndex = this.turnOrder.indexOf(this.currentUnit) + 1;
        // The modulo is applied on every pass, so stepping past the last unit wraps to index 0.
        while (!((Character) this.turnOrder.elementAt(this.currentIndex %= this.turnOrder.size())).needsRefresh)
            ++this.currentIndex;
        this.currentUnit = (Character) this.turnOrder
                .elementAt(this.currentIndex);
        // Recomputed each turn; state 1 uses it to decide whether the lower panel or the top strip
        // shows the actor.
        this.playerPhase = !(this.currentUnit instanceof PlayerCharacter);
        this.setState((byte) 1);
    }

    /**
     * Does the entry work for a state and then stores it in menuPage, so inside a case menuPage
     * still holds the previous state; case 15 relies on this to know where to return.
     */
    public void setState(byte state) {
        switch (state) {
            case 1:
                if (this.playerPhase) {
                    this.dialogImage = this
                            .loadImage(("/h/" + (this.currentUnit.mapId + 1) + ".png"));
                    this.sideUnit = this.currentUnit;
                    this.targetUnit = null;
                } else {
                    this.targetUnit = this.currentUnit;
                    if (this.targetUnit instanceof PlayerCharacter)
                        this.currentText = this.targetUnit.name;
                    else
                        this.currentText = overlays[0][this.targetUnit.mapId + 1];
                    this.sideUnit = null;
                    this.dialogImage = null;
                }
                break;
            // Damage over time: the actor plays animation 2 hidden, a popup at its position shows
            // waitTicks, and that much stamina is taken. updateAttacker then waits for the popup
            // before continuing or knocking the unit out.
            case 2: {
                Character.setAnimState((byte) 2, this.currentUnit);
                this.currentUnit.visible = false;
                BattleReward battlereward = new BattleReward();
                battlereward.attack = this.currentUnit.pixelX;
                battlereward.defense = this.currentUnit.pixelY;
                battlereward.hasItem = false;
                battlereward.itemId = 0;
                battlereward.exp = this.currentUnit.waitTicks;
                battlereward.gold = 0;
                this.damagePopups[0].addElement(battlereward);
                this.currentUnit.stamina -= this.currentUnit.waitTicks;
                break;
            }
            // Opens the command strip. A unit with pathIndex 4 starts on slot 2, matching
            // handleCommandKey, which keeps such units within slots 2 to 5.
            case 3:
                this.slotIndex = 0;
                if (this.currentUnit.pathIndex == 4)
                    this.slotIndex = 2;
                this.animTick = 0;
                SpriteBank.instance.load("/s/398.png", "/s/398.sprite", 398, 398);
                this.affordable = new boolean[this.currentUnit.skillCount];
                // A skill is affordable when its mpCost is at most the current mana; for example,
                // mana 10 allows costs up to 10. The array is rebuilt each turn, so mana spent
                // earlier is reflected.
                for (int i = 0; i < this.currentUnit.skillCount; ++i) {
                    if (itemTypes[this.currentUnit.actions[i][0]].mpCost <= this.currentUnit.mana)
                        this.affordable[i] = true;
                }
                break;
            case 4:
                this.selectTargets();
                break;
            // Velocity is a quarter of the distance, fixed on entry, so the walk takes about four
            // ticks; for example, from x 182 to 66 gives velocityX -29. tick() snaps the unit into
            // place once it is within 5 pixels.
            case 6:
                this.currentUnit.velocityX = (this.moveTargetX - this.currentUnit.pixelX) / 4;
                this.currentUnit.velocityY = (this.moveTargetY - this.currentUnit.pixelY) / 4;
                Character.setAnimState((byte) 1, this.currentUnit);
                break;
            case 8:
                this.prepareAttack();
                break;
            // Hides the attacker until its animation wraps, and picks idle state 5 below a fifth
            // of max stamina, otherwise 0; for example, 19 of 100 stamina gives 5 because 19 < 20.
            case 9:
                this.flashTimer = 0;
                this.flashPhase = 0;
                this.attacker.visible = false;
                if (this.attacker.stamina < this.attacker.maxStamina / 5)
                    Character.setAnimState((byte) 5, this.attacker);
                else
                    Character.setAnimState((byte) 0, this.attacker);
                break;
            // States 14 and 15 show a message. State 15 picks the text by the state it was entered
            // from (3, 17 or 30) and keeps that state in pendingCommand for confirmCommand.
            case 14:
                this.currentText = iconSprites[30];
                break;
            case 15:
                switch (this.menuPage) {
                    case 3:
                        this.currentText = iconSprites[21];
                        break;
                    case 17:
                        this.currentText = iconSprites[20];
                        break;
                    case 30:
                        this.currentText = iconSprites[22];
                        break;
                }
                this.pendingCommand = this.menuPage;
                break;
            // Skill list with six entries per page. totalRows is skillCount divided by 6 rounded
            // up, with at least one page: 7 skills give (7-1)/6+1 = 2 pages, and 0 skills give 1.
            // visibleRows is capped at 6, and MainScreen.heroIndex takes the old cursor before the
            // cursor is reset.
            case 17:
                GameState.rowPage = 0;
                slotCount = 6;
                MainScreen.heroIndex = MainScreen.cursorIndex;
                GameState.totalRows = (byte) (Math.max(this.currentUnit.skillCount - 1, 0)
                        / slotCount + 1);
                GameState.visibleRows = Math.min(this.currentUnit.skillCount, slotCount);
                MainScreen.cursorIndex = 0;
                break;
            // Item list with seven entries per page, taken from filterEquips(true). The first item
            // is preselected and its description and subtitle are prepared in levelSprites;
            // pendingItem is null for an empty list, so confirming falls back to the command
            // strip.
            case 18:
                slotCount = 7;
                this.filterEquips(true);
                MainScreen.cursorIndex = 0;
                GameState.totalRows = (byte) (Math.max(filteredItems.size() - 1, 0)
                        / slotCount + 1);
                GameState.rowPage = 0;
                GameState.visibleRows = Math.min(filteredItems.size(),
                        slotCount);
                levelSprites = new int[2][];
                if (!filteredItems.isEmpty()) {
                    pendingItem = (Item) filteredItems
                            .elementAt(0);
                    levelSprites[0] = BaseCanvas.host.worldScreen
                            .describeItem(pendingItem);
                    levelSprites[1] = GameData.subtitles[pendingItem.id];
                } else
                    pendingItem = null;
                break;
            // Knock-out pass: every unit is made visible and stopped, then each unit whose
            // needsRefresh is false plays animation 3 hidden. Only fallen PlayerCharacter units
            // also get a velocity and are marked not alive, so advanceMovement slides them away
            // and removes them; fallen enemyUnits members stay in place.
            case 19:
                this.sideUnit = null;
                for (int i = 0; i < this.activeUnits.size(); ++i) {
                    Character character = (Character) this.activeUnits
                            .elementAt(i);
                    character.visible = true;
                    character.velocityX = 0;
                    character.velocityY = 0;
                    if (!character.needsRefresh) {
                        character.visible = false;
                        Character.setAnimState((byte) 3, character);
                        if (character instanceof PlayerCharacter) {
                            // slide the fallen enemy off the left edge, based on its current frame width
                            short frame = SpriteBank.instance.animations[character.spriteIndex][3][character.stepAccumulator + 3];
                            // Example: with pixelX 36 and 40 as the frame's second-to-last value,
                            // velocityX is -(36 - 20) / 4 = -4, so the unit passes x 0 after about
                            // ten ticks. velocityY is a quarter of the gap to y 139 and is applied
                            // on every tick.
                            character.velocityX = -(character.pixelX - (SpriteBank.instance.frames[character.spriteIndex][frame][(SpriteBank.instance.frames[character.spriteIndex][frame].length)
                                    - 2]) / 2)
                                    / 4;
                            character.velocityY = (BattleScreen.leftAnchors[0][0][1] - character.pixelY) / 4;
                            character.alive = false;
                        }
                    }
                }
                break;
            // Once playerCount is zero: each row of a PlayerCharacter's collisionGrid is read as
            // {item id, chance, level}. A drop is added when randomInt(0, 100) is below a positive
            // chance, so chance 25 drops on rolls 0 to 24. Drops collect in the static
            // PlayerCharacter.tileGroups, which grows by one per drop.
            case 20:
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    for (int j = 0; j < this.playerUnits[i].collisionGrid.length; ++j) {
                        int roll = GameCanvas.randomInt(0, 100);
                        short dropId = -1;
                        if (roll < this.playerUnits[i].collisionGrid[j][1]
                                && this.playerUnits[i].collisionGrid[j][1] > 0)
                            dropId = this.playerUnits[i].collisionGrid[j][0];
                        if (dropId >= 0) {
                            if (PlayerCharacter.tileGroups == null) {
                                PlayerCharacter.tileGroups = new Item[1];
                                PlayerCharacter.tileGroups[0] = new Item();
                                PlayerCharacter.tileGroups[0].load(dropId, this.playerUnits[i].collisionGrid[j][2]);
                            } else {
                                Item[] grown = new Item[PlayerCharacter.tileGroups.length + 1];
                                System.arraycopy(PlayerCharacter.tileGroups, 0, grown, 0, PlayerCharacter.tileGroups.length);
                                grown[grown.length - 1] = new Item();
                                grown[grown.length - 1].load(dropId, this.playerUnits[i].collisionGrid[j][2]);
                                PlayerCharacter.tileGroups = null;
                                PlayerCharacter.tileGroups = grown;
                            }
                        }
                    }
                }
                // Clearing targetX, targetY, pathIndex, pathLength and waitTicks removes any
                // status before the units leave the battle; states 21, 28 and 29 do the same.
                for (int i = 0; i < this.enemyUnits.length; ++i) {
                    this.enemyUnits[i].targetX = 0;
                    this.enemyUnits[i].targetY = 0;
                    this.enemyUnits[i].pathIndex = 0;
                    this.enemyUnits[i].pathLength = 0;
                    this.enemyUnits[i].waitTicks = 0;
                }
                this.currentText = iconSprites[25];
                break;
            // Sets playerPhase so that keyPressed accepts the key that dismisses this message.
            case 21:
                this.playerPhase = true;
                this.currentText = iconSprites[28];
                for (int i = 0; i < this.enemyUnits.length; ++i) {
                    this.enemyUnits[i].targetX = 0;
                    this.enemyUnits[i].targetY = 0;
                    this.enemyUnits[i].pathIndex = 0;
                    this.enemyUnits[i].pathLength = 0;
                    this.enemyUnits[i].waitTicks = 0;
                }
                break;
            // Skips enemyUnits members whose needsRefresh is false, then announces the gain as the
            // name, message glyphs and stepAmount. A qualifying member must exist from
            // currentIndex on; advanceToNextTarget checks this before re-entering the state.
            case 22:
                while (this.currentIndex < this.enemyUnits.length
                        && !this.enemyUnits[this.currentIndex].needsRefresh)
                    ++this.currentIndex;
                this.currentText = painter.concat(
                        overlays[0][this.enemyUnits[this.currentIndex].mapId + 1], iconSprites[23]);
                this.currentText = painter.concat(this.currentText, painter.fromNumber(this.stepAmount));
                break;
            // Adds each playerUnits member's speedX to Camera.money and shows the total; state 24
            // does the same with speedY and Camera.credits. This runs once per entry into the
            // state.
            case 23: {
                int total = 0;
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    total += this.playerUnits[i].speedX;
                    Camera.money += this.playerUnits[i].speedX;
                }
                this.currentText = painter.concat(iconSprites[24], painter.fromNumber(total));
                break;
            }
            case 24: {
                int total = 0;
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    total += this.playerUnits[i].speedY;
                    Camera.credits += this.playerUnits[i].speedY;
                }
                this.currentText = painter.concat(iconSprites[27], painter.fromNumber(total));
                break;
            }
            // Each rolled drop goes to the inventory through BaseCanvas.addItem and into the
            // merged dropList; drops is rebuilt after each one, so the summary painted in state 25
            // matches dropList.
            case 25:
                if (PlayerCharacter.tileGroups != null) {
                    for (int i = 0; i < PlayerCharacter.tileGroups.length; ++i) {
                        BaseCanvas.addItem(PlayerCharacter.tileGroups[i].id, PlayerCharacter.tileGroups[i].level);
                        this.addDrop(PlayerCharacter.tileGroups[i]);
                        this.finalizeDrops();
                    }
                }
                break;
            // Applies one levelUp to the current member and shows its name, new level and a
            // message; keyPressed re-enters this state once per remaining level.
            case 26:
                this.enemyUnits[this.currentIndex].levelUp();
                this.currentText = painter.concat(overlays[0][this.enemyUnits[this.currentIndex].mapId + 1],
                        iconSprites[26]);
                this.currentText = painter.concat(this.currentText, painter.fromNumber(this.enemyUnits[this.currentIndex].level));
                this.currentText = painter.concat(this.currentText, iconSprites[2]);
                break;
            // Announces the skill in slot skillCount, the next one not yet learned; keyPressed
            // then raises skillCount to learn it.
            case 27:
                this.currentText = painter.concat(overlays[0][this.enemyUnits[this.currentIndex].mapId + 1],
                        iconSprites[29]);
                this.currentText = painter.concat(this.currentText, charSprites[1][this.enemyUnits[this.currentIndex].actions[this.enemyUnits[this.currentIndex].skillCount][0]]);
                break;
            // Both exits release the static drop data and clear statuses; tick() then waits six
            // ticks before leaving.
            case 28:
            case 29:
                if (PlayerCharacter.tileGroups != null) {
                    for (int i = 0; i < PlayerCharacter.tileGroups.length; ++i) {
                        PlayerCharacter.tileGroups[i] = null;
                    }
                    PlayerCharacter.tileGroups = null;
                }
                if (BattleScreen.drops != null) {
                    for (int i = 0; i < BattleScreen.drops.length; ++i) {
                        BattleScreen.drops[i] = null;
                    }
                    BattleScreen.drops = null;
                }
                BattleScreen.dropList = null;
                for (int i = 0; i < this.enemyUnits.length; ++i) {
                    this.enemyUnits[i].targetX = 0;
                    this.enemyUnits[i].targetY = 0;
                    this.enemyUnits[i].pathIndex = 0;
                    this.enemyUnits[i].pathLength = 0;
                    this.enemyUnits[i].waitTicks = 0;
                }
                break;
            // Opens the shop in buy mode through the world screen's shop code, with the battle
            // still drawn behind it.
            case 30:
                MainScreen.buyMode = true;
                MainScreen.menuMode = 4;
                MainScreen.menuTab = 2;
                BaseCanvas.host.worldScreen.openShop(-5);
                break;
            default:
                break;
        }
        this.menuPage = state;
    }

    /**
     * Merges a drop into the static dropList by id and level and keeps the count in loaded: the
     * first copy sets loaded to 1 and each later identical one raises the stored entry's count.
     * For example, two drops with the same id and level 0 end as one entry with loaded 2. The list
     * is created on first use.
     */
    private void addDrop(Item drop) {
        boolean isNew = true;
        if (BattleScreen.dropList != null) {
            BattleScreen.dropEnumerator = BattleScreen.dropList.elements();
            while (BattleScreen.dropEnumerator.hasMoreElements()) {
                BattleScreen.dropCurrent = (Item) BattleScreen.dropEnumerator.nextElement();
                if (drop.id == BattleScreen.dropCurrent.id
                        && drop.level == BattleScreen.dropCurrent.level) {
                    isNew = false;
                    BattleScreen.dropCurrent.loaded++;
                    break;
                }
            }
            if (isNew) {
                drop.loaded = 1;
                BattleScreen.dropList.addElement(drop);
            }
        } else {
            BattleScreen.dropList = new Vector();
            drop.loaded = 1;
            BattleScreen.dropList.addElement(drop);
        }
        BattleScreen.dropCurrent = null;
    }

    /**
     * Copies dropList into a new drops array, in list order, for painting; does nothing while no
     * drop has been added.
     */
    private void finalizeDrops() {
        if (BattleScreen.dropList != null) {
            BattleScreen.drops = new Item[BattleScreen.dropList.size()];
            BattleScreen.dropEnumerator = BattleScreen.dropList.elements();
            int index = 0;
            while (BattleScreen.dropEnumerator.hasMoreElements()) {
                BattleScreen.drops[index] = (Item) BattleScreen.dropEnumerator.nextElement();
                ++index;
            }
        }
    }

    /**
     * Builds the initial candidates. Items (cooldown 2) target the actor's own side for types 10
     * to 13, and all of it for type 11; attacks and skills read targetSide and targetScope from
     * itemTypes. A single target is the first eligible unit, counting from index 0 when
     * playerPhase and from a random index otherwise. Eligible means needsRefresh is set, or any
     * unit for item type 13.
     */
    private void selectTargets() {
        this.attacker = this.currentUnit;
        this.attacker.visible = false;
        this.candidates = null;
        this.candidates = new Vector();
        boolean targetsAllies;
        boolean targetsAll;
        if (this.attacker.cooldown == 2) {
            switch (pendingItem.type) {
                case 10:
                case 11:
                case 12:
                case 13:
                    targetsAllies = true;
                    break;
                default:
                    targetsAllies = false;
            }
            if (pendingItem.type == 11)
                targetsAll = true;
            else
                targetsAll = false;
        } else {
            targetsAllies = itemTypes[this.actionId].targetSide != 0;
            targetsAll = itemTypes[this.actionId].targetScope == 1;
        }
        // Passing !targetsAllies asks for the opposing side when the action is hostile.
        Character[] characters = this.unitsForSide(!targetsAllies);
        if (!targetsAll) {
            int start = 0;
            if (!this.playerPhase)
                start = GameCanvas.randomInt(0, characters.length - 1);
            for (int i = 0; i < characters.length; ++i)
                if (characters[(i + start) % characters.length].needsRefresh
                        || this.attacker.cooldown == 2
                        && pendingItem.type == 13) {
                    this.candidates.addElement(characters[(i + start) % characters.length]);
                    break;
                }
        } else {
            for (int i = 0; i < characters.length; ++i)
                if (characters[i].needsRefresh
                        || this.attacker.cooldown == 2
                        && pendingItem.type == 13)
                    this.candidates.addElement(characters[i]);
        }
        // Only playerPhase turns show the tentative target, which handleTargetSelect can then
        // move; elementAt(0) needs at least one candidate.
        if (this.playerPhase) {
            this.targetUnit = (Character) this.candidates.elementAt(0);
            if (this.targetUnit instanceof PlayerCharacter)
                this.currentText = this.targetUnit.name;
            else
                this.currentText = overlays[0][this.targetUnit.mapId + 1];
        }
    }

    /**
     * Returns a side relative to the actor: with playerPhase true, opponents gives playerUnits and
     * allies give enemyUnits, and the reverse when playerPhase is false. Example: playerPhase true
     * and opponents true make true ^ true false, giving playerUnits.
     */
    private Character[] unitsForSide(boolean opponents) {
        return this.playerPhase ^ opponents ? this.enemyUnits : this.playerUnits;
    }

    /**
     * Entry work of state 8: starts the attacker's animation, loads the effect sprites, computes
     * damageValues for each target, resets the four effect layers and links the effect rows. It
     * must follow prepareTargets, which fills targets, blocked and critical.
     */
    private void prepareAttack() {
        this.flashTimer = 0;
        this.flashPhase = 0;
        // cooldown holds the command kind set by handleCommandKey or rollAction: 0 attack, 1
        // skill, 2 item.
        switch (this.currentUnit.cooldown) {
            case 0:
                Character.setAnimState((byte) 4, this.currentUnit);
                break;
            case 1:
            case 2:
                // playerPhase actors use their own animation from currentAction.dropTable; others
                // play state slotIndex + 7, so skill slot 2 gives animation 9.
                if (this.playerPhase)
                    Character.setAnimState(this.currentAction.dropTable[this.currentUnit.mapId], this.currentUnit);
                else
                    Character.setAnimState((byte) (this.slotIndex + 6 + 1), this.currentUnit);
                break;
        }
        // Only actions with boss set have a caster effect, loaded with baseHp as image and baseAtk
        // as sprite data; the target effect from baseDef and baseSpeed is loaded for every action.
        if (this.currentAction.boss) {
            SpriteBank.instance.load(("/s/" + this.currentAction.baseHp + ".png"),
                    ("/s/" + this.currentAction.baseAtk + ".sprite"),
                    this.currentAction.baseHp,
                    this.currentAction.baseAtk);
        }
        SpriteBank.instance.load(("/s/" + this.currentAction.baseDef + ".png"), ("/s/" + this.currentAction.baseSpeed + ".sprite"), this.currentAction.baseDef, this.currentAction.baseSpeed);
        this.damageValues = new int[this.targets.size()];
        for (int i = 0; i < this.targets.size(); ++i) {
            int amount = 0;
            // An item's amount is its first positive stat in the order hp, mp, atk, def, mdef,
            // spd, intStat, wis; hp 0 with mp 30 gives 30. It is not divided by hit frames.
            if (this.attacker.cooldown == 2) {
                if (pendingItem.hp > 0)
                    amount = pendingItem.hp;
                else if (pendingItem.mp > 0)
                    amount = pendingItem.mp;
                else if (pendingItem.atk > 0)
                    amount = pendingItem.atk;
                else if (pendingItem.def > 0)
                    amount = pendingItem.def;
                else if (pendingItem.mdef > 0)
                    amount = pendingItem.mdef;
                else if (pendingItem.spd > 0)
                    amount = pendingItem.spd;
                else if (pendingItem.intStat > 0)
                    amount = pendingItem.intStat;
                else if (pendingItem.wis > 0)
                    amount = pendingItem.wis;
                this.damageValues[i] = amount;
            } else {
                // Column 2 of the rank row picks the formula: 0 calcDamage, 1 calcMagicDamage
                // (both left at 0 for a blocked target), 2 calcHealAmount, and 99 or 100 the
                // target's full maxStamina.
                switch (itemTypes[this.actionId].rank[this.stepIndex][2]) {
                    case 0:
                        if (!this.blocked[i])
                            amount = BattleFormulas.calcDamage(this.attacker, (Character) this.targets.elementAt(i), this.critical);
                        break;
                    case 1:
                        if (!this.blocked[i])
                            amount = BattleFormulas.calcMagicDamage(this.attacker, (Character) this.targets.elementAt(i), skillLevel, itemTypes[this.actionId].rank[this.stepIndex][1], this.critical);
                        break;
                    case 2:
                        amount = BattleFormulas.calcHealAmount(this.attacker, skillLevel, itemTypes[this.actionId].rank[this.stepIndex][1]);
                        break;
                    case 99:
                    case 100:
                        amount = ((Character) this.targets.elementAt(i)).maxStamina;
                        break;
                }
                // the amount is split across the number of hit frames of the effect
                if ((SpriteBank.instance.hitCounts[this.currentAction.baseSpeed][1] + SpriteBank.instance.hitCounts[this.currentAction.baseSpeed][0]) > 0) {
                    if (amount > 0) {
                        if (amount == ((Character) this.targets.elementAt(i)).maxStamina)
                            this.damageValues[i] = amount;
                        else
                            this.damageValues[i] = amount / (SpriteBank.instance.hitCounts[this.currentAction.baseSpeed][1] + SpriteBank.instance.hitCounts[this.currentAction.baseSpeed][0]);
                        this.damageValues[i] = Math.max(this.damageValues[i], 1);
                    } else
                        this.damageValues[i] = -1;
                }
            }
        }
        // With a caster effect, the target effect waits (effectActive false) until
        // processCasterEffect sees a hit frame. Without one, both caster layers count as done and
        // the target effect starts at once. A channel with zero frames starts out done.
        if (this.currentAction.boss) {
            this.attackerFrontDone = (SpriteBank.instance.frameCount(this.currentAction.baseAtk, 1) == 0);
            this.attackerBackDone = (SpriteBank.instance.frameCount(this.currentAction.baseAtk, 0) == 0);
            this.effectActive = false;
        } else {
            this.attackerBackDone = true;
            this.attackerFrontDone = true;
            this.effectActive = true;
        }
        this.targetFrontDone = (SpriteBank.instance.frameCount(this.currentAction.baseSpeed, 1) == 0);
        this.targetBackDone = (SpriteBank.instance.frameCount(this.currentAction.baseSpeed, 0) == 0);
        this.targetBackFrame = 0;
        this.attackerBackFrame = 0;
        this.targetFrontFrame = 0;
        this.attackerFrontFrame = 0;
        // New row vectors for each step; the caster row is linked only when there is a caster
        // effect, so rowStarts stays empty otherwise.
        this.rowStarts = new Vector();
        this.rowEnds = new Vector();
        this.targetRowStarts = new Vector();
        this.targetRowEnds = new Vector();
        if (this.currentAction.boss)
            this.linkUnitsRow();
        this.linkTargetRows();
    }

    /**
     * Builds turnOrder and activeUnits from both sides, enemyUnits first, and sets each unit's
     * idle animation (5 below a fifth of max stamina, otherwise 0). The bubble sort swaps only on
     * strict comparisons, so units tied on both keys keep enemyUnits ahead of playerUnits.
     * Example: agility 12 with wins 3 against agility 12 with wins 1 puts the second unit first.
     */
    public void setupEncounter() {
        Character[] characters = new Character[this.playerUnits.length + this.enemyUnits.length];
        this.enemyCount = this.enemyUnits.length;
        for (int i = 0; i < this.enemyUnits.length; ++i) {
            if (this.enemyUnits[i].stamina < this.enemyUnits[i].maxStamina / 5)
                Character.setAnimState((byte) 5, this.enemyUnits[i]);
            else
                Character.setAnimState((byte) 0, this.enemyUnits[i]);
            characters[i] = this.enemyUnits[i];
        }
        this.playerCount = this.playerUnits.length;
        for (int i = 0; i < this.playerUnits.length; ++i) {
            if (this.playerUnits[i].stamina < this.playerUnits[i].maxStamina / 5)
                Character.setAnimState((byte) 5, this.playerUnits[i]);
            else
                Character.setAnimState((byte) 0, this.playerUnits[i]);
            characters[this.enemyUnits.length + i] = this.playerUnits[i];
        }
        // turn order: fastest first, ties broken by the lower wins value
        boolean swap = false;
        for (int i = 0; i < characters.length - 1; ++i) {
            for (int j = 0; j < characters.length - i - 1; ++j) {
                if (characters[j].agility < characters[j + 1].agility)
                    swap = true;
                else if (characters[j].agility == characters[j + 1].agility && characters[j].wins > characters[j + 1].wins)
                    swap = true;
                if (swap) {
                    Character character = characters[j];
                    characters[j] = characters[j + 1];
                    characters[j + 1] = character;
                    swap = false;
                }
            }
        }
        this.turnOrder = new Vector();
        for (int i = 0; i < characters.length; ++i)
            this.turnOrder.addElement(characters[i]);
        // sortByY reorders the same array; turnOrder keeps its agility order because the vector
        // was filled first.
        this.sortByY(characters);
        this.activeUnits = new Vector();
        for (int i = 0; i < characters.length; ++i)
            this.activeUnits.addElement(characters[i]);
    }

    /**
     * Advances the timed states once per frame; states that wait for a key do nothing here.
     * BaseCanvas.loaded is set on every call.
     */
    public void tick() {
        BaseCanvas.loaded = true;
        switch (this.menuPage) {
            // First tick after setup: the first unit in turnOrder acts, and enemyUnits[0] shows in
            // the lower panel until state 1 decides the panels.
            case 0:
                this.currentIndex = 0;
                this.currentUnit = (Character) this.turnOrder.elementAt(this.currentIndex);
                this.playerPhase = !(this.currentUnit instanceof PlayerCharacter);
                this.sideUnit = this.enemyUnits[0];
                this.targetUnit = null;
                this.setState((byte) 1);
                break;
            case 1:
                this.updateUnit();
                break;
            case 2:
                this.updateAttacker();
                break;
            case 3:
                this.rollAction();
                break;
            // Computer turns confirm their target at once: the saved approach spot is cleared and
            // the targets are resolved in state 7.
            case 4:
                if (this.playerPhase)
                    return;
                this.hasSavedPos = false;
                this.setState((byte) 7);
                break;
            // Moves by the fixed velocity and snaps to the destination once both axes are within 5
            // pixels; for example, landing at x 63 for a target of 66 snaps if y is also close.
            // Re-sorting on every tick keeps the draw order right as y changes.
            case 6: {
                boolean arrived = false;
                Character.addPosition(this.currentUnit.velocityX, this.currentUnit.velocityY, this.currentUnit);
                if (Math.abs(this.currentUnit.pixelX - this.moveTargetX) < 5 && Math.abs(this.currentUnit.pixelY - this.moveTargetY) < 5) {
                    this.currentUnit.pixelX = this.moveTargetX;
                    this.currentUnit.pixelY = this.moveTargetY;
                    arrived = true;
                }
                this.sortActiveUnits();
                if (arrived) {
                    if (this.pendingCommand == 9) {
                        this.setState((byte) 9);
                        this.pendingCommand = -1;
                    } else
                        this.setState((byte) 8);
                }
                break;
            }
            case 7:
                this.prepareTargets();
                break;
            case 8:
                this.applyDamage();
                break;
            case 9:
                this.applyEffects();
                break;
            case 19:
                this.advanceMovement();
                break;
            // Paints the world map while transitionStep counts from 1 to 6, then restores the
            // hero's saved tile and switches back to the world screen.
            case 28:
                needRedraw = true;
                if (++transitionStep > 5) {
                    transitionStep = 0;
                    this.slotIndex = 0;
                    this.returnToMap();
                }
                break;
            // Same delay, then stops the hero's movement and path on the world screen and switches
            // to the menu screen with argument 13.
            case 29:
                needRedraw = true;
                if (++transitionStep > 5) {
                    transitionStep = 0;
                    BaseCanvas.host.worldScreen.stopMoving();
                    BaseCanvas.host.worldScreen.clearPath();
                    BaseCanvas.host.loadingScreen.switchScene(this, BaseCanvas.host.menuScreen, (byte) 13);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts the selected hero on savedTile with savedFacing before the scene switch, so the world
     * screen resumes there.
     */
    private void returnToMap() {
        heroes[selectedHero].placeAt(heroes[selectedHero].savedTile, heroes[selectedHero].savedFacing);
        BaseCanvas.host.loadingScreen.switchScene(this, BaseCanvas.host.worldScreen, (byte) 52);
    }

    /**
     * Chooses a computer action by weighted roll. roll is 1 to 100, and each affordable skill slot
     * uses up its weight actions[i][2]; the first slot whose weight covers what is left of the
     * roll wins. Weights 30 and 50 with roll 45: 45 > 30 leaves 15, which is at most 50, so slot 1
     * is chosen. Roll 90 leaves 60, more than 50, so attackKind is used. Unaffordable slots are
     * skipped without using up weight.
     */
    private void rollAction() {
        if (!this.playerPhase) {
            this.slotIndex = 0;
            int chosen = -1;
            int roll = GameCanvas.randomInt(1, 100);
            for (int i = 0; i < this.currentUnit.skillCount; ++i) {
                if (this.affordable[i]) {
                    if (roll <= this.currentUnit.actions[i][2]) {
                        this.currentUnit.cooldown = 1;
                        chosen = this.currentUnit.actions[i][0];
                        this.slotIndex = i;
                        skillLevel = this.currentUnit.actions[i][1];
                        break;
                    }
                    roll -= this.currentUnit.actions[i][2];
                }
            }
            if (chosen == -1) {
                chosen = this.currentUnit.attackKind;
                this.currentUnit.cooldown = 0;
                skillLevel = 1;
            }
            this.actionId = chosen;
            this.stepIndex = 0;
            // Every action starts at rank row 0; finishStep moves stepIndex on for multi-step
            // actions. Skills pay mpCost here, when they are chosen.
            short actionIndex = itemTypes[this.actionId].rank[this.stepIndex][0];
            this.currentAction = this.rank[actionIndex];
            if (this.currentUnit.cooldown == 1)
                this.currentUnit.mana -= itemTypes[this.actionId].mpCost;
            this.setState((byte) 4);
        }
    }

    /**
     * Tick of state 19. Each tick moves every unit by its velocity; a fallen PlayerCharacter
     * (alive false) is removed from both lists once it is past x 0 with its animation back at
     * frame 0. When no PlayerCharacter with needsRefresh false remains, the battle ends or the
     * next turn starts.
     */
    private void advanceMovement() {
        boolean settled = true;
        for (int i = 0; i < this.activeUnits.size(); ++i) {
            Character character = (Character) this.activeUnits.elementAt(i);
            if (character instanceof PlayerCharacter)
                settled = settled && character.needsRefresh;
        }
        if (settled) {
            this.playerPhase = true;
            // Checked only after the fallen units have gone: playerCount at zero opens the reward
            // states, and enemyCount at zero calls startGame(9).
            if (this.playerCount <= 0)
                this.setState((byte) 20);
            else if (this.enemyCount <= 0)
                this.startGame((byte) 9);
            else
                this.advanceTurn();
        } else {
            for (int i = 0; i < this.activeUnits.size(); ++i) {
                Character character = (Character) this.activeUnits.elementAt(i);
                character.pixelX += character.velocityX;
                character.pixelY += character.velocityY;
                if (character.stepAccumulator == 0 && character.pixelX < 0) {
                    character.visible = true;
                    if (!character.alive) {
                        // Removing an element shifts the later units down, so --i revisits this
                        // index.
                        this.activeUnits.removeElement(character);
                        this.turnOrder.removeElement(character);
                        --i;
                    }
                }
            }
        }
    }

    /**
     * Called when all effect layers are done and the attacker and targets are visible. Items end
     * after one step. Attacks and skills advance stepIndex: if a step remains it goes through
     * prepareTargets, which from state 8 places the attacker directly and re-enters state 8. After
     * the last step, it waits for all popups to expire, then walks the attacker home and enters
     * state 9. While waiting it runs again each tick, so popups age twice per tick.
     */
    private void finishStep() {
        this.targetUnit = null;
        this.updatePopups();
        if (this.currentUnit.cooldown == 2) {
            SpriteBank.instance.unload(this.currentAction.baseHp, this.currentAction.baseAtk);
            SpriteBank.instance.unload(this.currentAction.baseDef, this.currentAction.baseSpeed);
            // Items wait only for popup row 0 before returning home.
            if (this.damagePopups[0].isEmpty()) {
                if (this.attacker.pixelX == this.attacker.homeX && this.attacker.pixelY == this.attacker.homeY)
                    this.setState((byte) 9);
                else {
                    this.moveTargetX = this.attacker.homeX;
                    this.moveTargetY = this.attacker.homeY;
                    this.pendingCommand = 9;
                    this.setState((byte) 6);
                }
            }
        } else if (this.currentUnit.cooldown == 1
                || this.currentUnit.cooldown == 0) {
            ++this.stepIndex;
            SpriteBank.instance.unload(this.currentAction.baseHp, this.currentAction.baseAtk);
            SpriteBank.instance.unload(this.currentAction.baseDef, this.currentAction.baseSpeed);
            this.flashTimer = 0;
            this.flashPhase = 0;
            if (this.stepIndex >= itemTypes[this.actionId].stepCount) {
                boolean allDone = true;
                for (int i = 0; i < this.damagePopups.length; ++i)
                    allDone = allDone && this.damagePopups[i].size() == 0;
                if (allDone) {
                    this.attacker.visible = false;
                    if (this.attacker.pixelX == this.attacker.homeX && this.attacker.pixelY == this.attacker.homeY)
                        this.setState((byte) 9);
                    else {
                        this.moveTargetX = this.attacker.homeX;
                        this.moveTargetY = this.attacker.homeY;
                        this.pendingCommand = 9;
                        this.setState((byte) 6);
                    }
                }
            } else {
                this.attacker.visible = false;
                short actionIndex = itemTypes[this.actionId].rank[this.stepIndex][0];
                this.currentAction = this.rank[actionIndex];
                this.prepareTargets();
            }
        }
    }

    /**
     * Tick of state 9, reached once the attacker is home; status changes go to candidates. A new
     * status s replaces a unit's pathIndex p when s is 0 and p > 2, when s ≤ 2 and p ≤ 2, or when
     * s > 2. The new status restarts its overlay animation (turnCount 0) and lasts pathLength
     * turns; status 0 clears every status field instead.
     */
    private void applyEffects() {
        if (this.currentUnit.cooldown == 2) {
            this.currentAction = null;
            skillLevel = 1;
            // Items apply statusEffect values up to 5, with duration dropItem and value in targetX
            // (status 1) or targetY (status 2). Item turns end with advanceTurn, without a
            // knock-out check.
            for (int i = 0; i < this.candidates.size(); ++i) {
                if (pendingItem.statusEffect <= 5
                        && (pendingItem.statusEffect == 0
                        && ((Character) this.candidates.elementAt(i)).pathIndex > 2
                        || (pendingItem.statusEffect <= 2
                        && ((Character) this.candidates.elementAt(i)).pathIndex <= 2)
                        || pendingItem.statusEffect > 2)) {
                    ((Character) this.candidates.elementAt(i)).pathIndex = pendingItem.statusEffect;
                    ((Character) this.candidates.elementAt(i)).turnCount = 0;
                    ((Character) this.candidates.elementAt(i)).pathLength = pendingItem.dropItem;
                    switch (pendingItem.statusEffect) {
                        case 0:
                            ((Character) this.candidates.elementAt(i)).targetX = 0;
                            ((Character) this.candidates.elementAt(i)).targetY = 0;
                            ((Character) this.candidates.elementAt(i)).pathIndex = 0;
                            ((Character) this.candidates.elementAt(i)).waitTicks = 0;
                            ((Character) this.candidates.elementAt(i)).pathLength = 0;
                            break;
                        case 1:
                            ((Character) this.candidates.elementAt(i)).targetX = pendingItem.value;
                            break;
                        case 2:
                            ((Character) this.candidates.elementAt(i)).targetY = pendingItem.value;
                            break;
                    }
                }
            }
            this.advanceTurn();
        } else if (this.currentUnit.cooldown == 1
                || this.currentUnit.cooldown == 0) {
            this.currentAction = null;
            skillLevel = 1;
            // A statusEffect of 6 skips status handling. Otherwise each candidate is affected when
            // statusChance exceeds randomInt(0, 99), so chance 30 succeeds on rolls below 30.
            if (itemTypes[this.actionId].statusEffect != 6) {
                for (int i = 0; i < this.candidates.size(); ++i) {
                    if (itemTypes[this.actionId].statusChance > GameCanvas.randomInt(0, 99)
                            && (itemTypes[this.actionId].statusEffect == 0
                            && ((Character) this.candidates.elementAt(i)).pathIndex > 2
                            || (itemTypes[this.actionId].statusEffect <= 2
                            && ((Character) this.candidates.elementAt(i)).pathIndex <= 2)
                            || itemTypes[this.actionId].statusEffect > 2)) {
                        ((Character) this.candidates.elementAt(i)).pathIndex = itemTypes[this.actionId].statusEffect;
                        ((Character) this.candidates.elementAt(i)).turnCount = 0;
                        ((Character) this.candidates.elementAt(i)).pathLength = itemTypes[this.actionId].statusDuration;
                        // Statuses 1 and 2 keep statusValue in targetX or targetY and zero the
                        // other. Status 3 stores a calcPoisonDamage amount in waitTicks, which
                        // state 2 subtracts at the start of each of the unit's turns.
                        switch (itemTypes[this.actionId].statusEffect) {
                            case 0:
                                ((Character) this.candidates.elementAt(i)).targetX = 0;
                                ((Character) this.candidates.elementAt(i)).targetY = 0;
                                ((Character) this.candidates.elementAt(i)).pathIndex = 0;
                                ((Character) this.candidates.elementAt(i)).waitTicks = 0;
                                ((Character) this.candidates.elementAt(i)).pathLength = 0;
                                break;
                            case 1:
                                ((Character) this.candidates.elementAt(i)).targetY = 0;
                                ((Character) this.candidates.elementAt(i)).targetX = itemTypes[this.actionId].statusValue;
                                break;
                            case 2:
                                ((Character) this.candidates.elementAt(i)).targetX = 0;
                                ((Character) this.candidates.elementAt(i)).targetY = itemTypes[this.actionId].statusValue;
                                break;
                            case 3:
                                ((Character) this.candidates.elementAt(i)).targetX = 0;
                                ((Character) this.candidates.elementAt(i)).targetY = 0;
                                ((Character) this.candidates.elementAt(i)).waitTicks = BattleFormulas.calcPoisonDamage(itemTypes[this.actionId], ((Character) this.candidates.elementAt(i)));
                                break;
                        }
                    }
                }
            }
            // Any unit at zero stamina gets needsRefresh false and state 19 plays the knock-out;
            // otherwise the next turn starts.
            boolean anyDown = false;
            for (int i = 0; i < this.activeUnits.size(); ++i) {
                if (((Character) this.activeUnits.elementAt(i)).stamina <= 0) {
                    ((Character) this.activeUnits.elementAt(i)).needsRefresh = false;
                    anyDown = true;
                }
            }
            if (anyDown)
                this.setState((byte) 19);
            else
                this.advanceTurn();
        }
    }

    /**
     * Per-tick work of state 8. Hidden units reappear in idle once their animation wraps to frame
     * 0, the screen effect counts down, popups age, and the caster and target effects advance one
     * frame. The step finishes only when all four layers are done and the attacker and every
     * target are visible.
     */
    private void applyDamage() {
        if (this.attacker.stepAccumulator == 0 && !this.attacker.visible) {
            this.attacker.visible = true;
            if (this.attacker.stamina < this.attacker.maxStamina / 5)
                Character.setAnimState((byte) 5, this.attacker);
            else
                Character.setAnimState((byte) 0, this.attacker);
        }
        for (int i = 0; i < this.targets.size(); ++i) {
            Character character = (Character) this.targets.elementAt(i);
            if (character.stepAccumulator == 0 && !character.visible) {
                character.visible = true;
                if (character.stamina < character.maxStamina / 5)
                    Character.setAnimState((byte) 5, character);
                else
                    Character.setAnimState((byte) 0, character);
            }
        }
        if (this.flashPhase != 0) {
            --this.flashTimer;
            if (this.flashTimer == 0)
                this.flashPhase = 0;
        }
        this.updatePopups();
        if (this.currentAction.boss)
            this.processCasterEffect();
        if (this.effectActive)
            this.processTargetEffect();
        if (this.attackerFrontDone && this.targetFrontDone && this.attackerBackDone && this.targetBackDone && this.attacker.visible) {
            boolean allVisible = true;
            for (int i = 0; i < this.targets.size(); ++i)
                allVisible = allVisible && ((Character) this.targets.elementAt(i)).visible;
            if (allVisible)
                this.finishStep();
        }
    }

    /**
     * Advances the target effect by one frame per channel. A frame whose data value at index 2 is
     * positive is a hit frame. On each hit frame every target gets a popup and its damageValues
     * amount, so damage lands as many times as there are hit frames.
     */
    private void processTargetEffect() {
        if (!this.targetFrontDone || !this.targetBackDone) {
            boolean hitFrame = false;
            if (!this.targetFrontDone) {
                short frame = SpriteBank.instance.animations[this.currentAction.baseSpeed][1][this.targetFrontFrame + 3];
                if (SpriteBank.instance.frames[this.currentAction.baseSpeed][frame][2] > 0)
                    hitFrame = true;
            }
            if (!this.targetBackDone) {
                short frame = SpriteBank.instance.animations[this.currentAction.baseSpeed][0][this.targetBackFrame + 3];
                if (SpriteBank.instance.frames[this.currentAction.baseSpeed][frame][2] > 0)
                    hitFrame = true;
            }
            if (hitFrame) {
                // Items apply on each hit frame. Type 13 first sets needsRefresh on fallen targets
                // and raises the count of the attacker's side; then applyItem applies the item.
                if (this.attacker.cooldown == 2) {
                    if (pendingItem.type == 13) {
                        for (int i = 0; i < this.targets.size(); ++i) {
                            if (!((Character) this.targets.elementAt(i)).needsRefresh) {
                                ((Character) this.targets.elementAt(i)).needsRefresh = true;
                                if (this.attacker instanceof Camera)
                                    ++this.enemyCount;
                                else
                                    ++this.playerCount;
                            }
                        }
                    }
                    this.applyItem(this.targets, pendingItem);
                }
                for (int i = 0; i < this.targets.size(); ++i) {
                    Character target = (Character) this.targets.elementAt(i);
                    BattleReward battlereward = new BattleReward();
                    battlereward.attack = target.pixelX;
                    battlereward.defense = target.pixelY;
                    battlereward.hasItem = this.critical;
                    battlereward.itemId = this.currentAction.targetSide;
                    battlereward.exp = this.damageValues[i];
                    battlereward.gold = 0;
                    // The popup goes into the row given by the target's popupRow, and its digit
                    // style comes from the step's targetSide.
                    this.damagePopups[target.popupRow].addElement(battlereward);
                    // Attacks and skills skip targets already at zero stamina, and targets marked
                    // -1, with no reaction animation. targetSide 0 subtracts; any other side adds,
                    // capped at maxStamina, so 90 of 100 healed by 25 gives 100.
                    if (this.attacker.cooldown != 2) {
                        if (target.stamina <= 0 || this.damageValues[i] == -1)
                            continue;
                        if (this.currentAction.targetSide == 0) {
                            target.stamina -= this.damageValues[i];
                        } else {
                            target.stamina += this.damageValues[i];
                            target.stamina = Math.min(target.stamina, target.maxStamina);
                        }
                    }
                    // A hostile hit plays animation 2 hidden unless the target already shows
                    // animation 2. A heal moves a unit out of low-stamina animation 5 once stamina
                    // reaches a fifth of max, and a type 13 item moves a unit out of animation 3,
                    // the one set when it fell.
                    if (target.dirX != 2 && this.currentAction.targetSide == 0) {
                        target.visible = false;
                        Character.setAnimState((byte) 2, target);
                    } else if (target.dirX == 5 && target.stamina >= target.maxStamina / 5
                            && this.currentAction.targetSide == 1) {
                        Character.setAnimState((byte) 0, target);
                    } else if (this.attacker.cooldown == 2 && pendingItem.type == 13 && target.dirX == 3) {
                        if (target.stamina < target.maxStamina / 5)
                            Character.setAnimState((byte) 5, target);
                        else
                            Character.setAnimState((byte) 0, target);
                    }
                    // Clamps stamina to 0 and lowers that side's living count, which
                    // advanceMovement uses to end the battle.
                    if (target.stamina <= 0) {
                        target.stamina = 0;
                        if (target instanceof PlayerCharacter)
                            --this.playerCount;
                        else
                            --this.enemyCount;
                    }
                }
                // screen shake strength and duration for this hit
                this.flashPhase = this.currentAction.shakeStrength;
                // Example: shakeStrength 7 gives flashPhase 7 and a timer of 2 + 7/5*3 = 5 ticks;
                // strength 4 gives 2 ticks. A critical basic attack overrides this with two ticks
                // of phase 2, the 0xFF0000 flash.
                this.flashTimer = 2 + this.flashPhase / 5 * 3;
                if (this.critical && this.attacker.cooldown == 0) {
                    this.flashPhase = 2;
                    this.flashTimer = 2;
                }
            }
        }
        // Counters stop at the channel's frameCount and set its done flag; the hit test above
        // reads the frame before this increment.
        if (!this.targetFrontDone) {
            ++this.targetFrontFrame;
            if (this.targetFrontFrame >= SpriteBank.instance.frameCount(this.currentAction.baseSpeed, 1))
                this.targetFrontDone = true;
        }
        if (!this.targetBackDone) {
            ++this.targetBackFrame;
            if (this.targetBackFrame >= SpriteBank.instance.frameCount(this.currentAction.baseSpeed, 0))
                this.targetBackDone = true;
        }
    }

    /**
     * Advances the caster effect one frame per channel. Until a hit frame appears, effectActive
     * stays false; the first hit frame on either channel starts the target effect, which then runs
     * alongside the rest of the caster effect.
     */
    private void processCasterEffect() {
        if (!this.effectActive && (!this.attackerFrontDone || !this.attackerBackDone)) {
            boolean hitFrame = false;
            if (!this.attackerFrontDone) {
                short frame = SpriteBank.instance.animations[this.currentAction.baseAtk][1][this.attackerFrontFrame + 3];
                if (SpriteBank.instance.frames[this.currentAction.baseAtk][frame][2] > 0)
                    hitFrame = true;
            }
            if (!this.attackerBackDone) {
                short frame = SpriteBank.instance.animations[this.currentAction.baseAtk][0][this.attackerBackFrame + 3];
                if (SpriteBank.instance.frames[this.currentAction.baseAtk][frame][2] > 0)
                    hitFrame = true;
            }
            // the target effect starts once the caster effect reaches its hit frame
            if (hitFrame)
                this.effectActive = true;
        }
        if (!this.attackerFrontDone) {
            ++this.attackerFrontFrame;
            if (this.attackerFrontFrame >= SpriteBank.instance.frameCount(this.currentAction.baseAtk, 1))
                this.attackerFrontDone = true;
        }
        if (!this.attackerBackDone) {
            ++this.attackerBackFrame;
            if (this.attackerBackFrame >= SpriteBank.instance.frameCount(this.currentAction.baseAtk, 0))
                this.attackerBackDone = true;
        }
    }

    /**
     * Ages every popup by one, using its gold field as the age, and removes it at age 8;
     * popupOffsets gives the rise for ages 0 to 7. --j revisits the slot a removal shifted into.
     */
    private void updatePopups() {
        for (int i = 0; i < this.damagePopups.length; ++i) {
            for (int j = 0; j < this.damagePopups[i].size(); ++j) {
                BattleReward battlereward = (BattleReward) this.damagePopups[i].elementAt(j);
                ++battlereward.gold;
                if (battlereward.gold >= 8) {
                    this.damagePopups[i].removeElement(battlereward);
                    --j;
                }
            }
        }
    }

    /**
     * Tick of state 2. Once the actor is visible again and no popup remains, it goes to the
     * command state or, at zero stamina, is marked down and knocked out through state 19. Until
     * then popups age, and the actor reappears in idle when its animation wraps.
     */
    private void updateAttacker() {
        if (this.currentUnit.visible) {
            boolean allDone = true;
            for (int i = 0; i < this.damagePopups.length; ++i)
                allDone = allDone && this.damagePopups[i].size() == 0;
            if (allDone) {
                if (this.currentUnit.stamina > 0)
                    this.setState((byte) 3);
                else {
                    this.currentUnit.needsRefresh = false;
                    if (this.currentUnit instanceof PlayerCharacter)
                        --this.playerCount;
                    else
                        --this.enemyCount;
                    this.setState((byte) 19);
                }
                return;
            }
        }
        this.updatePopups();
        if (this.currentUnit.stepAccumulator == 0 && !this.currentUnit.visible) {
            this.currentUnit.visible = true;
            if (this.currentUnit.stamina < this.currentUnit.maxStamina / 5)
                Character.setAnimState((byte) 5, this.currentUnit);
            else
                Character.setAnimState((byte) 0, this.currentUnit);
        }
    }

    /**
     * Tick of state 1, the start of a turn. It clears the status if pathLength is already 0,
     * counts pathLength down, and branches on pathIndex: 3 takes damage over time (state 2), 4
     * limits playerPhase actors to part of the command strip and skips computer turns, 5 skips the
     * turn, and any other value opens the command state. A status given pathLength 2 acts on the
     * next two turns and is cleared on the third.
     */
    private void updateUnit() {
        if (this.currentUnit.pathLength == 0) {
            this.currentUnit.targetX = 0;
            this.currentUnit.targetY = 0;
            this.currentUnit.pathIndex = 0;
            this.currentUnit.waitTicks = 0;
        }
        --this.currentUnit.pathLength;
        switch (this.currentUnit.pathIndex) {
            case 0:
                this.setState((byte) 3);
                break;
            case 3:
                this.setState((byte) 2);
                break;
            case 4:
                if (this.playerPhase)
                    this.setState((byte) 3);
                else
                    this.advanceTurn();
                break;
            case 5:
                this.advanceTurn();
                break;
            default:
                this.setState((byte) 3);
        }
    }

    /**
     * Copies activeUnits into an array, sorts it by pixelY and writes it back, so the moving
     * attacker is drawn in the right order.
     */
    private void sortActiveUnits() {
        Character[] characters = new Character[this.activeUnits.size()];
        for (int i = 0; i < this.activeUnits.size(); ++i)
            characters[i] = (Character) this.activeUnits.elementAt(i);
        this.sortByY(characters);
        for (int i = 0; i < characters.length; ++i)
            this.activeUnits.setElementAt(characters[i], i);
    }

    /**
     * Bubble sort by ascending pixelY. At equal y the attacker is swapped behind its neighbour, so
     * it ends last in its row and paints over that row; other equal-y units keep their order.
     */
    private void sortByY(Character[] characters) {
        boolean swap = false;
        for (int i = 0; i < characters.length - 1; ++i) {
            for (int j = 0; j < characters.length - i - 1; ++j) {
                if (characters[j].pixelY > characters[j + 1].pixelY)
                    swap = true;
                else if (characters[j] == this.attacker && characters[j].pixelY == characters[j + 1].pixelY)
                    swap = true;
                if (swap) {
                    Character character = characters[j];
                    characters[j] = characters[j + 1];
                    characters[j + 1] = character;
                    swap = false;
                }
            }
        }
    }

    /**
     * Tick of state 7, and the start of each further step: resolves targets for the current step.
     * Items reuse candidates with no critical and no misses and go straight to state 8 without
     * moving. Attacks and skills reuse candidates when the step's targetSide matches the action's
     * and both scopes fall in the same class under (scope + 1) / 2, which maps 0 to 0 and both 1
     * and 2 to 1. Otherwise targets are picked again for this step.
     */
    private void prepareTargets() {
        this.targets = null;
        this.targets = new Vector();
        if (this.attacker.cooldown == 2) {
            this.targets = this.candidates;
            this.critical = false;
            this.blocked = new boolean[this.targets.size()];
            for (int i = 0; i < this.targets.size(); ++i)
                this.blocked[i] = false;
            this.setState((byte) 8);
        } else {
            if (this.currentAction.targetSide == itemTypes[this.actionId].targetSide && (this.currentAction.targetScope + 1) / 2 == (itemTypes[this.actionId].targetScope + 1) / 2)
                this.targets = this.candidates;
            else {
                Character[] characters = this.unitsForSide(this.currentAction.targetSide == 0);
                // Group scope takes every unit on that side with needsRefresh set; a single
                // hostile step takes the first eligible unit from a random start; a single step
                // with targetSide 1 targets the attacker.
                if (this.currentAction.targetScope != 0) {
                    for (int i = 0; i < characters.length; ++i)
                        if (characters[i].needsRefresh)
                            this.targets.addElement(characters[i]);
                } else if (this.currentAction.targetSide != 1) {
                    int start = GameCanvas.randomInt(0, characters.length - 1);
                    for (int i = 0; i < characters.length; ++i)
                        if (characters[(start + i) % characters.length].needsRefresh) {
                            this.targets.addElement(characters[(start + i) % characters.length]);
                            break;
                        }
                } else
                    this.targets.addElement(this.attacker);
            }
            if (this.playerPhase) {
                this.targetUnit = (Character) this.targets.elementAt(0);
                if (this.targetUnit instanceof PlayerCharacter)
                    this.currentText = this.targetUnit.name;
                else
                    this.currentText = overlays[0][this.targetUnit.mapId + 1];
            }
            // && binds tighter than ||, so critical and miss are rolled for basic attacks and for
            // skill steps with targetSide 0; other skill steps never crit or miss.
            if (this.attacker.cooldown == 0
                    || this.attacker.cooldown == 1
                    && this.currentAction.targetSide == 0) {
                this.critical = BattleFormulas.rollCritical(this.attacker);
                this.blocked = new boolean[this.targets.size()];
                for (int i = 0; i < this.targets.size(); ++i)
                    this.blocked[i] = BattleFormulas.rollMiss(this.attacker, (Character) this.targets.elementAt(i));
            } else {
                this.critical = false;
                this.blocked = new boolean[this.targets.size()];
                for (int i = 0; i < this.targets.size(); ++i)
                    this.blocked[i] = false;
            }
            // moveMode decides where the attacker stands, and setMoveTarget also chooses the next
            // state.
            this.setMoveTarget(this.currentAction.moveMode);
        }
    }

    /**
     * Ignores keys unless playerPhase is set; menuPage picks the handler. States 20 to 27 advance
     * the result screens one key press at a time.
     */
    public void keyPressed(int key) {
        if (!this.playerPhase)
            return;
        switch (this.menuPage) {
            case 3:
                this.handleCommandKey(key);
                break;
            case 4:
                this.handleTargetSelect(key);
                break;
            case 14:
            case 25:
                this.setState((byte) 28);
                break;
            case 15:
                this.confirmCommand();
                break;
            case 17:
                this.handleSkillMenu(key);
                break;
            case 18:
                this.handleItemMenu(key);
                break;
            case 20:
                // Experience comes from calcSharedExp, is at least 1, and is the same for every
                // enemyUnits member; the announcements start at index 0.
                this.stepAmount = BattleFormulas.calcSharedExp(this.playerUnits, this.enemyUnits);
                this.stepAmount = Math.max(this.stepAmount, 1);
                this.currentIndex = 0;
                this.setState((byte) 22);
                break;
            case 21:
                this.setState((byte) 29);
                break;
            // nextId keeps the old xp so that the gain can be undone, and calcLevelUps gives the
            // number of levels the new xp earns. A gain that would pass GameData.levelCap is cut
            // to reach it exactly: level 8, cap 10 and 4 level-ups show 2. At the cap with flag 18
            // unset, maxLevel ≥ 10 calls startGame(18); otherwise the old xp is restored.
            case 22:
                nextId = this.enemyUnits[this.currentIndex].xp;
                this.enemyUnits[this.currentIndex].xp += this.stepAmount;
                this.remainingSteps = BattleFormulas.calcLevelUps(this.enemyUnits[this.currentIndex]);
                if (this.remainingSteps > 0) {
                    if (this.enemyUnits[this.currentIndex].level < GameData.levelCap && (this.enemyUnits[this.currentIndex].level + this.remainingSteps) > GameData.levelCap) {
                        this.remainingSteps = GameData.levelCap - this.enemyUnits[this.currentIndex].level;
                        this.setState((byte) 26);
                        return;
                    }
                    if (this.enemyUnits[this.currentIndex].level == GameData.levelCap
                            && !GameData.flags[18]
                            && maxLevel >= 10) {
                        this.startGame((byte) 18);
                        return;
                    }
                    if (this.enemyUnits[this.currentIndex].level != GameData.levelCap || GameData.flags[18] || maxLevel >= 10) {
                        this.setState((byte) 26);
                        return;
                    }
                    this.enemyUnits[this.currentIndex].xp = nextId;
                }
                this.advanceToNextTarget();
                break;
            case 23:
                this.setState((byte) 24);
                break;
            case 24:
                if (PlayerCharacter.tileGroups != null)
                    this.setState((byte) 25);
                else
                    this.setState((byte) 28);
                break;
            // After each level, slots from skillCount to 11 whose actions[slot][2] is at most the
            // new level are counted, and each one is announced in state 27 before the next level.
            // Example: skillCount 4, slot 4 at 6 and slot 5 at 9, new level 7: one skill is
            // announced.
            case 26:
                --this.remainingSteps;
                this.pendingCount = 0;
                // count skills that become available at the new level
                for (int slot = this.enemyUnits[this.currentIndex].skillCount; slot < 12; ++slot) {
                    if (this.enemyUnits[this.currentIndex].actions[slot][2] <= this.enemyUnits[this.currentIndex].level) {
                        ++this.pendingCount;
                    }
                }
                if (this.pendingCount > 0)
                    this.setState((byte) 27);
                else if (this.remainingSteps > 0)
                    this.setState((byte) 26);
                else
                    this.advanceToNextTarget();
                break;
            // Each press learns one skill by raising skillCount, then shows the next skill, the
            // next level, or moves on to the next unit.
            case 27:
                --this.pendingCount;
                ++this.enemyUnits[this.currentIndex].skillCount;
                if (this.pendingCount > 0) {
                    this.setState((byte) 27);
                    return;
                }
                if (this.remainingSteps > 0) {
                    this.setState((byte) 26);
                    return;
                }
                this.advanceToNextTarget();
                break;
            case 30:
                this.handleShopKey(key);
                break;
            case 31:
                this.handleQuantityKey(key);
                break;
            // A purchase is refused when either currency is short of its non-zero price times the
            // quantity; price 50 with quantity 3 needs 150 credits. Otherwise the world screen
            // carries out the purchase for the key, and keys -7, -6 and -5 return to the shop
            // list.
            case 32:
                if ((Camera.credits < (pendingItem.price * MainScreen.quantity)
                        && pendingItem.price > 0)
                        || (Camera.bonusCredits < (pendingItem.bonusBuyPrice * MainScreen.quantity) && pendingItem.bonusBuyPrice > 0))
                    this.setState((byte) 33);
                else {
                    BaseCanvas.host.worldScreen.confirmPurchase(key);
                    switch (key) {
                        case -7:
                        case -6:
                        case -5:
                            this.setState((byte) 30);
                    }
                }
                break;
            case 33:
                this.setState((byte) 30);
                this.startGame((byte) 15);
                break;
            default:
        }
    }

    /**
     * Leaves the message state: pendingCommand 3, set when a message came from the command strip
     * such as a failed escape, ends the turn; any other value reopens the state the message came
     * from, such as the skill list or the shop.
     */
    private void confirmCommand() {
        if (this.pendingCommand == 3)
            this.advanceTurn();
        else
            this.setState(this.pendingCommand);
    }

    /**
     * -7 returns to the shop; -6 and -5 pass the key to adjustQuantity and go to confirmation
     * state 32; other keys only change the quantity.
     */
    private void handleQuantityKey(int key) {
        switch (key) {
            case -7:
                this.setState((byte) 30);
                break;
            case -6:
            case -5:
                BaseCanvas.host.worldScreen.adjustQuantity(key);
                this.setState((byte) 32);
                break;
            default:
                BaseCanvas.host.worldScreen.adjustQuantity(key);
        }
    }

    /**
     * Checks whether any enemyUnits member after currentIndex still has needsRefresh set, then
     * moves currentIndex on by one. State 22 skips forward to that member itself; when none is
     * left, the money screen in state 23 follows.
     */
    public void advanceToNextTarget() {
        boolean anyLeft = false;
        for (int i = 1; i + this.currentIndex < this.enemyUnits.length; ++i) {
            if (this.enemyUnits[i + this.currentIndex].needsRefresh) {
                anyLeft = true;
                break;
            }
        }
        ++this.currentIndex;
        if (anyLeft && this.currentIndex < this.enemyUnits.length)
            this.setState((byte) 22);
        else
            this.setState((byte) 23);
    }

    /**
     * Shop list keys: -7 returns to the command strip, -6 and -5 open the quantity picker at 1,
     * and other keys move the cursor.
     */
    private void handleShopKey(int key) {
        switch (key) {
            case -7:
                this.setState((byte) 3);
                break;
            case -6:
            case -5:
                MainScreen.quantity = 1;
                this.labelSprite = painter.fromNumber(MainScreen.quantity);
                this.setState((byte) 31);
                break;
            default:
                BaseCanvas.host.worldScreen.navigateMenu(key);
        }
    }

    /**
     * Confirming an item uses the fixed effect rank[3] and goes to target selection; the item
     * stays in pendingItem, which selectTargets and prepareAttack read. With no item the command
     * strip reopens.
     */
    private void handleItemMenu(int key) {
        switch (key) {
            case -7:
                this.setState((byte) 3);
                break;
            case -6:
            case -5:
                if (pendingItem != null) {
                    this.currentAction = this.rank[3];
                    this.setState((byte) 4);
                } else
                    this.setState((byte) 3);
                break;
            default:
                BaseCanvas.host.worldScreen.navigateMenu(key);
        }
    }

    /**
     * The chosen slot is cursorIndex plus six per page. Too little mana shows a message that
     * returns here; otherwise the skill and its level are set and targeting begins. Mana is paid
     * only when the target is confirmed.
     */
    private void handleSkillMenu(int key) {
        switch (key) {
            case -7:
                this.setState((byte) 3);
                break;
            case -6:
            case -5:
                if (this.currentUnit.mana < itemTypes[this.currentUnit.actions[MainScreen.cursorIndex + GameState.rowPage * 6][0]].mpCost) {
                    this.setState((byte) 15);
                    break;
                }
                this.actionId = this.currentUnit.actions[MainScreen.cursorIndex + GameState.rowPage * 6][0];
                skillLevel = this.currentUnit.actions[MainScreen.cursorIndex + GameState.rowPage * 6][1];
                this.stepIndex = 0;
                short actionIndex = itemTypes[this.actionId].rank[this.stepIndex][0];
                this.currentAction = this.rank[actionIndex];
                this.setState((byte) 4);
                break;
            default:
                MainScreen.heroIndex = (byte) this.currentUnit.mapId;
                BaseCanvas.host.worldScreen.navigateSkills(key);
        }
    }

    /**
     * -7 backs out to the menu that chose the action; -6 and -5 confirm, paying mpCost for skills,
     * and start target resolution in state 7; -2 and -1 move a single-target cursor to the next or
     * previous eligible unit. A cooldown outside 0 to 2 ignores confirm.
     */
    private void handleTargetSelect(int key) {
        if (key == -7) {
            switch (this.currentUnit.cooldown) {
                case 0:
                    this.setState((byte) 3);
                    break;
                case 1:
                    this.setState((byte) 17);
                    break;
                case 2:
                    this.setState((byte) 18);
            }
            this.targetUnit = null;
        } else {
            // Same side rules as selectTargets, recomputed because the cursor keys need the side's
            // array to cycle through.
            boolean targetsAllies;
            boolean targetsAll;
            if (this.currentUnit.cooldown == 2) {
                switch (pendingItem.type) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        targetsAllies = true;
                        break;
                    default:
                        targetsAllies = false;
                }
                if (pendingItem.type == 11)
                    targetsAll = true;
                else
                    targetsAll = false;
            } else {
                targetsAllies = itemTypes[this.actionId].targetSide != 0;
                targetsAll = itemTypes[this.actionId].targetScope == 1;
            }
            Character[] characters = this.unitsForSide(!targetsAllies);
            switch (key) {
                case -6:
                case -5:
                    switch (this.currentUnit.cooldown) {
                        case 0:
                        case 2:
                            break;
                        case 1:
                            this.attacker.mana -= itemTypes[this.actionId].mpCost;
                            break;
                        default:
                            return;
                    }
                    this.hasSavedPos = false;
                    this.setState((byte) 7);
                    break;
                case -2: {
                    if (targetsAll)
                        return;
                    Character character = this.nextAvailable(characters, (Character) this.candidates.elementAt(0));
                    this.candidates.removeAllElements();
                    this.candidates.addElement(character);
                    this.targetUnit = (Character) this.candidates.elementAt(0);
                    if (this.targetUnit instanceof PlayerCharacter)
                        this.currentText = this.targetUnit.name;
                    else
                        this.currentText = overlays[0][this.targetUnit.mapId + 1];
                    break;
                }
                case -1: {
                    if (targetsAll)
                        return;
                    Character character = this.prevAvailable(characters, (Character) this.candidates.elementAt(0));
                    this.candidates.removeAllElements();
                    this.candidates.addElement(character);
                    this.targetUnit = (Character) this.candidates.elementAt(0);
                    if (this.targetUnit instanceof PlayerCharacter)
                        this.currentText = this.targetUnit.name;
                    else
                        this.currentText = overlays[0][this.targetUnit.mapId + 1];
                }
            }
        }
    }

    /**
     * Confirm stores the slot in cooldown and opens the matching command: 0 basic attack through
     * attackKind, 1 skill list, 2 item list, 3 shop, 4 rollEscape (see autoSelect), 5
     * startGame(10). Keys -4/-2 and -3/-1 move the cursor cyclically over six slots; for pathIndex
     * 4 it wraps within slots 2 to 5, so 5 + 1 gives 2 and 2 - 1 gives 5.
     */
    private void handleCommandKey(int key) {
        switch (key) {
            case -6:
            case -5:
                this.currentUnit.cooldown = this.slotIndex;
                switch (this.slotIndex) {
                    case 0:
                        this.actionId = this.currentUnit.attackKind;
                        this.stepIndex = 0;
                        short actionIndex = itemTypes[this.actionId].rank[this.stepIndex][0];
                        this.currentAction = this.rank[actionIndex];
                        skillLevel = 1;
                        this.setState((byte) 4);
                        break;
                    case 1:
                        this.setState((byte) 17);
                        break;
                    case 2:
                        this.slotIndex = 0;
                        this.setState((byte) 18);
                        break;
                    case 3:
                        this.setState((byte) 30);
                        break;
                    case 4:
                        if (BattleScreen.autoSelect) {
                            if (BattleFormulas.rollEscape(this.enemyUnits, this.playerUnits))
                                this.setState((byte) 14);
                            else
                                this.setState((byte) 15);
                        } else
                            this.setState((byte) 15);
                        break;
                    case 5:
                        this.startGame((byte) 10);
                }
                break;
            case -4:
            case -2:
                ++this.slotIndex;
                if (this.currentUnit.pathIndex == 4) {
                    if (this.slotIndex >= 6)
                        this.slotIndex = 2;
                } else
                    this.slotIndex %= 6;
                break;
            case -3:
            case -1:
                --this.slotIndex;
                if (this.currentUnit.pathIndex == 4) {
                    if (this.slotIndex < 2)
                        this.slotIndex = 5;
                } else if (this.slotIndex < 0)
                    this.slotIndex = 5;
                break;
        }
    }

    /**
     * Clears to black, draws the scene for the state, then the bottom panel (sideUnit details, or
     * the bars of enemyUnits), the top strip when targetUnit is set, and the skill or item list
     * for states 17, 18 and 30. State 28 paints the world map instead and returns early.
     */
    public void paint() {
        BaseCanvas.fillBox(0, 0, 0, 208, 208, 0);
        switch (this.menuPage) {
            case 1:
            case 6:
            case 7:
            case 17:
            case 18:
            case 19:
            case 30:
                this.drawBattleField();
                break;
            // Only popup row 0 is drawn, next to the current unit, because damage over time puts
            // its popup there.
            case 2: {
                this.drawFlash();
                for (int i = 0; i < this.activeUnits.size(); ++i) {
                    Character character = (Character) this.activeUnits.elementAt(i);
                    character.stepAccumulator = SpriteBank.instance.draw(character.pixelX, character.pixelY, character.imageIndex, character.spriteIndex, character.dirX, character.stepAccumulator, false, true);
                    if (character == this.currentUnit) {
                        for (int j = 0; j < this.damagePopups[0].size(); ++j) {
                            BattleReward battlereward = (BattleReward) this.damagePopups[0].elementAt(j);
                            if (battlereward.gold < 8)
                                this.drawDamage(battlereward);
                        }
                    }
                }
                drawLines(-1, 172, 210, 38);
                break;
            }
            case 3:
                this.drawBattleField();
                if (this.playerPhase)
                    this.drawCommandStrip();
                break;
            // Target selection: each candidate gets a bobbing cursor, 15 pixels right of a
            // PlayerCharacter or 37 left of other units, mirrored for the latter.
            case 4: {
                this.drawFlash();
                for (int i = 0; i < this.activeUnits.size(); ++i) {
                    Character character = (Character) this.activeUnits.elementAt(i);
                    SpriteBank.instance.draw(character.pixelX, character.pixelY, character.imageIndex, character.spriteIndex, character.dirX, character.stepAccumulator, false, true);
                    if (character.pathIndex != 0)
                        character.turnCount = SpriteBank.instance.draw(character.pixelX, character.pixelY, 397, 397, (character.pathIndex - 1), character.turnCount, character.pixelX > 104, true);
                    if (this.candidates.contains(character))
                        this.drawCursor((character.pixelX + (character instanceof PlayerCharacter ? 15 : -37)), (character.pixelY - 30), !(character instanceof PlayerCharacter));
                }
                drawLines(-1, 172, 210, 38);
                break;
            }
            // Effect layering: centred back layers first; then, per unit in y order, its row's
            // back layers, body, status overlay and row front layers; then centred front layers
            // and every popup row. effectIndex advances past each target row end so that the next
            // row draws the next target's effect.
            case 8:
            case 9: {
                this.drawFlash();
                this.drawCentredBackEffects();
                int effectIndex = 0;
                for (int i = 0; i < this.activeUnits.size(); ++i) {
                    Character character = (Character) this.activeUnits.elementAt(i);
                    this.drawBackEffects(character, effectIndex);
                    character.stepAccumulator = SpriteBank.instance.draw(character.pixelX, character.pixelY, character.imageIndex, character.spriteIndex, character.dirX, character.stepAccumulator, false, true);
                    if (character.pathIndex != 0)
                        character.turnCount = SpriteBank.instance.draw(character.pixelX, character.pixelY, 397, 397, (character.pathIndex - 1), character.turnCount, character.pixelX > 104, true);
                    this.drawFrontEffects(character, effectIndex);
                    if (this.effectActive
                            && (!this.targetBackDone || !this.targetFrontDone)
                            && this.currentAction.targetScope != 2)
                        if (this.targetRowEnds.contains(character))
                            ++effectIndex;
                }
                this.drawCentredFrontEffects();
                for (int i = 0; i < this.damagePopups.length; ++i) {
                    for (int j = 0; j < this.damagePopups[i].size(); ++j) {
                        BattleReward battlereward = (BattleReward) this.damagePopups[i].elementAt(j);
                        if (battlereward.gold < 8)
                            this.drawDamage(battlereward);
                    }
                }
                drawLines(-1, 172, 210, 38);
                break;
            }
            case 14:
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
                this.drawBattleField();
                this.drawList(this.currentText);
                break;
            // Drop summary box with up to five rows: the item name, a level suffix when level > 0,
            // and expShare right-aligned. Rows past drops.length show only the separator line.
            case 25: {
                this.drawBattleField();
                int width = 176;
                int height = 140;
                int left = (screenWidth - width) / 2;
                // The box sits a little below centre: screenHeight 208 gives (68 / 13) * 7 = 35.
                int top = (screenHeight - height) / 13 * 7;
                this.drawFrame(icons[30], left, top, width, height, false);
                painter.drawAnchored(iconSprites[31], (left + width / 2), (top + 10), 5779200, 2);
                drawImageClipped(icons[31], (left + 9), (top + 24), width, 1, 0, 0);
                for (int i = 0; i < 5; ++i) {
                    drawImageClipped(icons[31], (left + 9), (top + 42 + i * 18), width, 1, 0, 0);
                    if (i < BattleScreen.drops.length) {
                        Item drop = BattleScreen.drops[i];
                        painter.drawText(GameData.itemSprites[drop.id], (left + 24), (top + 28) + i * 18, 5779200);
                        if (drop.level > 0) {
                            painter.drawGlyph(10, left + 30 + painter.measureWidth(GameData.itemSprites[drop.id], 0, GameData.itemSprites[drop.id].length), top + 28 + i * 18, 5779200);
                            painter.drawText(painter.fromNumber(drop.level), left + 36 + painter.measureWidth(GameData.itemSprites[drop.id], 0, GameData.itemSprites[drop.id].length), top + 28 + i * 18, 5779200);
                        }
                        drawNumberRight(BattleScreen.drops[i].expShare, left + 140, (top + 29) + i * 18, 0, icons[19]);
                    }
                }
                break;
            }
            case 28:
                BaseCanvas.host.worldScreen.paintWorld();
                return;
            // State 31 is the quantity picker with buy or sell wording; state 32 repeats the
            // quantity for confirmation.
            case 31:
                this.drawBattleField();
                this.drawFrame(icons[30], 0, 86, 208, 35, false);
                painter.drawText(iconSprites[MainScreen.buyMode ? 33 : 35], 32, 98, 5779200);
                painter.drawAnchored(this.labelSprite, 122, 98, 5779200, 2);
                this.drawArrow(3, 104, (byte) 0);
                this.drawArrow(193, 104, (byte) 1);
                this.drawScrollingImage(icons[33], 1, 95, 101, 55);
                break;
            case 32:
                this.drawBattleField();
                this.drawFrame(icons[30], 0, 86, 208, 35, false);
                painter.drawAnchored(this.labelSprite, 104, 98, 5779200, 2);
                this.drawArrow(3, 104, (byte) 0);
                this.drawArrow(193, 104, (byte) 1);
                break;
            case 33:
                this.drawBattleField();
                this.drawList(iconSprites[22]);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 208, 208);
        if (this.sideUnit == null) {
            if (this.enemyUnits != null)
                this.drawUnitBars();
        } else
            this.drawSideInfo();
        if (this.targetUnit != null)
            this.drawTargetInfo();
        if (this.menuPage == 30)
            this.drawItemList(MainScreen.cursorIndex, false, MainScreen.buyMode, false);
        else if (this.menuPage == 18)
            this.drawItemList(MainScreen.cursorIndex, true, false, false);
        else if (this.menuPage == 17)
            this.drawSkillList(MainScreen.cursorIndex, (Camera) this.currentUnit, true);
    }

    /**
     * Called after a unit is drawn. If the unit ends the attacker's row, the caster front layer is
     * drawn at the attacker; if it ends a target row, the target front layer is drawn at
     * targets[targetIndex]. Effects with casterAnchor or targetScope 2 are left to
     * drawCentredFrontEffects.
     */
    private void drawFrontEffects(Character character, int targetIndex) {
        if (this.currentAction == null) {
            return;
        }
        if (this.rowEnds.contains(character)
                && !this.attackerFrontDone
                && this.currentAction.boss
                && this.currentAction.casterAnchor != 2) {
            SpriteBank.instance.draw(this.attacker.pixelX, this.attacker.pixelY, this.currentAction.baseHp, this.currentAction.baseAtk, 1, this.attackerFrontFrame, !this.playerPhase, false);
        }
        if (this.targetRowEnds.contains(character) && this.currentAction.targetScope != 2 && this.effectActive && !this.targetFrontDone) {
            SpriteBank.instance.draw((((Character) this.targets.elementAt(targetIndex)).pixelX), (((Character) this.targets.elementAt(targetIndex)).pixelY), this.currentAction.baseDef, this.currentAction.baseSpeed, 1, this.targetFrontFrame, !this.playerPhase, false);
        }
    }

    /**
     * Counterpart of drawFrontEffects, called before a unit is drawn and keyed on the first unit
     * of each row, so back layers sit under the row.
     */
    private void drawBackEffects(Character character, int targetIndex) {
        if (this.currentAction == null) {
            return;
        }
        if (this.rowStarts.contains(character) && this.currentAction.casterAnchor != 2 && this.currentAction.boss && !this.attackerBackDone) {
            SpriteBank.instance.draw(this.attacker.pixelX, this.attacker.pixelY, this.currentAction.baseHp, this.currentAction.baseAtk, 0, this.attackerBackFrame, !this.playerPhase, false);
        }
        if (this.targetRowStarts.contains(character) && this.currentAction.targetScope != 2 && this.effectActive && !this.targetBackDone) {
            SpriteBank.instance.draw((((Character) this.targets.elementAt(targetIndex)).pixelX), (((Character) this.targets.elementAt(targetIndex)).pixelY), this.currentAction.baseDef, this.currentAction.baseSpeed, 0, this.targetBackFrame, !this.playerPhase, false);
        }
    }

    /**
     * Centred effects play at the middle slot of a three-unit formation. The caster effect is on
     * the right when playerPhase; the target effect is on the right when playerPhase ^ (targetSide
     * == 0) is true. playerPhase with a hostile step gives false, so the left x 13. Both
     * formations share y 139.
     */
    private void drawCentredFrontEffects() {
        if (this.currentAction == null) {
            return;
        }
        if (this.currentAction.boss && !this.attackerFrontDone && this.currentAction.casterAnchor == 2) {
            SpriteBank.instance.draw((this.playerPhase ? BattleScreen.rightAnchors[2][1][0] : BattleScreen.leftAnchors[2][1][0]),
                    BattleScreen.rightAnchors[2][1][1],
                    this.currentAction.baseHp,
                    this.currentAction.baseAtk, 1, this.attackerFrontFrame,
                    !this.playerPhase,
                    false);
        }
        if (this.effectActive
                && !this.targetFrontDone
                && this.currentAction.targetScope == 2)
            SpriteBank.instance.draw((this.playerPhase ^ this.currentAction.targetSide == 0)
                    ? BattleScreen.rightAnchors[2][1][0]
                    : BattleScreen.leftAnchors[2][1][0], BattleScreen.rightAnchors[2][1][1], this.currentAction.baseDef, this.currentAction.baseSpeed, 1, this.targetFrontFrame, !this.playerPhase, false);
    }

    /**
     * Back-layer counterpart, drawn before any unit so that every sprite covers it.
     */
    private void drawCentredBackEffects() {
        if (this.currentAction == null) {
            return;
        }
        if (this.currentAction.boss && !this.attackerBackDone && this.currentAction.casterAnchor == 2) {
            SpriteBank.instance.draw((this.playerPhase ? BattleScreen.rightAnchors[2][1][0] : BattleScreen.leftAnchors[2][1][0]),
                    (this.playerPhase ? BattleScreen.rightAnchors[2][1][1] : BattleScreen.leftAnchors[2][1][1]),
                    this.currentAction.baseHp,
                    this.currentAction.baseAtk, 0, this.attackerBackFrame,
                    !this.playerPhase,
                    false);
        }
        if (this.effectActive && !this.targetBackDone && this.currentAction.targetScope == 2) {
            SpriteBank.instance.draw((this.playerPhase ^ this.currentAction.targetSide == 0)
                            ? BattleScreen.rightAnchors[2][1][0]
                            : BattleScreen.leftAnchors[2][1][0],
                    (this.playerPhase ^ this.currentAction.targetSide == 0)
                            ? BattleScreen.rightAnchors[2][1][1]
                            : BattleScreen.leftAnchors[2][1][1],
                    this.currentAction.baseDef, this.currentAction.baseSpeed, 0, this.targetBackFrame, !this.playerPhase, false);
        }
    }

    /**
     * Draws the backdrop by flashPhase: 0 plain; 1 shifted by randomInt(0, 20) - 10 on each axis;
     * 2 to 4 alternating each frame between flashColors[phase - 2] and the background; 5 and up a
     * three-frame cycle where frameCount % 3 of 0, 1 and 2 give black, white and the background.
     */
    private void drawFlash() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (this.flashPhase == 0)
            graphics.drawImage(this.background, 0, 0, 0);
        else if (this.flashPhase == 1) {
            BaseCanvas.fillBox(0, 0, 0, 208, 208, 0);
            graphics.drawImage(this.background, (GameCanvas.randomInt(0, 20) - 10),
                    (GameCanvas.randomInt(0, 20) - 10), 0);
        } else if (this.flashPhase < 5) {
            if (BaseCanvas.host.frameCount % 2 == 0) {
                BaseCanvas.fillBox(this.flashColors[this.flashPhase - 2], 0, 0, 208, 208, 0);
            } else
                graphics.drawImage(this.background, 0, 0, 0);
        } else if (BaseCanvas.host.frameCount % 3 == 2) {
            graphics.drawImage(this.background, 0, 0, 0);
        } else {
            BaseCanvas.fillBox(this.flashColors[1
                    + BaseCanvas.host.frameCount % 3], 0, 0, 208, 208, 0);
        }
    }

    /**
     * Draws the background, then each unit in y order with its status overlay from sprite 397
     * (animation pathIndex - 1), then the panel lines. The returned frames are stored back into
     * stepAccumulator and turnCount, which is what advances the animations, so they move only
     * while painted.
     */
    private void drawBattleField() {
        this.drawFlash();
        for (int i = 0; i < this.activeUnits.size(); ++i) {
            Character character = (Character) this.activeUnits.elementAt(i);
            character.stepAccumulator = SpriteBank.instance.draw(character.pixelX, character.pixelY, character.imageIndex, character.spriteIndex, character.dirX, character.stepAccumulator, false, true);
            if (character.pathIndex != 0)
                character.turnCount = SpriteBank.instance.draw(character.pixelX, character.pixelY, 397, 397, (character.pathIndex - 1), character.turnCount, character.pixelX > 104, true);
        }
        drawLines(-1, 172, 210, 38);
    }

    /**
     * Digits are drawn from the least significant, right to left, in cells of digitWidth, centred
     * on the popup x and moved 12 pixels toward the screen middle. 123 at x 50 with 14-pixel cells
     * puts 3 at 69, 2 at 55 and 1 at 41. The image is numbers[itemId * 2 + 4], or the next one
     * with 19-pixel cells for a critical.
     */
    private void drawDamage(BattleReward battlereward) {
        int digits = digitCount(battlereward.exp);
        int imageIndex = battlereward.itemId * 2 + 4;
        int digitWidth = 14;
        int digitHeight = 15;
        int divisor = 1;
        if (battlereward.exp > 0) {
            if (battlereward.hasItem) {
                ++imageIndex;
                digitWidth = 19;
                digitHeight = 19;
            }
            for (int i = 0; i < digits; ++i) {
                int digit = battlereward.exp / divisor % 10;
                divisor *= 10;
                BaseCanvas.drawImageClipped(numbers[imageIndex], (((battlereward.attack + digits * digitWidth / 2 - i * digitWidth) - digitWidth) + (battlereward.attack < 104 ? 12 : -12)), battlereward.defense - this.popupOffsets[battlereward.gold], digitWidth,
                        digitHeight, (digit * digitWidth), 0);
            }
        } else {
            graphics.drawImage(numbers[3], (battlereward.attack + (battlereward.attack < 104 ? 12 : -12)), (battlereward.defense - this.popupOffsets[battlereward.gold]), 17);
        }
    }

    /**
     * Linear search by identity; returns -1 when the unit is not in the array.
     */
    private int indexOf(Character[] characters, Character character) {
        int found = -1;
        for (int i = 0; i < characters.length; ++i) {
            if (characters[i] == character) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * Walks forward cyclically from the unit after character and returns the first with
     * needsRefresh set, or any unit for item type 13; returns character itself if none qualifies.
     * Three units, current at index 2, unit 0 down: checks 0, then returns 1.
     */
    private Character nextAvailable(Character[] characters, Character character) {
        int index = this.indexOf(characters, character);
        for (int i = ((index + 1) % characters.length); i != index; ++i, i %= characters.length) {
            if (characters[i].needsRefresh || this.attacker.cooldown == 2 && pendingItem.type == 13)
                return characters[i];
        }
        return character;
    }

    /**
     * Backward counterpart: starts at index - 1, wraps below 0 to the last element, and stops when
     * it comes back to character.
     */
    private Character prevAvailable(Character[] characters, Character character) {
        int index = this.indexOf(characters, character);
        int i = index - 1;
        while (true) {
            if (i < 0)
                i = characters.length - 1;
            if (i == index)
                return character;
            if (characters[i].needsRefresh || this.attacker.cooldown == 2 && pendingItem.type == 13)
                return characters[i];
            --i;
        }
    }

    /**
     * Mode 0 stays home. Mode 1 approaches a single target by standing 30 pixels in front of it (a
     * target at x 36 while playerPhase and hostile gives 66), remembering the spot for hostile
     * steps. For a group it uses the remembered spot, or 30 pixels in from the targeted side's
     * centre slot. Modes 2 and 3 go to x 104, at y 139 or at the first target's y.
     */
    private void setMoveTarget(int mode) {
        switch (mode) {
            case 0:
                this.moveTargetX = this.attacker.homeX;
                this.moveTargetY = this.attacker.homeY;
                break;
            case 1:
                if (this.currentAction.targetScope == 0) {
                    if (this.playerPhase ^ this.currentAction.targetSide == 0)
                        this.moveTargetX = ((Character) this.targets.elementAt(0)).pixelX - 30;
                    else
                        this.moveTargetX = ((Character) this.targets.elementAt(0)).pixelX + 30;
                    this.moveTargetY = ((Character) this.targets.elementAt(0)).pixelY;
                    if (this.currentAction.targetSide == 0) {
                        this.hasSavedPos = true;
                        this.savedX = this.moveTargetX;
                        this.savedY = this.moveTargetY;
                    }
                } else if (this.hasSavedPos) {
                    this.moveTargetX = this.savedX;
                    this.moveTargetY = this.savedY;
                } else {
                    if (this.playerPhase ^ this.currentAction.targetSide == 0)
                        this.moveTargetX = BattleScreen.rightAnchors[2][1][0] - 30;
                    else
                        this.moveTargetX = BattleScreen.leftAnchors[2][1][0] + 30;
                    this.moveTargetY = BattleScreen.leftAnchors[2][1][1];
                }
                break;
            case 2:
                this.moveTargetX = 104;
                this.moveTargetY = BattleScreen.leftAnchors[0][0][1];
                break;
            case 3:
                this.moveTargetX = 104;
                this.moveTargetY = ((Character) this.targets.elementAt(0)).pixelY;
                break;
        }
        // Within state 8, a later step of the same action, the attacker is placed at once;
        // otherwise it walks in state 6 unless it is already there.
        if (this.menuPage == 8) {
            Character.setPosition(this.moveTargetX, this.moveTargetY, this.attacker);
            this.sortActiveUnits();
            this.setState((byte) 8);
        } else if (this.moveTargetX == this.attacker.pixelX && this.moveTargetY == this.attacker.pixelY) {
            this.setState((byte) 8);
        } else
            this.setState((byte) 6);
    }

    /**
     * Finds the first run of consecutive activeUnits sharing the attacker's pixelY and records its
     * first and last unit. Because activeUnits is sorted by y, that run is the attacker's whole
     * row.
     */
    public void linkUnitsRow() {
        Character first = null;
        Character last = null;
        this.rowStarts.removeAllElements();
        this.rowEnds.removeAllElements();
        boolean inRow = false;
        for (int i = 0; i < this.activeUnits.size(); ++i) {
            Character character = (Character) this.activeUnits.elementAt(i);
            if (!inRow) {
                if (character.pixelY == this.attacker.pixelY) {
                    last = character;
                    first = character;
                    inRow = true;
                }
            } else {
                if (character.pixelY != this.attacker.pixelY) {
                    this.rowStarts.addElement(first);
                    this.rowEnds.addElement(last);
                    return;
                }
                last = character;
            }
        }
        if (inRow) {
            this.rowStarts.addElement(first);
            this.rowEnds.addElement(last);
        }
    }

    /**
     * For each target in turn, records the first and last unit of the run of activeUnits at that
     * target's pixelY. Targets sharing a row add that row twice, and paint matches rows to targets
     * by counting row ends in draw order.
     */
    public void linkTargetRows() {
        Character first = null;
        Character last = null;
        this.targetRowStarts.removeAllElements();
        this.targetRowEnds.removeAllElements();
        boolean inRow = false;
        for (int i = 0; i < this.targets.size(); ++i) {
            inRow = false;
            for (int j = 0; j < this.activeUnits.size(); ++j) {
                Character character = (Character) this.activeUnits.elementAt(j);
                if (!inRow) {
                    if (character.pixelY == ((Character) this.targets.elementAt(i)).pixelY) {
                        last = character;
                        first = character;
                        inRow = true;
                    }
                } else if (character.pixelY != ((Character) this.targets.elementAt(i)).pixelY) {
                    this.targetRowStarts.addElement(first);
                    this.targetRowEnds.addElement(last);
                    inRow = false;
                } else
                    last = character;
            }
            if (inRow) {
                this.targetRowStarts.addElement(first);
                this.targetRowEnds.addElement(last);
            }
        }
    }

    /**
     * Lower panel for one unit: portrait and name strips cut by mapId (rows of 31 and 13 pixels),
     * the level, and two bars with numbers for channels 0 and 1, plus drawHpIcon.
     */
    public void drawSideInfo() {
        drawImageClipped(icons[1], 0, 177, 56, 31, 0, this.sideUnit.mapId * 31);
        drawImageClipped(numbers[0], 2, 195, 30, 13, 0, this.sideUnit.mapId * 13);
        drawImageClipped(icons[29], 2, 182, 23, 12, 0, 0);
        drawImageClipped(icons[4], 43, 180, 25, 13, 0, 0);
        drawImageClipped(icons[4], 43, 195, 25, 13, 0, 13);
        drawNumberRight(this.sideUnit.level, 27, 184, 0, icons[19]);
        this.drawBar(69, 183, this.sideUnit, 0);
        this.drawBarNumber(104, 178, this.sideUnit, 0);
        this.drawBar(69, 198, this.sideUnit, 1);
        this.drawBarNumber(104, 193, this.sideUnit, 1);
        this.drawHpIcon(182, 173, this.sideUnit);
    }

    /**
     * A 56 by 5 gauge: a dark box, then a 3-pixel bar value * 54 / max wide, so 30 of 120 gives 13
     * pixels. max must be non-zero.
     */
    public void drawGauge(int x, int y, int value, int max, int color) {
        graphics.setClip(x, y, 56, 5);
        graphics.setColor(4466176);
        graphics.fillRect(x, y, 56, 5);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, value * 54 / max, 3);
    }

    /**
     * Spreads one 56-pixel column per enemyUnits member, with equal gaps across 208 pixels: gap =
     * (208 - 56n) / (n + 1), so n = 3 gives 10 and columns at 10, 76 and 142. Each column has a
     * name strip, a stamina gauge and a mana gauge.
     */
    public void drawUnitBars() {
        int gap = (208 - 56 * this.enemyUnits.length) / (this.enemyUnits.length + 1);
        for (int i = 0; i < this.enemyUnits.length; ++i) {
            drawImageClipped(numbers[0], gap + (56 + gap) * i, 181, 30, 13, 0, this.enemyUnits[i].mapId * 13);
            this.drawGauge(gap + (56 + gap) * i, (194), this.enemyUnits[i].stamina, this.enemyUnits[i].maxStamina, 16589568);
            this.drawGauge(gap + (56 + gap) * i, (201), this.enemyUnits[i].mana, this.enemyUnits[i].maxMana, 55739);
        }
    }

    /**
     * Top strip for targetUnit: level, status icon, currentText as its name, and a stamina gauge;
     * callers set currentText together with targetUnit.
     */
    public void drawTargetInfo() {
        drawImageClipped(icons[29], 3, 1, 23, 12, 0, 0);
        drawNumberRight(this.targetUnit.level, 28, 4, 0, icons[19]);
        this.drawStatusIcon(44, -5, this.targetUnit);
        painter.drawText(this.currentText, 60, 2, 5779200);
        this.drawGauge(111, 5, this.targetUnit.stamina, this.targetUnit.maxStamina, 16589568);
    }

    /**
     * Draws six command icons shifted 40 pixels left: the selected one from source row 18 at y
     * 143, the others from row 0 at y 155, with the animated cursor sprite 398 above. The
     * translate is undone at the end so that later drawing is not shifted.
     */
    private void drawCommandStrip() {
        graphics.translate(-40, 0);
        this.animTick = SpriteBank.instance.draw((94 + 22 * this.slotIndex), 144, 398, 398, 0, this.animTick, false, true);
        for (int i = 0; i < 6; ++i) {
            if (i == this.slotIndex)
                drawImageClipped(numbers[1],
                        (90 + 22 * i), 143, 17, 18, 17 * i, 18);
            else
                drawImageClipped(numbers[1],
                        (90 + 22 * i), 155, 17, 18, 17 * i, 0);
        }
        graphics.translate(40, 0);
    }

    /**
     * Fills popupOffsets and sets the inherited level field to 2; the unit arrays must be assigned
     * before enter().
     */
    public BattleScreen() {
        this.playerSideId = 0;
        this.enemySideId = 1;
        this.popupOffsets = new int[]{56, 62, 68, 78, 88, 88, 96, 96};
        this.background = null;
        this.level = 2;
    }

    /**
     * The cursor moves 3 pixels left during every second block of 4 frames; mirrored cursors use
     * drawRegion with transform 2, the MIDP Sprite.TRANS_MIRROR value.
     */
    private void drawCursor(int x, int y, boolean mirrored) {
        int bob;
        if (BaseCanvas.host.frameCount % 8 < 4)
            bob = 0;
        else
            bob = 1;
        if (!mirrored) {
            graphics.setClip(x - 3 * bob,
                    y, 28, 28);
            graphics.drawImage(numbers[2],
                    x - 3 * bob,
                    y, 0);
        } else {
            graphics.setClip(x - 3 * bob,
                    y, 28, 28);
            graphics.drawRegion(numbers[2], 0, 0, 28, 28, 2,
                    x - 3 * bob, y, 0);
        }
    }

    /**
     * Forces skill action 53 for currentUnit: marks it as a skill (cooldown 1), loads its first
     * step, picks targets and confirms as if -6 were pressed, which also pays its mpCost.
     */
    public void forceSkill() {
        this.currentUnit.cooldown = 1;
        this.actionId = 53;
        this.stepIndex = 0;
        short actionIndex = itemTypes[this.actionId].rank[this.stepIndex][0];
        this.currentAction = this.rank[actionIndex];
        this.selectTargets();
        this.handleTargetSelect(-6);
    }

    /**
     * Restores every Camera unit in turnOrder: needsRefresh set, 10% of max stamina (95 gives 9),
     * full mana and idle animation; the one with mapId 0 becomes currentUnit. enemyCount is reset
     * to the full side size, then action 54 is started and confirmed as in forceSkill.
     */
    public void reviveParty() {
        this.actionId = 54;
        this.stepIndex = 0;
        short actionIndex = itemTypes[this.actionId].rank[this.stepIndex][0];
        this.currentAction = this.rank[actionIndex];
        for (int i = 0; i < this.turnOrder.size(); ++i) {
            Character character = (Character) this.turnOrder.elementAt(i);
            if (character instanceof Camera) {
                character.needsRefresh = true;
                character.stamina = character.maxStamina * 10 / 100;
                character.mana = character.maxMana;
                Character.setAnimState((byte) 0, character);
                if (character.mapId == 0)
                    this.currentUnit = character;
            }
        }
        this.enemyCount = this.enemyUnits.length;
        this.currentUnit.cooldown = 1;
        this.selectTargets();
        this.handleTargetSelect(-6);
    }
}
