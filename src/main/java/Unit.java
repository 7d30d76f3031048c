import javax.microedition.lcdui.Graphics;

public final class Unit
{
	public static int[] sineTable = new int[65];
	public static Unit player;
	public static int unitCount;
	public static int historyCount;
	public static boolean hopped;
	public static int aimX;
	public static int aimY;
	public static boolean recentlySpawned;
	public static int height;
	public static int hitResult;

	public int kind;
	public int slot;
	public int posX;
	public int posY;
	public int[] spriteData;
	public int state;
	public int flags;
	public int lane;
	public int targetLane;
	public int zoneCode;
	public int slotIndex;
	public int rowIndex;
	public int side;
	public int inputKey;
	public int aiPhase;
	public int facing;
	public int animSpeed;
	public boolean attached;
	public boolean dirty;
	public boolean committed;
	public boolean alerted;
	public boolean actionRequested;

	public Unit(int kind, int x, int y, int p4, int p5, boolean b6, boolean b7)
	{
		this.kind = kind;
		posX = x;
		posY = y;
		committed = b6;
		alerted = b7;
		spriteData = BaseballCanvas.newAnimState(kind == 0 ? 5 : kind == 10 ? 1 : kind == 11 ? 0 : 3);
		if (kind == 12)
		{
			for (slot = 12; slot < 15 && BaseballCanvas.sprites[slot] != null; slot++);
			unitCount++;
			lane = p4;
		}
		else
			slot = kind;
		BaseballCanvas.addSprite(this);
	}

	public int zoneIndex() { return 0; }
	public int sideZone() { return 0; }
	public int countNeighbours() { return 0; }
	public void initFromTable() { }
	public void setLaneSpawn(int n) { lane = n; }
	public void snapSprite() { }
	public void tryAdvanceLane(int cmd) { }
	public void refreshAlert() { }
	public void paint(Graphics g) { }
	public void resetState() { }
	public boolean isAirUnit() { return false; }
	public boolean isOnScreen() { return true; }
	public void setRadius(int stat) { }
	public void setMode(int mode) { }
	public void startMotion() { }
	public void throwTo(int base) { }
}
