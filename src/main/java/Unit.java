/*
 * Runs every actor of a match frame by frame: update sends the ball, runners and fielders to their
 * own logic, and paint queues each visible unit's sprite on the canvas's display list. There is
 * one ball, so its flight lives in static fields. startMotion launches a pitch or a hit, throwTo a
 * throw, and catchBall hands the ball to a fielder, whose hold then carries or throws it. project
 * forecasts the landing point into aimX/aimY, which the chasing fielder runs to. Fielders and
 * runners coordinate through flag bits on their units and through runner slots 12-15 in
 * BaseballCanvas.sprites, so a runner can only be built once those slots exist.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every actor of a match: slot 0 the ball, 1-9 the fielders by position number, 10 the batter and
 * 11 the pitcher of the close-up (screen pixels), 12-15 the runners. Field positions are 1/128 px
 * on the 616x680 field; the heights of the ball use the same scale.
 */
public final class Unit
{
	/**
	 * Angles 0 to 64 inclusive, a quarter turn, scaled by 65536; sin() mirrors it into the other
	 * three quarters, so the table must be filled before a hit is launched.
	 */
	public static int[] sineTable = new int[65];
	public static Unit ball;
	/**
	 * Raised by each runner built and lowered by remove for any runner but the batter-runner,
	 * never below zero.
	 */
	public static int unitCount;
	public static int trailCount;
	/**
	 * Read by forced(): when set, a runner standing on the base he left may be put out there
	 * without a tag.
	 */
	public static boolean flyCaught;
	/**
	 * In the close-up this is the pitch target in screen units; on the field it is where project
	 * says the ball comes down.
	 */
	public static int aimX;
	public static int aimY;
	/**
	 * Set at the hit to the opposite of playerBatting; it decides whether selectFielder or
	 * findClosestFielder picks the chaser, and whether hold waits for keys.
	 */
	public static boolean playerFielding;
	/**
	 * The ball's height in 1/128 px; paint lifts the ball above its shadow by height >> 7 pixels.
	 */
	public static int height;
	/**
	 * 1 when the pitch ends inside the strike zone, else 0; it colours the pitch mark and biases
	 * the CPU swing.
	 */
	public static int inZone;

	// Home plate, the three bases and home again (index 4, where a runner scores), in 1/128 px.
	private static final int[] BASE_X = {39424, 51584, 39424, 27008, 39424};
	private static final int[] BASE_Y = {72064, 59904, 47616, 59904, 72064};
	// The fielder who covers each base, and the one who stands in while the first chases the ball.
	private static final int[] COVER = {0, 3, 4, 5, 2};
	/**
	 * For example, first base is covered by fielder 3, or by fielder 1 when fielder 3 is chasing;
	 * home is covered by 2, or by 1.
	 */
	private static final int[] SPARE = {0, 1, 6, 6, 1};
	// Half a pixel per frame squared: a ball hit at 14 px a frame and 45 degrees carries about 390 px,
	// between the fence at the poles (330) and in centre field (420).
	private static final int GRAVITY = 64;
	/**
	 * 320 / 128 = 2.5 px a frame.
	 */
	private static final int FIELDER_SPEED = 320;
	/**
	 * In pixels a frame: throwTo divides the pixel distance by it to get the flight time, so a 120
	 * px throw takes 12 frames.
	 */
	private static final int THROW_SPEED = 10;

	// There is one ball, so its motion is kept here: velocity, view (0 close-up, 4 field), whether
	// it is still the batted ball in its first flight, whether the bases were manned this play, and
	// who threw it last (he cannot catch his own throw).
	private static int velX;
	private static int velY;
	private static int velZ;
	private static int mode;
	private static boolean batted;
	private static boolean covered;
	private static Unit thrower;
	// The pitch in screen 1/128 px: its frame, its length in frames, where it ends, how it breaks,
	// when the CPU batter swings and whether a swing has met it.
	private static int pitchFrame;
	private static int pitchLength;
	private static int endX;
	private static int endY;
	private static int breakX;
	private static int breakY;
	/**
	 * -1 means no swing, because pitchFrame is never below 1 when it is compared.
	 */
	private static int swingFrame;
	// The hit, set at contact and launched by startMotion: speed (1/128 px a frame) and the angles
	// (256 to a turn) up from the ground and right of the line to centre field.
	private static int hitSpeed;
	private static int hitAngle;
	private static int hitDir;
	/**
	 * The ball's ground shadow; paint sets its animation slot to 1 each frame and queues it before
	 * the ball itself.
	 */
	private static int[] shadow = BaseballCanvas.newAnimState(5);
	/**
	 * Ring buffers of eight, written at trailCount & 7.
	 */
	private static int[] trailX = new int[8];
	private static int[] trailY = new int[8];

	/**
	 * 0 ball, 1-9 fielders, 10 batter, 11 pitcher, 12 runner; update and paint branch on it.
	 */
	public int kind;
	public int slot;
	public int posX;
	public int posY;
	public int[] spriteData;
	/**
	 * For a runner, 1 means running to targetLane and 3 means standing; for a fielder, 5 means
	 * chasing the ball and 3 means going to a base or back home.
	 */
	public int state;
	/**
	 * In the shown code, on a fielder 1024 marks the chaser, 128 a base he covers (lane) and 256
	 * that he is carrying the ball to targetLane; on the ball 1 marks a flight that project has
	 * forecast, and 256 that a fielder holds it.
	 */
	public int flags;
	/**
	 * A runner's base (4 is home) and the base he heads for; they are equal while he stands. For a
	 * covering fielder, lane is his base.
	 */
	public int lane;
	public int targetLane;
	/**
	 * Runner's progress as lane % 4 * 2, plus 1 while running: a runner going from second gives 2
	 * * 2 + 1 = 5.
	 */
	public int progress;
	public int slotIndex;
	public int rowIndex;
	public int side;
	/**
	 * A runner's pending order: 1 runs on past the base he reaches, 2 goes back, 0 none.
	 */
	public int order;
	/**
	 * 1 marks the fielder selectFielder picks to chase, 2 one who has just caught the ball.
	 */
	public int aiPhase;
	public int facing;
	public int animSpeed;
	public boolean hasBall;
	public boolean controlled;
	public boolean visible;
	public boolean active;
	public boolean actionRequested;
	// A fielder's reach; a runner's stride per frame (setSpeed).
	private int radius;
	// A fielder's own spot, where he goes back to.
	private int homeX;
	private int homeY;
	// Frames a CPU fielder holds the ball before he throws.
	private int wait;

	/**
	 * reach is a fielder's catching reach in 1/128 px; a runner's is replaced by his stride from
	 * setSpeed. base > 0 stands a runner on that base, and base 0 makes him the batter-runner
	 * leaving home.
	 */
	public Unit(int kind, int x, int y, int base, int reach, boolean visible, boolean active)
	{
		this.kind = kind;
		posX = homeX = x;
		posY = homeY = y;
		radius = reach;
		this.visible = visible;
		this.active = active;
		spriteData = BaseballCanvas.newAnimState(kind == 0 ? 5 : kind == 10 ? 1 : kind == 11 ? 0 : 3);
		slot = kind;
		if (kind == 12)
		{
			// A runner takes the first free runner slot and is the batter who has just hit or
			// walked: lane 4 is home, from where the next base is 1 (lane % 4 + 1).
			for (slot = 12; slot < 15 && BaseballCanvas.sprites[slot] != null; slot++);
			unitCount++;
			// The runner keeps the batter's order slot, so his speed is read from the batter's
			// stats row, team * 9 + slot; for team 1, slot 4 that is row 13, column 13.
			slotIndex = BaseballCanvas.sprites[10].slotIndex;
			setSpeed(BaseballCanvas.playerStats[BaseballCanvas.battingTeam * 9 + slotIndex][13]);
			if (base > 0)
			{
				setLane(base);
				standOnBase();
				flags = 4;
			}
			else
			{
				lane = 4;
				// Lane 4 is home, so this sends the batter-runner to first.
				run(1);
			}
		}
		// The handler of a failed frame may build the ball before the slots exist.
		if (BaseballCanvas.sprites != null)
			BaseballCanvas.addSprite(this);
	}

	/** The base (1-3, 4 home) this unit stands on, or 0 between bases. */
	public int currentBase()
	{
		// Index 0 is skipped because it is the same point as index 4. A unit counts as on a base
		// within 768, that is 6 px, on both axes.
		for (int b = 1; b < 5; b++)
			if (Math.abs(posX - BASE_X[b]) < 768 && Math.abs(posY - BASE_Y[b]) < 768)
				return b;
		return 0;
	}

	/** The base this fielder covers, or 0. */
	public int coveredBase()
	{
		// updateBall sets bit 128 and lane together when it sends a fielder to cover a base.
		return (flags & 128) != 0 ? lane : 0;
	}

	/**
	 * On a walk a runner is forced on when every base behind him is taken, the batter counting for
	 * home: then he is sent to the next base and the count of that chain is returned, else 0.
	 */
	public int forcedOnWalk()
	{
		// A runner on second gives n = 2, so first and home (b = 0, the batter) are checked; if
		// both are taken he is sent to third and 3 is returned. The batter himself (lane 4) gives
		// n = 0, checks nothing and is always sent to first.
		int n = lane % 4;
		for (int b = n - 1; b >= 0; b--)
			if (BaseballCanvas.findRunnerOnBase(b == 0 ? 4 : b) == null)
				return 0;
		targetLane = n + 1;
		return n + 1;
	}

	/** The batter of the batting side whose turn it is. */
	public void loadBatter()
	{
		// orderPosition holds each team's place in the batting order; column 15 of the stats row
		// is the batting side, which contact uses to mirror the hit.
		rowIndex = slotIndex = BaseballCanvas.orderPosition[BaseballCanvas.battingTeam];
		side = BaseballCanvas.playerStats[BaseballCanvas.battingTeam * 9 + slotIndex][15];
	}

	public void setLane(int n)
	{
		// Equal lanes mean he is not running.
		lane = targetLane = n;
	}

	/** Stands the runner on his base. */
	public void standOnBase()
	{
		posX = BASE_X[lane];
		posY = BASE_Y[lane];
		// Stands him still and drops any pending order.
		state = 3;
		order = 0;
		BaseballCanvas.queueAnim(spriteData, 0, false);
	}

	/**
	 * The batting player's orders: 1 (key 7) sends the runner on, one base more if he is already
	 * running; 2 (key 9) holds him, back to the base he left unless he is forced.
	 */
	public void giveOrder(int cmd)
	{
		if (cmd == 1)
		{
			// While he is running, an order to go on is kept until he arrives, and updateRunner
			// then sends him one base further.
			if (state == 1 && targetLane != lane)
				order = 1;
			else if (lane < 4)
				run(lane + 1);
		}
		else if (state == 1 && targetLane != lane && !forced())
		{
			targetLane = lane;
			order = 2;
		}
		else
			order = 0;
	}

	public void update()
	{
		// Runners stop after the third out; kinds 10 and 11 get no update here.
		if (kind == 0)
			updateBall();
		else if (kind == 12 && BaseballCanvas.outs < 3)
			updateRunner();
		else if (kind < 10)
			updateFielder();
	}

	/** Puts the unit on this frame's display list, field units relative to the camera. */
	public void paint(Graphics g)
	{
		// From 1/128 px to pixels.
		int x = posX >> 7;
		int y = posY >> 7;
		int style = BaseballCanvas.paletteIndex[spriteData[0]];
		// Field units are placed relative to the camera, while the close-up's batter and pitcher
		// stay in screen pixels.
		if (kind < 10 || kind == 12)
		{
			x -= BaseballCanvas.cameraX;
			y -= BaseballCanvas.cameraY;
			// The close-up draws the pitched ball itself (state 35).
			if (kind == 0 && mode != 4 || x < -16 || x > 144 || y < -8 || y > 160)
				return;
			if (kind == 12)
				style = BaseballCanvas.teamStyles[BaseballCanvas.battingTeam];
			if (kind == 0)
			{
				shadow[5] = 1;
				BaseballCanvas.setPosition(shadow, x, y);
				show(shadow, 0);
				// The shadow stays on the ground point and the ball rises above it: a height of
				// 1280 lifts it 10 px.
				y -= height >> 7;
				if (BaseballCanvas.ballTrailOn && batted)
					drawTrail(g, x, y);
			}
		}
		BaseballCanvas.setPosition(spriteData, x, y);
		show(spriteData, style);
	}

	/**
	 * The ball trail option: the batted ball's last eight points on screen, kept in the camera's
	 * frame; trailCount counts them and is cleared for each batter and each play.
	 */
	private static void drawTrail(Graphics g, int x, int y)
	{
		// Points are kept in field pixels, so they stay put on the field while the camera pans and
		// are moved back into the view when drawn.
		trailX[trailCount & 7] = x + BaseballCanvas.cameraX;
		trailY[trailCount & 7] = y + BaseballCanvas.cameraY;
		trailCount++;
		g.setColor(0xFFFFFF);
		// Starting at i = 1 skips the newest point, which is under the ball. With trailCount 10
		// after the increment, the newest point is at index 1 and i = 1 reads index 0.
		for (int i = 1; i < 8 && i < trailCount; i++)
		{
			int j = trailCount - 1 - i & 7;
			g.fillRect(trailX[j] - BaseballCanvas.cameraX, trailY[j] - BaseballCanvas.cameraY, 1, 1);
		}
	}

	/** The ball back in the pitcher's hand for the next pitch, and a clean field. */
	public void resetState()
	{
		// Called on the ball: it goes back to the close-up at screen point (64, 94), and all play
		// state is cleared.
		mode = 0;
		flags = 0;
		state = 1;
		height = 0;
		inZone = 0;
		flyCaught = false;
		playerFielding = false;
		covered = false;
		thrower = null;
		visible = active = true;
		posX = 8192;
		posY = 12032;
		// The pitch target starts in the middle of the strike zone (64, 84).
		aimX = 8192;
		aimY = 10752;
		// Every fielder drops his chase, cover and ball, and the pitcher of slot 11 gets the ball.
		for (int i = 1; i <= 9; i++)
		{
			Unit f = BaseballCanvas.sprites[i];
			f.flags = f.aiPhase = 0;
			f.controlled = f.actionRequested = f.hasBall = false;
		}
		BaseballCanvas.sprites[11].hasBall = true;
	}

	public boolean isLoose()
	{
		// True for the ball while no fielder holds it (bit 256).
		return kind == 0 && (flags & 256) == 0;
	}

	/** Inside the view less the margins the edge arrows use. */
	public boolean isOnScreen()
	{
		// Edge margins of 5 px inside a 128 x 112 view.
		int x = (posX >> 7) - BaseballCanvas.cameraX;
		int y = (posY >> 7) - BaseballCanvas.cameraY;
		return x >= 5 && x <= 123 && y >= 5 && y <= 107;
	}

	/** A runner's stride from his speed rating 0-31: 2 to 3.9 px a frame. */
	public void setSpeed(int stat)
	{
		// A rating of 16 gives 256 + 128 = 384, which is 3 px a frame.
		radius = 256 + stat * 8;
	}

	/** Mode 4 moves the ball from the close-up to the field. */
	public void setMode(int m)
	{
		mode = m;
		if (m == 4)
			BaseballCanvas.playAnim(spriteData, 0);
	}

	/**
	 * In the close-up, throws the pitch chosen (state 1-4 = breaking up, right, left, down) at the
	 * target aimX/aimY, its speed from pitchScore and its aim from the meter's bits. On the field,
	 * launches the hit from (posX, posY, height) with the speed and angles of the contact.
	 */
	public void startMotion()
	{
		if (mode != 4)
		{
			// The aim scatter is 0, 3 or 9 px depending on the meter's bits; random(err) gives
			// -err to err pixels, which the shift turns into 1/128 px.
			int err = (BaseballCanvas.pitchFlags & 1) != 0 ? 0 : (BaseballCanvas.pitchFlags & 4) != 0 ? 3 : 9;
			endX = aimX + (random(err) << 7);
			endY = aimY + (random(err) << 7);
			// A break of 1536 is 12 px at the middle of the flight, where updatePitch's bow is
			// greatest.
			breakX = state == 2 ? 1536 : state == 3 ? -1536 : 0;
			breakY = state == 1 ? -1536 : state == 4 ? 1536 : 0;
			// A higher pitchScore means fewer frames, so a faster pitch: a score of 5 gives 15
			// frames, and anything from 8 up gives the floor of 12.
			pitchLength = Math.max(12, Math.min(30, 20 - BaseballCanvas.pitchScore));
			pitchFrame = 0;
			// The zone is 10 px either side of x 64 and 14 px above or below y 84.
			inZone = Math.abs(endX - 8192) <= 1280 && Math.abs(endY - 10752) <= 1792 ? 1 : 0;
			// The CPU batter goes after three strikes in four and one ball in four, a little
			// early or late.
			swingFrame = -1;
			if (!BaseballCanvas.playerBatting && Math.abs(BaseballCanvas.random.nextInt() % 4) < (inZone == 1 ? 3 : 1))
				swingFrame = pitchLength - 4 + Math.abs(BaseballCanvas.random.nextInt() % 4);
			return;
		}
		// sin(a + 64) is the cosine, so ground is the flat part of the speed. Direction 0 heads
		// straight to centre field, which is up the field (negative y). For example, 14 px a frame
		// (1792) at 45 degrees (32) gives about 1267 up and 1267 along the ground.
		int ground = hitSpeed * sin(hitAngle + 64) >> 16;
		velZ = hitSpeed * sin(hitAngle) >> 16;
		velX = ground * sin(hitDir) >> 16;
		velY = -(ground * sin(hitDir + 64) >> 16);
		batted = true;
		flags = 1;
		playerFielding = !BaseballCanvas.playerBatting;
		// Forecasts the landing point now, so the chaser chosen in updateBall runs there.
		project();
	}

	/** The fielder holding the ball throws it to a base (1-3, 4 home). */
	public void throwTo(int base)
	{
		Unit b = ball;
		hasBall = false;
		// The thrower's carrying bit is replaced by 512, and the ball's flags become a flight that
		// nobody holds.
		flags = flags & ~256 | 512;
		thrower = this;
		b.flags = 1;
		b.posX = posX;
		b.posY = posY;
		// Released 8 px up.
		height = 1024;
		// At least 2 frames, so the velocities below stay finite.
		int n = Math.max(2, dist(BASE_X[base] - posX, BASE_Y[base] - posY) / THROW_SPEED);
		velX = (BASE_X[base] - posX) / n;
		velY = (BASE_Y[base] - posY) / n;
		// Rises from the hand and comes down at the bag after n frames.
		velZ = GRAVITY * (n - 1) / 2 - 1024 / n;
		project();
		// Clears the selection and status text, so both are rebuilt for the next holder.
		BaseballCanvas.selectedFielder = 0;
		BaseballCanvas.statusText = 0;
		BaseballCanvas.playAnim(spriteData, 3);
	}

	private static void show(int[] a, int style)
	{
		// The display list holds 15 entries; sprites queued after that are not drawn this frame.
		if (BaseballCanvas.activeCount < 15)
		{
			BaseballCanvas.activeSprites[BaseballCanvas.activeCount] = a;
			BaseballCanvas.activePalettes[BaseballCanvas.activeCount++] = style;
		}
	}

	/** Sine of an angle in 256ths of a turn, scaled by 65536, from the quarter wave table. */
	private static int sin(int a)
	{
		// Masking also wraps negative angles: -64 becomes 192. For a = 100 the table gives entry
		// 28; a = 200 reads entry 56 and negates it. a = 64 is the peak, which is why the table
		// has 65 entries.
		a &= 255;
		int s = sineTable[a < 64 ? a : a < 128 ? 128 - a : a < 192 ? a - 128 : 256 - a];
		return a < 128 ? s : -s;
	}

	/** A whole number from -n to n. */
	private static int random(int n)
	{
		// Java's % keeps the sign of nextInt(), so the result may be negative.
		return BaseballCanvas.random.nextInt() % (n + 1);
	}

	/** Distance in pixels of a 1/128 px offset. */
	private static int dist(int dx, int dy)
	{
		// Shifting to pixels before squaring keeps the squares within int for field-sized offsets,
		// such as 680 * 680. The root is truncated to whole pixels.
		dx >>= 7;
		dy >>= 7;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/** Map layer 1 under a field point: 0 stands, 1 foul ground, 2 grass, 3 dirt, 4 fence. */
	private static int zone(int x, int y)
	{
		// >> 10 turns 1/128 px into 8 px map tiles, 77 across the 616 px field.
		return BaseballCanvas.getMapTile(1, x >> 10, y >> 10);
	}

	/** Follows the ball's flight ahead to where it comes down: aimX, aimY. */
	private static void project()
	{
		int x = ball.posX;
		int y = ball.posY;
		int h = height;
		// Repeats updateBall's airborne step until the ball is down and no longer rising, capped
		// at 200 frames; walls and bounces are not simulated.
		for (int vz = velZ, n = 0; (h > 0 || vz > 0) && n < 200; n++)
		{
			x += velX;
			y += velY;
			h += vz;
			vz -= GRAVITY;
		}
		aimX = x;
		aimY = y;
	}

	private void updateBall()
	{
		if (mode != 4)
		{
			updatePitch();
			return;
		}
		// While it is in play, one fielder goes for the ball and the others man the bases.
		if (BaseballCanvas.state == 5 && (flags & 1280) == 0)
		{
			Unit f = null;
			// A fielder already chasing, or one the player controls, is kept; if there are
			// several, the highest number wins.
			for (int i = 1; i <= 9; i++)
				if ((BaseballCanvas.sprites[i].flags & 1024) != 0 || BaseballCanvas.sprites[i].controlled)
					f = BaseballCanvas.sprites[i];
			if (f == null)
			{
				if (playerFielding)
				{
					for (int i = 1; i <= 9; i++)
						BaseballCanvas.sprites[i].aiPhase = 0;
					BaseballCanvas.selectFielder();
					for (int i = 1; i <= 9; i++)
						if (BaseballCanvas.sprites[i].aiPhase == 1)
							f = BaseballCanvas.sprites[i];
				}
				else
					f = BaseballCanvas.findClosestFielder((flags & 1) != 0 ? aimX : posX, (flags & 1) != 0 ? aimY : posY);
				f.flags |= 1024;
				f.state = 5;
			}
			// Each base gets its covering fielder, or the spare when the cover is the chaser. A
			// fielder who already covers a base is not moved, and bit 16 is cleared from a new
			// cover.
			for (int b = 1; b < 5 && !covered; b++)
			{
				Unit c = BaseballCanvas.sprites[COVER[b]];
				if (c == f)
					c = BaseballCanvas.sprites[SPARE[b]];
				if (c != f && c.coveredBase() == 0)
				{
					c.flags = c.flags & ~16 | 128;
					c.lane = b;
					c.state = 3;
				}
			}
			covered = true;
		}
		// A held ball is moved by hold, not here.
		if ((flags & 256) != 0)
			return;
		posX += velX;
		posY += velY;
		if (height > 0 || velZ > 0)
		{
			height += velZ;
			velZ -= GRAVITY;
			if (height <= 0)
			{
				height = 0;
				if (land())
					return;
			}
		}
		else
		{
			// rolling slows to a stop
			velX -= velX >> 4;
			velY -= velY >> 4;
			if (Math.abs(velX) + Math.abs(velY) < 64)
				velX = velY = 0;
		}
		int z = zone(posX, posY);
		if (z == 4 || z == 0)
		{
			// Over the fence in the air is a home run; a batted ball into the stands on the foul
			// side is foul; anything else comes off the wall.
			boolean fair = 72064 - posY >= Math.abs(posX - 39424);
			// Only a batted ball more than 10 px up clears the fence.
			if (batted && height > 1280 && fair)
				BaseballCanvas.homeRun();
			else if (batted && z == 0 && !fair)
				foul();
			else
			{
				// Steps back out of the wall and rebounds at a quarter speed.
				posX -= velX;
				posY -= velY;
				velX = -velX >> 2;
				velY = -velY >> 2;
			}
		}
	}

	/** First touch of a batted ball decides fair or foul; every touch takes speed off it. */
	private boolean land()
	{
		BaseballCanvas.ballInAir = false;
		// Clearing bit 1 sends chasers after the ball itself instead of aimX.
		flags &= ~1;
		if (batted)
		{
			int z = zone(posX, posY);
			// The first touch in the stands or on foul ground (zone 0 or 1) is foul. Clearing
			// batted means later touches never decide again, and catchBall no longer counts a fly
			// out.
			if (z < 2)
			{
				foul();
				return true;
			}
			batted = false;
		}
		// Bounces up at a third of its fall (-900 gives 300); below 128 it stops bouncing and
		// rolls.
		velZ = -velZ / 3;
		if (velZ < 128)
			velZ = 0;
		velX = velX * 3 / 4;
		velY = velY * 3 / 4;
		return false;
	}

	private void foul()
	{
		batted = false;
		BaseballCanvas.foulBall(true);
	}

	/** The pitch on its way to the plate: the canvas draws it at pitchX, pitchY. */
	private void updatePitch()
	{
		if (BaseballCanvas.state != 35)
			return;
		// u runs from 0 to 256 across the flight. With 16 frames, frame 8 gives u = 128 and bow =
		// 128 * 128 >> 6 = 256, so the full break is applied at mid-flight and none at either end.
		int u = (++pitchFrame << 8) / pitchLength;
		// from the pitcher's hand at (64, 72) to the end point, bowed out by the break on the way
		int bow = u * (256 - u) >> 6;
		// The start point is (64, 72) in screen 1/128 px.
		BaseballCanvas.pitchX = 8192 + ((endX - 8192) * u >> 8) + (breakX * bow >> 8);
		BaseballCanvas.pitchY = 9216 + ((endY - 9216) * u >> 8) + (breakY * bow >> 8);
		// Picks step 0-5 of the ball's animation from its progress.
		spriteData[7] = Math.min(5, u * 6 >> 8);
		spriteData[11] = 2;
		int[] bat = BaseballCanvas.sprites[10].spriteData;
		if (pitchFrame == swingFrame)
			BaseballCanvas.playAnim(bat, 3);
		// The bat comes round in front of the plate on the third step of the swing.
		if (bat[5] == 3 && bat[7] == 2 && pitchFrame >= pitchLength - 3 && pitchFrame <= pitchLength
				&& Math.abs(BaseballCanvas.pitchX - 8192) <= 2048 && Math.abs(BaseballCanvas.pitchY - 10752) <= 2560)
		{
			contact(pitchLength - pitchFrame);
			return;
		}
		// Two frames past the plate with no contact, the pitch is marked and judged.
		if (pitchFrame >= pitchLength + 2)
		{
			BaseballCanvas.pitchMarkX = endX;
			BaseballCanvas.pitchMarkY = endY;
			BaseballCanvas.pitchMarkColor = inZone == 1 ? 0xFF2020 : 0xFFFFFF;
			BaseballCanvas.resolvePitch();
		}
	}

	/**
	 * Bat meets ball, early frames before the plate: an early swing pulls the ball, a late one
	 * sends it the other way, and both extremes go foul more often. A high pitch goes up, a low
	 * one into the ground, and a pitch far from the middle or a swing off the beat is hit softer.
	 */
	private static void contact(int early)
	{
		// dy is in pixels below the zone centre at y 84, since screen y grows downward, so a low
		// pitch lowers hitAngle.
		int dy = (BaseballCanvas.pitchY >> 7) - 84;
		// In degrees: early 0 gives -42 and early 3 gives +42, each plus or minus up to 20.
		// Multiplying by 45 >> 6 turns degrees into 256ths of a turn, so 42 becomes 29. A batter
		// on side 1 keeps the sign; any other side is mirrored.
		int deg = (early * 2 - 3) * 14 + random(20);
		hitDir = (BaseballCanvas.sprites[10].side == 1 ? deg : -deg) * 45 >> 6;
		hitAngle = (15 - dy * 3 / 2 + random(18)) * 45 >> 6;
		// The shift applies to the whole sum, so it is pixels a frame times 128. Centred, with
		// early 1 and a random 5, it gives 15 << 7 = 1920.
		hitSpeed = 10 + Math.abs(random(5)) - Math.abs(dy) / 6 - (early == 0 || early == 3 ? 2 : 0) << 7;
		BaseballCanvas.hitStartX = 39424 + (BaseballCanvas.pitchX - 8192 >> 3);
		// The subtraction comes before the shift, so this is (14336 - pitchY) / 8.
		BaseballCanvas.hitStartHeight = 14336 - BaseballCanvas.pitchY >> 3;
		BaseballCanvas.flashHit();
	}

	private void updateFielder()
	{
		Unit b = ball;
		if (hasBall)
		{
			hold();
			return;
		}
		// Outside the play, or when the ball has bit 1024, fielders walk home idle.
		if (BaseballCanvas.state != 5 || (b.flags & 1024) != 0)
		{
			if (state != 3 || stepTo(homeX, homeY, FIELDER_SPEED))
				pose(1);
			return;
		}
		// The player's fielder runs where the keys point; left alone he keeps to his base, if any.
		int k = BaseballCanvas.pressedKeys;
		// Held direction keys place the target 32 px (4096) away on each axis.
		int tx = posX + (((k & 1049744) != 0 ? 4096 : 0) - ((k & 524580) != 0 ? 4096 : 0));
		int ty = posY + (((k & 2098944) != 0 ? 4096 : 0) - ((k & 262172) != 0 ? 4096 : 0));
		if (controlled && (tx != posX || ty != posY))
			stepTo(tx, ty, FIELDER_SPEED);
		else if ((flags & 1024) != 0 && !controlled)
		{
			// where a fly comes down, or a little ahead of a ball on the ground
			if ((b.flags & 1) != 0)
				stepTo(aimX, aimY, FIELDER_SPEED);
			else
				stepTo(b.posX + velX * 6, b.posY + velY * 6, FIELDER_SPEED);
		}
		else if ((flags & 128) != 0 && !BaseballCanvas.fielderRunsTo(lane))
		{
			if (stepTo(BASE_X[lane], BASE_Y[lane], FIELDER_SPEED))
				pose(2);
		}
		else if (state != 3 || stepTo(homeX, homeY, FIELDER_SPEED))
			pose(2);
		// Any fielder within reach of a ball low enough takes it, except from his own throw; a fly
		// ball must come down, or pass, within half his reach.
		int d = dist(b.posX - posX, b.posY - posY);
		if (batted)
			d = Math.min(d, dist(aimX - posX, aimY - posY)) << 1;
		if ((b.flags & 256) == 0 && thrower != this && height < 3072 && d < radius >> 7)
			catchBall();
	}

	private void catchBall()
	{
		Unit b = ball;
		if (batted)
		{
			// caught before it touched the ground: the batter is out and the runners go back
			batted = false;
			BaseballCanvas.flyOut();
		}
		b.flags = 256;
		height = velX = velY = velZ = 0;
		thrower = null;
		BaseballCanvas.ballInAir = false;
		// Other fielders who were chasing give up and head back (state 3).
		for (int i = 1; i <= 9; i++)
		{
			Unit f = BaseballCanvas.sprites[i];
			if ((f.flags & 1024) != 0 && f != this)
			{
				f.flags = 16;
				f.state = 3;
			}
		}
		hasBall = true;
		// Clears the chase bit 1024 and bit 16 together.
		flags &= ~1040;
		aiPhase = 2;
		// The CPU holds the ball for six frames before hold plays on a runner.
		wait = 6;
		BaseballCanvas.selectedFielder = kind;
		// the status strip is built again for the fielder with the ball
		BaseballCanvas.statusText = 0;
		// the player's marked fielder is done; his keys now throw
		BaseballCanvas.clearControlled();
		BaseballCanvas.activeActor = b;
		BaseballCanvas.playAnim(spriteData, 4);
	}

	/**
	 * The fielder with the ball: it moves with him; he puts out a running runner he touches, or
	 * one forced to the base he stands on. The player picks the base with 2/4/6/8 (second, third,
	 * first, home); the CPU plays on the lead runner, and calls the others in when there is none.
	 */
	private void hold()
	{
		Unit b = ball;
		b.posX = posX;
		b.posY = posY;
		int base = currentBase();
		// Outs are made here: a running runner who is off a base and within 12 px of the holder,
		// or a running runner forced to the base the holder stands on.
		for (int i = 12; i < 16; i++)
		{
			Unit r = BaseballCanvas.sprites[i];
			if (r != null && r.state == 1 && (r.currentBase() == 0 && dist(r.posX - posX, r.posY - posY) < 12
					|| base > 0 && r.targetLane == base && r.forced()))
				r.out();
		}
		if (BaseballCanvas.state != 5)
			return;
		// Carrying the ball to targetLane; the bit is dropped on arrival, and hold may then tag or
		// force runners there.
		if ((flags & 256) != 0)
		{
			if (stepTo(BASE_X[targetLane], BASE_Y[targetLane], FIELDER_SPEED))
				flags &= ~256;
			return;
		}
		pose(6);
		if (playerFielding)
		{
			if (actionRequested)
			{
				actionRequested = false;
				int k = BaseballCanvas.pressedKeys;
				go((k & 262152) != 0 ? 2 : (k & 524320) != 0 ? 3 : (k & 1048704) != 0 ? 1 : (k & 2097664) != 0 ? 4 : 0);
			}
		}
		else if (wait-- <= 0)
		{
			Unit r = BaseballCanvas.findLeadRunner();
			if (r == null)
				BaseballCanvas.flagOthers(true, kind);
			else if (r.targetLane != base)
				go(r.targetLane);
		}
	}

	/** Takes the ball to a base: runs if it is near or nobody covers it, else throws. */
	private void go(int base)
	{
		// A base of 0 (no key) or the base he stands on does nothing.
		if (base == 0 || base == currentBase())
			return;
		int f = BaseballCanvas.findCoveringFielder(base);
		// He runs it himself when nobody covers it, when he is the cover, or when the base is
		// under 40 px away.
		if (f == 0 || f == kind || dist(BASE_X[base] - posX, BASE_Y[base] - posY) < 40)
		{
			targetLane = base;
			flags |= 256;
		}
		else
			throwTo(base);
	}

	private void updateRunner()
	{
		int s = BaseballCanvas.state;
		if (state == 1)
		{
			int t = targetLane;
			// The runner's stride, radius, is his speed per frame.
			if (stepTo(BASE_X[t], BASE_Y[t], radius))
			{
				lane = t;
				if (t == 4)
				{
					// Home: a run, or the trot after a home run, whose runs are already counted.
					if (BaseballCanvas.homeRunTrot)
						remove();
					else
						BaseballCanvas.scoreRun(this, true);
					return;
				}
				// He carries on during a home-run trot, on an order to go on, or, for a CPU
				// batting side, while the play is on and the next base is free and far from the
				// ball.
				if (BaseballCanvas.homeRunTrot || order == 1 || !BaseballCanvas.playerBatting && s == 5 && free(t + 1) && far(t + 1))
					targetLane = t + 1;
				else
				{
					state = 3;
					flags = 4;
					pose(0);
				}
				order = 0;
			}
		}
		else if (s == 4 || s == 5 || s == 26 || s == 40)
		{
			// Someone running to my base forces me on; the CPU's runners also take a free base
			// while the ball is loose on the ground far from it.
			for (int i = 12; i < 16; i++)
			{
				Unit r = BaseballCanvas.sprites[i];
				if (r != null && r != this && r.state == 1 && r.targetLane == lane && r.lane != lane)
					run(lane + 1);
			}
			if (state != 1 && (BaseballCanvas.homeRunTrot || !BaseballCanvas.playerBatting && s == 5 && !batted
					&& (ball.flags & 1024) == 0 && free(lane + 1) && far(lane + 1)))
				run(lane + 1);
		}
		// Derived here each frame from lane and state.
		progress = (lane % 4 << 1) + (state == 1 ? 1 : 0);
	}

	private void run(int base)
	{
		targetLane = base;
		state = 1;
		flags = 1;
	}

	/** No other runner stands on or runs to the base. */
	private boolean free(int base)
	{
		for (int i = 12; i < 16; i++)
		{
			Unit r = BaseballCanvas.sprites[i];
			if (r != null && r != this && (r.lane == base || r.targetLane == base))
				return false;
		}
		// Base 5 lies beyond home, so it is never free.
		return base <= 4;
	}

	/** The loose ball is far enough from the base to try for it. */
	private boolean far(int base)
	{
		// 150 px, and only while the ball is not held.
		return (ball.flags & 256) == 0 && dist(ball.posX - BASE_X[base], ball.posY - BASE_Y[base]) > 150;
	}

	/**
	 * Whether the base he runs to may be taken from him without a tag: the batter-runner's first,
	 * a base a runner behind him needs, or, after a catch, the base he left.
	 */
	private boolean forced()
	{
		// A standing runner is forced only back to his base, after a catch.
		if (targetLane == lane)
			return flyCaught;
		// Lane 4 is the batter-runner's start, so first base is always forced for him.
		if (lane == 4)
			return true;
		// Otherwise he is forced when a runner behind him, running to his base, is forced himself.
		// For example, the batter forces the runner from first, who then forces the runner from
		// second.
		for (int i = 12; i < 16; i++)
		{
			Unit r = BaseballCanvas.sprites[i];
			if (r != null && r != this && r.state == 1 && r.targetLane == lane && r.lane != lane)
				return r.forced();
		}
		return false;
	}

	// Play stops at the third out: nobody is put out, or runs in, after it.
	private void out()
	{
		if (BaseballCanvas.outs < 3)
		{
			BaseballCanvas.addOut(false);
			remove();
		}
	}

	private void remove()
	{
		// The batter-runner is removed through the canvas, which keeps its own reference to him;
		// other runners are removed from their slot and leave the count.
		if (this == BaseballCanvas.batterRunner)
			BaseballCanvas.removeBatterRunner();
		else
		{
			BaseballCanvas.removeSprite(this);
			if (unitCount > 0)
				unitCount--;
		}
	}

	/** One step towards a field point, running; true once there. */
	private boolean stepTo(int x, int y, int speed)
	{
		int dx = x - posX;
		int dy = y - posY;
		// The distance is truncated to whole pixels, so a target within about 2.5 px at fielder
		// speed snaps into place.
		int d = dist(dx, dy) << 7;
		if (d <= speed)
		{
			posX = x;
			posY = y;
			return true;
		}
		// Moves speed units along the direction: 100 px right (dx 12800) at 320 moves posX by 320.
		// Facing, kept in slot 8, follows the sign of dx.
		posX += dx * speed / d;
		posY += dy * speed / d;
		if (dx != 0)
			spriteData[8] = dx < 0 ? 1 : 0;
		pose(8);
		return false;
	}

	/** Switches animation unless it is already playing or a throw or catch is not finished. */
	private void pose(int anim)
	{
		int[] a = spriteData;
		// A throw (3) or catch (4) animation is not cut short before its last frame; run (8) and
		// idle (1) are queued with the boolean set to true.
		if (a[5] != anim && (a[5] != 3 && a[5] != 4 || BaseballCanvas.isLastFrame(a)))
			BaseballCanvas.queueAnim(a, anim, anim == 8 || anim == 1);
	}
}
