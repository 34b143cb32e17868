public class PlayerCharacter extends Character {

	public static UnitStats[] tileGroups = null;
	public static short tileCount = 0;
	public static short cameraY = 0;
	
	public short lastX, speedX, speedY;
	
	public short[][] collisionGrid;
	
	public void setDirection(byte dir) {
	}
	
    public void update() {
    }
}
