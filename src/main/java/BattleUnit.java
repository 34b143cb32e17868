// A hero as a battle unit (see Camera, the class every hero is created as).
public class BattleUnit extends Hero {
}
