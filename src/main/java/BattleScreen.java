/*
 * Runs the battle mode frame by frame through paint, which dispatches on the state field. State 1
 * loads battle assets one step per frame, state 4 runs the fight, states 10 and 14 show the win
 * and lose screens, and other states call their own draw methods. In state 4 the phase field gates
 * play: phase 3 waits out startDelay and a key, and phase 1 calls updateBattle each frame to move
 * the player, the enemy, the background scroll and both shot pools. Per-ship and per-stage tables
 * supply speeds, reload frames, hit points and muzzle offsets, with positions in hundredths of a
 * pixel inside a 176 by 208 play area. Hit points live in GameData, so damage applied through the
 * static damage methods is seen on the next update, where a hull at or below zero sinks for a
 * fixed number of frames before the result state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle between the player and the stage enemy, plus the win and lose
 * screens that follow it.
 */
public final class BattleScreen extends GameScreen {
	/**
	 * Frames to wait in phase 3 before a key can start the fight; setPhase(3) sets it to 10 and
	 * drawPlaying counts it down.
	 */
	public byte startDelay = 0;
	/**
	 * Indexed by bullet type 0 to 3; each row's first value is passed to Shot as is and its second
	 * is multiplied by 100 when a shot is spawned.
	 */
	public final byte[][] shotConfigs = { { 5, 2 }, { 10, 3 }, { 15, 3 },
			{ 20, 4 } };
	/**
	 * Battle phase: 3 waits for startDelay and a key, 1 runs updateBattle each frame, 0 waits for
	 * a key and goes back to 3; any other value only draws the scene.
	 */
	public byte phase = 3;
	/**
	 * Size of the enemy's pending volley, fired when enemyFireTimer reaches 0 and then replaced by
	 * resetEnemyVolley.
	 */
	public byte enemyVolley;
	public byte enemyVolleyMax;
	/**
	 * Frames until the enemy fires; after each volley it is the new volley size times column 5 of
	 * the stage config.
	 */
	public int enemyFireTimer;
	public int[] playerConfig;
	public int[] enemyConfig;
	public byte playerSinkTicks;
	public byte enemySinkTicks;
	public byte reward = 0;
	/**
	 * Muzzle offsets in hundredths of a pixel, one per shot of a volley, built by setUpShots from
	 * the config pairs.
	 */
	public short[] playerMuzzleX;
	public short[] playerMuzzleY;
	public short[] enemyMuzzleX;
	public short[] enemyMuzzleY;

	/**
	 * Fixed pools of eight shot slots per side; null marks a free slot, and the counts below must
	 * equal the number of non-null slots because the draw and update loops stop once they have
	 * seen that many.
	 */
	public static Shot[] playerShots = new Shot[8];
	public static Shot[] enemyShots = new Shot[8];
	public static byte playerShotCount = 0;
	public static byte enemyShotCount = 0;

	public Sprite[] bullets = new Sprite[4];
	public byte maxShots = 0;
	/**
	 * Shots ready to fire, from 0 to maxShots; all of them leave in one volley.
	 */
	public byte loadedShots;
	/**
	 * Frames until the next shot loads.
	 */
	public byte playerCooldown = 0;
	/**
	 * Set to 30 + difficulty when the player fires; while it is above zero the enemy dodges
	 * instead of closing in.
	 */
	public byte enemyCooldown = 0;
	/**
	 * 3, 4 or 5 from the options; it is also the pixel gap the enemy tolerates before closing in
	 * and the divisor in its random chance to move.
	 */
	public byte difficulty = 3;
	/**
	 * Counts down every second frame on the win and lose screens; both are entered with 40.
	 */
	public byte resultTimer = 0;

	// Positions are kept in hundredths of a pixel.
	public static int playerX;
	public static int playerY;
	public static int enemyX;
	public static int enemyY;

	public Image frontImage;
	public Image scrollingBack;
	public Sprite playerSprite;
	public Sprite enemySprite;
	public Sprite flashSprite;
	public Sprite[] sprays = new Sprite[2];
	public static Sprite[] bursts = new Sprite[5];
	/**
	 * Background scroll, 0 to 175, one pixel per battle frame.
	 */
	public int scrollX = 0;
	/**
	 * Sideways offsets from the centre x of 8800, in hundredths of a pixel.
	 */
	public int enemyOffset = 0;
	public int playerOffset = 0;

	public Image[] ballImages = new Image[5];
	public Image panelImage;
	public Image playerHpImage;
	public Image enemyHpImage;
	public Image bloodImage;

	/**
	 * One row per ship type 0 to 3. Column 1 lifts the sprite above y 160, columns 2 and 3 go to
	 * the Sprite constructor, column 5 is the reload in frames, column 6 sets the sideways step,
	 * columns 7 and 8 place the spray, and from column 9 come (x, y) muzzle pairs in pixels.
	 */
	public static final int[][] playerConfigs = {
			{ 14, 6, 18, 21, 50, 50, 250, -16, 5, 6, -6, -6, -6 },
			{ 14, 3, 19, 26, 100, 50, 500, -17, 3, 3, -1, -4, -1, 10, -1, -11,
					-1 },
			{ 19, 7, 28, 56, 250, 50, 350, -13, 7, 0, 0, -7, 0, 7, 0, -14, 0,
					14, 0 },
			{ 22, 6, 31, 53, 400, 50, 300, -9, 6, 5, 0, -3, 0, 13, 0, -11, 0,
					21, 0, -19, 0 } };
	/**
	 * Same layout for stages 1 to 5; column 4 is the enemy's starting hit points and column 5 the
	 * frames added to the fire timer per shot of a volley.
	 */
	public static final int[][] enemyConfigs = {
			{ 10, 4, 13, 15, 50, 50, 250, -11, 4, 5, 2, -5, 2 },
			{ 11, 3, 14, 19, 100, 30, 500, -8, 4, 3, 0, -3, 0, 9, 0, -9, 0 },
			{ 13, 6, 18, 36, 250, 30, 350, -7, 6, 1, 2, 0, 0, 6, 2, -4, 2, 11,
					2, -9, 2 },
			{ 13, 4, 17, 29, 400, 30, 300, -8, 4, 3, -1, -1, -1, 7, -1, -5, -1,
					11, -1, -9, -1 },
			{ 22, 11, 25, 46, 500, 20, 250, -2, 10, 3, 2, -3, 2, 9, 2, -9, 2,
					15, 2, -15, 2, 21, 2, -21, 2 } };

	/**
	 * Only phase 3 has entry work: it restarts the 10-frame delay during which keys do not start
	 * the fight.
	 */
	private void setPhase(byte nextPhase) {
		phase = nextPhase;
		switch (phase) {
		case 3:
			startDelay = 10;
			break;
		}
	}

	public BattleScreen(GameMIDlet midlet) {
		super(midlet);
	}

	public final void paint(Graphics g) {
		try {
			g.setFont(font);
			// Every state draws inside the 176 by 208 play area; anything beyond it is blacked out
			// afterwards.
			g.setClip(0, 0, 176, 208);
			switch (state) {
			case 1:
				drawLoading(g);
				break;
			case 3:
				drawMainMenu(g);
				g.setClip(0, 0, 176, 208);
				g.drawImage(feiImages[1], 0,
						208 - feiImages[1].getHeight() - 2, 20);
				break;
			case 4:
				drawPlaying(g);
				break;
			case 5:
				drawStageSelect(g);
				break;
			case 6:
				drawHelp(g);
				break;
			case 7:
				drawOptions(g);
				break;
			case 8:
				drawShipShop(g);
				break;
			case 9:
				drawPause(g);
				break;
			case 10:
				drawWin(g);
				break;
			case 11:
				drawTitle(g);
				g.setClip(0, 0, 176, 208);
				g.drawImage(feiImages[0], 0,
						208 - feiImages[0].getHeight() - 2, 20);
				break;
			case 12:
				drawStartChoice(g);
				break;
			case 13:
				drawRepairShop(g);
				break;
			case 14:
				drawLose(g);
				break;
			case 15:
				drawWeaponShop(g);
				break;
			case 16:
				drawSupplyShop(g);
				break;
			case 17:
				drawIntro(g);
				break;
			case 18:
				drawSmsNotice(g);
				break;
			}
		} catch (Exception e) {
			// a failed frame is skipped
		} finally {
			// Presses last one frame: they are cleared even when drawing throws, so a press is
			// never handled in two frames.
			keysPressed = 0;
		}
		// black out everything outside the 176x208 play area
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		// Right strip past x 176, then bottom strip below y 208; both are empty when the canvas is
		// no larger than the play area.
		g.fillRect(176, 0, getWidth() - 176, getHeight());
		g.fillRect(0, 208, 176, getHeight() - 208);
	}

	/**
	 * Resets everything a new fight needs and must run after selectedStage and playerData[0] are
	 * set, since both index the config tables. An options value outside 0 to 2 keeps the previous
	 * difficulty, and a ship type outside 0 to 3 keeps the previous maxShots.
	 */
	private void setUpBattle() {
		switch (GameData.options[1]) {
		case 0:
			difficulty = 3;
			break;
		case 1:
			difficulty = 4;
			break;
		case 2:
			difficulty = 5;
			break;
		}
		scrollX = 0;
		enemyOffset = 0;
		playerOffset = 0;
		// Both ships start centred: 8800 is x 88, half of 176, in hundredths.
		playerX = 8800;
		enemyX = 8800;
		enemyVolley = 0;
		playerSinkTicks = 0;
		enemySinkTicks = 0;
		saveFinished = false;
		// The first countdown runs 30 to 60 frames, but with enemyVolley at 0 it fires nothing and
		// only picks the first real volley.
		enemyFireTimer = GameData.randomRange(30, 60);
		GameData.enemyHp = enemyConfigs[selectedStage - 1][4];
		loadedShots = 0;
		// maxShots per ship type matches the number of muzzle pairs in its config (2, 4, 5, 6), so
		// each loaded shot has its own muzzle.
		switch (GameData.playerData[0]) {
		case 0:
			maxShots = 2;
			break;
		case 1:
			maxShots = 4;
			break;
		case 2:
			maxShots = 5;
			break;
		case 3:
			maxShots = 6;
			break;
		}
		setUpShots();
		loadBattleImages();
		setPhase((byte) 3);
	}

	/**
	 * Converts the muzzle pairs to hundredths and empties both shot pools, resetting the counts
	 * with them.
	 */
	private void setUpShots() {
		playerConfig = playerConfigs[GameData.playerData[0]];
		enemyConfig = enemyConfigs[selectedStage - 1];
		int i;
		// muzzle offsets start at index 9 as (x, y) pairs
		int n = (playerConfig.length - 9) / 2;
		playerMuzzleX = new short[n];
		playerMuzzleY = new short[n];
		for (i = 0; i < n; i++) {
			playerMuzzleX[i] = (short) (100 * playerConfig[9 + i * 2]);
			playerMuzzleY[i] = (short) (100 * playerConfig[9 + i * 2 + 1]);
		}
		n = (enemyConfig.length - 9) / 2;
		enemyMuzzleX = new short[n];
		enemyMuzzleY = new short[n];
		for (i = 0; i < n; i++) {
			enemyMuzzleX[i] = (short) (100 * enemyConfig[9 + i * 2]);
			enemyMuzzleY[i] = (short) (100 * enemyConfig[9 + i * 2 + 1]);
		}
		// Emptying the pools together with their counts keeps the count rule the loops depend on.
		for (i = 0; i < playerShots.length; i++) {
			playerShots[i] = null;
		}
		for (i = 0; i < enemyShots.length; i++) {
			enemyShots[i] = null;
		}
		playerShotCount = 0;
		enemyShotCount = 0;
	}

	/**
	 * One loading step per call so the loading screen redraws between steps; steps 0 to 4 load
	 * assets, 5 to 11 do nothing, and 12 marks loading done.
	 */
	private void loadSprites(int step) {
		switch (step) {
		case 0:
			sprays[0] = new Sprite("/pspray.png", 4, 41, 7);
			sprays[1] = new Sprite("/espray.png", 4, 28, 5);
			return;
		case 1:
			bullets[0] = new Sprite("/bullet0.png", 6, 5, 5);
			bullets[1] = new Sprite("/bullet1.png", 6, 5, 5);
			bullets[2] = new Sprite("/bullet2.png", 6, 5, 5);
			bullets[3] = new Sprite("/bullet3.png", 6, 5, 5);
			return;
		case 2:
			ballImages[0] = GameData.loadImage("/empty.png");
			ballImages[1] = GameData.loadImage("/b0.png");
			ballImages[2] = GameData.loadImage("/b1.png");
			ballImages[3] = GameData.loadImage("/b2.png");
			ballImages[4] = GameData.loadImage("/b3.png");
			panelImage = GameData.loadImage("/screen.png");
			return;
		case 3:
			bursts[0] = new Sprite("/burst.png", 4, 16, 16);
			bursts[1] = new Sprite("/bdownf.png", 4, 11, 8);
			bursts[2] = new Sprite("/bdown.png", 4, 22, 18);
			bursts[3] = new Sprite("/fire.png", 4, 10, 14);
			bursts[4] = new Sprite("/firef.png", 4, 5, 8);
			return;
		case 4:
			enemyHpImage = GameData.loadImage("/ehp.png");
			playerHpImage = GameData.loadImage("/php.png");
			bloodImage = GameData.loadImage("/blood.png");
			return;
		case 12:
			loadingDone = true;
			break;
		}
	}

	/**
	 * Picks the ship sprite by ship type and the enemy sprite by stage, passing config columns 2
	 * and 3 to Sprite. Only stages 1 to 3 load flashSprite, and drawBackground only draws it for
	 * stages 1 and 2.
	 */
	private void loadBattleImages() {
		frontImage = null;
		scrollingBack = null;
		playerSprite = null;
		enemySprite = null;
		flashSprite = null;
		playerSprite = new Sprite("/player" + GameData.playerData[0] + ".png", 2,
				playerConfigs[GameData.playerData[0]][2],
				playerConfigs[GameData.playerData[0]][3]);
		enemySprite = new Sprite("/enemy" + (selectedStage - 1) + ".png", 2,
				enemyConfigs[selectedStage - 1][2],
				enemyConfigs[selectedStage - 1][3]);
		switch (selectedStage) {
		case 1:
		case 2:
			scrollingBack = GameData.loadImage("/back0.png");
			frontImage = GameData.loadImage("/front0.png");
			flashSprite = new Sprite("/flash.png", 2, 88, 0);
			break;
		case 3:
			scrollingBack = GameData.loadImage("/back1.png");
			frontImage = GameData.loadImage("/front0.png");
			flashSprite = new Sprite("/flash.png", 2, 88, 0);
			break;
		case 4:
		case 5:
			scrollingBack = GameData.loadImage("/back1.png");
			frontImage = GameData.loadImage("/front1.png");
			break;
		}
	}

	private void drawLoading(Graphics g) {
		// Once loadSprites(12) has set loadingDone, the next frame sets up the battle and switches
		// to state 4.
		if (loadingDone) {
			loadStep = 0;
			setUpBattle();
			canResume = true;
			setState((byte) 4);
			return;
		}
		// loadStep rises after the call, so steps 0 to 12 take 13 frames and the battle is set up
		// on the 14th.
		loadSprites(loadStep++);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(16777215);
		// Progress bar from x 38, 10 px per step, capped at 100 px once loadStep passes 10.
		g.fillRect(38, 180, (loadStep > 10 ? 10 : loadStep) * 10, 5);
	}

	/**
	 * Checks the two soft-key taps before any battle work: 17 leaves for the main menu with
	 * menuChoice 1, 18 opens the pause screen. A true result makes drawPlaying skip the rest of
	 * the frame, so the battle is not drawn or updated over the new state.
	 */
	private boolean handleSoftKeys() {
		if (keysPressed == 0) {
			return false;
		}
		boolean handled = false;
		if (consumeTap((byte) 17)) {
			setState((byte) 3);
			menuChoice = 1;
			handled = true;
		} else if (consumeTap((byte) 18)) {
			setState((byte) 9);
			handled = true;
		}
		return handled;
	}

	/**
	 * A key press records the win: it sets the stage's flag in playerData[5] to [9] for stages 1
	 * to 5, adds reward to playerData[4] capped at 999, and goes to stage select, or after stage 5
	 * to the main menu while clearing those five flags and setting playerData[10].
	 */
	private void drawWin(Graphics g) {
		if (keysPressed != 0) {
			GameData.playerData[selectedStage + 4] = 1;
			// reward is set further down, so on a key press it holds the value set on earlier
			// frames; stage 5 has no case and keeps what it held before.
			GameData.playerData[4] += reward;
			if (GameData.playerData[4] >= 999) {
				GameData.playerData[4] = 999;
			}
			backImage = null;
			canResume = false;
			if (selectedStage >= 5) {
				saveFinished = true;
				GameData.playerData[10] = 1;
				for (int i = 5; i < 10; i++) {
					GameData.playerData[i] = 0;
				}
				unlockLevel = 0;
				savePlayerData();
				setState((byte) 3);
				pictureShown[selectedStage - 1] = true;
			} else {
				savePlayerData();
				subState = 0;
				warnTimer = 0;
				setState((byte) 5);
			}
		}
		switch (selectedStage) {
		case 1:
			reward = 10;
			break;
		case 2:
			reward = 20;
			break;
		case 3:
			reward = 25;
			break;
		case 4:
			reward = 35;
			break;
		}
		backImage = GameData.loadImage("/win.png");
		g.drawImage(backImage, 88, 50, 3);
		if (selectedStage < 5) {
			GameData.drawOutlinedString(g, "\u6218\u6597\u83b7\u80dc\uFF0C\u7f34\u83b7", 88,
					80, 16777215, 16711680, 17);
			// The amount shown is reward times 100, e.g. stage 2 shows 2000 while playerData[4]
			// grows by 20.
			GameData.drawOutlinedString(g, reward * 100 + "\u679a\u91d1\u5e01", 88, 100,
					16777215, 16711680, 17);
		}
		GameData.drawOutlinedString(g, "\u63a0\u593a\u83b7\u5f97\u91d1\u94b1\u548c\u7f8e\u5973!", 88,
				115, 16777215, 16711680, 17);
		// resultTimer is 40 only on the first one or two frames, so the stage picture is loaded
		// then, before it is needed below 20.
		if (resultTimer == 40) {
			switch (selectedStage) {
			case 1:
				stageImage = GameData.loadImage("/no_1.png");
				break;
			case 2:
				stageImage = GameData.loadImage("/no_2.png");
				break;
			case 3:
				stageImage = GameData.loadImage("/no_3.png");
				break;
			case 4:
				stageImage = GameData.loadImage("/no_4.png");
				break;
			case 5:
				stageImage = GameData.loadImage("/no_5.png");
				break;
			}
		}
		// The picture appears once the timer drops below 20, about 40 frames in, and stays because
		// the timer stops falling at -50.
		if (resultTimer < 20 && !pictureShown[selectedStage - 1]) {
			g.drawImage(stageImage, 0, 15, 20);
		}
		if (GameData.frameCount % 2 == 0 && resultTimer > -50) {
			--resultTimer;
		}
	}

	/**
	 * Continues on a key press or on its own when resultTimer reaches 0, about 80 frames after the
	 * 40 set by updatePlayer. With more than 23 in playerData[4] the ship is reset and play
	 * returns to stage select; otherwise canResume is cleared, playerData[10] set and play returns
	 * to the main menu.
	 */
	private void drawLose(Graphics g) {
		if (keysPressed != 0 || resultTimer == 0) {
			if (GameData.playerData[4] > 23) {
				saveFinished = true;
				resetShip();
				savePlayerData();
				subState = 0;
				warnTimer = 0;
				setState((byte) 5);
			} else {
				canResume = false;
				GameData.playerData[10] = 1;
				saveFinished = true;
				unlockLevel = 0;
				savePlayerData();
				setState((byte) 3);
			}
		}
		if (resultTimer > 0) {
			backImage = GameData.loadImage("/lose.png");
			g.drawImage(backImage, 88, 80, 3);
		}
		// The continue prompt shows only while more than 10 remains on the timer.
		if (resultTimer > 10) {
			GameData.drawOutlinedString(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 188, 16777215,
					16711680, 17);
		}
		if (GameData.frameCount % 2 == 0) {
			--resultTimer;
		}
	}

	/**
	 * Sets playerData[0] to [2] to -1 and [3] to 0; a battle indexes playerConfigs with
	 * playerData[0], so it must be set to 0 to 3 again before one starts.
	 */
	private static void resetShip() {
		GameData.playerData[0] = -1;
		GameData.playerData[1] = -1;
		GameData.playerData[2] = -1;
		GameData.playerData[3] = 0;
	}

	/**
	 * The ships move and fire before the shots update, so shots spawned this frame get their first
	 * update before they are drawn.
	 */
	private void updateBattle() {
		updatePlayer();
		updateEnemy();
		advanceScroll();
		updateShots();
	}

	/**
	 * Wraps at 176, the play width, matching the two copies drawBackground places side by side.
	 */
	private void advanceScroll() {
		++scrollX;
		if (scrollX >= 176) {
			scrollX = 0;
		}
	}

	/**
	 * Reads left, right and fire presses, moves the ship, fires all loaded shots at once and loads
	 * one shot each time playerCooldown runs out. A sunk ship only counts playerSinkTicks and
	 * after 50 frames moves to lose state 14 with resultTimer 40.
	 */
	private void updatePlayer() {
		// Per ship type; multiplied by playerData[3] and taken off column 5, e.g. ship 0 with
		// playerData[3] = 1 loads a shot every 50 - 20 = 30 frames.
		int cooldownReduction = 0;
		switch (GameData.playerData[0]) {
		case 0:
			cooldownReduction = 20;
			break;
		case 1:
			cooldownReduction = 15;
			break;
		case 2:
			cooldownReduction = 8;
			break;
		case 3:
			cooldownReduction = 5;
			break;
		}
		if (GameData.playerData[2] <= 0) {
			++playerSinkTicks;
			if (playerSinkTicks >= 50) {
				resultTimer = 40;
				setState((byte) 14);
			}
			return;
		}
		// Position is rebuilt from the offset each frame; y sits column 1 pixels above 160.
		playerX = 8800 + playerOffset;
		playerY = (160 - playerConfigs[GameData.playerData[0]][1]) * 100;
		if (consumePressed((byte) 10)) {
			// Moves only while the centre is right of x 20; left steps are column 6 + 50 and right
			// steps column 6 - 50, e.g. 300 and 200 hundredths for ship 0.
			if (88 + playerOffset / 100 > 20) {
				playerOffset -= playerConfigs[GameData.playerData[0]][6] + 50;
			}
		} else if (consumePressed((byte) 12)) {
			if (88 + playerOffset / 100 < 156) {
				playerOffset += playerConfigs[GameData.playerData[0]][6] - 50;
			}
		} else if (consumePressed((byte) 14) && loadedShots >= 1
				&& phase == 1) {
			// Angles alternate around 270: shot 0 at 270, 1 at 272, 2 at 266, 3 at 276, spreading
			// the volley to both sides.
			for (int i = 0; i < loadedShots; i++) {
				spawnPlayerShot(i, GameData.playerData[1], 270
						+ (i % 2 == 0 ? -i * 2 : i * 2), 0);
			}
			// Firing opens the enemy's dodge window.
			enemyCooldown = (byte) (30 + difficulty);
			loadedShots = 0;
			playerCooldown = (byte) (playerConfigs[GameData.playerData[0]][5] - GameData.playerData[3]
					* cooldownReduction);
			clearKeys();
		}
		// When the countdown reaches 0 one shot loads and the countdown restarts; at maxShots it
		// rests at 0 until firing restarts it.
		if (playerCooldown > 0) {
			--playerCooldown;
		} else if (playerCooldown == 0 && loadedShots < maxShots) {
			++loadedShots;
			playerCooldown = (byte) (playerConfigs[GameData.playerData[0]][5] - GameData.playerData[3]
					* cooldownReduction);
		}
	}

	/**
	 * While enemyCooldown runs the enemy dodges: away from a player within 30 px at half a step
	 * (column 6 >> 1), back from the edges at x 30 and 146 with a full step, or randomly when
	 * exactly aligned. Otherwise it closes in by one step when at least difficulty px away and
	 * random() % difficulty is 0. A sunk enemy counts enemySinkTicks and after 60 frames moves to
	 * win state 10.
	 */
	private void updateEnemy() {
		if (GameData.enemyHp <= 0) {
			++enemySinkTicks;
			if (enemySinkTicks >= 60) {
				resultTimer = 40;
				setState((byte) 10);
			}
			return;
		}
		enemyX = 8800 + enemyOffset;
		// The enemy stays on row y 70.
		enemyY = 7000;
		if (enemyCooldown > 0) {
			--enemyCooldown;
			if (enemyX - playerX > -3000 && enemyX < playerX
					&& enemyX / 100 > 30) {
				enemyOffset -= enemyConfigs[selectedStage - 1][6] >> 1;
			} else if (enemyX / 100 <= 30) {
				enemyOffset += enemyConfigs[selectedStage - 1][6] - 50;
			} else if (enemyX - playerX < 3000 && enemyX > playerX
					&& enemyX / 100 < 146) {
				enemyOffset += enemyConfigs[selectedStage - 1][6] >> 1;
			} else if (enemyX / 100 >= 146) {
				enemyOffset -= enemyConfigs[selectedStage - 1][6] + 50;
			} else if (enemyX == playerX) {
				if (GameData.random() % 2 == 0) {
					enemyOffset -= enemyConfigs[selectedStage - 1][6] + 50;
				} else {
					enemyOffset += enemyConfigs[selectedStage - 1][6] - 50;
				}
			}
		} else if (enemyX <= playerX - difficulty * 100
				&& GameData.random() % difficulty == 0) {
			enemyOffset += enemyConfigs[selectedStage - 1][6] - 50;
		} else if (enemyX >= playerX + difficulty * 100
				&& GameData.random() % difficulty == 0) {
			enemyOffset -= enemyConfigs[selectedStage - 1][6] + 50;
		}

		// At 0 the pending volley fires, then resetEnemyVolley picks the next size and timer.
		if (enemyFireTimer == 0) {
			for (int i = 0; i < enemyVolley; i++) {
				spawnEnemyShot(
						i,
						selectedStage == 5 ? 3 : selectedStage - 1,
						90 + (i % 2 == 0 ? -i * 2 : i * 2),
						0);
			}
			resetEnemyVolley();
			return;
		}
		if (enemyFireTimer > 0) {
			--enemyFireTimer;
		}
	}

	/**
	 * Largest volley per stage is 2, 4, 5, 6 and 8, within each stage's 2, 4, 6, 6 and 8 muzzle
	 * pairs, so volleyIndex stays in range as long as randomRange does not exceed its upper bound.
	 */
	private void resetEnemyVolley() {
		switch (selectedStage) {
		case 1:
			enemyVolleyMax = 2;
			break;
		case 2:
			enemyVolleyMax = 4;
			break;
		case 3:
			enemyVolleyMax = 5;
			break;
		case 4:
			enemyVolleyMax = 6;
			break;
		case 5:
			enemyVolleyMax = 8;
			break;
		}
		enemyVolley = (byte) GameData.randomRange(1, enemyVolleyMax);
		// Example: stage 1 with a volley of 2 waits 2 * 50 = 100 frames.
		enemyFireTimer = enemyVolley * enemyConfigs[selectedStage - 1][5];
	}

	/**
	 * Back to front: background and sprays, enemy, shots, player, then the HUD over everything.
	 */
	private void drawGame(Graphics g) {
		drawBackground(g);
		drawEnemy(g);
		drawShots(g);
		drawPlayer(g);
		drawHud(g);
	}

	/**
	 * Divides hit points so a full bar is 50 px: the enemy's starting values 50, 100, 250, 400 and
	 * 500 over 1, 2, 5, 8 and 10 all give 50, and the player divisors 1, 2, 5 and 8 do the same
	 * for column 4 of each ship row.
	 */
	private void drawHud(Graphics g) {
		int enemyHpW = 0;
		int playerHpW = 0;
		switch (selectedStage) {
		case 1:
			enemyHpW = GameData.enemyHp;
			break;
		case 2:
			enemyHpW = GameData.enemyHp / 2;
			break;
		case 3:
			enemyHpW = GameData.enemyHp / 5;
			break;
		case 4:
			enemyHpW = GameData.enemyHp / 8;
			break;
		case 5:
			enemyHpW = GameData.enemyHp / 10;
			break;
		}
		switch (GameData.playerData[0]) {
		case 0:
			playerHpW = GameData.playerData[2];
			break;
		case 1:
			playerHpW = GameData.playerData[2] / 2;
			break;
		case 2:
			playerHpW = GameData.playerData[2] / 5;
			break;
		case 3:
			playerHpW = GameData.playerData[2] / 8;
			break;
		}
		// Hit points below zero show as an empty bar.
		if (GameData.enemyHp <= 0) {
			enemyHpW = 0;
		}
		if (GameData.playerData[2] <= 0) {
			playerHpW = 0;
		}
		g.setClip(0, 0, 176, 208);
		g.drawImage(panelImage, 0, 164, 20);
		// Empty slots for every shot the ship can hold, then the loaded ones in the current bullet
		// type's image (ballImages index playerData[1] + 1), 18 px apart.
		for (int i = 0; i < maxShots; i++) {
			g.drawImage(ballImages[0], 3 + i * 18, 205, 36);
		}
		for (int i = 0; i < loadedShots; i++) {
			g.drawImage(ballImages[GameData.playerData[1] + 1], 4 + i * 18, 204, 36);
		}
		g.drawImage(enemyHpImage, 1, 1, 20);
		g.drawImage(playerHpImage, 1, 168, 20);
		// Clipping the full bar image to the computed width shows only that many pixels of it.
		g.setClip(36, 6, enemyHpW, 4);
		g.drawImage(bloodImage, 36, 6, 20);
		g.setClip(36, 173, playerHpW, 4);
		g.drawImage(bloodImage, 36, 173, 20);
	}

	/**
	 * The scrolling strip is drawn at -scrollX and again 176 px to its right, so the two copies
	 * cover the width at any scroll, e.g. at scrollX 50 they start at -50 and 126. Sprays stop
	 * once a sinking enemy passes 35 ticks or a sinking player 20.
	 */
	private void drawBackground(Graphics g) {
		g.drawImage(frontImage, 0, 0, 20);
		g.drawImage(scrollingBack, -scrollX, 208 - scrollingBack.getHeight(), 20);
		g.drawImage(scrollingBack, 176 - scrollX, 208 - scrollingBack.getHeight(), 20);
		if (enemySinkTicks < 35) {
			sprays[1].draw(
					g,
					88 + enemyConfigs[selectedStage - 1][7] + enemyOffset / 100,
					70 + enemyConfigs[selectedStage - 1][8],
					4);
		}
		if (playerSinkTicks < 20) {
			sprays[0].draw(g, 88 + playerConfigs[GameData.playerData[0]][7] + playerOffset
					/ 100, 160 - playerConfigs[GameData.playerData[0]][1]
					+ playerConfigs[GameData.playerData[0]][8], 4);
		}
		if (selectedStage <= 2) {
			flashSprite.draw(g, 88, 46, 4);
		}
	}

	/**
	 * Each loop stops once it has drawn as many shots as the live count; with a count of 0 only
	 * slot 0 is looked at.
	 */
	private void drawShots(Graphics g) {
		byte drawnCount = 0;
		int i;
		for (i = 0; i < playerShots.length; i++) {
			if (playerShots[i] != null) {
				playerShots[i].render(g, bullets[playerShots[i].type]);
				drawnCount++;
			}
			if (drawnCount >= playerShotCount) {
				break;
			}
		}
		drawnCount = 0;
		for (i = 0; i < enemyShots.length; i++) {
			if (enemyShots[i] != null) {
				enemyShots[i].render(g, bullets[enemyShots[i].type]);
				drawnCount++;
			}
			if (drawnCount >= enemyShotCount) {
				break;
			}
		}
	}

	/**
	 * A sunk enemy is drawn lower by one pixel per sink tick and clipped at y 70 plus column 8, so
	 * it slides out of view. Otherwise fire effects are added at hit point thresholds scaled to
	 * the stage's starting hit points.
	 */
	private void drawEnemy(Graphics g) {
		if (GameData.enemyHp <= 0) {
			g.setClip(0, 0, 176, 70 + enemyConfigs[selectedStage - 1][8]);
			enemySprite.drawFrame(0, g, enemyX / 100, 70 + enemySinkTicks);
			return;
		}
		enemySprite.draw(g, enemyX / 100, 70, 4);
		switch (selectedStage) {
		case 1:
			if (GameData.enemyHp <= 30) {
				bursts[4].drawEffect(g, enemyX / 100 - 5, enemyY / 100 - 3);
			}
			if (GameData.enemyHp <= 10) {
				bursts[4].drawEffect(g, enemyX / 100, enemyY / 100);
			}
			break;
		case 2:
			if (GameData.enemyHp <= 70) {
				bursts[4].drawEffect(g, enemyX / 100 + 5, enemyY / 100 - 3);
			}
			if (GameData.enemyHp <= 30) {
				bursts[4].drawEffect(g, enemyX / 100, enemyY / 100);
			}
			break;
		case 3:
			if (GameData.enemyHp <= 200) {
				bursts[4].drawEffect(g, enemyX / 100 - 5, enemyY / 100 - 3);
			}
			if (GameData.enemyHp <= 120) {
				bursts[4].drawEffect(g, enemyX / 100 + 5, enemyY / 100 - 5);
			}
			if (GameData.enemyHp <= 40) {
				bursts[4].drawEffect(g, enemyX / 100, enemyY / 100);
			}
			break;
		case 4:
			if (GameData.enemyHp <= 250) {
				bursts[4].drawEffect(g, enemyX / 100 + 5, enemyY / 100 - 5);
			}
			if (GameData.enemyHp <= 150) {
				bursts[4].drawEffect(g, enemyX / 100 - 5, enemyY / 100 - 3);
			}
			if (GameData.enemyHp <= 50) {
				bursts[4].drawEffect(g, enemyX / 100, enemyY / 100);
			}
			break;
		case 5:
			if (GameData.enemyHp <= 300) {
				bursts[4].drawEffect(g, enemyX / 100 - 15, enemyY / 100);
			}
			if (GameData.enemyHp <= 150) {
				bursts[4].drawEffect(g, enemyX / 100 + 15, enemyY / 100 - 3);
			}
			if (GameData.enemyHp <= 50) {
				bursts[4].drawEffect(g, enemyX / 100, enemyY / 100 - 10);
			}
			break;
		}
	}

	/**
	 * A sunk player sinks the same way below y 160 within a clip from y 70 to 160. Fire offsets
	 * come from randomRange every frame, so the flames jitter.
	 */
	private void drawPlayer(Graphics g) {
		if (GameData.playerData[2] <= 0) {
			g.setClip(0, 70, 176, 90);
			playerSprite.drawFrame(0, g, playerX / 100, 160 + playerSinkTicks);
			return;
		}
		playerSprite.draw(g, playerX / 100, 160 - playerConfigs[GameData.playerData[0]][1],
				4);
		switch (GameData.playerData[0]) {
		case 0:
			if (GameData.playerData[2] <= 30) {
				bursts[3].drawEffect(g, playerX / 100 - GameData.randomRange(3, 10), playerY / 100
						- 5);
			}
			if (GameData.playerData[2] <= 10) {
				bursts[3].drawEffect(g, playerX / 100 + GameData.randomRange(5, 15), playerY / 100
						- 5 - GameData.randomRange(3, 10));
			}
			break;
		case 1:
			if (GameData.playerData[2] <= 70) {
				bursts[3].drawEffect(g, playerX / 100 - GameData.randomRange(5, 10), playerY / 100
						- 5);
			}
			if (GameData.playerData[2] <= 30) {
				bursts[3].drawEffect(g, playerX / 100 + GameData.randomRange(5, 15), playerY / 100
						- 5 - GameData.randomRange(3, 10));
			}
			break;
		case 2:
			if (GameData.playerData[2] <= 200) {
				bursts[3].drawEffect(g, playerX / 100 - GameData.randomRange(10, 15), playerY
						/ 100 - 5);
			}
			if (GameData.playerData[2] <= 120) {
				bursts[3].drawEffect(g, playerX / 100 + GameData.randomRange(5, 15), playerY / 100
						- 5 - GameData.randomRange(3, 10));
			}
			if (GameData.playerData[2] <= 40) {
				bursts[3].drawEffect(g, playerX / 100, playerY / 100 - GameData.randomRange(4, 16));
			}
			break;
		case 3:
			if (GameData.playerData[2] <= 300) {
				bursts[3].drawEffect(g, playerX / 100 - GameData.randomRange(10, 15), playerY
						/ 100 - 5);
			}
			if (GameData.playerData[2] <= 200) {
				bursts[3].drawEffect(g, playerX / 100 + GameData.randomRange(5, 15), playerY / 100
						- 5 - GameData.randomRange(3, 10));
			}
			if (GameData.playerData[2] <= 100) {
				bursts[3].drawEffect(g, playerX / 100, playerY / 100 - GameData.randomRange(4, 16)
						+ 5);
			}
			if (GameData.playerData[2] <= 40) {
				bursts[3].drawEffect(g, playerX / 100, playerY / 100 - 5);
			}
			break;
		}
	}

	/**
	 * The scene is drawn before updateBattle, so each frame shows the state left by the previous
	 * update.
	 */
	private void drawPlaying(Graphics g) {
		if (handleSoftKeys()) {
			return;
		}
		if (GameData.options[0] == 0) {
			playMusic();
		}
		drawGame(g);
		switch (phase) {
		case 0:
			if (keysPressed != 0) {
				setPhase((byte) 3);
			}
			GameData.drawOutlinedString(g, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 104, 16777215,
					16711680, 17);
			clearKeys();
			break;
		case 3:
			g.setClip(0, 0, 176, 208);
			GameData.drawOutlinedString(g, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 104, 16777215,
					16711680, 17);
			if (startDelay > 0) {
				--startDelay;
			}
			// A key only starts the fight after the delay; clearKeys drops presses made during it.
			if (startDelay == 0 && keysPressed != 0) {
				setPhase((byte) 1);
			}
			clearKeys();
			break;
		case 1:
			updateBattle();
			break;
		}
	}

	/**
	 * Advances each live shot and frees its slot when life reaches 0, lowering the count at once
	 * so the early-stop test uses the shrinking count.
	 */
	private static void updateShots() {
		byte aliveCount = 0;
		int i;
		for (i = 0; i < playerShots.length; i++) {
			if (playerShots[i] != null) {
				playerShots[i].update();
				if (playerShots[i].life == 0) {
					playerShots[i] = null;
					--playerShotCount;
				} else {
					aliveCount++;
				}
			}
			if (aliveCount >= playerShotCount) {
				break;
			}
		}
		aliveCount = 0;
		for (i = 0; i < enemyShots.length; i++) {
			if (enemyShots[i] != null) {
				enemyShots[i].update();
				if (enemyShots[i].life == 0) {
					enemyShots[i] = null;
					--enemyShotCount;
				} else {
					aliveCount++;
				}
			}
			if (aliveCount >= enemyShotCount) {
				break;
			}
		}
	}

	/**
	 * Applies damage to the player.
	 */
	public static void damagePlayer(byte damage) {
		// No clamp: hit points can go below zero, and updatePlayer treats anything at or under 0
		// as sunk on the next frame.
		GameData.playerData[2] -= damage;
	}

	/**
	 * Applies damage to the enemy.
	 */
	public static void damageEnemy(byte damage) {
		// Likewise unclamped; updateEnemy starts the sinking once this reaches 0 or less.
		GameData.enemyHp -= damage;
	}

	/**
	 * Takes the first free slot from firstSlot onward. Returns that slot, or the array length when
	 * every slot is taken and no shot is made.
	 */
	private int spawnPlayerShot(int volleyIndex, int bulletType, int baseAngle,
			int firstSlot) {
		// Every call here passes firstSlot 0. Muzzle offsets are already in hundredths, so they
		// add straight onto the ship position; a volley larger than the free slots loses its extra
		// shots.
		int i = firstSlot;
		while (i < playerShots.length) {
			if (playerShots[i] == null) {
				playerShots[i] = new Shot(playerX
						+ playerMuzzleX[volleyIndex], playerY
						+ playerMuzzleY[volleyIndex], (byte) bulletType,
						shotConfigs[bulletType][0],
						shotConfigs[bulletType][1] * 100,
						baseAngle, true);
				playerShotCount++;
				break;
			}
			i++;
		}
		return i;
	}

	/**
	 * Same slot search over the enemy pool, passing false as the last Shot argument where the
	 * player passes true; returns the slot used, or 8 when the pool is full.
	 */
	private int spawnEnemyShot(int volleyIndex, int bulletType, int baseAngle,
			int firstSlot) {
		int i = firstSlot;
		while (i < enemyShots.length) {
			if (enemyShots[i] == null) {
				enemyShots[i] = new Shot(enemyX + enemyMuzzleX[volleyIndex],
						enemyY + enemyMuzzleY[volleyIndex],
						(byte) bulletType,
						shotConfigs[bulletType][0],
						shotConfigs[bulletType][1] * 100,
						baseAngle, false);
				enemyShotCount++;
				break;
			}
			i++;
		}
		return i;
	}
}
