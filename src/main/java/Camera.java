// The hero as it is created (new Camera()); also holds the map camera, the top-left map pixel on screen.
public class Camera extends BattleUnit {
    public static short cameraX;
    public static short cameraY;
}
