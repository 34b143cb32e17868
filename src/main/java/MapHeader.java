/**
 * Holds public byte, short and short-table fields only, with no methods; callers set them
 * directly.
 */
public class MapHeader {
	
	public byte targetSide;
	public byte stepCount;
	public byte targetScope;
	public byte loopMode;
	public byte priority;
	
	public short[][] rank;
	public short mpCost;
	public short price;
	
	public byte statusEffect;
	public byte statusChance;
	public short statusValue;
	public short statusDuration;
	
}
