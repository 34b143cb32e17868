public class MapHeader {
	
	public byte tileSetId;
	public byte frameCount;
	public byte animSpeed;
	public byte loopMode;
	public byte priority;
	
	public short[][] tileData;
	public short widthTiles;
	public short heightTiles;
	
	public byte hitX;
	public byte hitY;
	public short hitWidth;
	public short hitHeight;
	
}
