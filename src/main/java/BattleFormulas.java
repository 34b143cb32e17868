/**
 * Battle arithmetic used to resolve combat. It covers hit, critical and escape rolls from
 * GameCanvas.randomInt, physical and magic damage, healing, shared experience and level-up costs.
 * Stats are scaled by percentage bonuses held in targetX/targetY, and damage is multiplied by an
 * element matrix keyed on weaponIcon.
 */
public class BattleFormulas {
    /**
     * Rows are indexed by the defender's weaponIcon and columns by the attacker's, in tenths: 10
     * is neutral, 15 is x1.5 and 6 is x0.6. The /1000 in the damage formulas removes this factor
     * of ten together with the 90..110 percent variance.
     */
    private static byte[][] typeMatrix = new byte[][]  {
        {10, 10, 15, 6, 10},
        {10, 10, 6, 15, 10},
        {6, 15, 10, 10, 10},
        {15, 6, 10, 10, 10},
        {10, 10, 10, 10, 10}
    };

    public static boolean rollCritical(Character unit) {
        // A 0..99 roll at or below luck is a critical, so luck 0 still gives 1 in 100 and luck 99
        // always crits.
        return GameCanvas.randomInt(0, 99) <= unit.luck;
    }

    public static boolean rollMiss(Character unit, Character enemy) {
        // Equal agility gives 140/2 + 30 = 100, so no roll exceeds it and the attack never misses.
        // Agility 10 against 30 gives 1400/40 + 30 = 65, so rolls 66..99 miss (34%).
        int chance = unit.agility * 140 / (unit.agility + enemy.agility) + 30;
        return GameCanvas.randomInt(0, 99) > chance;
    }

    public static int getAttack(Character unit) {
        // targetX acts as a percentage bonus on attack and magic, e.g. attack 50 with targetX 20
        // gives 60; targetY does the same for the defence stats.
        return unit.attack * (100 + unit.targetX) / 100;
    }

    public static int getMagicAttack(Character unit) {
        return unit.magic * (100 + unit.targetX) / 100;
    }

    public static int getDefense(Character unit) {
        return unit.defense * (100 + unit.targetY) / 100;
    }

    public static int getMagicDefense(Character unit) {
        return unit.resistance * (100 + unit.targetY) / 100;
    }

    public static int calcDamage(Character attacker, Character defender, boolean critical) {
        // Example: attack 50, defence 30, matrix 15, variance roll 10 (100%), no crit gives
        // 20*15*100/1000 = 30. Negative or tiny results are raised to 1.
        return Math.max(1,
                (getAttack(attacker) - getDefense(defender)) *
                typeMatrix[defender.weaponIcon][attacker.weaponIcon] *
                (90 + GameCanvas.randomInt(0, 20)) * (critical ? 2 : 1) / 1000);
    }

    public static int calcMagicDamage(Character attacker, Character defender,
            int hits, int basePower, boolean critical) {
        return Math.max(1,
                (basePower + basePower * (hits - 1) * 3 / 10 + getMagicAttack(attacker) -
                getMagicDefense(defender)) * typeMatrix[defender.weaponIcon][attacker.weaponIcon] *
                (90 + GameCanvas.randomInt(0, 20)) * (critical ? 2 : 1) / 1000);
    }

    public static int calcHealAmount(Character unit, int hits, int basePower) {
        // Unlike damage, healing has no lower bound of 1 and ignores the target's stats. Six times
        // magic attack is scaled by the 90..110 percent variance.
        return basePower + basePower * (hits - 1) * 3 / 10 +
               6 * getMagicAttack(unit) * (90 + GameCanvas.randomInt(0, 20)) / 100;
    }

    public static int calcSharedExp(Character[] party, Character[] others) {
        int maxLevel = 0;
        for (int index = 0; index < others.length; index++) {
            maxLevel = Math.max(maxLevel, others[index].level);
        }
        int total = 0;
        for (int index = 0; index < party.length; index++) {
            // Each party entry must be a PlayerCharacter; its lastX is the base amount. Each level
            // above the strongest opponent adds 10%, e.g. lastX 100 at level 5 against max level 7
            // gives 80.
            total += ((PlayerCharacter)party[index]).lastX *
                     (100 + 10 * (party[index].level - maxLevel)) / 100;
        }
        return Math.max(total, 1);
    }

    /**
     * Spends xp on levels and returns how many were gained, leaving the level field for the
     * caller. Example: level 2 with 1500 xp pays 700 and then 800, stops at level 4 with 0 xp
     * (cost 900), and returns 2.
     */
    public static int calcLevelUps(Character unit) {
        int level = unit.level;
        while (true) {
            int cost;
            if (level == 1) {
                cost = 500;
            } else {
                cost = 500 + 100 * level;
            }
            if (unit.xp < cost) {
                return level - unit.level;
            }
            level++;
            unit.xp -= cost;
        }
    }

    public static boolean rollEscape(Character[] party, Character[] others) {
        int roll = GameCanvas.randomInt(1, 100);
        int maxParty = 0;
        int maxOther = 0;
        for (int index = 0; index < party.length; index++) {
            if (party[index].needsRefresh) {
                maxParty = Math.max(maxParty, party[index].level);
            }
        }
        for (int index = 0; index < others.length; index++) {
            if (others[index].needsRefresh) {
                maxOther = Math.max(maxOther, others[index].level);
            }
        }
        // Only units flagged needsRefresh count. A 20% base gains 2 points per level of lead, e.g.
        // 12 against 10 succeeds on rolls 1..24.
        return roll <= 2 * (maxParty - maxOther) + 20;
    }

    public static int calcPoisonDamage(MapHeader map, Character unit) {
        return map.statusValue + unit.maxStamina / 50;
    }
}
