/*
 * Holds position, movement, combat stats and route state for a map unit, with tileX and tileY in
 * pixels and tileIndex as the row-major index of the 16-pixel tile under them. setDirection turns
 * speed and a direction index into a per-tick velocity. move, update, advanceRoute and moveTowards
 * apply that velocity, recompute tileIndex and scroll Camera when the unit is the selected hero in
 * state 0. Routing runs in order: resetPathfinding fills the static occupiedTiles with reachable
 * tiles, buildRoute traces a route through them into routeNodes, and advanceRoute walks routeIndex
 * along it.
 */
import java.util.Enumeration;
import java.util.Vector;

public abstract class Character {
	public static void setPosition(int originX, int originY, Character dealer) {
		dealer.pixelX = originX;
		dealer.pixelY = originY;
	}
	
	/**
	 * Writes the index into dirX and restarts stepAccumulator at 0.
	 */
	public static void setAnimState(byte animIndex, Character dealer) {
		dealer.dirX = animIndex;
		dealer.stepAccumulator = 0;
	}
	
	public static void addPosition(int offsetX, int offsetY, Character dealer) {
		dealer.pixelX += offsetX;
		dealer.pixelY += offsetY;
	}
	
	// === Character state ===
	public int health, maxHealth, attack, pixelX, pixelY;
	public int experience, gold, kills, stamina, maxStamina;
	public boolean alive;
	
	public int moveSpeed;
	public int[][] hitboxes;
	public int skillCount;
	public boolean visible;
	
	public int targetX, targetY;
	public int pathIndex, pathLength, waitTicks;
	public int[] name;
	public int cooldown;
	
	// === Map/position state ===
	public byte state, stepTimer;
	public short mapId, tileX, tileY, tileIndex;
	public short energy, targetId;
	public short maxEnergy;
	public boolean needsRefresh = true, inBattle = false;
	public byte facing, direction;
	public short spriteId = -1;
	public short actionTimer;
	public short lastTileIndex = -1;
	public byte animState, speed;
	public int stepAccumulator;
	public byte animSet;
	public int turnCount;
	public byte dirX, dirY;
	
	public int wins, score;
	public short stunTimer;
	public byte active;
	public byte lastDirection;
	public int velocityX;
	public int velocityY;
	public byte lastAnimState = -1;
	public int hitResult;
	public short hitCooldown = -1;
	public short prevTileX;
	public short prevTileY;
	public short hitTimer;
	public short deathTimer;
	public short respawnTimer;
	public short spawnDelay;
	
	// === Unit stats ===
	public byte level;
	public short mana, maxMana;
	public int defense, magic, resistance, agility, luck;
	public int xp, maxXp;
	public byte weaponIcon = 4;
	public short imageId, imageIndex, spriteIndex;
	// skill table rows {skill id, skill level, chance % (monster) or level needed (hero)}
	public int[][] actions;
	public int attackKind;
	public int homeX, homeY, popupRow;
	
	/**
	 * Only stores the speed; velocityX and velocityY keep their old values until setDirection is
	 * called again.
	 */
	public void setSpeed(byte newSpeed, boolean saveDir) {
		speed = newSpeed;
		if(saveDir) lastDirection = speed;
	}
	public void setDirection(byte newDirection) {
		direction = newDirection;
		// Velocity is speed times the direction's unit step from Direction.dirDx/dirDy, cast to
		// byte, so a product above 127 wraps.
		velocityX = (byte)(speed * Direction.dirDx[direction]);
		velocityY = (byte)(speed * Direction.dirDy[direction]);
	}
	
	/**
	 * Scrolls only while the unit is within 104 pixels (half the 208-pixel view) of the view edge
	 * it moves away from, and clamps the camera to 0..map size minus 208. Example: widthPx 480
	 * gives camBorderX 272; moving right with cameraX 270 and offset 4 gives 274, clamped to 272.
	 */
	public void scrollCamera(byte direction, int offsetX, int offsetY) {
		int camBorderX = MainScreen.mapView.mapData.widthPx - 208;
		int camBorderY = MainScreen.mapView.mapData.heightPx - 208;
		
		switch(direction) {
			case 0:
				if(tileY - Camera.cameraY > 104 || Camera.cameraY <= 0) return;
				Camera.cameraY += offsetY;
				Camera.cameraY = Camera.cameraY < 0 ? (short)0 : Camera.cameraY;
			break;
			case 1:
				if(tileX - Camera.cameraX < 104 || Camera.cameraX >= camBorderX) return;
				Camera.cameraX += offsetX;
				Camera.cameraX = (short)(Camera.cameraX > camBorderX ? camBorderX : Camera.cameraX);
			break;
			case 2:
				if(tileY - Camera.cameraY < 104 || Camera.cameraY >= camBorderY) return;
				Camera.cameraY += offsetY;
				Camera.cameraY = (short)(Camera.cameraY > camBorderY ? camBorderY : Camera.cameraY);
			break;
			case 3:
				if(tileX - Camera.cameraX > 104 || Camera.cameraX <= 0) return;
				Camera.cameraX += offsetX;
				Camera.cameraX = Camera.cameraX < 0 ? (short)0 : Camera.cameraX;
			break;
		}
	}
	
	/**
	 * The camera check runs before the position update, so it judges the pre-move position.
	 */
	public void move() {
		
		// Offset camera position
		if(state == 0 && mapId == BaseCanvas.selectedHero) scrollCamera(direction, velocityX, velocityY);
		
		// Adjust position and tile index
		tileX += velocityX;
		tileY += velocityY;
		int camBorderX = MainScreen.mapView.mapData.widthPx - 16;
		int camBorderY = MainScreen.mapView.mapData.heightPx - 16;
		// Clamps to 0..size minus 16 so the whole 16-pixel tile stays on the map.
		tileX = (short)(tileX < 0 ? 0 : tileX > camBorderX ? camBorderX : tileX);
		tileY = (short)(tileY < 0 ? 0 : tileY > camBorderY ? camBorderY : tileY);
		// Example: tileX 40, tileY 35, 20 columns gives 40/16 + (35/16)*20 = 2 + 40 = 42.
		tileIndex = (short)(tileX / 16 + tileY / 16 * MainScreen.mapView.mapData.columns);
	}
	
	public void update() {
		
		if(active == 1) {
			
			// Move in current direction
			move();
			
			// In mode 2, decrease the slot counter once enough steps were made
			if(BaseCanvas.host.worldScreen.mode == 2) {
				stepTimer++;
				// One decrement per 16/speed ticks, e.g. every 4 ticks at speed 4; speed above 16
				// makes the limit 0 so it fires every tick, and speed 0 throws
				// ArithmeticException.
				if(stepTimer >= 16 / speed) {
					stepTimer = 0;
					BaseCanvas.host.worldScreen.characters[MainScreen.baseSlot + MainScreen.slotOffset - 1].count--;
				}
			}
			
			// If this is the selected hero, check whether it enters a trigger box
			if(state == 0 && mapId == BaseCanvas.selectedHero && BaseCanvas.host.worldScreen.mode != 2) {
				for(int i = 0 ; i < BaseCanvas.host.worldScreen.activeBoxes.size() ; i++) {
					int box[] = (int[])BaseCanvas.host.worldScreen.activeBoxes.elementAt(i);
					// Box layout is {map, left, top, right, bottom, trigger id}, with inclusive
					// bounds on the pixel position.
					if(box[0] != MainScreen.mapView.currentMap || tileX < box[1] || tileX > box[3] || tileY < box[2] || tileY > box[4]) continue;
					// Every box containing the position fires, in list order, and enteredBox holds
					// each box's index just before its tryTrigger call.
					BaseCanvas.host.worldScreen.enteredBox = i;
					BaseCanvas.host.worldScreen.tryTrigger(box[5]);
				}
			}
		}		
	}
	
	/**
	 * routeIndex advances only when the unit stands exactly on the current node's tile, aligned to
	 * the 16-pixel grid; direction is not changed here.
	 */
	public void advanceRoute() {
		
		// If not active, exit
		if(active != 1) return;
			
		// Move in current direction
		move();
		
		//	Check whether tile is reached
		if(tileIndex == routeNodes[routeIndex][0] + routeNodes[routeIndex][1] * MainScreen.mapView.mapData.columns && tileX % 16 == 0 && tileY % 16 == 0) routeIndex++;
	}
	
	/**
	 * Takes one step per call, vertical only once X already matches, otherwise horizontal; returns
	 * true only if the unit was already on the target when called. Unlike move, the new position
	 * is not clamped to the map.
	 */
	public boolean moveTowards(int tileX, int tileY) {
		if (this.tileX == tileX && this.tileY == tileY) return true;
		else if(this.tileX == tileX) {
			// A positive difference means the target is above, so direction 0; otherwise 2.
			setDirection(this.tileY - tileY > 0 ? (byte)0 : (byte)2);
			setAnimDirection((byte)-1, (byte)-1);
			if(state == 0 && mapId == BaseCanvas.selectedHero) scrollCamera(direction, velocityX, velocityY);
			this.tileY += velocityY;
			tileIndex = (short)(this.tileX / 16 + this.tileY / 16 * MainScreen.mapView.mapData.columns);
		} else {
			setDirection(this.tileX - tileX > 0 ? (byte)3 : (byte)1);
			setAnimDirection((byte)-1, (byte)-1);
			if(state == 0 && mapId == BaseCanvas.selectedHero) scrollCamera(direction, velocityX, velocityY);
			this.tileX += velocityX;
			tileIndex = (short)(this.tileX / 16 + this.tileY / 16 * MainScreen.mapView.mapData.columns);
		}
		return false;
	}
	
	public void setTileIndex(short index) {
		tileIndex = index;
		// Example: 20 columns and index 42 give tileX 32 and tileY 32.
		this.tileX = (short)((tileIndex % MainScreen.mapView.mapData.columns) * 16);
		this.tileY = (short)((tileIndex / MainScreen.mapView.mapData.columns) * 16);
	}

	public void setActive(byte activity, boolean resetDirection) {
		active = activity;
		if(resetDirection) setAnimDirection((byte)-1, (byte)-1);
	}
	
	/**
	 * Passing -1 for either argument picks frames from direction: active units get dirX 4, 3, 5, 3
	 * for directions 0 to 3 and idle ones 1, 0, 2, 0, with direction 3 sharing direction 1's dirX
	 * but setting dirY 1.
	 */
	public void setAnimDirection(byte xdir, byte ydir) {

		if(xdir != -1 && ydir != -1) { dirX = xdir; dirY = ydir; }
		else if(active == 1) {
			switch(direction) {
				case 0: dirX = 4; dirY = 0; break;
				case 1: dirX = 3; dirY = 0; break;
				case 2: dirX = 5; dirY = 0; break;
				case 3: dirX = 3; dirY = 1; break;
			}
		} else {
			switch(direction) {
				case 0: dirX = 1; dirY = 0; break;
				case 1: dirX = 0; dirY = 0; break;
				case 2: dirX = 2; dirY = 0; break;
				case 3: dirX = 0; dirY = 1; break;
			}
		}
	}
	
	/**
	 * Returns true when the centre of the next position (current plus velocity) lies within 16
	 * pixels on both axes of the centre of a non-walkable tile in the 3x3 block around tileIndex;
	 * walkable or out-of-array indices are skipped.
	 */
	public boolean hasFreeNeighbor() {
		
		// Get center of the next position
		int nextPosX = tileX + 8 + velocityX;
		int nextPosY = tileY + 8 + velocityY; 
		
		// Scan neighboring tiles
		for(int y = -1 ; y < 2 ; y++)
			for(int x = -1 ; x < 2 ; x++) {
				
				// Ignore tile if outside the map or walkable
				if(tileIndex + y * MainScreen.mapView.mapData.columns + x < 0 || tileIndex + y * MainScreen.mapView.mapData.columns + x >= MainScreen.mapView.mapData.walkable.length || MainScreen.mapView.mapData.walkable[tileIndex + y * MainScreen.mapView.mapData.columns + x]) continue;
				
				// Get tile position
				int index = tileIndex + y * MainScreen.mapView.mapData.columns + x;
				int pos[] = {(index % MainScreen.mapView.mapData.columns) * 16 + 8,
							 (index / MainScreen.mapView.mapData.columns) * 16 + 8};
				
				// Check whether the next position overlaps the blocked tile
				if(Math.abs(nextPosX - pos[0]) < 16 && Math.abs(nextPosY - pos[1]) < 16) return true;
			}
		return false;
	}
	
	public boolean isCollidingWith(Character dealer) {
		// Compares this unit's next position against the dealer's current one as 16x16 boxes.
		return Math.abs(dealer.tileX + 8 - (tileX + 8 + velocityX)) < 16 && Math.abs(dealer.tileY + 8 - (tileY + 8 + velocityY)) < 16;
	}
	
	/**
	 * Static, so shared by every instance; holds {column, row, remaining range} entries from the
	 * last computeReachable.
	 */
	static Vector occupiedTiles = new Vector();
	/**
	 * Rows are {column, row, direction taken to enter this node}.
	 */
	public int[][] routeNodes;
	public int routeIndex;
	
	/**
	 * Must run from the unit's current tile before buildRoute, which reads occupiedTiles.
	 */
	public void resetPathfinding() {
		occupiedTiles.removeAllElements();
		computeReachable();
	}
	
	/**
	 * Breadth-first search: -1 marks unvisited, the start gets range 2*max(rows, columns) and each
	 * step stores one less, so a tile's value is range minus its step distance. Example: 15 rows
	 * and 20 columns give range 40, and a tile 3 steps away stores 37. The start tile itself is
	 * not checked for walkability.
	 */
	private void computeReachable() {
		
		// Initialize board
		short[][] grid = new short[MainScreen.mapView.mapData.rows][MainScreen.mapView.mapData.columns];
		for(int i = 0 ; i < grid.length ; i++)
			for(int j = 0 ; j < grid[i].length ; j++) grid[i][j] = -1;
		
		// Start at the current tile with the maximum range (x, y, range)
		int startX = tileIndex % MainScreen.mapView.mapData.columns;
		int startY = tileIndex / MainScreen.mapView.mapData.columns;
		short range = (short)Math.max(MainScreen.mapView.mapData.rows * 2, MainScreen.mapView.mapData.columns * 2);
		int[] next = {startX, startY, range};
		
		// Breadth-first expansion to walkable tiles
		Vector reached = new Vector();
		reached.addElement(next);
		grid[startY][startX] = range;
		while (!reached.isEmpty()) {
			next = (int[])reached.elementAt(0);
			for (int i = 0 ; i < 4 ; i++) {			
				// Skips a neighbour that is off the grid, not walkable, or already holds a value
				// at least as high, so each tile keeps its shortest distance.
				if (next[2] <= 0 || next[1] + Direction.dirDy[i] < 0 || next[1] + Direction.dirDy[i] >= grid.length || next[0] + Direction.dirDx[i] < 0 || next[0] + Direction.dirDx[i] >= grid[next[1] + Direction.dirDy[i]].length || grid[next[1] + Direction.dirDy[i]][next[0] + Direction.dirDx[i]] < -1 || !isWalkable(next[0] + Direction.dirDx[i], next[1] + Direction.dirDy[i]) || next[2] - 1 <= grid[next[1] + Direction.dirDy[i]][next[0] + Direction.dirDx[i]]) continue;
				grid[next[1] + Direction.dirDy[i]][next[0] + Direction.dirDx[i]] = (short)(next[2] - 1);
				reached.addElement(new int[] {next[0] + Direction.dirDx[i], next[1] + Direction.dirDy[i], grid[next[1] + Direction.dirDy[i]][next[0] + Direction.dirDx[i]]});
			}
			// Removing the head after expanding it makes the Vector a FIFO queue.
			reached.removeElementAt(0);
		}
		
		// Save reachable tiles
		for(int j = 0 ; j < grid.length ; j++)
			for(int i = 0 ; i < grid[j].length ; i++)
				if(grid[j][i] >= 0) occupiedTiles.addElement(new int[] {i, j, grid[j][i]});
	}
	
	/**
	 * Coordinates here are tile columns and rows, not pixels; anything off the map counts as
	 * blocked.
	 */
	private boolean isWalkable(int tileX, int tileY) {
		if(tileX < 0 || tileY < 0 || tileX >= MainScreen.mapView.mapData.columns || tileY >= MainScreen.mapView.mapData.rows) return false;
		return MainScreen.mapView.mapData.walkable[tileY * MainScreen.mapView.mapData.columns + tileX];
	}
	
	/**
	 * Node 0 is the start tile and keeps the current direction; later nodes get 1, 2, 3 or 0 for a
	 * step right, down, left or up. Example: (2,2), (3,2), (3,3) give current, 1, 2. routeIndex
	 * starts at 1 because node 0 is already reached.
	 */
	public void buildRoute(int tileX, int tileY) {
		
		// Calculate route
		Vector temp = tracePath(tileIndex % MainScreen.mapView.mapData.columns, tileIndex / MainScreen.mapView.mapData.columns, tileX, tileY);
		
		// Store in one array
		int[][] steps = new int[temp.size()][3];
		Enumeration route = temp.elements();
		for(int i = 0 ; i < steps.length && route.hasMoreElements() ; i++) {
			int[] step = (int[])route.nextElement();
			steps[i][0] = step[0];
			steps[i][1] = step[1];
		}
		
		// Transform to routeable steps
		for(int i = 0 ; i < steps.length ; i++) {
			if(i == 0) steps[i][2] = direction;
			else if(steps[i - 1][0] < steps[i][0]) steps[i][2] = 1;
			else if(steps[i - 1][1] < steps[i][1]) steps[i][2] = 2;
			else if(steps[i - 1][0] > steps[i][0]) steps[i][2] = 3;
			else if(steps[i - 1][1] > steps[i][1]) steps[i][2] = 0;
		}
		
		// Apply route
		routeNodes = new int[steps.length][3];
		System.arraycopy(steps, 0, routeNodes, 0, steps.length);
		routeIndex = 1;
	}
	
	/**
	 * Finds the destination entry, then repeatedly prepends an adjacent entry whose range is
	 * exactly one higher until the start tile is reached; the returned entries are the same arrays
	 * held in occupiedTiles.
	 */
	private Vector tracePath(int startX, int startY, int destX, int destY) {
		Vector route = new Vector();
		int[] next = new int[3];
		int[] temp = new int[3];
		
		// Grab destination tile
		for(int i = 0 ; i < occupiedTiles.size() ; i++) {
			next = (int[])occupiedTiles.elementAt(i);
			if(next[0] == destX && next[1] == destY) {
				route.addElement(next);
				break;
			}
		}
		
		// Trace back to origin
		while(next[0] != startX || next[1] != startY) {
			for(int i = 0 ; i < occupiedTiles.size() ; i++) {
				temp = (int[])occupiedTiles.elementAt(i);
				if((Math.abs(temp[0] - next[0]) == 1 && temp[1] - next[1] == 0 || Math.abs(temp[1] - next[1]) == 1 && temp[0] - next[0] == 0) && temp[2] - next[2] == 1) {
					route.insertElementAt(temp, 0);
					next = temp;
					break;
				}
			}
		}
		
		return route;
	}
	
	/**
	 * Acts only while needsRefresh is false and sets it true, so it runs once until something
	 * clears the flag. Stamina and mana are reset to one tenth of their maxima, not topped up,
	 * e.g. maxStamina 55 gives 5.
	 */
	public void regenerate() {
		if(!needsRefresh) {
			needsRefresh = true;
			stamina = 0;
			mana = 0;
			stamina += maxStamina / 10;
			mana += maxMana / 10;
			if(stamina > maxStamina) stamina = maxStamina;
			if(mana > maxMana) mana = maxMana;
		}
	}
	
	public void attack(byte frameIndex) {
		if(frameIndex < 0) return;
		// Draws at the unit's screen centre (pixel position minus camera plus 8), passing the
		// previous hitResult in and storing the returned value.
		hitResult = SpriteBank.instance.draw(tileX - Camera.cameraX + 8, tileY - Camera.cameraY + 8, 399, 399, frameIndex, hitResult, false, true);
		// hitCooldown counts down only while positive and only on calls where draw returned 0.
		if(hitCooldown > 0 && hitResult == 0) hitCooldown--;
	}

}
