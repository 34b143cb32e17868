public class BattleFormulas {
    private static byte[][] typeMatrix = new byte[][]  {
        {10, 10, 15, 6, 10},
        {10, 10, 6, 15, 10},
        {6, 15, 10, 10, 10},
        {15, 6, 10, 10, 10},
        {10, 10, 10, 10, 10}
    };

    public static boolean rollDodge(Character unit) {
        return GameCanvas.randomInt(0, 99) <= unit.autoAttackBonus;
    }

    public static boolean rollRetreat(Character unit, Character enemy) {
        int chance = unit.attackBonus * 140 / (unit.attackBonus + enemy.attackBonus) + 30;
        return GameCanvas.randomInt(0, 99) > chance;
    }

    public static int getAttack(Character unit) {
        return unit.healBonus * (100 + unit.propertyPoint) / 100;
    }

    public static int getMagicAttack(Character unit) {
        return unit.maxPropertyPoint * (100 + unit.propertyPoint) / 100;
    }

    public static int getDefense(Character unit) {
        return unit.autoAttackTurns * (100 + unit.gender) / 100;
    }

    public static int getMagicDefense(Character unit) {
        return unit.healTurns * (100 + unit.gender) / 100;
    }

    public static int calcDamage(Character attacker, Character defender, boolean critical) {
        return Math.max(1,
                (getAttack(attacker) - getDefense(defender)) *
                typeMatrix[defender.faction][attacker.faction] *
                (90 + GameCanvas.randomInt(0, 20)) * (critical ? 2 : 1) / 1000);
    }

    public static int calcMagicDamage(Character attacker, Character defender,
            int hits, int basePower, boolean critical) {
        return Math.max(1,
                (basePower + basePower * (hits - 1) * 3 / 10 + getMagicAttack(attacker) -
                getMagicDefense(defender)) * typeMatrix[defender.faction][attacker.faction] *
                (90 + GameCanvas.randomInt(0, 20)) * (critical ? 2 : 1) / 1000);
    }

    public static int calcHealAmount(Character unit, int hits, int basePower) {
        return basePower + basePower * (hits - 1) * 3 / 10 +
               6 * getMagicAttack(unit) * (90 + GameCanvas.randomInt(0, 20)) / 100;
    }

    public static int calcPartyLevel(Character[] party, Character[] others) {
        int maxLevel = 0;
        for (int index = 0; index < others.length; index++) {
            maxLevel = Math.max(maxLevel, others[index].animSet);
        }
        int total = 0;
        for (int index = 0; index < party.length; index++) {
            total += ((PlayerCharacter)party[index]).lastX *
                     (100 + 10 * (party[index].animSet - maxLevel)) / 100;
        }
        return Math.max(total, 1);
    }

    public static int calcLevelUps(Character unit) {
        int level = unit.animSet;
        while (true) {
            int cost;
            if (level == 1) {
                cost = 500;
            } else {
                cost = 500 + 100 * level;
            }
            if (unit.wins < cost) {
                return level - unit.animSet;
            }
            level++;
            unit.wins -= cost;
        }
    }

    public static boolean rollFirstStrike(Character[] party, Character[] others) {
        int roll = GameCanvas.randomInt(1, 100);
        int maxParty = 0;
        int maxOther = 0;
        for (int index = 0; index < party.length; index++) {
            if (party[index].needsRefresh) {
                maxParty = Math.max(maxParty, party[index].animSet);
            }
        }
        for (int index = 0; index < others.length; index++) {
            if (others[index].needsRefresh) {
                maxOther = Math.max(maxOther, others[index].animSet);
            }
        }
        return roll <= 2 * (maxParty - maxOther) + 20;
    }

    public static int calcExpGain(MapHeader map, Character unit) {
        return map.hitWidth + unit.maxStamina / 50;
    }
}
