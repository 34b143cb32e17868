public class PlayerCharacter extends Character {

	public static Item[] tileGroups = null;
	public static short tileCount = 0;
	public static short cameraY = 0;
	
	public short lastX, speedX, speedY;
	// record of this monster in /bin/mon and /dis/mon.x
	public short index;
	
	public short[][] collisionGrid;
	
	/**
	 * Empty override: direction and velocity stay unchanged, including when moveTowards calls it.
	 */
	public void setDirection(byte dir) {
	}
	
    public void update() {
    }
}
