/*
 * Keeps the current map's tile layer in a 240x240 off-screen image used as a wrap-around buffer
 * and copies the 208x208 visible window out of it. loadMap picks the map and NPC set, createBuffer
 * makes the image and forces a full redraw, then each updateViewport call draws only tile columns
 * and rows newly in view and copies the window in up to four pieces where it wraps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView {

    public short currentMap, npcSet;

    public LevelLoader mapData;
    public LevelLoader npcData;

    public Image buffer;
    Graphics graphics;
    public int leftTile, topTile, rightTile, bottomTile;
    public boolean needsFullRedraw;

    private final MainScreen game;

    public MapView(MainScreen game) {
        this.game = game;
    }

    /**
     * npcSet comes from the newest active id whose stage eventTable has a row starting with this
     * map; if none matches, the npcs argument is used.
     */
    public void loadMap(int map, int npcs) {
        currentMap = (short) map;

        // Look for a stored value paired with this id, newest entry first
        boolean found = false;
        for (int i = game.activeIds.size() - 1; i >= 0; i--) {
            int mission = (Integer) game.activeIds.elementAt(i);
            for (int j = 0; j < game.stages[mission].eventTable.length; j++) {
                if (game.stages[mission].eventTable[j][0] == currentMap) {
                    npcSet = game.stages[mission].eventTable[j][1];
                    found = true;
                    break;
                }
            }
            if (found) break;
        }
        if (!found) {
            npcSet = (short) npcs;
        }

        // Load map data
        if (mapData == null) {
            // Built only while mapData is still null; the file paths use the map and npcs
            // arguments.
            mapData = new LevelLoader(
                    "/man/" + map + ".ff",
                    "/man/" + npcs + ".npc", currentMap
            );
        }
    }

    public void createBuffer() {
        needsFullRedraw = true;
        buffer = null;
        // 240 pixels is 15 tiles, one more than the 14 a 208-pixel window can touch.
        buffer = Image.createImage(240, 240);
        graphics = buffer.getGraphics();

        if (BaseCanvas.heroes[BaseCanvas.selectedHero].tileIndex == 0) {
            BaseCanvas.heroes[BaseCanvas.selectedHero].placeAt(157, 0);
        }
    }

    /**
     * Example: cameraX 100 gives columns 6 to 308/16 = 19.
     */
    public void updateViewport(int cameraX, int cameraY) {
        int newLeft = cameraX / 16;
        int newTop = cameraY / 16;
        int newRight = (cameraX + 208) / 16;
        int newBottom = (cameraY + 208) / 16;

        if (needsFullRedraw) {
            needsFullRedraw = false;
            drawTiles(newLeft, newTop, newRight, newBottom);
            leftTile = newLeft;
            topTile = newTop;
            rightTile = newRight;
            bottomTile = newBottom;
        }

        if (newLeft != leftTile || newRight != rightTile) {
            // Only the newly exposed strip is drawn; its buffer slots are those of tiles that just
            // left view, since positions repeat every 15 tiles.
            if (newRight > rightTile) drawTiles(rightTile + 1, newTop, newRight, newBottom);
            else if (newLeft < leftTile) drawTiles(newLeft, newTop, leftTile - 1, newBottom);
            leftTile = newLeft;
            rightTile = newRight;
        }
        if (newTop != topTile || newBottom != bottomTile) {
            if (newBottom > bottomTile) drawTiles(newLeft, bottomTile + 1, newRight, newBottom);
            else if (newTop < topTile) drawTiles(newLeft, newTop, newRight, topTile - 1);
            topTile = newTop;
            bottomTile = newBottom;
        }

        // When the end offset is not past the start, the window wraps inside the buffer. Example:
        // cameraX 100 gives startX 100 and endX 68, so 140 pixels come from x 100 and 68 from x 0,
        // drawn at x 140.
        int startX = cameraX % 240;
        int startY = cameraY % 240;
        int endX = (cameraX + 208) % 240;
        int endY = (cameraY + 208) % 240;

        if (endX > startX) {
            if (endY > startY) {
                drawRegion(startX, startY, 208, 208, 0, 0);
            } else {
                drawRegion(startX, startY, 208, 208 - endY, 0, 0);
                drawRegion(startX, 0, 208, endY, 0, 208 - endY);
            }
        } else {
            if (endY > startY) {
                drawRegion(startX, startY, 208 - endX, 208, 0, 0);
                drawRegion(0, startY, endX, 208, 208 - endX, 0);
            } else {
                drawRegion(startX, startY, 208 - endX, 208 - endY, 0, 0);
                drawRegion(startX, 0, 208 - endX, endY, 0, 208 - endY);
                drawRegion(0, startY, endX, 208 - endY, 208 - endX, 0);
                drawRegion(0, 0, endX, endY, 208 - endX, 208 - endY);
            }
        }
    }

    public void drawTiles(int firstTileX, int firstTileY, int lastTileX, int lastTileY) {
        int posX = firstTileX * 16 % 240;
        int posY = firstTileY * 16 % 240;
        for (int j = firstTileY; j <= lastTileY && j < mapData.grid.length; j++) {
            int startPosX = posX;
            for (int i = firstTileX; i <= lastTileX && i < mapData.grid[j].length; i++) {
                short index = mapData.grid[j][i];
                // Tile index 255 draws nothing, leaving whatever the buffer already held there.
                if (index != 255)
                    graphics.drawImage(AnimatedSprite.frameImages[index], startPosX, posY, 0);
                startPosX += 16;
                // Wraps the buffer position every 240 pixels so drawing stays inside the image.
                if (startPosX >= 240) startPosX -= 240;
            }
            posY += 16;
            if (posY >= 240) posY -= 240;
        }
    }

    public void drawRegion(int x, int y, int width, int height, int destX, int destY) {
        // Copies the buffer rectangle at (x, y) of the given size to (destX, destY) on screen.
        BaseCanvas.drawImageClipped(buffer, destX, destY, width, height, x, y);
    }
}
