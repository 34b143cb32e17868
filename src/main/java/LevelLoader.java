import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A map: /man/<id>.ff (tiles, walls, animated parts) and /man/<n>.npc (the people standing on it).
// .ff: byte columns, byte rows, short blankIndex; short images, images x short id (/mg/<id>.png);
//      short frames, frames x {byte n; n x short {image, sx, sy, w, h[, transform]}};
//      rows x columns byte tile frame (255 empty); rows x columns byte walkable;
//      short anims, anims x {short steps, steps x {byte n; n x short {frame, dx, dy}...}};
//      short placed, placed x {short anim, short row, short column}.
// .npc: short count, count x {short imageId, short spriteId, short column, short row, byte facing}.
public class LevelLoader {
	// the image of the ground tiles; its frames are cut into AnimatedSprite.frameImages
	public static int blankIndex;

	public short stageId;
	public int columns, rows, widthPx, heightPx;
	public short[][] grid;
	public boolean[] walkable;
	public AnimatedSprite[] anims;
	public Npc[] entries;
	// the sprites of the map left behind, to release, and of this map, to load
	public LevelLoader pendingGroup, extraGroup;

	public LevelLoader(String mapPath, String npcPath, short id) {
		stageId = id;
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(mapPath));
			columns = in.readUnsignedByte();
			rows = in.readUnsignedByte();
			blankIndex = in.readShort();
			AnimatedSprite.tileImages = new Image[in.readShort()];
			for (int k = 0; k < AnimatedSprite.tileImages.length; k++) {
				AnimatedSprite.tileImages[k] = BaseCanvas.loadImage("/mg/" + in.readShort() + ".png");
			}
			AnimatedSprite.frameData = new short[in.readShort()][];
			AnimatedSprite.frameImages = new Image[AnimatedSprite.frameData.length];
			for (int k = 0; k < AnimatedSprite.frameData.length; k++) {
				short[] frame = AnimatedSprite.frameData[k] = new short[in.readByte()];
				for (int j = 0; j < frame.length; j++) {
					frame[j] = in.readShort();
				}
				if (frame[0] == blankIndex) {
					AnimatedSprite.frameImages[k] = Image.createImage(frame[3], frame[4]);
					AnimatedSprite.frameImages[k].getGraphics().drawRegion(AnimatedSprite.tileImages[blankIndex], frame[1], frame[2],
							frame[3], frame[4], frame.length < 6 ? 0 : frame[5], 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
			widthPx = columns * 16;
			heightPx = rows * 16;
			grid = new short[rows][columns];
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columns; c++) {
					grid[r][c] = (short) in.readUnsignedByte();
				}
			}
			walkable = new boolean[rows * columns];
			for (int k = 0; k < walkable.length; k++) {
				walkable[k] = in.readByte() != 0;
			}
			AnimatedSprite.animData = new short[in.readShort()][][];
			for (int a = 0; a < AnimatedSprite.animData.length; a++) {
				AnimatedSprite.animData[a] = new short[in.readShort()][];
				for (int s = 0; s < AnimatedSprite.animData[a].length; s++) {
					AnimatedSprite.animData[a][s] = new short[in.readByte()];
					for (int j = 0; j < AnimatedSprite.animData[a][s].length; j++) {
						AnimatedSprite.animData[a][s][j] = in.readShort();
					}
				}
			}
			anims = new AnimatedSprite[in.readShort()];
			for (int k = 0; k < anims.length; k++) {
				anims[k] = new AnimatedSprite(in.readShort(), in.readShort(), in.readShort());
			}
			in.close();
			in = new DataInputStream(getClass().getResourceAsStream(npcPath));
			entries = new Npc[in.readShort()];
			for (int k = 0; k < entries.length; k++) {
				entries[k] = new Npc();
				entries[k].imageId = in.readShort();
				entries[k].spriteId = in.readShort();
				entries[k].tileX = (short) (in.readShort() * 16);
				entries[k].tileY = (short) (in.readShort() * 16);
				entries[k].tileIndex = (short) (entries[k].tileX / 16 + entries[k].tileY / 16 * columns);
				entries[k].direction = in.readByte();
				entries[k].mapId = -1;
				entries[k].setAnimDirection((byte) -1, (byte) -1);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		extraGroup = entries.length > 0 ? this : null;
	}

	// frees the ground-tile image once its frames are cut
	public void release() {
		AnimatedSprite.tileImages[blankIndex] = null;
	}
}
