/*
 * Plays battles through Phone and checks their outcomes, and calls BattleFormulas directly on
 * hand-built units. toBattle and toCommands carry a started Phone from New Game to the first hero
 * command strip. The formula tests replace GameCanvas's static random source with fixRandom so
 * that each roll is known. The poison test writes the battle's turn fields by hand and then calls
 * updateUnit. toBattle begins with newGame, so it needs a Phone that is still on the start
 * screens.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.Test;

public class BattleTest {
    // from New Game through the door to the second map, then onto its battle box
    static Object toBattle(Phone phone) throws Exception {
        // newGame leaves the hero on the first map. Holding RIGHT for 8 frames, where walk uses 4
        // frames per tile, carries the hero through the door. until then allows up to 200 frames
        // for the second map to appear at page 0.
        phone.newGame();
        phone.walk(Phone.UP, 3);
        phone.hold(Phone.RIGHT, 8);
        phone.until("MainScreen", 0, 200);
        phone.walk(Phone.RIGHT, 7);
        return toCommands(phone);
    }

    // runs frames until a hero's turn shows the command strip
    static Object toCommands(Phone phone) throws Exception {
        // All three conditions must hold in the same frame. After 2000 frames the loop throws
        // instead of hanging.
        for (int k = 0; k < 2000; k++) {
            if (phone.screen().equals("BattleScreen") && phone.menuPage() == 3 && ((Boolean) Phone.get(phone.current(), "playerPhase")).booleanValue()) {
                return phone.current();
            }
            phone.frames(1);
        }
        throw new AssertionError("no hero's turn");
    }

    // on the command strip the attack command, else fire: the chosen target, or the next message
    static void attack(Phone phone, Object battle) throws Exception {
        // Only on the command strip (page 3) does slot 0 pick the attack. On any other page the
        // FIRE press only confirms a target or moves past a message.
        if (phone.menuPage() == 3) {
            Phone.set(battle, "slotIndex", new Integer(0));
        }
        phone.press(Phone.FIRE);
    }

    @Test
    public void attacksWinTheBattleGiveExpGoldAndPointsAndGoBackToTheMap() throws Exception {
        Phone phone = Phone.start();
        Object battle = toBattle(phone);
        // This battle starts with two entries in playerUnits. The poison test below treats the
        // first of them as a monster.
        assertEquals(2, ((Object[]) Phone.get(battle, "playerUnits")).length);
        Object hero = phone.hero();
        // one point short of level 2; each level up to 4 teaches one more skill
        Phone.set(hero, "xp", new Integer(499));
        int gold = phone.number("Hero", "credits"), points = phone.number("Hero", "money");
        // Each attack costs two frames through press. The loop stops early once the map is back.
        for (int k = 0; k < 3000 && !phone.screen().equals("MainScreen"); k++) {
            attack(phone, battle);
        }
        phone.until("MainScreen", 0, 200);
        assertTrue(Phone.number(hero, "level") >= 2);
        // Per the comment above, level 2 means 3 skills.
        assertEquals(Phone.number(hero, "level") + 1, Phone.number(hero, "skillCount"));
        assertTrue(phone.number("Hero", "credits") > gold);
        assertTrue(phone.number("Hero", "money") > points);
        assertTrue(Phone.number(hero, "stamina") > 0);
        // The hero is back on the second map (stageId 1), on tile column 8, row 7. Mission 7's
        // state reads 1 after the win.
        assertEquals(1, phone.number(phone.stat("MainScreen", "stage"), "stageId"));
        assertArrayEquals(new int[] { 8, 7 }, phone.tile());
        assertEquals(1, WorldTest.missionState(phone, 7));
        // a new game starts afresh
        newGameFromThePauseMenu(phone);
        // New Game resets the party to one member, sets credits, bonus credits and points to zero,
        // restores the starting inventory of 3 entries with 6 of item 55, and returns the hero to
        // level 1.
        assertEquals(1, phone.number("BaseCanvas", "partyCount"));
        assertEquals(0, phone.number("Hero", "credits"));
        assertEquals(0, phone.number("Hero", "bonusCredits"));
        assertEquals(0, phone.number("Hero", "money"));
        assertEquals(3, ((Vector) phone.stat("BaseCanvas", "inventory")).size());
        assertEquals(6, PartyShopTest.count(phone, 55));
        assertEquals(1, Phone.number(phone.hero(), "level"));
    }

    // from the map: the pause menu's title entry, then New Game
    static void newGameFromThePauseMenu(Phone phone) throws Exception {
        phone.pauseToTitle();
        // The first title entry is New Game, since chooseTitleItem counts its steps from it.
        phone.press(Phone.FIRE);
        phone.until("MainScreen", 0, 200);
    }

    @Test
    public void aLostBattleOffersTheRevivePurchaseThenGoesToTheTitle() throws Exception {
        Phone phone = Phone.start();
        Object battle = toBattle(phone);
        Object hero = phone.hero();
        // With 1 stamina and no attack, the hero cannot win. The loop attacks until the purchase
        // screens come up, with at most 3000 presses.
        Phone.set(hero, "stamina", new Integer(1));
        Phone.set(hero, "attack", new Integer(0));
        for (int k = 0; k < 3000 && !phone.purchaseShown(); k++) {
            attack(phone, battle);
        }
        // The offer after a lost battle sets saveSlot to 9. The map shop's offer sets 1 and the
        // battle shop's offer sets 15.
        assertEquals(9, phone.number("BaseCanvas", "saveSlot"));
        // declined
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(phone.purchaseShown());
        assertEquals(0, Phone.number(hero, "stamina"));
        phone.press(Phone.FIRE);
        phone.until("MenuScreen", 1, 200);
    }

    // randomInt(lo, hi) gives lo + value while the game's random source answers value
    static void fixRandom(Phone phone, final int value) throws Exception {
        // The anonymous Random answers every nextInt() with the same value, so each roll in the
        // formulas is fixed for the rest of the test.
        phone.setStat("GameCanvas", "random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    Object unit(Phone phone, int attack, int defense, int element) throws Exception {
        // Built with the no-arg constructor through the MIDlet's class loader. The element is
        // written into the weaponIcon byte field.
        Object unit = phone.type("PlayerCharacter").newInstance();
        Phone.set(unit, "attack", new Integer(attack));
        Phone.set(unit, "defense", new Integer(defense));
        Phone.set(unit, "weaponIcon", new Byte((byte) element));
        return unit;
    }

    @Test
    public void damageFollowsTheTypeMatrixDoublesOnCriticalAndIsAtLeastOne() throws Exception {
        Phone phone = Phone.start();
        Class formulas = phone.type("BattleFormulas");
        fixRandom(phone, 10);
        Object target = unit(phone, 0, 10, 0);
        // The random source is fixed at 10, and attack 110 meets defense 10 against element 0.
        // Element 4 gives 100, element 2 gives 150 (1.5 times), element 3 gives 60 (0.6 times),
        // and a critical with element 4 doubles 100 to 200. Attack 5 would fall below zero, but
        // the damage is held at 1.
        assertEquals(100, Phone.call(formulas, "calcDamage", unit(phone, 110, 0, 4), target, Boolean.FALSE));
        assertEquals(150, Phone.call(formulas, "calcDamage", unit(phone, 110, 0, 2), target, Boolean.FALSE));
        assertEquals(60, Phone.call(formulas, "calcDamage", unit(phone, 110, 0, 3), target, Boolean.FALSE));
        assertEquals(200, Phone.call(formulas, "calcDamage", unit(phone, 110, 0, 4), target, Boolean.TRUE));
        assertEquals(1, Phone.call(formulas, "calcDamage", unit(phone, 5, 0, 4), target, Boolean.FALSE));
        // a raised attack (status 1) counts
        Object raised = unit(phone, 110, 0, 4);
        // Setting targetX to 50 raises this attacker's damage against the same target from 100 to
        // 155.
        Phone.set(raised, "targetX", new Integer(50));
        assertEquals(155, Phone.call(formulas, "calcDamage", raised, target, Boolean.FALSE));
    }

    @Test
    public void criticalsFollowLuckAndMissesFollowAgility() throws Exception {
        Phone phone = Phone.start();
        Class formulas = phone.type("BattleFormulas");
        Object attacker = unit(phone, 0, 0, 4), target = unit(phone, 0, 0, 4);
        // With luck 20, a roll of 20 is a critical and a roll of 21 is not, so criticals come on
        // rolls up to the luck value.
        Phone.set(attacker, "luck", new Integer(20));
        fixRandom(phone, 20);
        assertEquals(Boolean.TRUE, Phone.call(formulas, "rollCritical", attacker));
        fixRandom(phone, 21);
        assertEquals(Boolean.FALSE, Phone.call(formulas, "rollCritical", attacker));
        // equal agility never misses; none against some misses above 30
        Phone.set(attacker, "agility", new Integer(10));
        Phone.set(target, "agility", new Integer(10));
        fixRandom(phone, 99);
        assertEquals(Boolean.FALSE, Phone.call(formulas, "rollMiss", attacker, target));
        Phone.set(attacker, "agility", new Integer(0));
        fixRandom(phone, 30);
        assertEquals(Boolean.FALSE, Phone.call(formulas, "rollMiss", attacker, target));
        fixRandom(phone, 31);
        assertEquals(Boolean.TRUE, Phone.call(formulas, "rollMiss", attacker, target));
    }

    @Test
    public void levelUpsCost500ThenHundredMorePerLevel() throws Exception {
        Phone phone = Phone.start();
        Class formulas = phone.type("BattleFormulas");
        Object hero = unit(phone, 0, 0, 4);
        // level is a Byte field. A Number of another type would make the reflective set fail.
        Phone.set(hero, "level", new Byte((byte) 1));
        Phone.set(hero, "xp", new Integer(499));
        assertEquals(0, Phone.call(formulas, "calcLevelUps", hero));
        // 1250 xp gives two level-ups with 50 left over, so the first two thresholds add up to
        // 1200.
        Phone.set(hero, "xp", new Integer(1250));
        assertEquals(2, Phone.call(formulas, "calcLevelUps", hero));
        assertEquals(50, Phone.number(hero, "xp"));
    }

    @Test
    public void escapeSucceedsOneTimeInFiveAtEqualLevelsMoreWhenStronger() throws Exception {
        Phone phone = Phone.start();
        Class formulas = phone.type("BattleFormulas");
        Object hero = unit(phone, 0, 0, 4), monster = unit(phone, 0, 0, 4);
        Phone.set(hero, "level", new Byte((byte) 5));
        Phone.set(monster, "level", new Byte((byte) 5));
        // The arrays are built from the game's own Character class, loaded through Phone.type, so
        // their type matches rollEscape's parameters for the reflective call.
        Object heroes = java.lang.reflect.Array.newInstance(phone.type("Character"), 1);
        Object monsters = java.lang.reflect.Array.newInstance(phone.type("Character"), 1);
        java.lang.reflect.Array.set(heroes, 0, hero);
        java.lang.reflect.Array.set(monsters, 0, monster);
        // At equal levels 5 and 5, a roll of 19 escapes and a roll of 20 does not. At level 10
        // against 5, the same 20 escapes.
        fixRandom(phone, 19);
        assertEquals(Boolean.TRUE, Phone.call(formulas, "rollEscape", heroes, monsters));
        fixRandom(phone, 20);
        assertEquals(Boolean.FALSE, Phone.call(formulas, "rollEscape", heroes, monsters));
        Phone.set(hero, "level", new Byte((byte) 10));
        assertEquals(Boolean.TRUE, Phone.call(formulas, "rollEscape", heroes, monsters));
    }

    @Test
    public void poisonHurtsEachTurnUntilItWearsOffAndStunSkipsTheTurn() throws Exception {
        Phone phone = Phone.start();
        Object battle = toBattle(phone);
        Object hero = phone.hero();
        int stamina = Phone.number(hero, "stamina");
        // The hero becomes the acting unit with pathIndex 3, pathLength 1 and waitTicks 7, which
        // the test title calls poison. updateUnit takes 7 stamina and moves to page 2.
        Phone.set(battle, "currentUnit", hero);
        Phone.set(hero, "pathIndex", new Integer(3));
        Phone.set(hero, "pathLength", new Integer(1));
        Phone.set(hero, "waitTicks", new Integer(7));
        Phone.call(battle, "updateUnit");
        assertEquals(2, phone.menuPage());
        assertEquals(stamina - 7, Phone.number(hero, "stamina"));
        // On the next turn pathIndex is back to 0 and the command strip shows without further
        // loss, so the poison lasted one turn.
        Phone.call(battle, "updateUnit");
        assertEquals(0, Phone.number(hero, "pathIndex"));
        assertEquals(3, phone.menuPage());
        assertEquals(stamina - 7, Phone.number(hero, "stamina"));
        // pathIndex 5 with pathLength 2 passes the turn to another unit without showing the
        // command strip.
        Phone.set(hero, "pathIndex", new Integer(5));
        Phone.set(hero, "pathLength", new Integer(2));
        Phone.call(battle, "updateUnit");
        assertNotSame(hero, Phone.get(battle, "currentUnit"));
        // a monster in the middle of the turn order falls to poison on its own turn: the unit after it acts next
        Vector order = (Vector) Phone.get(battle, "turnOrder");
        Object monster = ((Object[]) Phone.get(battle, "playerUnits"))[0];
        order.removeElement(monster);
        order.insertElementAt(monster, 1);
        Object next = order.elementAt(2);
        Phone.set(battle, "currentUnit", monster);
        Phone.set(battle, "currentIndex", new Integer(1));
        Phone.set(monster, "pathIndex", new Integer(3));
        Phone.set(monster, "pathLength", new Integer(1));
        Phone.set(monster, "waitTicks", new Integer(Phone.number(monster, "stamina")));
        Phone.call(battle, "updateUnit");
        // Frames run until the battle moves on, at most 500 frames. After the removal, next has
        // shifted to index 1, yet it must still be the unit that acts.
        for (int k = 0; k < 500 && Phone.get(battle, "currentUnit") == monster; k++) {
            phone.frames(1);
        }
        assertFalse(order.contains(monster));
        assertSame(next, Phone.get(battle, "currentUnit"));
    }
}
