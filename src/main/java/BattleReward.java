/**
 * Plain holder for what one battle awards, including an optional item.
 */
public class BattleReward {
    public int attack;
    public int defense;
    public int gold;
    public int exp;
    public boolean hasItem;
    public int itemId;
}
