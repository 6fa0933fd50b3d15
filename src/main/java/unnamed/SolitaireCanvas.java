/*
 * Runs one solitaire deal with seven tableau columns, four foundations and a stock with a waste
 * card, and drives its screens through a numeric `state` that `paint` advances every frame. Key
 * and pointer handlers only move `cursor`, set `inputState` or `stateTimer`, or change `state`;
 * the card moves themselves happen in the next `paint` call, through `handleSelect`, `moveRun` and
 * `moveToFoundations`. The piles live in arrays taken from `SaveData`, so every move changes the
 * saved game directly. `drawBoard` renders into a static back buffer at three times screen scale
 * and records the touch rectangles that `hitTestPointer` searches. `startGame` must run before any
 * drawing, because it loads the sprites, binds the pile arrays and fills `levelTable`.
 */
package unnamed;

import app.view.BitmapImage;
import app.view.CanvasPainter;

public final class SolitaireCanvas {

	public static final int screenWidth = 
			GameMain.getScreenWidth();
	public static final int screenHeight = 
			GameMain.getScreenHeight();
	public static final int levelCount = PointerController.levelCount;

	/** Stacking y offsets, computed on first start: levelTable[faceDownCount][faceUpCount][index]. */
	public static final int[][][] levelTable = new int[7][19][0];

	/**
	 * Shared by every instance and created only once, in `startGame`, at three times the screen
	 * size; all board coordinates below are in these tripled units.
	 */
	public static BitmapImage boardImage;
	public static CanvasPainter bufferGraphics;

	public int levelNumber = GameMain.savedLevel;

	public SpriteSheet bannerSprite;

	public String loadingText;
	public String footerText;
	public String winMessage;
	public String leftLabel;
	public String rightLabel;
	public String levelLabel;
	public String progressLabel;
	public String infoLabel;
	public String startLabel;

	public SpriteSheet backdrop;

	/**
	 * Each column lists its cards bottom-first from slot 0 and ends at the first 0 byte;
	 * `topIndex` relies on that terminator being present.
	 */
	public byte[][] tableaus; //7 piles
	public byte[] foundations; //4 piles
	/**
	 * The first `SaveData.stockCount` slots hold the stock and waste cards; slots up to
	 * `SaveData.wasteIndex` have been turned over, and the card at `wasteIndex` is the visible
	 * waste card.
	 */
	public byte[] stock;

	public boolean showText;
	public boolean needsRepaint = true;

	public SpriteSheet frameSprite;
	public SpriteSheet highlightSprite;
	
	/**
	 * Screen states: 0 start screen, 1 entering play, 2 playing, 3 paused, 4 deal won, 5 backdrop,
	 * 7 loading text, 6 and 9 restart through `startGame`, 8 waits for the action key before going
	 * to 9.
	 */
	public int state;
	public int savedState;

	public long blinkDeadline;

	public int savedDelay;

	/**
	 * Set to 3 by `saveAndQuit` and exposed through `getPhase`.
	 */
	public int phase = PHASE_IDLE;
	/**
	 * `IS_SELECTING` asks the next `paint` to act on the cursor pile; `IS_AUTO_MOVING` moves one
	 * card per frame to the foundations.
	 */
	public int inputState = IS_IDLE;

	/** Card frame sprites by suit, indexed [normal, highlighted]. */
	public SpriteSheet[] rankSprites = new SpriteSheet[2];
	/** Card face sprites, indexed [normal, highlighted]. */
	public SpriteSheet[] suitSprites = new SpriteSheet[2];

	public boolean blinkOn = false;

	/**
	 * Pile id of the picked-up source, or -1 when nothing is picked up.
	 */
	public int selectedIndex = -1;
	public boolean needsUpdate = false;
	/**
	 * Thirteen rectangles of five ints each (left, top, right, bottom, pile id): stock, waste,
	 * four foundations, then seven tableaus.
	 */
	public int[] hitAreas = new int[65];

	/**
	 * True after a direction key and false after a pointer hit; `paint` only lets the cursor blink
	 * while it is true.
	 */
	public boolean touchActive = false;

	/**
	 * Counters for `dealTestLayout`: how many face-up cards it deals, and how many face-down cards
	 * go beneath them.
	 */
	public int dealStep = 1;
	/**
	 * Pile ids: 1 stock, 2 waste, 4 to 7 foundations, 9 to 15 tableaus. Adding 8 to a top-row id
	 * gives the tableau in the same column, so `cursor += 8` moves the cursor down a row.
	 */
	public int cursor = 9;
	/**
	 * Time of the last action press, or 0 once the press is released; holding longer than 1500 ms
	 * starts the automatic moves.
	 */
	public long stateTimer = 0;
	public int dealRows = 0;
	/**
	 * Time of the last pointer release during play, used to detect a double tap.
	 */
	public long lastClickTime;


	private static final int PHASE_IDLE = 0;

	private static final int IS_IDLE             = 0;
	private static final int IS_SELECTING        = 1;
	private static final int IS_AUTO_MOVING      = 4;

	/**
	 * Card byte layout: bit 64 marks a face-down card, bits 0x30 hold the suit (so `card >> 4`
	 * gives suit 0 to 3 for a face-up card), and the low nibble holds the rank 1 to 13. A 0 byte
	 * means no card.
	 */
	private static final byte FLAG_FACE_DOWN = 64;
	private static final byte FLAG_BLACK_SUIT = 0x20;
	private static final byte SUIT_MASK = 0x30;
	private static final byte RANK_MASK = 0x0f;

	public final int getPhase() { return phase; }

	/**
	 * Pixel size is tripled; `clearBuffer` triples its arguments the same way, so callers can work
	 * in screen units.
	 */
	public static final BitmapImage createBuffer(int width, int height) {
		return BitmapImage.create( width * 3,
				height * 3 );
	}

	/** Sets a clip rectangle given in unscaled units. */
	public static final void clearBuffer(CanvasPainter g, int x, int y, int w, int h) {
			g.beginClip(x * 3,
					y * 3,
					w * 3,
					h * 3);
	}

	public static final void beginClipUnscaled(CanvasPainter g, int x, int y, int w, int h) {
		g.beginClip(x, y, w, h);
	}

	/**
	 * Starts at state 0 with all assets loaded and clears both pointer regions.
	 */
	public SolitaireCanvas() {
		startGame(true);
		resetPointer();
	}

	/**
	 * Restores the state and delay that `pause` saved.
	 */
	public final void resumeGame() {
		PointerController.setDelay(savedDelay);
		state = savedState;
		resetPointer();
		requestRepaint();
	}

	/**
	 * Counts the deal as won, resets the saved piles and moves to the win screen. Nulling the two
	 * level sprites makes the next `startGame` load them for the new level number.
	 */
	public final void newGame() {
		GameMain.savedLevel++;
		levelNumber ++;
		SaveData.dealsWon++;
		SaveData.getInstance().reset();
		GameMain.saveState();
		state = 4;
		frameSprite = null;
		highlightSprite = null;
	}

	/**
	 * Releasing the action key (not a soft key) clears `stateTimer`, which ends a hold and stops
	 * any automatic moving.
	 */
	public final void releaseKey(int keyCode, int gameAction) {
		if (!isPrimaryKey(keyCode)
				&& !isSecondaryKey(keyCode)
				&& gameAction==23) {
			stateTimer = 0;
		}
	}

	public final void saveAndQuit() {
		PointerController.setDelay(savedDelay);
		GameMain.saveState();
		phase = 3;
	}

	public final void resetPointer() {
		GameMain.currentScreen.setRegion(0, 0, 0, 0);
		GameMain.currentScreen.setSecondaryRegion(0, 0, 0, 0);
	}

	/**
	 * Face-down cards (at or above 64) are rejected. Pile 4 only routes the call to the foundation
	 * branch of `placeCard`, which picks the foundation by the card's suit.
	 */
	public final boolean moveToFoundation(byte card) {
		if (card < FLAG_FACE_DOWN) {
			return placeCard(4, card);
		}
		return false;
	}

	/**
	 * Takes either a suit value or a whole card byte. Any byte below 0x20, meaning suit bits 0x00
	 * or 0x10 on a face-up card, counts as black; a face-down card never does.
	 */
	public final boolean isBlack(int suit) {
		return suit < FLAG_BLACK_SUIT;
	}

	/**
	 * Renders the full frame: overlays, board, and state-dependent UI.
	 * Driven by a state machine (idle, deal, auto-move, waiting).
	 */
	public final void paint(CanvasPainter painter) {
		final int duration = 200;

		// Only `newGame` acts on this combination; it moves the screen to state 4.
		if (GameMain.currentScreen.pressed
				&& GameScreen.inputDone
				&& state != 4
				&& GameMain.currentScreen.dx < 20
				&& GameMain.currentScreen.dy < 20) {
			newGame();
		}

		// Draws the loading text and returns. The next frame then takes state 6, which skips the
		// board and restarts through startGame(false).
		if (state == 7) {
			backdrop.drawFrame(painter, 0, 0, 0);
			GameMain.layoutText( painter, loadingText, 10000,
					( screenHeight - GameMain.font.height >> 1 )
					- (GameScreen.margin >> 1));
			state = 6;
			return;
		} else if (state == 6) {
		} else if (state == 5) {
			backdrop.drawFrame(painter, 0, 0, 0);
		} else {
			// Every 300 ms the blink phase flips and the board is redrawn. Without key navigation
			// it is forced off, so pointer users see no blinking cursor.
			long timeNow = System.currentTimeMillis();

			if (blinkDeadline < timeNow) {
				blinkOn = !blinkOn;
				needsUpdate = true;
				if (!touchActive) {
					blinkOn = false;
				}
				blinkDeadline = timeNow + 300;
			}

			// The board is only redrawn into the buffer when something changed; otherwise the
			// cached buffer is drawn again.
			if (needsUpdate && state != 4) {
				needsUpdate = false;
				needsRepaint = true;
				drawBoard();
			}

			painter.drawImage( boardImage, 0, 0, 20 );
		}

		switch (state) {
		// Start screen showing the deal number and win rate; `showText` flips each frame so the
		// footer blinks.
		case 0:
			PointerController.setDelay(duration);
			// The guard keeps deal 0 or 1 from dividing by zero. E.g. 3 deals won by deal 5
			// gives 300 / 4 = 75%.
			int percentage = SaveData.dealNumber > 1 ? SaveData.dealsWon * 100 / (SaveData.dealNumber - 1): 0;
			drawLabels(painter, levelLabel + " " + SaveData.dealNumber, progressLabel + " " + percentage + "%", false);
			showText = !showText;
			requestRepaint();
			break;
		// Moves into play with a short delay and drops any pause request raised before play began.
		case 1:
			PointerController.setDelay(5);
			GameMain.pauseRequested = false;
			state = 2;
			requestRepaint();
			break;
		case 8:
			PointerController.setDelay(duration);
			showText = !showText;
			requestRepaint();
			break;
		// While playing, a pending pause request saves the state and delay before switching to
		// state 3.
		case 2:
			if (GameMain.pauseRequested) {
				GameMain.pauseRequested = false;
				if (state != 3) {
					savedState = state;
					savedDelay = PointerController.getDelay();
				}
				state = 3;
				stateTimer = 0;
				break;
			} else {
				switch (inputState)
				{
				default:
					break;
				// Set by an action press or a pointer hit; the actual move is done here, on the
				// painting thread.
				case IS_SELECTING:
					if (GameScreen.inputDone) {
						dealTestLayout();
						inputState=0;
					} else {
						handleSelect();
						needsUpdate = true;
					}
					// A won deal is redrawn once without cursor or selection before `newGame`
					// switches to the win screen.
					if (isWon()) {
						selectedIndex = -1;
						blinkOn = false;
						drawBoard();
						newGame();
					}
					break;
				// Moves at most one card per frame. It keeps running while the action key stays
				// down, and returns to idle only once a release has reset `stateTimer` to 0.
				case IS_AUTO_MOVING: {
					PointerController.setDelay(40);
					boolean moved = moveToFoundations();
					if (moved) {
						needsUpdate = true;
					} else if (isWon()) {
						selectedIndex = -1;
						blinkOn = false;
						drawBoard();
						newGame();
					}

					if (stateTimer == 0) {
						PointerController.setDelay(5);
						inputState=0;
					}
					break;
				}
				// A press still held 1500 ms after it started switches to automatic moving.
				case IS_IDLE:
					if (stateTimer > 0) {
						long tim = System.currentTimeMillis();
						if (tim - stateTimer > 1500) {
							inputState = IS_AUTO_MOVING;
						}
					}
					break;
				}

				break;
			}
		// Paused: the two soft-key labels are drawn on alternate frames.
		case 0x3:
			PointerController.setDelay(duration);
			if (GameMain.pauseRequested) {
				GameMain.pauseRequested = false;
			}
			if (showText) {
				GameMain.drawLeftLabel( painter, leftLabel, 1, screenHeight - GameScreen.margin - 1 );
				GameMain.drawRightLabel( painter, rightLabel, screenWidth - GameMain.layoutText( null, rightLabel, 0, 0 ) - 1,
						screenHeight - GameScreen.margin - 1 );
			}
			showText = !showText;
			requestRepaint();
			break;
		// Both states rebuild the game; only state 9 reloads the level sprites and the card
		// sprites.
		case 6:
			startGame(false);
			break;
		case 9:
			startGame(true);
			break;
		case 5:
			drawLabels(painter, "", null, true);
			showText = !showText;
			break;
		// The win message blinks until the action key loads the backdrop and moves to state 5.
		case 4:
			PointerController.setDelay(duration);
			drawLabels(painter, winMessage, null, false);

			showText = !showText;
			requestRepaint();
			break;
		}
	}

	public final boolean isPrimaryKey(int keyCode) {
		return keyCode == PointerController.primaryKey;
	}

	/**
	 * Handles a pointer press. During play, selects the pile under the pointer.
	 */
	public final boolean handlePointerHit(int x, int y, boolean held) {
		// Starts a selection on the pile under the pointer and resets the double-tap timer. It
		// reports false in both branches.
		boolean handled = false;
		if (state == 2 ) {
			if (hitTestPointer()) {
				lastClickTime = 0;
				handled = false;
			}

		}
		return handled;
	}

	/**
	 * Handles a pointer release. Outside play it acts like the action key;
	 * during play a quick second tap opens the menu.
	 */
	public final boolean handlePointerReleased(int x, int y, boolean dragged) {
		boolean handled;
		// States 4 and 5 treat any release, even after a drag, as the action key; other non-play
		// screens do so only for a tap.
		if (state != 4 && state != 5) {
			if (state != 2 && !dragged) {
				handleKeyPressed(0, 23);
				handled = true;
			} else {
				if (state == 2) {
					long timeNow = System.currentTimeMillis();
					// Two releases within 400 ms pause the game; every release also ends a held
					// press.
					if (timeNow - lastClickTime < 400) {
						pause(true);
					}
					lastClickTime = timeNow;
					stateTimer = 0;
				}
				handled = false;
			}
		} else {
			handleKeyPressed(0, 23);
			handled = true;
		}
		return handled;
	}

	public final boolean isSecondaryKey(int keyCode) {
		return keyCode == PointerController.secondaryKey;
	}

	/**
	 * Handles a key press: soft keys, cursor movement and the action key.
	 */
	public final void handleKeyPressed(int keyCode, int gameAction) {

		// The primary soft key toggles between pause and resume; the win and backdrop screens
		// ignore it.
		if (isPrimaryKey(keyCode)) {
			if (state != 4 && state != 5) {
				if (state == 3) {
					resumeGame();
				} else {
					pause(true);
				}
			}
			return;
		}

		// The secondary soft key pauses, or on the pause screen saves and quits.
		if (isSecondaryKey(keyCode)) {
			if (state != 4 && state != 5) {
				if (state == 3) {
					saveAndQuit();
				} else {
					pause(false);
				}
			}
			return;
		}

		switch (keyCode) {
		// With `GameScreen.inputDone` set, this key counts the deal as won.
		case 17:
			if (GameScreen.inputDone) {
				newGame();
			}
			break;

		default:
			switch (gameAction) {
			// Up: cursors 8 to 11 go to ids 0 to 3. Cursors above 11 go to their foundation, then
			// slide left past empty foundations. Id 3 has no pile, so it becomes the waste (2).
			case 19:
				if (inputState==0) {
					touchActive = true;
					if (cursor > 7 && cursor < 12) {
						cursor -= 8;
						setBlink(true);
					} else if (cursor > 11) {
						cursor -= 8;
						// For example, cursor 14 becomes 6; if foundations 2 and 1 (ids 6 and 5)
						// are empty and foundation 0 is not, the cursor ends on 4.
						while ( cursor > 3 && foundations[ cursor - 4 ] == 0 ) {
							cursor --;
						}
						setBlink(true);
					}
					if ( cursor == 3 ) {
						cursor = 2;
					}
				}
				break;
			// Down: any top-row id moves to the tableau below it.
			case 20:
				if (inputState==0) {
					touchActive = true;
					if (cursor < 8) {
						cursor += 8;
						setBlink(true);
					}
				}
				break;
			// Left: in the foundation row, empty foundations are skipped and id 3 maps to the
			// waste. Elsewhere the cursor stops at the row's first column (low three bits equal to
			// 1).
			case 21:
				if (inputState==0) {
					touchActive = true;
					if (cursor > 3 && cursor < 8) {
						cursor --;
						while ( cursor > 3 && foundations[ cursor - 4 ] == 0 ) {
							cursor --;
						}
						if ( cursor == 3 ) {
							cursor = 2;
						}
						setBlink(true);
					} else if ( ( cursor & 7 ) > 1 ) {
						cursor --;
						setBlink(true);
					}
				}
				break;
			// Right: the stock steps to the waste and tableaus step up to id 15. From the waste or
			// a foundation, the cursor jumps past id 3 and past empty foundations.
			case 22:
				if (inputState==0) {
					touchActive = true;
					if (cursor < 2 || (cursor > 7 && cursor < 15)) {
						cursor++;
						setBlink(true);
					} else if (cursor < 8) {
						int oldCursor = cursor;
						if (cursor == 2) {
							cursor++;
						}
						cursor++;
						while ( cursor < 8 && foundations[ cursor - 4 ] == 0 ) {
							cursor ++;
						}
						// With no non-empty foundation to the right, the cursor stays where it
						// was.
						if ( cursor == 8 ) {
							cursor = oldCursor;
						} else {
							setBlink(true);
						}
					}
				}
				break;
			// Action key: it advances the screen states, or during play queues a selection and
			// starts the hold timer.
			case 23:
				switch (state) {
				case 0:
					state = 1;
					break;
				case 2:
					if (inputState==0) {
						inputState=1;
						stateTimer = System.currentTimeMillis();
					}
					break;
				case 5:
					state = 0x7;
					break;
				// Dropping the old backdrop and clearing caches before loading keeps two backdrops
				// from being held at once.
				case 4:
					backdrop = null;
					System.gc();
					GameMain.clearCache();
					// `newGame` has already incremented `levelNumber`, so subtracting 2 selects
					// the deal just won. For example, after level 3 `levelNumber` is 4, giving `2
					// % levelCount + 1 = 3`.
					backdrop = SpriteSheet.loadNumbered(
							(levelNumber - (2)) % levelCount + 1, 64);
					state = 5;
					break;
				case 8:
					state = 9;
					break;
				}
			}
			break;
		}
	}

	/** Draws one or two centred text lines and the blinking footer text. */
	public final void drawLabels( CanvasPainter painter, String description, String status, boolean top ) {

		// With one line the spacing is halved; for example, if margin plus row height is 40, a
		// lone description sits 20 above centre, and with a status line it sits 40 above.
		int margin = ( GameScreen.margin + GameScreen.rowHeight ) / ( status == null ? 2 : 1 );
		int centerY = ( screenHeight - GameScreen.margin ) >> 1;

		GameMain.layoutText( painter, description, 10000, centerY - margin );

		if (status != null) {
			GameMain.layoutText( painter, status, 10000, centerY );
		}

		if (showText) {
			int y;
			if ( top ) {
				y = screenHeight - GameScreen.margin - 1;
			} else {
				// The footer sits the same distance below centre as the description sits above it,
				// unless `top` puts it at the bottom edge.
				y = margin + centerY;
			}
			GameMain.layoutText( painter, footerText, 10000, y );
		}
	}

	/** Sets up the game when entering the level gameplay state. */
	public final void startGame(boolean loadAssets) {

		// Returns to the start screen with no pending input.
		state = 0;
		inputState = IS_IDLE;
		showText = true;
		needsRepaint = true;

		backdrop = null;
		System.gc();

		// The back buffer and its painter are shared statics, so they are created only once.
		if (boardImage == null) {
			boardImage = createBuffer(screenWidth, screenHeight);
			bufferGraphics = boardImage.createPainter();
		}

		// The level sprites cycle through `levelCount` sets; for example, with 5 sets, level 7
		// uses set 2. The card and banner sprites load once, guarded by `bannerSprite`.
		if ( frameSprite == null ){
				frameSprite = new SpriteSheet(0x840, (levelNumber - 1) % levelCount + 1);
		}	if ( highlightSprite == null ) {
				highlightSprite = new SpriteSheet(0x140, (levelNumber - 1) % levelCount + 1);
		}	if ( bannerSprite == null ) {
				rankSprites[0] = SpriteSheet.loadCached("/k21.hex", 1);
				rankSprites[1] = SpriteSheet.loadCached(
						"/k21.hex",
						4097 );
				suitSprites[0] = SpriteSheet.loadCached("/k20.hex", 1);
				suitSprites[1] = SpriteSheet.loadCached(
						"/k20.hex",
						4097 );
				bannerSprite = SpriteSheet.loadCached("/k22.hex", 1);
		}

		// These are direct references to the `SaveData` arrays, so every move below changes the
		// saved game.
		stock = SaveData.getInstance().stock;
		foundations = SaveData.getInstance().foundations;
		tableaus = SaveData.getInstance().columns;

		// `levelTable[0][1]` only gains a length after the first layout, so the table is built
		// once per process.
		if (levelTable[0][1].length == 0) {
			for (int i = 0; i < levelTable.length; i++) {
				// Each face-down card takes 12 units in `drawBoard`, so the room left for face-up
				// cards shrinks by 12 per face-down card.
				layoutLevel(
						screenHeight * 3 - 100 - 1 - i * 12,
						levelTable[i] );
			}
		}

		drawBoard();

		// Text is read only once; each null check guards its own group of strings.
		if (footerText == null) {
			loadingText = GameMain.readDefaultText( 9 );
			leftLabel = GameMain.readDefaultText( 0 );
			rightLabel = GameMain.readDefaultText( 0xe );
			footerText = GameMain.readDefaultText( 0x6 );
		}
		if ( startLabel == null ) {
			levelLabel = GameMain.readDefaultText( 0x5 );
			winMessage = GameMain.readDefaultText( 7 );
			infoLabel = GameMain.readDefaultText( 8 );
			progressLabel = GameMain.readDefaultText( 0xb );
			startLabel = GameMain.readDefaultText( 0xa );
		}

		PointerController.setDelay(5);
	}

	/** Tries to move the waste card, or else a tableau top card, onto a foundation. */
	public final boolean moveToFoundations() {
		int b;
		// The mask `SUIT_MASK + RANK_MASK` (0x3f) drops the face-down bit before the suit and rank
		// checks. The waste is tried before any tableau.
		if ( SaveData.wasteIndex >= 0 && moveToFoundation( (byte) ( stock[ SaveData.wasteIndex ] & SUIT_MASK + RANK_MASK ) ) ) {
			popCard( 2 );
			return true;
		}
		// Columns are tried left to right, and at most one card moves per call.
		for ( int i = 0; i < tableaus.length; i ++ ) {
			if ( moveToFoundation( tableaus[ i ][ topIndex( i ) ] ) ) {
				b = i + 9;
				popCard( b );
				return true;
			}
		}
		return false;
	}

	/** Computes the y offsets of face-up cards so that a pile of each size fits on screen. */
	public final void layoutLevel(int baseY, int[][] slotXs) {
		// Counts how many face-up cards fit at the full 32-unit step above 88 units of reserve.
		// For example, baseY 400 gives `312 / 32 + 1 = 10`.
		int maxSlot = Math.min((baseY - 88) / 32 + 1, slotXs.length - 1);

		// Piles that fit get offsets 100, 132, 164 and so on, where 100 is the tableau row's top.
		for (int t = 0; t <= maxSlot; t++) {
			slotXs[t] = new int[t];
			int v = 100;
			for (int s = 0; s < t; s++) {
				slotXs[t][s] = v;
				v += 32;
			}
		}
		// Longer piles are squeezed: the top five cards step by `delta` and the lower ones by a
		// smaller value `val`.
		for (int t = maxSlot + 1; t < slotXs.length; t++) {
			slotXs[t] = new int[t];
			int baseSlot = t - 5;
			int delta = 33;
			int val = 32;
			// Shrinks both steps together until five steps of `delta` and the rest of `val` fit.
			// For example, with baseY 400 and 11 cards (6 lower slots) this stops at delta 28, val
			// 27, since `312 - 140 - 162 = 10`.
			do {
				delta--;
				val--;
			} while ( baseY - 88 - 5 * delta - baseSlot * val < 0 && delta > 24 );
			// Refines the pair: when the steps allow it, `delta` grows by one and `val` is
			// recomputed from the space left. In the example, `10 * 28 + 88 < 400`, so delta
			// becomes 29 and val becomes `196 / 6 = 32`.
			do {
				boolean isbreak = (t - 1) * delta + 88 < baseY
						|| val == delta;
				if (isbreak) {
					delta++;
				}
				if (isbreak || delta == 24) {
					val = ( baseY - 88 - delta * 4 ) / baseSlot;
				}
			} while (val == delta);
			// Starts one step above the bottom of the space, so the first subtraction lands the
			// top card at baseY - 88.
			int s = baseY - 88 + delta;
			// the top five cards keep the full spacing
			for ( int l = t - 1; l >= t - 5; l-- ) {
				s -= delta;
				slotXs[t][l] = s + 100;
			}
			// Each lower card steps by at least `val`, and by up to `delta` while the space still
			// left above it allows.
			for (int l = t - 5 - 1; l >= 0; l--) {
				s -= Math.max(val, Math.min(delta, s - l * val));
				slotXs[t][l] = s + 100;
			}
		}
	}

	/** Checks if the game is won: the stock and all tableaus are empty. */
	public final boolean isWon() {
		// Every stock and waste card is counted in stockCount, so 0 means both are used up.
		// Foundations are not inspected.
		if ( SaveData.stockCount <= 0 ) {
			for ( int i = 0; i < tableaus.length; i ++ ) {
				if ( tableaus[ i ][ 0 ] != 0 ) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Counts cards from the top of a column (0..6) downward while each is face-up, one rank higher
	 * than, and opposite in colour to, the card above. Returns 1 for a single card or an empty
	 * column.
	 */
	public final int countRun( int pileIdx ) {

		// Works on column numbers 0 to 6 and is used by `moveRun` to find the whole run to move
		// onto an empty column.
		int column = pileIdx;
		int index = topIndex( column );
		byte currentCard = tableaus[ column ][ index ];
		int count = 1;
		byte rank = (byte) ( currentCard & RANK_MASK );
		while ( index > 0 ) {
			index --;
			currentCard = tableaus[ column ][ index ];
			// The colour check compares the card above with this one, so for example a black 5 on
			// a red 6 on a black 7 counts 3.
			if ( currentCard >= FLAG_FACE_DOWN || (byte) ( currentCard & RANK_MASK ) != ++ rank
					|| isBlack( (int) tableaus[ column ][ index + 1 ] ) == isBlack( (int) currentCard ) ) {
				break;
			} else {
				count ++;
				rank = (byte) ( currentCard & RANK_MASK );
			}
		}
		return count;
	}

	/** Moves the cursor to the pile under the pointer and starts a selection. */
	public final boolean hitTestPointer() {
		// The pointer position is tripled to match the buffer units that `setHitArea` stores.
		int x = GameMain.currentScreen.dx * 3;
		int y = GameMain.currentScreen.dy * 3;
		int index=0;
		touchActive = false;
		// The first rectangle containing the point wins, and areas are checked in drawing order.
		while (index < hitAreas.length) {
			if (x >= hitAreas[index] && y >= hitAreas[index + 1]
					&& x <= hitAreas[index + 2] && y <= hitAreas[index + 3]) {
				// A press that arrives while earlier input is still pending is absorbed without
				// moving the cursor.
				if (inputState==0) {
					if ( cursor != hitAreas[ index + 4 ] ) {
						cursor = hitAreas[ index + 4 ];
						setBlink(false);
					}
					inputState=1;
					stateTimer = System.currentTimeMillis();
				}
				return true;
			}
			index += 5;
		}
		return false;
	}

	/** Fills the first tableau with a test layout that grows on each call. */
	public final void dealTestLayout() {
		// Column 0 is cleared, then refilled with `dealRows` face-down cards followed by
		// `dealStep` face-up cards.
		for (int i = 0; i < tableaus[0].length; i ++) {
			tableaus[0][i] = (byte) 0;
		}
		int dst = 0;
		for (int i = 0; i < dealRows; i++) {
			tableaus[0][dst] = FLAG_FACE_DOWN;
			dst ++;
		}
		for (int i = 0; i < dealStep; i++) {
			// Ranks count down from 13 while the suit bits alternate between 0x00 and 0x20. For
			// example, i = 1 gives `(12 + 32) & 0x3f = 0x2c`, which is rank 12 with suit bits
			// 0x20.
			tableaus[0][dst] = (byte) (( 14
					- ( i + 1 ) + ( i << 5 ) )
					& SUIT_MASK + RANK_MASK );
			dst ++;
		}
		dealStep++;
		// After 12 face-up cards, the count restarts at 1 with one more face-down card, wrapping
		// after 6.
		if (dealStep==13) {
			dealStep = 1;
			dealRows++;
			if (dealRows==7) {
				dealRows=0;
			}
		}
	}

	/** Adds a card to the specified pile index. */
	public final void pushCard( int pileIdx, byte card ) {
		// For a tableau, the card goes one above the top card, or into slot 0 when the column is
		// empty.
		if ( pileIdx > 7 ) { //tableaus
			int index = topIndex( pileIdx );
			int i = pileIdx - 9;
			if ( tableaus[ i ][ 0 ] > 0 ) {
				index ++; //the pile is not empty
			}
			tableaus[ i ][ index ] = card;
		} else if ( pileIdx > 3 ) {
			stock[ pileIdx ] = card;
		} else {
			System.out.println( "ERROR: THIS SHOULD NOT BE POSSIBLE 3" );
		}
	}

	/** Finds the top card of a pile via linear scan. */
	public final int topIndex(int i) {
		// Accepts a tableau pile id (9 to 15) or a bare column number. It returns the top card's
		// slot, and 0 for both an empty column and a one-card column.
		int j = 0;
		if (i > 7) { //tableau
			i -= 9;
		}
		while ( tableaus[ i ][ j + 1 ] > 0 ) {
			j++;
		}
		return j;
	}

	public final void setHitArea(int i, int x, int y, int h, int id) {
		// The rectangle is 2 units wider than the card sprite on each side and 1 unit taller above
		// and below, so adjacent piles do not overlap.
		i *= 5;
		hitAreas[ i + 0 ] = x - 2;
		hitAreas[ i + 1 ] = y - 1;
		hitAreas[ i + 2 ] = hitAreas[ i + 0 ] + rankSprites[ 0 ].width + 4;
		hitAreas[ i + 3 ] = hitAreas[ i + 1 ] + h + 2;
		hitAreas[ i + 4 ] = id;
	}

	/** Acts on the pile under the cursor: selects, flips, moves or draws a card. */
	public final void handleSelect() {
		// `inputState` is cleared first so the next action press can queue another selection.
		inputState=0;
		// Choosing the selected pile again cancels the selection.
		if (selectedIndex == cursor) {
			selectedIndex = -1;
			setBlink(false);
		} else if (selectedIndex == -1) {
			switch (cursor) {
			case 4:
			case 5:
			case 6:
			case 7:
				// A foundation can be a move source only above rank 1, so aces stay put.
				if (( foundations[ cursor - 4 ] & RANK_MASK ) > 1) {
					selectedIndex = cursor;
					setBlink(false);
				}
				break;
			case 2:
				// A waste ace goes straight to its foundation; any other waste card becomes the
				// selection.
				if ( SaveData.wasteIndex >= 0 ) {
					byte card = peekCard( cursor );
					if ( ( card & RANK_MASK ) == 1 ) {
						popCard( cursor );
						placeCard( 4, (byte) ( card & SUIT_MASK + RANK_MASK ) );
					} else {
						selectedIndex = cursor;
					}
					setBlink(false);
				}
				break;
			// For example, with stockCount 3, `wasteIndex` runs through 0, 1, 2, then back to -1.
			case 1:
				// Each stock click advances the waste pointer through the stockCount cards and
				// wraps to -1, where no waste card shows.
				if ( SaveData.stockCount > 0 ) {
					if (SaveData.wasteIndex==SaveData.stockCount-1) {
						SaveData.wasteIndex = ( - 1 );
					} else {
						SaveData.wasteIndex ++;
					}
				}
				break;
			default:
				// Tableau click: an empty column does nothing.
				byte card = peekCard( cursor );
				if ( card > 0 ) {
					// A face-down top card is turned face up in place by popping it and pushing it
					// back without the flag.
					if ( card >= FLAG_FACE_DOWN ) {
						popCard( cursor );
						pushCard( cursor, (byte) ( card & SUIT_MASK + RANK_MASK ) );
					} else if ( ( card & RANK_MASK ) == 1 ) {
						popCard( cursor );
						placeCard( 4, card );
					} else {
						selectedIndex=cursor;
					}
					setBlink(false);
				}
				break;
			}
		} else {
			// Tableau to tableau moves can carry a run; every other move carries one card, which
			// is popped only if placing it succeeded.
			if ( cursor > 7 && selectedIndex > 7 ) {
				moveRun();
			} else {
				byte card = peekCard( selectedIndex );
				if ( card > 0 && placeCard( cursor, (byte) ( card & SUIT_MASK + RANK_MASK ) ) ) {
					popCard( selectedIndex );
				}
			}
			selectedIndex = -1;
		}
	}

	/** Places a card onto the target pile. Returns true on success. */
	public final boolean placeCard( int pileIdx, byte card ) {
		// Placement rules: onto a tableau top the card must be one rank lower and of the other
		// colour; an empty tableau takes only a king (13).
		boolean ret = true;
		if ( pileIdx > 7 ) {
			int index = topIndex( pileIdx );
			int tab = pileIdx - 9;
			if ( tableaus[ tab ][ 0 ] > 0 ) {
				byte currentCard = tableaus[ tab ][ index ];
				if ( currentCard >= FLAG_FACE_DOWN ) {
					return false;
				} else if ( ( currentCard & RANK_MASK ) != ( card & RANK_MASK ) + 1 ) {
					return false;
				} else if ( isBlack( (int) currentCard ) == isBlack( (int) card ) ) {
					return false;
				}
				index++;
			} else if ( ( card & RANK_MASK ) < 13 ) {
				return false;
			}
			tableaus[ tab ][ index ] = card;
		} else if ( pileIdx > 3 ) {
			// The foundation is picked by the card's suit, whichever foundation id was passed.
			int suit = card >> 4;
			byte value = (byte) ( ( foundations[ suit ] & RANK_MASK ) );
			// Accepts the next rank in sequence. An ace needs a foundation rank of 0, since `(1 -
			// 1) & 0x0f` is 0, and a 5 needs a 4 on top.
			if ( value == (byte) ( ( card - 1 ) & RANK_MASK ) ) {
				foundations[ suit ] = card;
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/** Removes and returns the top card from a pile. */
	public final byte popCard( int pileIdx ) {

		byte ret;

		// A foundation stores only its top card, so decrementing the byte yields the card below it
		// in the same suit. An ace, or an empty foundation, gives 0 and stays unchanged.
		if ( pileIdx > 7 ) {
			ret = takeCard( pileIdx );
		} else if ( pileIdx > 3 ) {
			int index = pileIdx - 4;
			ret = foundations[ index ];
			if ( ( ret & RANK_MASK ) < 2 ) {
				ret = 0;
			} else {
				foundations[ index ]--;
			}
		} else {
			if ( pileIdx == 2 ) {
				if (SaveData.wasteIndex >= 0) {
					ret = stock[SaveData.wasteIndex];
				} else {
					System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 1");
				return 0;
				}
				// For example, with stockCount 5 and wasteIndex 2, slots 3 and 4 shift to 2 and 3,
				// stockCount becomes 4, and the card in slot 1 becomes the waste card.
				int i = SaveData.wasteIndex;
				// Later waste cards shift down one slot and the last slot is cleared. stockCount
				// shrinks by one and the previous card becomes visible.
				while (i < stock.length -1) {
					stock[i] = stock[i+1];
					i++;
				}
				stock[i]=(int)0;
				SaveData.wasteIndex--;
				SaveData.stockCount--;
			} else {
				System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 2");
				return 0;
			}
		}
		return ret;
	}

	/** Requests a full board repaint on the next render cycle. */
	public final void requestRepaint() {
		needsRepaint = true;
	}

	/**
	 * The state and delay are saved only when not already paused, so pausing twice cannot make
	 * state 3 the resume target.
	 */
	public final void pause(boolean isSelect) {
		if (state != 3) {
			savedState = state;
			savedDelay = PointerController.getDelay();
		}
		state = 3;
	}

	/** Draws a single card at the given position. Handles face-up, face-down, and empty pile rendering. */
	public final void drawCard( byte card, int offsetX, int offsetY, int emptyCellFrame, boolean highlight ) {
		// An empty slot shows frame `emptyCellFrame` of the banner sprite: 1 for foundations, 0
		// elsewhere. A highlighted empty slot during play first paints the highlight sprite
		// through a clip just inside the cell.
		if ( card == 0 ) {
			if (highlight && state == 2 ) {
				CanvasPainter builder;
				builder = bufferGraphics;
				// `clearBuffer` afterwards resets the clip to the whole buffer, because it triples
				// its screen-unit arguments.
				beginClipUnscaled( builder, offsetX + 1, offsetY + 1, 0x3c, 0x56 );
				highlightSprite.drawFrame( builder, 0, 0, 0 );
				clearBuffer( builder, 0, 0, screenWidth, screenHeight );
			}
			bannerSprite.drawFrame( bufferGraphics, emptyCellFrame, offsetX, offsetY );
		} else {
			// The start and pause screens draw every card in the highlight set, and so does
			// automatic moving.
			if ( state == 0 || state == 0x3 ) {
				highlight=true;
			}
			drawCardSprite( card, offsetX, offsetY,
					inputState == IS_AUTO_MOVING ? true : highlight);
		}
	}

	/** Removes and returns the top card from a tableau pile. */
	public final byte takeCard( int pileIdx ) {
		byte ret;
		if ( pileIdx > 7 ) {
			pileIdx -= 9;
		}
		int index = topIndex( pileIdx );
		ret = tableaus[ pileIdx ][ index ];
		tableaus[ pileIdx ][ index ] = 0;

		return ret;
	}

	/** Draws a card sprite from the sprite sheet at the given position. */
	public final void drawCardSprite(byte card, int offsetX, int offsetY, boolean highlight) {
		// Face-down cards use frame 4 of the frame sheet as the card back. Face-up cards draw a
		// frame by suit and then a face from a block per suit.
		int suitIdx = card >> 4;
		if ( card >= FLAG_FACE_DOWN ) {
			rankSprites[ highlight ? 1 : 0 ].drawFrame( bufferGraphics, 4, offsetX, offsetY );
		} else {
			rankSprites[ highlight ? 1 : 0 ].drawFrame( bufferGraphics, suitIdx, offsetX, offsetY );
			// The face frame is suit times a quarter of `SaveData.validIds` plus rank - 1; with a
			// block size of 13, suit 2 rank 5 gives frame 30.
			suitSprites[ highlight ? 1 : 0 ].drawFrame( bufferGraphics, suitIdx * ( SaveData.validIds.length >> 2 )
					+ ( ( card & RANK_MASK ) - 1 ), offsetX, offsetY );
		}
	}

	/** Moves a run of face-up stacked cards from selectedIndex to cursor. */
	public final boolean moveRun(){
		// Tableau ids 9 to 15 have low three bits 1 to 7, so this yields column numbers 0 to 6;
		// for example, 12 maps to column 3.
		int src = ( selectedIndex & 7 ) - 1;
		int srcIdx = topIndex( selectedIndex);
		byte card = peekCard( selectedIndex );
		byte value = (byte) ( card & RANK_MASK );
		int dst = topIndex( cursor );
		byte dstCard = peekCard( cursor );
		byte dstValue = (byte) ( dstCard & RANK_MASK );
		int m = ( cursor & 7 ) - 1;
		int runLength = 1;
		// An empty target takes the whole face-up run, but only if its bottom card is a king.
		if ( dstCard == 0 ) {
			runLength = countRun( src );
			srcIdx += ( 1 - runLength );
			if ( (byte) ( tableaus[ src ][ srcIdx ] & RANK_MASK ) < 13 ) {
				return false;
			}
		} else {
			// A face-down top card takes nothing, as in placeCard.
			if ( value >= dstValue || dstCard >= FLAG_FACE_DOWN ) {
				return false;
			}
			// Walks down from the selected top card, gathering face-up cards that each rise by one
			// rank and alternate colour. E.g. with a red 9 on the target and a 6 on the source, the 7
			// and 8 are gathered, runLength becomes 3 and srcIdx ends on the 8.
			for ( int i = value; i < dstValue - 1; i ++ ) {
				if ( srcIdx == 0 ) {
					return false;
				}
				srcIdx --;
				byte c = tableaus[ src ][ srcIdx ];
				byte v = (byte) ( c & RANK_MASK );
				if ( v != i + 1 || c >= FLAG_FACE_DOWN ) {
					return false;
				}
				if ( isBlack( (int) card ) == isBlack( (int) c ) ) {
					return false;
				}
				card = c;
				runLength++;
			}
			if ( isBlack( (int) card ) == isBlack( (int) dstCard ) ) {
				return false;
			}
			dst ++;
		}
		// Cards are copied bottom-first to the target and cleared at the source, so the run keeps
		// its order.
		for ( int i = 0; i < runLength; i ++ ) {
			tableaus[ m ][ dst + i ] = tableaus[ src ][ srcIdx + i ];
			tableaus[ src ][ srcIdx + i ] = 0;
		}
		return true;
	}

	/** Peeks at the top card of a pile without removing it. */
	public final byte peekCard( int pileIdx ) {
			byte ret;
			// Waste id 2 maps into `stock`, ids 4 to 7 map to the foundation tops, and anything
			// else is treated as a tableau; an empty tableau yields 0.
			if ( pileIdx == 2 ) {
				if (SaveData.wasteIndex >= 0) {
						ret = stock[SaveData.wasteIndex];
				} else {
					ret = 0;
				}
			} else if ( pileIdx > 3 && pileIdx < 8 ) {
					ret = foundations[ pileIdx - 4 ];
			} else {
					if ( pileIdx > 7 ) {
							pileIdx -= 9;
					}
					int i = topIndex( pileIdx );
					ret = tableaus[ pileIdx ][ i ];

			}
			return ret;
	}

	/**
	 * Restarts the 300 ms blink period with the given phase and asks for a redraw.
	 */
	public final void setBlink(boolean value) {
		blinkOn=value;
		blinkDeadline = System.currentTimeMillis() + 300;
		needsUpdate = true;
	}

	/** Renders the full board into the back buffer. */
	public final void drawBoard() {
		// The top row has slots 68 units apart: stock at x 6, waste at 74, and foundations from
		// 210, which lines each foundation up with tableau ids 12 to 15.
		final int o = 68;
		final int highlightX=6 + o;
		final int yOffset = 6;
		int y = 6;
		int x = 6;
		int i = 0;

		// The cursor pile is only highlighted on the blink's on phase during play with no pending
		// input; the selected pile stays highlighted throughout.
		final boolean tween = blinkOn && inputState == 0 && state==2;
		final int curs = cursor, index = selectedIndex;
		final int cursor2 = cursor -1,  index2 = index -1;

		frameSprite.drawFrame( bufferGraphics, 0, x - 6, y - 6 );


		byte cur;
		cur = 0;
		// The stock shows a card back only while unturned cards remain beyond `wasteIndex`.
		if ( SaveData.stockCount > 0 && SaveData.wasteIndex < SaveData.stockCount - 1 ) {
			cur = FLAG_FACE_DOWN;
		}
		drawCard( cur, x, y, 0, tween && cursor2 == 0);

		setHitArea( i++, x, y, rankSprites[ 0 ].height, 1 );
		y = yOffset;
		x = highlightX;

		boolean highlight;

		// Only the waste and foundations show a selection highlight here; the stock can only get
		// the blinking cursor.
		drawCard(  SaveData.wasteIndex >= 0 ? (byte) ( stock[ SaveData.wasteIndex ]
				& SUIT_MASK + RANK_MASK ) : 0, x, y, 0,
				1 == index2
						|| (tween && 1 == cursor2) );
		setHitArea( i++, x, y, rankSprites[ 0 ].height, 2 );
		x += o + o;
		for ( int id = 0; id < foundations.length; id ++ ) {
			highlight= id + 0x4 == index || (tween && (id + 0x4 == curs));
			drawCard(  foundations[ id ], x, y, 1, highlight);
			setHitArea( i++, x, y, rankSprites[ 0 ].height, 4 + id );
			x += o;
		}

		x = 6;
		y = 100;
		for ( int cardIdx = 0; cardIdx < tableaus.length; cardIdx ++ ) {

			int ii = 9;
			// Tableau highlighting follows the same rules as the top row.
			highlight = ii + cardIdx == index || ( tween && ii + cardIdx == curs);

			if ( state == 0 || state == 0x3 ) {
				highlight=true;
			}

			byte[] card = tableaus[cardIdx];
			int n = 0;
			// Counts all cards in the column. The loop below lowers `n` for each face-down card,
			// so by the first face-up card it equals the face-up count that `levelTable` expects.
			while ( card[ n ] > 0 ) {
				n ++;
			}

			int offY = 0;
			int z = 0;
			int start = 0;
			boolean doBreak = false;

			if ( n == 0 ) {
				drawCard(  (byte) 0, x, y, 0, highlight );
				doBreak = true;
				offY = y;
			}
			if (!doBreak) {
				if ( inputState == IS_AUTO_MOVING ) {
					highlight = true;
				}
				for ( int cardCycleIdx = 0; card[ cardCycleIdx ] > 0; cardCycleIdx ++ ) {
					int cardValue = card[ cardCycleIdx ];
					// Face-down cards stack at a fixed 12-unit step from the row top, and `z`
					// counts them.
					if ( cardValue >= FLAG_FACE_DOWN ) {
						offY = start + 100;
						drawCardSprite( (byte) cardValue, x, offY, highlight );
						start += 12;
						n--;
						z++;
					} else {
						// Looks up the offset for this face-up card by face-down count, face-up
						// count and position among face-up cards, shifted down by the face-down
						// stack.
						offY = levelTable[ z ][ n ][ cardCycleIdx
										- z ] + start;
						drawCardSprite( (byte) cardValue, x, offY, highlight );
					}
				}
			}
			// The column's rectangle reaches down to cover its last drawn card, so any card in the
			// pile hits this column.
			setHitArea( i ++, x, y, rankSprites[ 0 ].height + offY - 100 + 4, cardIdx + 9 );
			x += o;
		}

	}

}
