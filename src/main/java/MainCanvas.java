/*
 * Central browser canvas. The constructor probes the device through its platform string, vendor
 * classes, screen size, alpha levels and a sprite-rotation test, and from these sets Window's
 * quirk flags and fonts. It then makes the canvas current and starts a thread whose run()
 * benchmarks drawing, builds the command table, loads stored records and opens the home page while
 * paint() draws a splash progress bar. After that, key, pointer and command events are reduced to
 * logical key codes or Command objects and routed to the topmost Window in the static windows
 * stack. paint() draws the windows bottom-up along with the soft-key bar, progress bar and title
 * bar, optionally through an offscreen buffer that a rotated sprite copies to the screen. The key,
 * pointer, command and paint handlers are synchronized on the canvas and share static state such
 * as windows, commands and the leftIndex/rightIndex/centerIndex soft-key assignment.
 */
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements CommandListener, Runnable {

	/**
	 * Scratch image reused by the two startup benchmarks in run(); nothing else in this class
	 * reads it.
	 */
	private Image	  splashImage;

	/**
	 * Address entry box, created in run() and reconfigured, or recreated when
	 * Window.recreateInputBox is set, by showInputBox before each use.
	 */
	public TextBox	  inputBox		  = null;

	/**
	 * While true, paint() draws the splash and handleKeyAction ignores keys; run() spins on it
	 * with Window.waitStep during the first home-page load.
	 */
	public static boolean splashShowing = true;

	/**
	 * Set at the end of startup in run(); until then paint() keeps drawing the splash and
	 * requestRepaint repaints the whole canvas.
	 */
	private boolean		  ready;

	/**
	 * Current time truncated to int, captured once at the start of each full paint so every
	 * easeValue call in one frame uses the same moment.
	 */
	private static int	  animTime;


	/**
	 * Startup work that runs off the constructor's thread. Commands must be built before
	 * initLayout, which measures the labels of commands 0 through 14, and records must be loaded
	 * before the home page opens. paintTicks is bumped between stages so the splash bar advances
	 * while the slow steps run.
	 */
	public final void run() {

		// Routes native command presses on the canvas into commandAction.
		setCommandListener( this );
		Window.markActivity();

		canvasWidth  = getWidth();
		canvasHeight = getHeight();

		// The view is the logical drawing area; when rotated its width is the canvas height, and
		// layout code reads viewWidth and viewHeight rather than the canvas size.
		viewWidth	 = ( Window.rotated ? canvasHeight : canvasWidth );
		viewHeight	 = ( Window.rotated ? canvasWidth : canvasHeight );

		// Window.rotated is passed unchanged, so setLandscape skips its relayout block and only
		// recomputes Window.softKeysOnTop for the current canvas size.
		setLandscape( Window.rotated );

		if ( Window.clockEnabled ) {
			if ( minuteTask == null ) {
				minuteTask = new PageTask( 2 );
				// Aligns the first tick just past the next minute boundary: at second 45 the delay
				// is (61 − 45) × 1000 = 16000 ms, landing on second 1 of the next minute, then the
				// task repeats every 60000 ms. updateClock fills clockText at once so the bar is
				// not blank until then.
				int seconds = Calendar.getInstance().get( Calendar.SECOND );
				timer.scheduleAtFixedRate( minuteTask, ( 61 - seconds ) * 1000,
						60000L );
				updateClock();
			}
		} else if ( minuteTask != null ) {
			// With the clock turned off, the task is cancelled and the soft-key bar repainted so
			// the old time disappears.
			minuteTask.cancel();
			minuteTask = null;
			requestRepaint();
		}

		// Drives the splash bar: without a home URL paint() uses done = 256 × (1 + paintTicks)
		// against 1280 steps, so each increment adds a fifth; after the third increment the bar
		// shows 1024 of 1280, that is 80%.
		paintTicks++;

		// Measures how fast images can be scaled to decide whether animations are affordable
		if ( Window.benchmarkScore < 0 ) {
			// A negative benchmarkScore means no measurement has been stored yet. Each pass
			// rescales the scratch image with a target size that shrinks by 2 pixels per counted
			// pass and adds one to the score, stopping after one second or once the score reaches
			// 10; counting starts from the stored negative value. A skipped benchmark assumes a
			// score of 3.
			splashImage   = Image.createImage( 80, 80 );
			if ( !Window.skipBenchmark ) {
				long end = System.currentTimeMillis() + 1000;
				do {
					splashImage = Window.scaleImage(
							splashImage, 0, 80 - ( Window.benchmarkScore << 1 ), 1, true );
					Window.benchmarkScore++;
				} while ( System.currentTimeMillis() < end && Window.benchmarkScore < 10 );

			} else {
				Window.benchmarkScore = 3;
			}
			// A score under the threshold marks the device slow and turns animations off.
			if ( Window.benchmarkScore < Window.benchmarkThreshold ) {
				Window.slowDevice = true;
				Window.animations = false;
			}
		}

		// Counts full screen image draws within half a second
		if ( Window.drawBenchmark < 0 ) {
			// Counts full-canvas image copies into a second canvas-sized image for 500 ms; a
			// negative drawBenchmark again means not yet measured.
			splashImage   = Image.createImage( canvasWidth, canvasHeight );
			Graphics g	  = Image.createImage( canvasWidth, canvasHeight )
					.getGraphics();
			long	 end	 = System.currentTimeMillis() + 500;
			do {
				Window.drawBenchmark++;
				g.drawImage( splashImage, 0, 0, Graphics.TOP | Graphics.LEFT );
			} while ( System.currentTimeMillis() < end );
			// Platform 0 needs at least 87 draws in the half second to keep animations; every
			// other platform needs 10.
			int limit = 10;
			if ( Window.platform == 0 ) {
				limit = 87;
			}
			if ( Window.drawBenchmark < limit ) {
				Window.animations = false;
			}
		}

		// Forces the splash to show before the long command and record setup below begins.
		repaint();
		serviceRepaints();

		// The command instances at indexes 10 and 7 are replaced below, and removeCommand matches
		// by instance, so any earlier instances must come off the canvas before they are
		// overwritten.
		if ( Window.qwertyKeys ) {
			if ( commands[ 10 ] != null ) {
				removeCommand( commands[ 10 ] );
			}
			if ( commands[ 7 ] != null ) {
				removeCommand( commands[ 7 ] );
			}
		}

		// Command types decide where the device places each command. Later overrides win:
		// nativeCommands, then qwertyKeys, then cancelAsScreen, then alphaKeypad; with both
		// qwertyKeys and alphaKeypad set, cancelType ends as ITEM.
		int	 okType		= Command.OK;
		int	 cancelType	= Command.CANCEL;
		int	 backType	= Command.BACK;
		int	 stopType	= Command.STOP;
		int	 itemType	= Command.ITEM;

		switch ( Window.platform ) {
			case 2:
				cancelType = Command.ITEM;
				break;
			case 3:
				cancelType = Command.BACK;
				break;
		}

		if ( Window.nativeCommands ) {
			itemType   = Command.SCREEN;
			backType   = Command.SCREEN;
			stopType   = Command.SCREEN;
			cancelType = Command.SCREEN;
			okType	   = Command.ITEM;
		}

		if ( Window.qwertyKeys ) {
			stopType   = Command.CANCEL;
			backType   = Command.CANCEL;
			cancelType = Command.CANCEL;
		}

		if ( Window.cancelAsScreen ) {
			cancelType = Command.ITEM;
		}

		if ( Window.alphaKeypad ) {
			okType	   = Command.CANCEL;
			cancelType = Command.ITEM;
		}

		// The array index is each command's identity throughout the class: leftIndex, rightIndex,
		// centerIndex and commandUrl all compare against commands[i]. Pairs such as 4 and 12, 0
		// and 25, or 3 and 38 share a label but are distinct objects, so identity comparisons
		// still tell them apart.
		commands[ 0 ]  = new Command( Window.text( 28 ), Command.SCREEN, 1 );
		commands[ 1 ]  = new Command( Window.text( 43 ), Command.SCREEN, 1 );
		commands[ 2 ]  = new Command( Window.text( 70 ), Command.SCREEN, 1 );
		commands[ 10 ] = new Command( Window.text( 1 ), cancelType, 10 );
		commands[ 3 ]  = new Command( Window.text( 3 ), stopType, 20 );
		commands[ 15 ] = new Command( Window.text( 6 ), Command.ITEM, 20 );
		commands[ 18 ] = new Command( Window.text( 106 ), Command.ITEM, 20 );
		commands[ 11 ] = new Command( Window.text( 19 ), itemType, 20 );
		commands[ 17 ] = new Command( Window.text( 5 ), Command.SCREEN, 20 );
		commands[ 12 ] = new Command( Window.text( 4 ), backType, 10 );
		commands[ 14 ] = new Command( Window.text( 10 ), Command.EXIT, 10 );
		commands[ 4 ]  = new Command( Window.text( 4 ), backType, 10 );
		commands[ 5 ]  = new Command( Window.text( 11 ), okType, 1 );
		commands[ 6 ]  = new Command( Window.text( 12 ), cancelType, 10 );
		commands[ 8 ]  = new Command( Window.text( 62 ), Command.SCREEN, 1 );
		commands[ 9 ]  = new Command( Window.text( 0 ), okType, 1 );
		commands[ 7 ]  = new Command( Window.text( 17 ), Command.SCREEN, 1 );
		commands[ 16 ] = new Command( Window.text( 66 ), Command.SCREEN, 10 );
		commands[ 13 ] = new Command( Window.text( 104 ), Command.SCREEN, 1 );
		commands[ 19 ] = new Command( Window.text( 108 ), Command.ITEM, 20 );
		commands[ 20 ] = new Command( Window.text( 21 ), Command.SCREEN, 1 );
		commands[ 21 ] = new Command( Window.text( 109 ), Command.SCREEN, 1 );
		commands[ 22 ] = new Command( Window.text( 135 ), Command.SCREEN, 1 );
		commands[ 37 ] = new Command( Window.text( 35 ), Command.SCREEN, 1 );
		commands[ 38 ] = new Command( Window.text( 3 ), backType, 1 );
		commands[ 27 ] = new Command( Window.text( 170 ), Command.SCREEN, 1 );
		commands[ 28 ] = new Command( "", Command.SCREEN, 1 );
		commands[ 29 ] = new Command( Window.text( 15 ), okType, 1 );
		commands[ 24 ] = new Command( Window.text( 138 ), Command.SCREEN, 1 );
		commands[ 25 ] = new Command( Window.text( 28 ), Command.SCREEN, 1 );
		commands[ 26 ] = new Command( Window.text( 14 ), cancelType, 10 );
		commands[ 36 ] = new Command( Window.text( 156 ), okType, 1 );
		// Index 23 is the placeholder meaning no soft key; it is excluded from native command
		// syncing and from pointer highlighting. It is created only when absent so that an
		// existing instance keeps its identity.
		if ( commands[ 23 ] == null ) {
			commands[ 23 ] = new Command( "", Command.BACK, 1 );
		}
		// Both soft keys start unassigned; drawSoftKeys recomputes them on every call.
		leftIndex			= 23;
		rightIndex			= 23;
		inputBox			= createInputBox();

		// Needs commands 0 to 14 set above, because it measures their labels to size the soft-key
		// bar.
		initLayout();

		Window.postInit();
		if ( Window.hasPointer ) {
			// Touch tolerance is a 26th of the shorter canvas side but never under 6 px; on a
			// 240×320 screen it is 240 / 26 = 9.
			Window.touchMargin = Math.max( 6, Math.min( canvasWidth, canvasHeight ) / 26 );
		}

		// The first window sits at index 0, which clearSlots reads through windows.firstElement().
		windows.addElement( new Window( 1, null ) );

		// A missing store yields null, which becomes an empty vector so trimCaches and clearSlots
		// can iterate without checks.
		overlays = Window.loadRecords( true, "", 0 );
		if ( overlays == null ) {
			overlays = new Vector( 30 );
		}

		Window.bookmarks	  = Window.loadRecords( true, "", 0 );
		Window.speedDials	  = Window.loadRecords( true, "", 0 );
		Window.searchEngines = Window.loadRecords( true, "", 0 );
		if ( Window.bookmarks == null ) {
			Window.bookmarks = new Vector();
		}

		// Remembers whether the speed dials were just created, because only then may the default
		// import below fill their slots.
		boolean newSpeedDials = false;
		if ( Window.speedDials == null ) {
			Window.speedDials = new Vector();
			newSpeedDials	  = true;
		}

		// Pads the speed dials to exactly nine entries, each new record getting 83 in field 5 and
		// 0 in field 6.
		while ( Window.speedDials.size() < 9 ) {
			Object[] dial = Window.newRecord();
			dial[5] = new Integer( 83 );
			dial[6] = new Integer( 0 );
			Window.speedDials.addElement( dial );
		}


		// No stored engines means the built-in list is loaded. When updateDefaultSearch is set,
		// only entry 0 is replaced with the built-in first engine and the rest of the user's list
		// is kept and saved.
		if ( Window.searchEngines == null ) {
			Window.searchEngines = Window.loadRecords( false, null, 67 );
		} else if ( Window.updateDefaultSearch ) {
			Vector engines = Window.loadRecords( false, null, 67 );
			if ( engines.size() > 0 ) {
				Window.searchEngines.setElementAt( engines.elementAt( 0 ), 0 );
			}
			Window.saveRecords( Window.searchEngines, false );
		}

		// One-time import of built-in bookmarks. Entries that name internal pages (pageId not −1)
		// are skipped, as are those whose normalized URL already appears among the bookmarks.
		// Entries with record flag 1 fill speed-dial slots from 0 upward only when the dials were
		// freshly created; all other entries are appended to the bookmarks.
		if ( !Window.defaultsImported ) {

			Vector urls	   = Window.loadRecords( false, null, 66 );
			int	   slotIndex = 0;
			for ( int i = 0; i < urls.size(); ++i ) {
				Object[] bookmark = (Object[])urls.elementAt( i );
				if ( Window.pageId( (String)bookmark[0] ) != -1 ) {
					continue;
				}
				String needle = Window.normalizeUrl( (String)bookmark[0] );
				boolean found  = false;
				for ( int j = 0; j < Window.bookmarks.size(); ++j ) {
					Object[] check	  = (Object[])Window.bookmarks.elementAt( j );
					String	 haystack = Window.normalizeUrl( (String)check[0] );
					if ( haystack.equals( needle ) ) {
						found = true;
						break;
					}
				}
				if ( found ) {
					continue;
				}

				if ( Window.recordFlag( bookmark, 1 ) ) {
					if ( newSpeedDials ) {
						Window.speedDials.setElementAt( bookmark, slotIndex++ );
					}
				} else {
					Window.bookmarks.addElement( bookmark );
				}
			}

			Window.saveRecords( Window.bookmarks, true );
			Window.saveRecords( Window.speedDials, true );
		}

		// Set even when the import was skipped; it reaches storage through the saveSettings call
		// at the end of run().
		Window.defaultsImported = true;

		if ( !Window.affinityFixed ) {

			// Bookmarks sharing the same affinity bytes get fresh ones
			boolean dirty = false;
			// Pairwise scan for bookmarks sharing affinity bytes. After the first reassignment,
			// bookmark is nulled but page still holds the old bytes, so every later bookmark
			// carrying those same bytes also receives fresh ones. Field 5 is reset to 65 unless it
			// is 97 or 82.
			for ( int i = 0; i < Window.bookmarks.size() - 1; ++i ) {
				Object[] bookmark = (Object[])Window.bookmarks.elementAt( i );
				byte[]	 page	  = (byte[])bookmark[7];
				for ( int j = i + 1; j < Window.bookmarks.size(); ++j ) {
					Object[] bookmark2	  = (Object[])Window.bookmarks.elementAt( j );

					if ( Window.bytesEqual( page, (byte[])bookmark2[7] ) ) {
						dirty = true;
						if ( bookmark != null ) {
							if ( Window.recordInt( bookmark, 5 ) != 97 &&
									Window.recordInt( bookmark, 5 ) != 82 ) {
								bookmark[5] = new Integer( 65 );
							}
							bookmark[7] = Window.newAffinity();
							bookmark = null;
						}

						if ( Window.recordInt( bookmark2, 5 ) != 97 &&
								Window.recordInt( bookmark2, 5 ) != 82 ) {
							bookmark2[5] = new Integer( 65 );
						}
						bookmark2[7] = Window.newAffinity();
					}
				}
			}

			// Results are saved and the check is marked done only when a duplicate was found;
			// otherwise the scan runs again at the next start.
			if ( dirty ) {
				Window.affinityFixed = true;
				Window.saveRecords( Window.bookmarks, false );
				Window.saveSettings( false );
			}
		}

		// Free memory above 200000 bytes marks a big-memory device. Shift binds looser than
		// multiply, so the low threshold is (width × height) × 4 + 50000; on 240×320 that is
		// 307200 + 50000 = 357200 bytes, and less free memory turns on lowGraphics.
		Window.measureMemory();

		if ( Window.freeMemory > 200000L ) {
			Window.bigMemory = true;
		}
		if ( Window.freeMemory < ( getWidth() * getHeight() << 2 ) + 50000 ) {
			Window.lowGraphics = true;
		}

		paintTicks++;
		repaint();
		serviceRepaints();

		// Before startup has completed, the home page opens now, ahead of image loading, and this
		// thread waits until the splash is dismissed. If startup is still not complete afterwards,
		// the method marks the canvas ready and returns, skipping the cursor check and loadImages.
		// skipSplash stops the home page from opening a second time below.
		boolean skipSplash = false;
		if ( !Window.startupComplete ) {
			skipSplash = true;
			Window.homeVisited = false;
			openHomePage();
			while ( splashShowing ) {
				Window.waitStep( this, 0 );
			}

			if ( !Window.startupComplete ) {
				ready = true;
				repaint();
				return;
			}
		}

		// cursorSupported is true only when image 6 loads and is exactly one pixel wide.
		if ( !Window.noCursorCheck ) {
			Image cursors = Window.image( 6 );
			if ( cursors == null || cursors.getWidth() != 1 ) {
				Window.cursorSupported = false;
			} else {
				Window.cursorSupported = true;
			}
		}

		// loadImages needs softKeyHeight and gradientColors, which initLayout has already set.
		loadImages();

		paintTicks++;
		repaint();
		serviceRepaints();

		if ( !skipSplash ) {
			openHomePage();
		}

		ready = true;
		repaint();
		serviceRepaints();

		// Persists the import and affinity flags changed above.
		Window.saveSettings( false );

	}

	/**
	 * The object under the pointer at press time: a Window, a soft-key Command, or null. While it
	 * is non-null, key presses, releases and repeats are ignored.
	 */
	Object			 pointerTarget;

	/**
	 * Bumped on each press; a long-press timer captures the value and fires only if no later press
	 * has happened.
	 */
	private int		 pressCounter;

	/**
	 * Repeating 500 ms task created by startAnimationTask and cancelled by stopAnimationTask.
	 */
	private TimerTask animationTask;

	/**
	 * Records whose slot 8 may cache a Page; trimCaches, collect and clearSlots work on that slot.
	 */
	static Vector	  overlays;
	public final static Command		 commands[]					 = new Command[39];
	/**
	 * Key codes that isActionKey accepts when no window of type 16 is on top.
	 */
	private static final int		 noKeys[]					   = new int[] {};

	private final static int		 secretCode[]				 = new int[] {};

	/**
	 * Sliding window of the most recent logical key codes, the same length as secretCode.
	 */
	private int						 secretBuffer[]				 = new int[secretCode.length];

	/**
	 * Cancelled by every key or pointer press through cancelScheduledTask.
	 */
	private PageTask				 scheduledTask;


	public boolean					 scheduled;

	/**
	 * Shifts the buffer left, appends the key, then compares from index 0 while entries match.
	 * Reaching the last index means a full match, which toggles Window.secretMode, deletes a
	 * record store and vibrates for 500 ms. Because both arrays have the same length, the
	 * comparison stops at the first mismatch or at the last index.
	 */
	private void checkSecretCode( int key ) {
		if ( secretBuffer.length == 0 ) {
			return;
		}
		for ( int i = 1; i < secretBuffer.length; ++i ) {
			secretBuffer[i - 1] = secretBuffer[i];
		}
		secretBuffer[secretBuffer.length - 1] = key;

		for ( int i = 0; secretBuffer[i] == secretCode[i]; ++i ) {
			if ( i == secretBuffer.length - 1 ) {
				if ( !Window.secretMode ) {
					Window.secretMode = true;
				} else {
					Window.secretMode = false;
				}

				try {
					RecordStore.deleteRecordStore( "" );
				} catch ( Throwable th ) {
				}
				Browser.display.vibrate( 500 );
				break;
			}
		}
	}

	private void cancelScheduledTask() {
		if ( scheduledTask != null ) {
			scheduledTask.cancel();
		}
		// The flag and the reference are both cleared, even when no task was set.
		scheduled	  = false;
		scheduledTask = null;
	}

	/**
	 * Vertically centres text in the soft-key bar at y = viewHeight − softKeyHeight/2 − 1 −
	 * (fontHeight + glyphTop[font+6])/2. With viewHeight 320, softKeyHeight 20, font height 14 and
	 * an offset of 2, y = 320 − 10 − 1 − 8 = 301. The font+6 slot holds the per-button-font offset
	 * from initLayout, so font 0 reads slot 6 and font 1 reads slot 7.
	 */
	private static void drawCenteredText( Graphics g, int font, String text, int x,
	int anchor ) {
		Window.drawText( g, font, text, x, viewHeight - ( softKeyHeight >> 1 ) - 1 -
				( ( Window.fontHeight( font ) + Window.glyphTop[font + 6] ) >> 1 ), anchor );
	}

	/**
	 * Passes num = level − 1 and depth = level. For example, level 0 gives num −1, which drops the
	 * five least recently used cached pages and trims the others one level deeper.
	 */
	public final void releaseOldPages( int level ) {
		trimCaches( level - 1, level );
	}

	/**
	 * Passes num = level and depth = level − 1. Level 2, used by the error handlers, drops every
	 * cached page that is not on screen, trims windows at depth 1 and releases images.
	 */
	public static void releaseMemory( int level ) {
		trimCaches( level, level - 1 );
	}

	/**
	 * Reloads the window already showing the page with this id when forced or when it has no
	 * request pending, and returns whether a reload started; with no such window it returns false.
	 */
	public static boolean openWindowIfAllowed( int id, boolean force ) {
		Window wnd = findWindow( Window.pageUrl( id ) );
		if ( wnd != null ) {
			if ( force || wnd.pendingRequest == null ) {
				wnd.needsReload = true;
				wnd.reload();
				return true;
			}
		}
		return false;
	}


	/**
	 * Logical key being auto-repeated, replayed by paint() through handleKeyAction while holdTicks
	 * is non-negative.
	 */
	public int	 heldKey;

	/**
	 * Time of the next auto-repeat; onTimerTick also uses it to stop the hold task once the canvas
	 * has been idle 20 seconds past it.
	 */
	public long nextRepeatTime;

	/**
	 * −1 means no key is held, which stops repeats in onTimerTick and paint().
	 */
	private void resetKeyState() {
		holdTicks = -1;
	}

	/**
	 * Raw code of the last accepted press. keyReleased acts only on a release with the same code,
	 * then sets this to Integer.MAX_VALUE so a second release is ignored.
	 */
	private int lastKeyCode;

	public final void stopAnimationTask() {
		if ( animationTask != null ) {
			animationTask.cancel();
			animationTask = null;
		}
	}

	/**
	 * True only while the configured home URL is set, non-empty and not yet visited.
	 */
	static private boolean hasHomeUrl() {
		return !Window.homeVisited && ( Window.homeUrl != null ) &&
		( Window.homeUrl.length() > 0 );
	}

	public final void openUrl( String url ) { handleUrl( url, null, null ); }

	/**
	 * Device probing runs before anything is shown. Settings are loaded first because the probes
	 * below override loaded flags; the platform number is then detected, followed by per-platform
	 * quirks, fonts and full-screen mode. Only after that is the canvas made current and the
	 * startup thread started.
	 */
	public MainCanvas() {

		frameCount = 0;
		inputBox = null;
		clockText = "";
		timer = new Timer();
		// Published first so static helpers that go through Browser.canvas, such as flushPending
		// and openTextBox, reach this instance during setup.
		Browser.canvas = this;

		Window.registerStore( "eurls" );
		Window.registerStore( "" );
		Window.registerStore( "" );
		Window.loadSettings();

		Window.operetteUa =
		Browser.midlet.getAppProperty( "Operette-UA" );
		Window.customUa	= Browser.midlet.getAppProperty( "Custom-UA" );
		Window.jadPrimary	= Browser.midlet.getAppProperty( "" );
		Window.jadSecondary	= Browser.midlet.getAppProperty( "" );
		// The third descriptor property is read only when either of the first two is present.
		if ( Window.jadPrimary != null || Window.jadSecondary != null ) {
			Window.jadDependent =
			Browser.midlet.getAppProperty( "" );
		}

		// A missing platform property is replaced so the startsWith, indexOf and equals calls
		// below cannot throw; it is lowercased so matching ignores case.
		String PLATFORM		= Window.systemProperty(
				"microedition.platform" );

		if ( PLATFORM == null ) {
			PLATFORM = "";
		}

		PLATFORM = PLATFORM.toLowerCase();

		String DEVICE_MODEL = Window.systemProperty( "device.model" );
		DEVICE_MODEL = DEVICE_MODEL == null ? "" : DEVICE_MODEL.toLowerCase();

		// Alpha support is graded by level count: 256 levels give both flags, 4 levels give only
		// hasAlpha, and 2 give neither.
		int		alphaLevels = Browser.display.numAlphaLevels();

		Window.hasAlpha = alphaLevels > 2;
		Window.hasFullAlpha	 = alphaLevels > 4;


		Window.hasPointer = hasPointerEvents();
		Window.hasPointerMotion	 = hasPointerMotionEvents();
		Window.codeMatched	 = Window.matchesCode( new char[]{} );
		if ( !Window.codeMatched ) {
			Window.codeMatched = Window.matchesCode( new char[]{} );
		}
		// The optional file API counts as present when its version property exists; later quirks
		// and a failed Session can still turn it off.
		Window.fileApi = System.getProperty( "microedition.io.file.FileConnection.version" ) !=
		null;
		// checkPermission returns 1 for allowed, 0 for denied and −1 when unknown; platform 1
		// later requires both values to be non-zero, so unknown counts as allowed there.
		Window.fileReadPermission	  = Browser.midlet
				.checkPermission( "javax.microedition.io.Connector.file.read" );
		Window.fileWritePermission = Browser.midlet
				.checkPermission( "javax.microedition.io.Connector.file.write" );

		if ( Window.operetteUa != null && Window.operetteUa.toLowerCase().indexOf( "sagem" ) >= 0 ) {
			Window.platform		= 5;
			Window.swapSoftKeys = true;
		}

		if ( PLATFORM.startsWith( "" ) ) {
			Window.platform = 8;
		}

		// Maps the platform string, vendor-specific classes and system properties to a platform
		// number; the first matching branch wins. When none match, the earlier value stays, and
		// the code below treats −1 as unrecognised.
		if ( PLATFORM.startsWith( "rim wireless" ) ) {
			Window.platform = 7;
		} else if ( PLATFORM.indexOf( "nokia" ) >= 0 ||
				PLATFORM.equals( "siemens_sx1" ) ||
				PLATFORM.equals( "sendo x" ) ||
				PLATFORM.equals( "panasonic x700" ) ) {
			Window.platform = 0;
		} else if ( PLATFORM.indexOf( "palm" ) >= 0 &&
				!PLATFORM.startsWith( "windows ce" ) ) {
			Window.platform = 6;
		} else if ( Window.classExists( "" ) ) {
			Window.platform = 2;
		} else if ( Window.classExists(
				"com.motorola.phonebook.PhoneBookRecord" ) ||
				Window.classExists( "com.motorola.Dialer" ) ||
				Window.classExists( "com.motorola.phone.Dialer" ) ||
				Window.classExists( "com.motorola.graphics.j3d.Light" ) ||
				Window.classExists(
						"com.motorola.lwt.ComponentScreen" ) ||
				Window.classExists( "com.motorola.game.GameScreen" ) ||
				Window.classExists(
						"com.motorola.funlight.FunLight" ) ||
				Window.classExists(
						"com.motorola.multimedia.Lighting" ) ||
				Window.classExists(
						"com.motorola.io.ConnectorEvent" ) ||
				Window.classExists(
						"com.motorola.extensions.ScalableJPGImage" ) ||
				Window.systemProperty( "batterylevel" ) != null ||
				Window.systemProperty( "BatteryLevel" ) != null ||
				Window.classExists( "com.mot.iden.multimedia.Lighting" ) ) {
			Window.platform = 1;
		} else if ( PLATFORM.indexOf( "sonyericsson" ) >= 0 ||
				PLATFORM.equals( "symbian os" ) ||
				Window.systemProperty( "com.sonyericsson.IMEI" ) != null ||
				Window.systemProperty( "com.sonyericsson.imei" ) != null ) {
			Window.platform = 3;
		} else if ( Window.classExists( "com.samsung.util.AudioClip" ) ||
				Window.classExists( "com.samsung.util.LCDLight" ) ||
				Window.classExists( "com.samsung.util.SM" ) ||
				Window.classExists( "com.samsung.util.SMS" ) ||
				Window.classExists( "com.samsung.util.Vibration" ) ||
				DEVICE_MODEL.startsWith( "" ) ) {
			Window.platform = 4;
		} else if ( PLATFORM.startsWith( "sagem" ) ) {
			Window.swapSoftKeys = false;
			Window.platform	= 5;
		}

		// Presence of this class marks the JBLEND runtime, which changes alpha, key mapping and
		// input-timing choices below.
		boolean JBLEND = Window.classExists( "com.jblend.util.Case" );


		String	PROFILES   = Window.systemProperty( "microedition.profiles" );

		int		screenWidth		   = getWidth();
		int		screenHeight	   = getHeight();
		int		numColors		   = Browser.display.numColors();
		String	configuration = Window.systemProperty( "microedition.configuration" );
		boolean CLDC11			   = configuration != null &&
		configuration.indexOf( "" ) >= 0;


		// Screens 128 px wide or narrower are marked small on every platform except 3.
		if ( screenWidth <= 128 && Window.platform != 3 ) {
			Window.smallScreen = true;
		}


		// Set for platform 7 and for the carrier profile below so the messaging class probe is
		// skipped.
		boolean skipSmsCheck = false;

		// Per-platform navigation and touch settings: navQuirk chooses a navigation mode by
		// number, quirkNavigation enables alternate navigation handling, and pressQuirk 1 is set
		// on touch devices of several families.
		switch ( Window.platform ) {
			case 0:
				Window.navQuirk = 4;

				if ( PLATFORM.indexOf( "" ) != -1 ||
						PLATFORM.indexOf( "" ) != -1 ||
						PLATFORM.startsWith( "nokia9300/" ) ||
						PLATFORM.startsWith( "" ) ||
						PLATFORM.startsWith( "nokia9500/" ) ) {

					Window.navQuirk = 10;
					Window.quirkNavigation		= true;
				}

				if ( PLATFORM.startsWith( "nokian" ) ||
						PLATFORM.startsWith( "" ) ||
						System.getProperty( "com.nokia.mid.countrycode" ) != null ||
						PLATFORM.startsWith( "nokia6124" ) ||
						PLATFORM.startsWith( "nokia6120" ) ||
						PLATFORM.startsWith( "nokia6121" ) ||
						PLATFORM.startsWith( "nokia5700" ) ||
						PLATFORM.startsWith( "nokia6110" ) ||
						PLATFORM.startsWith( "nokia5500" ) ) {
					Window.quirkNavigation = true;
				}
				if ( PLATFORM.startsWith( "" ) ) {
					Window.quirkNavigation = false;
				}
				if ( Window.hasPointer ) {
					Window.pressQuirk = 1;
				}

				break;
			case 1:
				if ( Window.classExists( "com.mot.iden.multimedia.Lighting" ) ) {
					Window.navQuirk = 6;
				} else {
					Window.navQuirk = 5;
				}

				if ( Window.hasPointer ) {
					Window.pressQuirk = 1;
				}

				break;
			case 2:
				Window.navQuirk = 7;
				if ( PLATFORM.startsWith( "" ) ) {
					Window.navQuirk = 0;
				}
				break;

			case 3:
				if ( PLATFORM.indexOf( "" ) == -1 &&
						PLATFORM.indexOf( "" ) == -1 ) {
					Window.quirkNavigation = true;
				}
				Window.navQuirk = 3;

				if ( PLATFORM.indexOf( "symbian" ) >= 0 ) {
					Window.navQuirk = 0;
				} else if ( PLATFORM.indexOf( "" ) >= 0 ) {
					Window.navQuirk = 0;
				} else if ( PLATFORM.indexOf( "" ) >= 0 ||
						PLATFORM.indexOf( "" ) >= 0 ||
						PLATFORM.indexOf( "" ) >= 0 ) {
					Window.navQuirk = 10;
				}

				break;
			case 4:
				if ( PLATFORM.startsWith( "" ) ) {
					Window.pressQuirk = 1;
				}
				Window.navQuirk = 8;
				break;
			case 6:
				Window.navQuirk	  = 13;
				Window.quirkNavigation = true;
				break;

			case 7:
				Window.navQuirk		= 0;
				Window.quirkNavigation = true;
				break;

			default:
				Window.navQuirk = 2;
				if ( Window.hasPointer && PLATFORM.indexOf( "emulator" ) == -1 ) {
					Window.pressQuirk = 1;
				}

				if ( PLATFORM.startsWith( "" ) ) {
					Window.pressQuirk = 0;
					Window.quirkNavigation		= true;

				} else if ( Window.platform == 8 &&
						PLATFORM.startsWith(
								"" ) ) {
				} else if ( PLATFORM.indexOf( "motoq" ) >= 0 ) {
					Window.quirkNavigation = false;
					Window.navQuirk = 10;
					Window.pressQuirk = 1;
					Window.nativeKeyRepeat = true;
				} else if ( PLATFORM.indexOf( "palm treo 700w" ) >= 0 ) {
					Window.quirkNavigation		= true;
					Window.navQuirk		= 10;
					Window.nativeKeyRepeat = true;
				} else if ( JBLEND ||
						PLATFORM.equals( "jbed-fastdac" ) ||
						PLATFORM.indexOf( "windows" ) >= 0 ||
						PLATFORM.indexOf( "intent" ) >= 0 ||
						( PLATFORM.equals( "jbed" ) && screenHeight > 128 &&
						screenWidth > 128 ) ) {
					Window.pressQuirk = 1;
				}
				break;
		}

		// A carrier utility class on a device still in the default navigation mode 2 switches to
		// mode 9 with quirk navigation.
		if ( Window.classExists( "com.sprintpcs.util.System" ) &&
				Window.navQuirk == 2 ) {
			Window.navQuirk = 9;
			Window.quirkNavigation		= true;
		}

		String keysFrom = "";
		String keysTo = "";

		// Platform 0 tuning keyed on screen size and model prefix; compareVersion results of zero
		// or less select firmware at or below the given version string.
		if ( Window.platform == 0 ) {
			if ( screenWidth < 176 ) {
				Window.compactLayout = true;
			}
			if ( screenWidth == 176 ) {
				Window.bigMemory = true;
				Window.quirkNavigation	  = true;
				Window.scrollSpeed = 150;
			}
			if ( screenWidth == 240 && screenHeight == 248 && CLDC11 ) {
				Window.noCursorCheck = true;
			}

			if ( PLATFORM.indexOf( "3220" ) >= 0 ) {
				Window.quirkSlowRepaint = true;
			}

			if ( ( PLATFORM.startsWith( "" ) && Window.compareVersion( PLATFORM, "" ) <= 0 ) || ( PLATFORM.startsWith( "" ) && Window.compareVersion( PLATFORM, "/04.60" ) <= 0 ) || ( PLATFORM.startsWith( "" ) && Window.compareVersion( PLATFORM, "" ) <= 0 ) || ( PLATFORM.startsWith( "" ) && Window.compareVersion( PLATFORM, "" ) <= 0 ) ) {
				Window.debounceLeftSoft = true;
			}


			if ( PLATFORM.startsWith( "nokia3230/" ) ) {
				Window.leaveFullScreenForScreens	= true;
			}
			if ( PLATFORM.startsWith( "nokia6260/" ) ) {
				Window.fewProgressFrames	= true;
				Window.skipBenchmark	= true;
			}
			if ( PLATFORM.startsWith( "nokia6280/" ) ) {
				Window.quirkNokiaImages = true;
			}
			if ( PLATFORM.startsWith( "nokia6600/" ) ) {
				Window.leaveFullScreenForScreens  = true;
				Window.recreateInputBox	= true;
				Window.fewProgressFrames	= true;
				Window.skipBenchmark = true;
			}
			if ( PLATFORM.startsWith( "nokia6620/" ) ) {
				Window.fewProgressFrames	= true;
				Window.skipBenchmark = true;
			}
			if ( PLATFORM.startsWith( "nokia6630/" ) ) {
				Window.waitAlertAfterInput  = true;
				Window.quirkNokiaImages  = true;
				// The file API is disabled when this model's firmware compares lower than the
				// given version.
				if ( Window.compareVersion( PLATFORM, "/6.03.40" ) < 0 ) {
					Window.fileApi = false;
				}

			}
			if ( PLATFORM.startsWith( "nokia6670/" ) ) {
				Window.fewProgressFrames	= true;
				Window.skipBenchmark = true;
			}
			if ( PLATFORM.startsWith( "nokia6680/" ) ) {
				Window.quirkNokia6680 = true;
			}
			if ( PLATFORM.startsWith( "nokia7610/" ) ) {
				Window.leaveFullScreenForScreens	= true;
				Window.fewProgressFrames	= true;
				Window.skipBenchmark = true;
			}
			if ( PLATFORM.startsWith( "nokia7710/" ) ) {
				Window.leaveFullScreenForScreens	= true;
				Window.fewProgressFrames	= true;
				Window.skipBenchmark = true;
			}
			if ( PLATFORM.startsWith( "nokia9300/" ) || PLATFORM.startsWith( "" ) ) {
				Window.fewProgressFrames	= true;
				Window.skipBenchmark = true;
				Window.wideRotation = true;
			}
			if ( PLATFORM.startsWith( "nokia9500/" ) ) {
				Window.fewProgressFrames	= true;
				Window.skipBenchmark = true;
				Window.wideRotation = true;
			}
			if ( PLATFORM.startsWith( "" ) ) {
				Window.wideRotation = true;
			}
			if ( PLATFORM.startsWith( "" ) ||
					PLATFORM.startsWith( "nokian82/" ) ) {
				Window.rotateKeys	  = true;
				Window.lowGraphics = true;
			}

			Window.keyMapFrom = "";
			Window.keyMapTo = keysFrom;
		}

		// Platform 3 tuning: narrow screens get the compact layout and an RGB image workaround,
		// and Symbian-based builds exit from screens and skip the benchmark.
		if ( Window.platform == 3 ) {
			if ( screenWidth <= 176 ) {
				Window.compactLayout = true;
			}
			if ( PLATFORM.indexOf( "" ) >= 0 ||
					PLATFORM.indexOf( "" ) >= 0 ||
					PLATFORM.indexOf( "" ) >= 0 ) {
				Window.suppressSymbolCommand = true;
				if ( PLATFORM.indexOf( "" ) < 0 ) {
					Window.cancelAsScreen = true;
				}
			}

			if ( PLATFORM.indexOf( "" ) >= 0 ) {
				Window.noFullScreen	   = true;
				Window.exitOnScreens = true;
				Window.skipBenchmark  = true;
			}
			if ( PLATFORM.indexOf( "symbian" ) >= 0 ) {
				Window.exitOnScreens = true;
				Window.skipBenchmark  = true;
			}
			if ( Window.classExists(
					"javax.wireless.messaging.MultipartMessage" ) &&
					!Window.classExists( "javax.microedition.amms.GlobalManager" ) ) {
				Window.maxTextLength = 2475;
			}
			if ( PLATFORM.startsWith( "sonyericssonp1" ) || PLATFORM.startsWith( "sonyericssonm600" ) ) {
				Window.keyMapFrom = "";
				Window.keyMapTo = keysTo;
			}
			if ( screenWidth <= 176 ) {
				Window.rgbImageWorkaround = true;
			}
		}


		if ( Window.platform == 1 ) {
			// Platform 1 keeps the file API only when neither permission check returned 0; it also
			// acts on key release and caps text at 1024 characters.
			Window.fileApi = Window.fileApi && Window.fileReadPermission != 0 && Window.fileWritePermission != 0;
			Window.actOnRelease = true;
			Window.maxTextLength = 1024;
			Window.bufferLimit = 290;

			if ( screenWidth <= 176 ) {
				Window.compactFonts = true;
			}
			if ( screenWidth >= 240 ) {
				Window.narrowOffscreen = true;
			}

			if ( PLATFORM.indexOf( "symbian" ) >= 0 ) {
				Window.exitOnScreens	= true;
				Window.skipBenchmark = true;
			}

			// Under JBLEND alpha is treated as unsupported on platform 1, regardless of the levels
			// the display reports.
			if ( JBLEND ) {
				Window.hasAlpha = false;
				Window.hasFullAlpha	 = false;
				Window.keyMapFrom  = "";
				Window.keyMapTo = keysFrom;
			}

			// One vendor multimedia class enables a whole set of drawing and font quirks and marks
			// the device as slow.
			if ( Window.classExists( "com.mot.iden.multimedia.Lighting" ) ) {
				Window.quirkFlush	= true;
				Window.quirkImageCopy	= true;
				Window.skipBenchmark	= true;
				Window.slowDevice	= true;
				Window.quirkPalette	= true;
				Window.noBoldFont	= true;
				Window.quirkIden	= true;
				Window.quirkIdenDraw	= true;
			}

		}

		// Platform 4 flags are keyed on exact screen size, colour count and alpha levels, for
		// example 240×279 with 65536 colours and 256 alpha levels enables quirkSamsungAlpha.
		if ( Window.platform == 4 ) {
			if ( DEVICE_MODEL.startsWith( "" ) ) {
				Window.alphaKeypad	 = true;
				Window.inputMode = 2;
			}
			if ( PLATFORM.equals( "" ) && alphaLevels == 2 &&
					CLDC11 && screenWidth == 240 && screenHeight == 286 &&
					numColors == 65536 ) {
				Window.quirkSamsungInput = true;
				Window.maxTextLength = 256;
			}
			if ( screenWidth == 240 && screenHeight == 279 &&
					numColors == 65536 && alphaLevels == 256 &&
					CLDC11 ) {
				Window.quirkSamsungAlpha = true;
			}
			if ( screenWidth <= 176 && alphaLevels == 2 ) {
				Window.noAlphaBlend = true;
			}
			Window.samsungDevice	  = true;
			if ( screenWidth == 320 && screenHeight == 186 &&
					numColors == 65536 && alphaLevels == 65536 ) {
				Window.quirkLandscape = true;
			}
			Window.quirkImageCopy = true;
			if ( ( screenWidth == 128 && screenHeight == 144 ) ||
					( screenWidth == 176 && screenHeight == 204 ) ||
					( screenWidth == 220 && screenHeight == 160 ) ) {
				Window.quirkFlush = true;
			}
			Window.narrowOffscreen = true;

			if ( PLATFORM.startsWith( "" ) ) {
				Window.topSoftKeysOnTouch = true;
			}

			if ( PLATFORM.startsWith( "" ) ||
					( Window.operetteUa != null &&
					( Window.operetteUa.indexOf( "" ) != -1 ||
					Window.operetteUa.indexOf( "" ) != -1 ) ) ) {
				Window.fileApi = false;
			}
		}

		if ( PLATFORM.indexOf( "" ) >= 0 || PLATFORM.indexOf( "" ) >= 0 ) {
			Window.noCursorCheck = true;
			Window.platform	   = 2;
		} else if ( Window.platform == 2 ) {
			// Platform 2 always buffers manually, uses native key repeat and skips the benchmark.
			Window.palmDevice		= true;
			Window.quirkPalette		= true;
			Window.skipBenchmark	= true;
			Window.nativeKeyRepeat = true;
			Window.manualBuffer = true;
			if ( screenWidth < 176 ) {
				Window.compactLayout = true;
			}
			if ( PLATFORM.indexOf( "" ) >= 0 ) {
				Window.fullRepaintOnly = true;
			}
			if ( PLATFORM.indexOf( "" ) >= 0 || PLATFORM.indexOf( "" ) >= 0 ) {
				Window.palmHiRes = true;
			}
			if ( PLATFORM.indexOf( "" ) >= 0 || PLATFORM.indexOf( "" ) >= 0 ||
					PLATFORM.indexOf( "" ) >= 0 || PLATFORM.indexOf( "" ) >= 0 ) {
				Window.lowGraphics = true;
			}
		}


		if ( Window.platform == 8 &&
				PLATFORM.startsWith( "" ) ) {
			Window.actOnRelease = true;
			Window.nativeCommands	  = true;
		}


		// Platform 6 repaints through a deferred scheduler at a 2000 ms interval, scrolls by
		// pointer and uses the lower-cost graphics settings.
		if ( Window.platform == 6 ) {
			Window.nativeKeyRepeat = true;
			Window.pointerScroll	= true;
			Window.deferredRepaint			= true;
			Window.repaintInterval			= 2000;
			Window.quirkLandscape = true;
			Window.lowGraphics	= true;
			Window.compactFonts	= true;
			Window.palmKeys			= true;
			Window.quirkSlowRepaint	= true;

			Window.scrollSpeed	= 79;
			if ( !isDoubleBuffered() ) {
				Window.manualBuffer = true;
			}
		}

		// Platform 7 uses qwerty key handling with native commands and deferred repaint, and skips
		// the messaging probe.
		if ( Window.platform == 7 ) {
			Window.keyMapFrom = "";
			Window.keyMapTo = keysFrom;
			Window.qwertyKeys		  = true;
			Window.nativeCommands = true;

			Window.deferredRepaint		  = true;

			Window.lowGraphics = true;

			skipSmsCheck = true;
		}

		// Tweaks for devices no branch above recognised.
		if ( Window.platform == -1 ) {

			if ( PLATFORM.startsWith( "" ) ) {
				Window.nativeCommands = true;
			}

			if ( PLATFORM.startsWith( "windows ce" ) ) {
				Window.noCursorCheck	   = true;

				if ( !hasPointerEvents() || PLATFORM.indexOf( "palm treo 700w" ) >= 0 ) {
					Window.nativeCommands = true;
				}

				Window.pointerScroll = true;
			}

			if ( JBLEND ) {
				Window.actOnRelease = true;
				if ( ( PLATFORM.equals( "" ) &&
						( screenWidth == 320 && screenHeight == 186 ) ) ||
						( ( screenWidth == 240 ) && ( screenHeight == 268 ) ) ||
						( ( screenWidth == 320 ) && ( screenHeight == 250 ) ) ) {
					Font normalFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
							Font.SIZE_SMALL );
					Font boldSmallFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
							Font.SIZE_SMALL );
					Font boldLargeFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
							Font.SIZE_LARGE );
					// Compares the rendered widths of bold and plain text
					if ( boldSmallFont.stringWidth( Window.text( 7 ) ) <=
							normalFont.stringWidth( Window.text( 7 ) ) ) {
						// Runs only when the small bold font is no wider than small plain. If it
						// is also no wider than large bold, a 6 × 2048-byte glyph cache is enabled
						// with every entry set to 0xFF; otherwise bold is disabled altogether.
						if ( boldSmallFont.stringWidth( Window.text( 7 ) ) <=
								boldLargeFont.stringWidth( Window.text( 7 ) ) ) {
							Window.useGlyphCache = true;
							Window.glyphCache	= new byte[6][0x800];
							for ( int i = 0; i < 6; i++ ) {
								for ( int j = 0; j < 0x800; j++ ) {
									Window.glyphCache[i][j] = (byte)0xFF;
								}
							}
						} else {
							Window.noBoldFont = true;
						}
					}
				}
			} else if ( PLATFORM.equals( "" ) ) {
				Window.noCursorCheck = true;
				if ( screenWidth == 128 && screenHeight == 129 ) {
					Window.ignoreFirstCommand = true;
				}
			}
			if ( PLATFORM.equals( "jbed" ) ) {
				Window.jbedDevice	 = true;
				Window.quirkJbed = true;
				if ( screenWidth == 128 &&
						( screenHeight == 110 || screenHeight == 142 ) ) {
					Window.ignoreFirstCommand = true;
				}
			}

			if ( PLATFORM.equals( "jbed-fastdac" ) ) {
				Window.nativeCommands = true;
				Window.noCursorCheck  = true;
				Window.maxTextLength = 260;
			}
			if ( PLATFORM.equals( "intent jte" ) ) {
				if ( !hasPointerEvents() ) {
					Window.nativeCommands = true;
				}
				Window.ignoreAdKey = true;
			}

			if ( PLATFORM.equals( "jbed-fastbcc" ) &&
					screenWidth == 240 && screenHeight == 325 &&
					numColors == 65536 && alphaLevels == 256 && CLDC11 ) {
				Window.inputMode = 2;
				Window.hasPointer			= true;
				Window.hasPointerMotion	= true;
			}

			// A matching user-agent substring keeps the full-height offscreen buffer; any other
			// unrecognised device uses the narrow one.
			if ( Window.operetteUa != null &&
					Window.operetteUa.toLowerCase().indexOf( "" ) >= 0 ) {
				Window.narrowOffscreen = false;
			} else {
				Window.narrowOffscreen = true;
			}

			if ( PLATFORM.startsWith( "maui" ) || PLATFORM.startsWith( "" ) ) {
				Window.lowGraphics = true;
			}

			if ( PLATFORM.startsWith( "" ) ) {
				Window.topSoftKeysOnTouch = true;
			}

			if ( PLATFORM.startsWith( "" ) ) {
				Window.hasPointer	   = false;
				Window.hasPointerMotion   = false;
			}
		}

		// Carrier handset detection by class or by profile string; unrecognised platforms with
		// particular screen sizes also switch to acting on key release.
		if ( Window.classExists( "com.sprintpcs.util.System" ) ||
				( PROFILES != null && PROFILES.indexOf( "SPRINTPCS-1.0" ) >=
				0 ) ) {

			if ( PLATFORM.endsWith( "" ) ) {
				Window.navQuirk = 0;
				Window.noCursorCheck = true;
				Window.deferredRepaint			= true;
			}
			Window.quirkJbed = true;
			skipSmsCheck	= true;
			if ( Window.platform == -1 ) {
				if ( ( screenWidth == 176 &&
						( screenHeight == 177 || screenHeight == 182 ) ) ||
						( screenWidth == 128 && screenHeight == 136 ) ) {
					Window.actOnRelease = true;
				}
				if ( screenWidth == 176 && screenHeight == 185 &&
						numColors == 65536 && alphaLevels == 256 ) {
					Window.hasFullAlpha = false;
				}
				// Native key repeat is trusted only when the device reports repeat events and 256
				// alpha levels.
				if ( hasRepeatEvents() && alphaLevels == 256 ) {
					Window.nativeKeyRepeat = true;
				}
			}
		}


		if ( !skipSmsCheck ) {

			// SMS counts as supported only when both messaging classes exist.
			Window.smsSupported =
			Window.classExists(
					"javax.wireless.messaging.MessageConnection" ) &&
			Window.classExists( "javax.wireless.messaging.TextMessage" );

		}

		if ( Window.operetteUa != null &&
				( Window.operetteUa.startsWith( "Samsung-SPHA900" ) ||
				Window.operetteUa.startsWith( "Samsung-SPHA920" ) ) ) {
			Window.skipTransformTest = true;
		} else {
			// Checks whether rotated sprites are drawn correctly
			Image img = Image.createImage( 10, 20 );
			// Sprite rotation test. TRANS_ROT90 turns clockwise, so the black top-right quadrant
			// drawn second should land at the bottom-right of the lower half, making pixel (9,19)
			// black. A sprite that still showed the first contents, whose black square was
			// top-left, would leave that corner white. Any non-black result turns on lowGraphics.
			Graphics g = img.getGraphics();
			Image testImg	= Image.createImage( 10, 10 );
			Sprite testSpr  = new Sprite( testImg );
			Graphics testG	= testImg.getGraphics();
			testSpr.setTransform( Sprite.TRANS_ROT90 );
			testG.setColor( 0x000000 );
			testG.fillRect( 0, 0, 5, 5 );
			testSpr.setPosition( 0, 0 );
			testSpr.paint( g );
			testG.setColor( 0xffffff );
			testG.fillRect( 0, 0, 10, 10 );
			testG.setColor( 0x000000 );
			testG.fillRect( 5, 0, 5, 5 );
			testSpr.setPosition( 0, 10 );
			testSpr.paint( g );

			int[] px = new int[1];
			img.getRGB( px, 0, 1, 9, 19, 1, 1 );
			if ( ( px[0] & 0x00FFFFFF ) != 0x00000000 ) {
				Window.lowGraphics = true;
			}
		}

		// Runs after every probe so the quirk flags it reads are final.
		Window.applyQuirks();


		Window.initResources();
		// If creating the Session throws, the file API is switched off; drawSoftKeys reads session
		// fields only while fileApi is true, so the two stay consistent.
		if ( Window.fileApi ) {
			try {
				session = new Session();
			} catch ( Throwable th ) {
				Window.fileApi = false;
			}
		}

		new StringBuffer().append( Window.appName ).append( " hifi" ).append( Window.platformName.length() > 0 ? " " : "" ).append( Window.platformName ).append( Window.versionName.length() > 0 ? " " : "" ).append( Window.versionName ).append( "" ).toString();

		// User agent sent with requests, built from the application, platform and version names.
		userAgent = Window.appName + "/4.1.12497/hifi/" + Window.platformName + "/" + Window.versionName;
		pointerEnabled = Window.hasPointer;

		// Font slots pair sizes small, medium and large: even indexes are plain and odd ones bold,
		// with plain substituted when noBoldFont is set; slot i has size i/2.
		int boldStyle = ( !Window.noBoldFont ) ? Font.STYLE_BOLD :
		Font.STYLE_PLAIN;

		Window.fonts    = new Font[6];
		Window.fonts[0] = Font.getFont( Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL );
		Window.fonts[1] = Font.getFont( Font.FACE_PROPORTIONAL, boldStyle,
				Font.SIZE_SMALL );
		Window.fonts[2] = Font.getFont( Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
		Window.fonts[3] = Font.getFont( Font.FACE_PROPORTIONAL, boldStyle,
				Font.SIZE_MEDIUM );
		Window.fonts[4] = Font.getFont( Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_LARGE );
		Window.fonts[5] = Font.getFont( Font.FACE_PROPORTIONAL, boldStyle,
				Font.SIZE_LARGE );

		// Full-screen mode hides the device's command bar, so it is used only when the soft keys
		// are drawn by this canvas rather than by native commands.
		if ( !Window.noFullScreen &&
				( !Window.nativeCommands ) ) {
			setFullScreenMode( true );
		}

		Browser.display.setCurrent( this );
		// The remaining setup runs on this thread so the constructor can return while the splash
		// paints.
		new Thread( this ).start();
	}

	public final void openUrlFor( String url, String data ) {

		// Only http URLs get the data URL-encoded before it is substituted into the URL template.
		if ( url.startsWith( "http://" ) ) {
			data = Window.urlEncode( data, true );
		}

		openUrl( "" + Window.replaceParam( url, "", data ) );

	}

	/**
	 * Decodes the right-soft-key icon, cuts loading icons and progress frames from image
	 * resources, and loads the packed icon bytes. Needs softKeyHeight and gradientColors from
	 * initLayout.
	 */
	public final void loadImages() {

		byte[] bigButtons = Window.resource( 8 );
		Object[] buttons = new Object[3];
		Window.decodeImage( bigButtons, 0, bigButtons.length, 256, buttons );

		// A bar shorter than 18 px scales the icon to 12 px high; the new width is the pixel count
		// divided by 12.
		if ( softKeyHeight < 18 ) {
			buttons[0] = Window.scalePixels( (int[])buttons[0],
					( (Integer)buttons[1] ).intValue(),
					( (Integer)buttons[2] ).intValue(), 12, 1, true );
			buttons[1] = new Integer(
					( (int[])buttons[0] ).length / 12 );
			buttons[2] = new Integer( 12 );
		}
		rightKeyIcon = Image.createRGBImage( (int[])buttons[0],
				( (Integer)buttons[1] ).intValue(),
				( (Integer)buttons[2] ).intValue(), true );
		// Centres the icon in the bar, one pixel high: bar height 18 with a 14 px icon gives (18 −
		// 14)/2 − 1 = 1.
		rightKeyIconY = ( ( softKeyHeight - rightKeyIcon.getHeight() ) >> 1 ) - 1;
		rightKeyIconOnBar = Window.composeImage( buttons, gradientColors, -rightKeyIconY );

		// Loading icons are 11×10 tiles stacked vertically at y 0, 10, 20 and 30; the small dot
		// tiles at y 40 and 44 are cut only when alpha is supported.
		if ( Page.loadingIcons == null ) {

			Page.loadingIcons = new Image[4];
			Image icons = Window.image( 2 );
			if ( icons != null ) {
				Page.loadingIcons[0] = Window.subImage( icons, 0, 0, 11, 10, 0 );
				Page.loadingIcons[1] = Window.subImage( icons, 0, 10, 11, 10, 0 );
				Page.loadingIcons[2] = Window.subImage( icons, 0, 20, 11, 10, 0 );
				Page.loadingIcons[3] = Window.subImage( icons, 0, 30, 11, 10, 0 );
				if ( Window.hasAlpha ) {
					iconDotA = Window.subImage( icons, 0, 40, 4, 4, 0 );
					iconDotB = Window.subImage( icons, 4, 40, 4, 4, 0 );
					iconDotC = Window.subImage( icons, 0, 44, 4, 4, 0 );
					iconDotD = Window.subImage( icons, 4, 44, 1, 4, 0 );
					iconDotE = Window.subImage( icons, 4, 44, 1, 4, Sprite.TRANS_ROT270 );
				}
			}
		}

		if ( Page.progressImages == null ) {

			Page.progressImages = new Image[6];
			int i = 0;
			// Full-alpha devices use images 71 onward, six frames or five when fewProgressFrames
			// or exitOnScreens is set; others use the five frames from 77.
			if ( Window.hasFullAlpha ) {
				for ( ; Window.fewProgressFrames || Window.exitOnScreens ? i < 5 : i < 6; ++i ) {
					Page.progressImages[i] = Window.image( 71 + i );
				}
			} else {
				for ( i = 0; i < 5; ++i ) {
					Page.progressImages[i] = Window.image( 77 + i );
				}
			}
		}

		if ( packedIcons == null ) {
			packedIcons = Window.resource( 3 );
		}
	}

	/**
	 * Frees page caches. For num ≥ 2 or num < 0, cached pages not currently shown are gathered
	 * from overlays and every window history. Pages that land in keep are trimmed at level 2 and
	 * their slot reference dropped; the other gathered pages are trimmed at depth + 1. Every
	 * window is then trimmed at depth, and images are released when depth ≥ 1. On OutOfMemoryError
	 * every off-screen cached page is dropped instead.
	 */
	private static void trimCaches( int num, int depth ) {

		try {
			if ( num >= 2 || num < 0 ) {
				Vector keep	= new Vector();
				Vector checked = new Vector();
				// Histories are walked newest-last in reverse so collect sees each slot once,
				// tracked through checked.
				for ( int i = overlays.size() - 1; i >= 0; --i ) {
					collect( num, keep, checked, (Object[])overlays.elementAt( i ) );
				}

				for ( int j = 0; j < windows.size(); ++j ) {
					Window wnd = (Window)windows.elementAt( j );
					for ( int i = wnd.history.size() - 1; i >= 0; --i ) {
						collect( num, keep, checked, (Object[])wnd.history.elementAt( i ) );
					}
				}
				for ( int i = checked.size() - 1; i >= 0; --i ) {
					Object[] entry  = (Object[])checked.elementAt( i );
					Page cached	= (Page)entry[8];
					if ( keep.contains( cached ) ) {
						cached.trimCache( 2 );
						entry[8] = null;
					} else {
						cached.trimCache( depth + 1 );
					}
				}
			}

			int i = windows.size();
			while ( i-- > 0 ) {
				( (Window)windows.elementAt( i ) ).trimCache( depth );
			}
			// Depth 0 keeps decoded images; higher depths release them too.
			if ( depth >= 1 ) {
				Window.releaseImages( null );
			}
		} catch ( OutOfMemoryError mem ) {
			// Fallback under memory pressure: drops every cached page that is not the page its
			// window currently shows, without sorting or trimming.
			for ( int i = 0; i < overlays.size(); ++i ) {
				Object[] entry = (Object[])overlays.elementAt( i );
				Page cached = (Page)entry[8];
				if ( cached != null && cached.window.page != cached ) {
					entry[8] = null;
				}
			}
			for ( int j = 0; j < windows.size(); ++j ) {
				Window wnd = (Window)windows.elementAt( j );
				for ( int i = 0; i < wnd.history.size(); ++i ) {
					Object[] page = (Object[])wnd.history.elementAt( i );
					Page cached	  = (Page)page[8];
					if ( cached != null && cached.window.page != cached ) {
						page[8] = null;
					}
				}
			}
		}
		// Runs on both paths so the dropped references are collected right away.
		System.gc();

	}

	/**
	 * Drops all cached pages held by overlays and by the first window's history.
	 */
	public static void clearSlots() {
		for ( int i = 0; i < overlays.size(); ++i ) {
			( (Object[])overlays.elementAt( i ) )[8] =
			null;
		}
		Window wnd = (Window)windows.firstElement();
		for ( int i = 0; i < wnd.history.size(); ++i ) {
			( (Object[])wnd.history.elementAt( i ) )[8] =
			null;
		}
	}

	/**
	 * Measures glyph extents for the button fonts and content fonts, then derives bar heights, the
	 * palette and title images from the skin image. Slots 6 and 7 of glyphTop and glyphBottom
	 * first take the button fonts' bottoms measured over the soft-key labels, then, after fonts 0
	 * to 5 are re-measured, become their difference from those fonts' new bottoms;
	 * drawCenteredText adds these offsets.
	 */
	public final void initLayout() {

		// Byte.MIN_VALUE resets the extents so the measureGlyphs calls below can raise them.
		Window.glyphTop[Window.buttonFont( 0 )] =
		Window.glyphBottom[Window.buttonFont( 0 )] = Byte.MIN_VALUE;
		Window.glyphTop[Window.buttonFont( 1 )] =
		Window.glyphBottom[Window.buttonFont( 1 )] = Byte.MIN_VALUE;
		for ( int i = 0; i <= 14; ++i ) {
			Window.measureGlyphs( Window.buttonFont( 0 ),
					commands[i].getLabel() );
			Window.measureGlyphs( Window.buttonFont( 1 ),
					commands[i].getLabel() );
		}
		for ( int i = 20; i <= 23; ++i ) {
			Window.measureGlyphs( Window.buttonFont( 0 ),
					Window.text( i ) );
			Window.measureGlyphs( Window.buttonFont( 1 ),
					Window.text( i ) );
		}
		Window.glyphTop[6] =
		Window.glyphBottom[Window.buttonFont( 0 )];
		Window.glyphTop[7] =
		Window.glyphBottom[Window.buttonFont( 1 )];

		Window.glyphBottom[6]  = Window.glyphBottom[Window.buttonFont( 0 )];
		Window.glyphBottom[7] = Window.glyphBottom[Window.buttonFont( 1 )];
		for ( int i = 0; i < 6; ++i ) {
			Window.glyphTop[i] = Window.glyphBottom[i] = Byte.MIN_VALUE;
			Window.measureGlyphs( i, "" );
		}
		Window.glyphTop[6] -=
		Window.glyphBottom[Window.buttonFont( 0 )];
		Window.glyphTop[7] -=
		Window.glyphBottom[Window.buttonFont( 1 )];
		Window.glyphBottom[6] -=
		Window.glyphBottom[Window.buttonFont( 0 )];
		Window.glyphBottom[7] -=
		Window.glyphBottom[Window.buttonFont( 1 )];

		// Bar height is the taller line of fonts 0 and 1 plus 3, plus 4 on touch screens outside
		// platform 6 (10 with an alpha keypad). The final clamp raises values under 14 to 14 and
		// turns 16 or 17 into 18, while 14 and 15 stay as they are.
		softKeyHeight = Math.max( Window.fontLineHeight( 0 ),
				Window.fontLineHeight( 1 ) ) + 3;
		// The title bar is at least 10 px of text plus 3.
		overlayHeight = Math.max( 10, Window.fontHeight( 1 ) ) + 3;
		if ( Window.hasPointer && Window.platform != 6 ) {
			softKeyHeight += ( Window.alphaKeypad ? 1 : 0 ) * 6 + 4;
		}

		softKeyHeight = Math.max( softKeyHeight, softKeyHeight < 16 ? 14 : 18 );

		// The palette takes 42 colours from row 21 of the skin image; with no skin image it stays
		// all zeros and titleEndImage ends up null.
		palette	  = new int[42];
		gradientColors = new int[overlayHeight];
		Image img	   = Window.loadImage( "/s.png" );
		if ( img == null ) {
			img = Window.image( 68 );
		}

		if ( img != null ) {
			img.getRGB( palette, 0, 42, 0, 21, 42, 1 );
			for ( int i = 0; i < 42; i++ ) {
				palette[i] &= ~0x00;
			}
			// The security and indicator icons are cut only when the skin image is wide enough to
			// contain them, and are scaled to the title-bar height.
			if ( img.getWidth() > 62 ) {
				securityImage = Window.scaleImage(
						Image.createImage( img, 62, 0, 20, 22, 0 ), 1, overlayHeight,
						1, false );
			}
			if ( img.getWidth() > 82 ) {
				indicatorImage = Window.scaleImage(
						Image.createImage( img, 82, 0, 20, 22, 0 ), 1, overlayHeight,
						1, false );
			}
			tabSeparator = Window.scaleImage(
					Image.createImage( img, 42, 0, 20, 20, 0 ), 0,
					softKeyHeight - 1, 1, false );
			img = Window.scaleImage(
					Image.createImage( img, 0, 0, 42, 22, 0 ), 1, overlayHeight,
					1, false );
			// gradientColors takes one colour per row from the first column of the scaled title
			// image; the soft-key bar and title bar draw these rows line by line.
			Image.createImage( img, 0, 0, 1, overlayHeight, 0 )
					.getRGB( gradientColors, 0, 1, 0, 0, 1, overlayHeight );
		}
		titleEndImage = img;
		Window.palette = palette;

		// Page icons are at most 16 px and leave 2 px above and below in the title bar.
		iconSize = Math.min( 16, overlayHeight - 4 );
		Window.releaseImages( null );

		layoutWindows();

	}

	private void openHomePage() {
		if ( hasHomeUrl() ) {
			// The first attempt marks the home load as started with step −1, which the splash bar
			// reads as no parts finished.
			if ( !Window.homeLoadStarted ) {
				Window.homeLoadStarted = true;
				Window.homeLoadStep		   = -1;
			}
			openUrl( Window.homeUrl );
		} else {
			// Without an unvisited home URL, internal page 65 opens instead.
			openUrl( Window.pageUrl( 65 ) );
		}
	}

	/**
	 * Handles commands from the canvas and from the list and text boxes. Commands on the canvas
	 * become URLs through commandUrl. From other screens, back and cancel return to the canvas, or
	 * from a list to the input box; OK, select and skip either copy a list entry into the input
	 * box or process the text box contents. next holds the screen to show afterwards, and null
	 * means another screen was already set.
	 */
	public final synchronized void commandAction( Command com, Displayable screen ) {

		// Swallows exactly one command after openTextBox or the symbol-key case below has armed
		// the flag.
		if ( suppressCommand ) {
			suppressCommand = false;
			return;
		}

		// While a find is active, the stop command ends the page's search instead of mapping to a
		// URL.
		if ( com == commands[ 3 ] && currentWindow().findActive ) {
			currentPage().stop();
			return;
		}

		// A back command that arrives right after key −11 arms suppression of the next command.
		if ( Window.suppressSymbolCommand && com == commands[ 4 ] &&
				lastKeyCode == -11 ) {
			suppressCommand = true;
		}

		if ( com == commands[ 14 ] ) {
			Browser.exit();
			return;
		}

		// If resetAfterInput closed a type-8 window, the command has served to close it and goes
		// no further.
		if ( resetAfterInput() ) {
			return;
		}

		if ( screen == this ) {
			// Commands with no mapping give null, which handleUrl ignores.
			openUrl( commandUrl( com ) );
			return;
		}
		Displayable next = this;

		if ( com != commands[ 4 ] && com != commands[ 10 ] ) {
			if ( com != commands[ 9 ] && com != List.SELECT_COMMAND && com != commands[ 19 ] ) {
				next = null;
				// Recent-inputs list, newest first, which returns to the input box on select or
				// back.
				if ( com == commands[ 15 ] ) {

					if ( Window.leaveFullScreenForScreens ) {
						setFullScreenMode( false );
					}

					List list = new List( Window.text( 6 ), List.IMPLICIT );
					for ( int i = recentInputs.size() - 1; i >= 0; i-- ) {
						list.append( (String)recentInputs.elementAt( i ), null );
					}

					list.setSelectCommand( commands[ 9 ] );
					list.addCommand( commands[ 4 ] );
					addBackCommand( list );
					list.setCommandListener( this );
					Browser.display.setCurrent( list );
				} else if ( com == commands[ 18 ] ) {
					// Copies the address of the type-1 window into the box unless it is an
					// internal page; any failure clears the box.
					try {
						Window wnd = findWindowOfType( 1 );
						if ( Window.pageId( wnd.page.url ) == -1 ) {
							inputBox.setString( wnd.page.url );
						}
					} catch ( Throwable th ) {
						inputBox.setString( "" );
					}
				} else if ( com == commands[ 11 ] && screen == inputBox ) {
					inputBox.setString( "" );
				}
			} else if ( screen instanceof List ) {
				List list = (List)screen;
				int selIndex = list.getSelectedIndex();
				if ( selIndex >= 0 ) {
					inputBox.setString( list.getString( selIndex ) );
				}
				next = inputBox;
			} else if ( screen instanceof TextBox ) {
				String text = ( (TextBox)screen ).getString();

				// && binds tighter than ||, so the test is (a page exists, its input type is not
				// 97 and the text has a newline) or the text has U+2028 or U+2029. Line and
				// paragraph separators become newlines, and for non-97 input newlines then become
				// 0 in the address box or a space elsewhere.
				if ( currentPage() != null &&
						currentPage().inputType != 97 &&
						text.indexOf( '\n' ) != -1 ||
						text.indexOf( '\u2028' ) != -1 ||
						text.indexOf( '\u2029' ) != -1 ) {
					StringBuffer sb = new StringBuffer( text );
					Window.replaceChar( sb, '\u2029', '\n' );
					Window.replaceChar( sb, '\u2028', '\n' );
					if ( currentPage().inputType != 97 ) {
						Window.replaceChar( sb, '\n', screen == inputBox ? 0 : ' ' );
					}
					text = sb.toString();
				}
				if ( com == commands[ 19 ] ) {
					openUrl( Window.pageUrl( 47 ) );
				} else if ( currentWindow().hasType( 16 ) ) {
					currentWindow().handleInput( text );
				} else if ( Window.pageId( currentPage().url ) == 109 ) {
					// The search page substitutes the text into the URL of the selected engine.
					openUrlFor( (String)Window.elementOf( Window.searchEngines, Window.searchIndex )[0], text );
				} else if ( currentWindow().requestType == 127 ) {

					try {
						Page page = currentPage();
						Window wnd	  = currentWindow();

						// Request type 127 is find-in-page: no match opens overlay page 46. A
						// match highlights it and saves the soft keys, then assigns 24 and 3 so
						// the find can continue or stop.
						if ( page.find( text ) == 0 ) {
							wnd.load( "overlay:" + Window.pageUrl( 46 ), null, null );
						} else {
							page.highlightMatch( 1 );
							wnd.findActive = true;

							page.savedLeftCommand	= page.leftCommand;
							page.savedRightCommand	= page.rightCommand;

							page.leftCommand  = 24;
							page.rightCommand = 3;
						}

					} catch ( Throwable th ) {
					}
				} else if ( Window.pageId( currentPage().url ) == 60 ) {
					Window.show( new Window( this, text ) );
				} else if ( !currentPage().submitInput( text, false ) ) {
					addRecent( text );
				}

				// Shows a 50 ms alert that returns to the canvas, so nothing else is made current
				// afterwards.
				if ( Window.waitAlertAfterInput ) {
					Alert alert = new Alert( Window.appName,
							Window.text( 22 ), null, AlertType.INFO );
					alert.setTimeout( 50 );
					Browser.display.setCurrent( alert, this );
					next = null;
				}
			}
		} else if ( screen instanceof List ) {
			next = inputBox;
		}


		// Full-screen mode is left while other screens are shown and restored on return to the
		// canvas.
		if ( Window.leaveFullScreenForScreens && next == this ) {
			setFullScreenMode( true );
		}


		if ( next != null ) {
			Browser.display.setCurrent( next );
		}

	}

	/**
	 * Shows the address input box with its commands set up for the current state.
	 */
	public final void showInputBox( String str ) {

		if ( Window.leaveFullScreenForScreens ) {
			setFullScreenMode( false );
		}

		// Commands 15 and 18 are added below only under conditions, so every optional command is
		// removed first to drop any left from an earlier use.
		if ( Window.recreateInputBox ) {
			inputBox = createInputBox();
		} else {
			inputBox.removeCommand( commands[ 9 ] );
			inputBox.removeCommand( commands[ 10 ] );
			inputBox.removeCommand( commands[ 15 ] );
			inputBox.removeCommand( commands[ 18 ] );
			inputBox.removeCommand( commands[ 14 ] );
			inputBox.removeCommand( commands[ 11 ] );
		}

		inputBox.addCommand( commands[ 9 ] );
		inputBox.addCommand( commands[ 10 ] );
		inputBox.addCommand( commands[ 11 ] );
		if ( recentInputs.size() > 0 ) {
			inputBox.addCommand( commands[ 15 ] );
		}
		// The paste-address command is offered only when the type-1 window shows a non-internal
		// page.
		if ( Window.pageId( findWindowOfType( 1 ).page.url ) == -1 ) {
			inputBox.addCommand( commands[ 18 ] );
		}
		addBackCommand( inputBox );
		inputBox.setCommandListener( this );

		if ( str == null ) {
			inputBox.setString( "" );
		} else {
			inputBox.setString( str );
		}
		Browser.display.setCurrent( inputBox );
		Window.prepareTextBox( inputBox );
	}

	/**
	 * Keeps recent inputs unique and ordered oldest first: a repeat moves to the end, and the
	 * oldest entry is removed when there are more than 30 before adding, so the list holds at most
	 * 31. The input is then opened.
	 */
	public final void addRecent( String url ) {

		String trimmedUrl = url.trim();
		if ( trimmedUrl.equals( "" ) || trimmedUrl.length() <= 0 ) {
			return;
		}
		if ( recentInputs.contains( trimmedUrl ) ) {
			recentInputs.removeElement( trimmedUrl );
		}
		if ( recentInputs.size() > 30 ) {
			recentInputs.removeElement( recentInputs.firstElement() );
		}

		recentInputs.addElement( trimmedUrl );
		openUrl( "" + trimmedUrl );

	}

	/**
	 * Splash-bar home-load step seen last; while the step is unchanged, paint() interpolates
	 * within it over 30 seconds from progressStartTime.
	 */
	public static int lastProgress = -1;

	public final void sendOverlay( String title, String info ) {

		// An overlay already showing page 70 is closed first so messages replace each other
		// instead of stacking.
		Window wnd = currentWindow();
		if ( wnd.page.url.equals( Window.pageUrl( 70 ) ) ) {
			removeWindow( wnd );
		}

		StringBuffer text = new StringBuffer();
		Window.appendEscaped( text.append( "" ), title );
		if ( info != null ) {
			Window.appendEscaped( text.append( "" ), info );
		}
		currentWindow().load( "overlay:" +
			Window.pageUrl( 70 ), null, text.toString() );
	}

	public final void showMessage( String info ) {
		sendOverlay( Window.text( 37 ), info );
	}

	/**
	 * Loads a specific url into the current window.
	 *
	 * @param url	   The url to open.
	 * @param label	   The label to set for the page (if any)
	 * @param extraData	 Extra data to submit with a POST request (if any)
	 */
	public final synchronized void handleUrl( String url, String label,
			String extraData )
	{
		if ( url == null ) {
			return;
		}

		// Opening the base URL of internal page 66 clears skipNext.
		if ( Window.baseUrl( url ).equals( Window.pageUrl( 66 ) ) ) {
			skipNext = false;
		}

		// The first visit to page 65 or the start URL marks the home page visited and saves it, so
		// startup does not reopen the home URL.
		if ( !Window.homeVisited && ( url.equals( Window.pageUrl( 65 ) ) ||
					url.equals( Window.startUrl ) ) ) {
			Window.homeVisited = true;
			Window.saveSettings( false );
		}

		currentWindow().load( url, label, extraData );
	}

	/**
	 * showBars makes paint() draw the indicator image in the title bar even when indicatorShown is
	 * false.
	 */
	public static boolean debugFlag, showBars;

	private void createGradientImages() {

		int w = viewWidth;
		if ( Window.rgbImageWorkaround ) {
			int[] pal = new int[w * 10];
			for ( int i = 0; i < pal.length; i++ ) {
				pal[i] = 0xffffffff;
			}
			Image.createRGBImage( pal, w, 10, false );
		}

		// Four rows of black at alpha 0xB3, 0x73, 0x33 and 0x1A (about 70%, 45%, 20% and 10%) fade
		// a shadow below the title bar.
		int[] data = new int[w << 2];
		for ( int i = 0; i < w; ++i ) {
			data[i] = 0xB3000000;
			data[i + w]		 = 0x73000000;
			data[i + w * 2]  = 0x33000000;
			data[i + w * 3]  = 0x1A000000;
		}
		shadowGradient = Image.createRGBImage( data, w, 4, true );

		// A single row at about 45% alpha draws the line above the soft-key bar.
		data = new int[w];
		for ( int i = 0; i < w; ++i ) {
			data[i] = 0x73000000;
		}
		shadowLine = Image.createRGBImage( data, w, 1, true );
	}

	/**
	 * Records one cached page from a slot into keep. Empty slots, slots already seen and pages
	 * their window currently shows are skipped. num < 0 keeps only the five entries with the
	 * lowest lastUsed, sorted ascending; any other num keeps everything.
	 */
	static private void collect( int num, Vector keep, Vector seen,
			Object[] slot ) {
		Page cached = (Page)slot[8];
		if ( cached == null || seen.contains( slot ) || cached.window.page == cached ) {
			return;
		}
		seen.addElement( slot );

		if ( keep.contains( cached ) ) {
			return;
		}

		if ( num < 0 ) {
			// Keeps the five least recently used pages, sorted by use time
			int i = 0;
			// Inserts after all entries with lastUsed ≤ this page's, so ties keep arrival order;
			// the largest is removed once there are six.
			while ( i < keep.size() &&
					( (Page)keep.elementAt( i ) ).lastUsed <= cached.lastUsed ) {
				i++;
			}
			keep.insertElementAt( cached, i );
			if ( keep.size() > 5 ) {
				keep.removeElementAt( keep.size() - 1 );
			}

		} else {
			keep.addElement( cached );
		}
	}

	public final void requestRepaint() {

		// Devices flagged for full repaints always redraw the whole canvas.
		if ( Window.fullRepaintOnly ) {
			repaint();
			return;
		}
		int top = viewHeight - softKeyHeight;
		int width = viewWidth;
		int height = softKeyHeight;
		// Deferred-repaint devices leave timing to PageTask instead of repainting here.
		if ( Window.deferredRepaint ) {
			PageTask.scheduleRepaint();
			return;
		}
		// After startup only the soft-key strip is invalidated: with viewHeight 240 and
		// softKeyHeight 18 that is 18 rows starting at y 222. When rotated the view's bottom lies
		// along the canvas's left edge, so the strip becomes a column 18 px wide at x 0.
		if ( ready && !splashShowing ) {
			int left = 0;
			int clippedTop = Math.max( top, 0 );
			if ( Window.rotated ) {
				repaint( left, 0, top + height - clippedTop, width - left );
				return;
			}
			repaint( left, clippedTop, width - left, top + height - clippedTop );
			return;
		}
		repaint();

	}

	/**
	 * Pushes a new window on top and loads it straight away; it becomes currentWindow.
	 */
	public final void pushWindow( String title, String text, int id, Window parent ) {
		Window wnd = new Window( id, parent );
		windows.addElement( wnd );
		wnd.load( title, null, text );
		wnd.layout();
		if ( Window.deferredRepaint ) {
			PageTask.scheduleRepaint();
		} else {
			repaint();
		}
	}

	public final void removeWindow( Window wnd ) {
		// Type-16 windows own a document that must be released when they close.
		if ( wnd.hasType( 16 ) ) {
			wnd.document.release();
		}
		wnd.closed = true;
		windows.removeElement( wnd );
		// resetAfterInput may close a type-8 window now on top, which calls back into this method
		// for that window.
		resetAfterInput();
		repaint();
	}

	private static void layoutWindows() {
		for ( int i = 0; i < windows.size(); ++i ) {
			( (Window)windows.elementAt( i ) ).layout();
		}
	}

	/**
	 * Hiding removes command 1 unless the left soft key is 1. Showing adds it only when the left
	 * key is not 36, no centre command is set, and the left key is not 7 on a type-8 window.
	 */
	public final void setMenuCommand( boolean visible ) {
		if ( !visible && leftIndex != 1 ) {
			removeCommand( commands[ 1 ] );
		} else if ( leftIndex != 36 && centerIndex == 23 &&
				( !currentWindow().hasType( 8 ) || leftIndex != 7 ) ) {
			addCommand( commands[ 1 ] );
		}
		menuCommandVisible = visible;
	}

	public static Window findWindow( String url ) {
		// Searches from the top of the stack so the topmost window showing the URL is returned.
		for ( int i = windows.size(); i-- > 0; ) {
			Window wnd = (Window)windows.elementAt( i );
			if ( wnd.page != null && url.equals( wnd.page.url ) ) {
				return wnd;
			}
		}
		return null;
	}

	public static Window findWindowOfType( int type ) {
		for ( int i = windows.size(); i-- > 0; ) {
			Window wnd = (Window)windows.elementAt( i );
			if ( wnd.hasType( type ) ) {
				return wnd;
			}
		}
		return null;
	}

	/**
	 * On a change the layout is rebuilt for the new orientation: fit-width pages whose layout
	 * width differs are reloaded, and pages wider than the view open a warning overlay when
	 * warnWidth is set.
	 */
	public final void setLandscape( boolean rotate ) {
		if ( rotate != Window.rotated ) {
			Window.rotated = rotate;
			try {
				initLayout();
				// −1 never equals the stored canvas size, so sizeChanged always recomputes the
				// view for the new rotation.
				sizeChanged( -1, -1 );
				Window wnd = findWindowOfType( 1 );
				if ( wnd != null && wnd.page != null ) {
					if ( wnd.page.fitsWidth ) {
						if ( wnd.page.layoutWidth != viewWidth ) {
							wnd.needsReload = true;
							wnd.reload();
						}
					} else if ( wnd.page.layoutWidth > viewWidth && Window.warnWidth ) {
						openUrl( "overlay:" + Window.pageUrl( 126 ) );
					}
				}
			} finally {
				Window.softKeysOnTop = ( rotate && ( !Window.hasPointer || Window.topSoftKeysOnTouch ) ) ^
						( Window.wideRotation && canvasWidth > 300 ) ||
						Window.rotateKeys && canvasWidth > canvasHeight;
			}
		}
		// ^ binds tighter than && and ||, so this is ((rotated and (no pointer or
		// topSoftKeysOnTouch)) XOR (wideRotation and canvas wider than 300)) OR (rotateKeys and
		// landscape canvas). A rotated keypad device with wideRotation on a 320 px canvas gives
		// true XOR true, so the soft keys stay at the bottom.
		Window.softKeysOnTop = ( rotate && ( !Window.hasPointer || Window.topSoftKeysOnTouch ) ) ^
				( Window.wideRotation && canvasWidth > 300 ) ||
				Window.rotateKeys && canvasWidth > canvasHeight;
	}

	/**
	 * Maps a command's identity to the URL it opens, with prefixes menu:, dialog: and openp: where
	 * used; unmapped commands give null.
	 */
	private static String commandUrl( Command com ) {
		if ( com == commands[ 0 ] ) {
			return "menu:" + Window.pageUrl( 66 );
		}
		if ( com == commands[ 11 ] ) {
			return "dialog:" + Window.pageUrl( 32 );
		}
		if ( com == commands[ 2 ] ) {
			return "menu:" + Window.pageUrl( 68 );
		}
		if ( com == commands[ 4 ] ) {
			return Window.pageUrl( 81 );
		}
		if ( com == commands[ 3 ] ) {
			return Window.pageUrl( 110 );
		}
		if ( com == commands[ 9 ] || com == commands[ 36 ] ) {
			return Window.pageUrl( 113 );
		}
		if ( com == commands[ 10 ] ) {
			return Window.pageUrl( 114 );
		}
		if ( com == commands[ 1 ] || com == commands[ 29 ] ) {
			return Window.pageUrl( 115 );
		}
		if ( com == commands[ 7 ] ) {
			return Window.pageUrl( 116 );
		}
		if ( com == commands[ 5 ] ) {
			return Window.pageUrl( 121 );
		}
		if ( com == commands[ 6 ] ) {
			return Window.pageUrl( 122 );
		}
		if ( com == commands[ 12 ] || com == commands[ 38 ] ) {
			return Window.pageUrl( 117 );
		}
		if ( com == commands[ 13 ] ) {
			return Window.startUrl;
		}
		if ( com == commands[ 20 ] ) {
			return Window.pageUrl( 92 );
		}
		if ( com == commands[ 22 ] ) {
			return Window.pageUrl( 96 );
		}
		if ( com == commands[ 8 ] ) {
			return Window.pageUrl( 93 );
		}
		if ( com == commands[ 21 ] ) {
			return Window.pageUrl( 94 );
		}
		if ( com == commands[ 17 ] ) {
			return Window.pageUrl( 83 );
		}
		if ( com == commands[ 37 ] ) {
			return "openp:http://help.example/faq/#signed";
		}
		if ( com == commands[ 27 ] ) {
			return Window.pageUrl( 59 );
		}
		if ( com == commands[ 24 ] ) {
			return Window.pageUrl( 51 );
		}
		if ( com == commands[ 25 ] ) {
			return "menu:" + Window.pageUrl( 128 );
		}
		if ( com == commands[ 26 ] ) {
			return Window.pageUrl( 132 );
		}
		return null;
	}

	/**
	 * Each pointer coordinate is logged and marks the canvas dirty. A kind-10 window under drag
	 * receives the moves and may hand the drag to a type-2 kind-10 window under the pointer. For
	 * any other target, leaving it clears pointerTarget so its soft-key highlight goes away and
	 * the release does nothing.
	 */
	public final synchronized void pointerDragged( int px, int py ) {
		Window.markActivity();
		Window.recordInput( px );
		Window.recordInput( py );
		Window.markDirty( 1 );
		if ( Window.inputLocked ) {
			return;
		}
		// Canvas coordinates are turned into view coordinates first, so rotated screens hit-test
		// like upright ones.
		int x = toLogicalX( px, py );
		int y = toLogicalY( px, py );
		Object target = pointerTarget;
		boolean dragging = target instanceof Window && ( (Window)target ).kind == 10;
		if ( dragging ) {
			Object over = findTarget( x, y );
			boolean overWindow = over instanceof Window && ( (Window)over ).kind == 10;
			if ( overWindow && ( (Window)over ).hasType( 2 ) ) {
				pointerTarget = over;
			}
			( (Window)pointerTarget ).drag( x, y );
			return;
		}
		if ( findTarget( x, y ) != pointerTarget ) {
			pointerTarget = null;
			requestRepaint();
		}
	}

	/**
	 * The final position is fed through pointerDragged before dispatch, so a soft key is fired
	 * only when the pointer is released over the same command it was pressed on.
	 */
	public final synchronized void pointerReleased( int px, int py ) {
		Window.markActivity();
		Window.recordInput( px );
		Window.recordInput( py );
		Window.markDirty( 1 );
		if ( Window.inputLocked ) {
			return;
		}
		int x = toLogicalX( px, py );
		int y = toLogicalY( px, py );
		pointerDragged( px, py );
		Object target = pointerTarget;
		if ( target instanceof Window && ( (Window)target ).kind == 10 ) {
			( (Window)pointerTarget ).release( x, y );
		} else if ( findTarget( x, y ) == pointerTarget && pointerTarget instanceof Command ) {
			// Passing this as the screen makes commandAction translate the command through
			// commandUrl.
			commandAction( (Command)pointerTarget, this );
			requestRepaint();
		}
		pointerTarget = null;
	}

	/**
	 * A press cancels key hold and the scheduled task and switches to pointer mode. pressCounter
	 * identifies this press for the long-press timer.
	 */
	public final synchronized void pointerPressed( int px, int py ) {
		cancelScheduledTask();
		resetKeyState();
		pointerEnabled = true;
		pressCounter++;
		Window.markActivity();
		Window.recordInput( px );
		Window.recordInput( py );
		Window.markDirty( 1 );
		if ( Window.inputLocked ) {
			return;
		}
		int x = toLogicalX( px, py );
		int y = toLogicalY( px, py );
		pointerTarget = findTarget( x, y );
		if ( pointerTarget instanceof Command ) {
			// Commands opening a menu fire on the press itself; pointerTarget then becomes the
			// current window, which is normally the menu just opened, so the rest of the gesture
			// goes to it.
			if ( Window.startsWith( commandUrl( (Command)pointerTarget ), "menu:" ) ) {
				pointerReleased( px, py );
				pointerTarget = currentWindow();
			}
			requestRepaint();
			return;
		}
		Object target = pointerTarget;
		if ( target instanceof Window && ( (Window)target ).kind == 10 ) {
			// closeWindowsAbove returns true when it popped windows. If nothing was popped, or the
			// window is type 2, the press is forwarded and a long press is armed. Otherwise the
			// tap only closed the windows above and is consumed.
			if ( !closeWindowsAbove( (Window)pointerTarget ) || ( (Window)pointerTarget ).hasType( 2 ) ) {
				// Reports a long press if the pointer is still held after a second
				timer.schedule( new TimerTask() {
					// The initializer captures pressCounter when the timer is created; holdTimeout
					// ignores the timer once a later press has changed the counter.
					private final int token = pressCounter;

					public final void run() {
						holdTimeout( token );
					}
				}, 1000 );
				( (Window)pointerTarget ).press( x, y );
				return;
			}
			pointerTarget = null;
		}
	}

	/**
	 * Clears any pending speed-dial digit and its timeout, closes a type-8 window showing internal
	 * page 76, and returns whether that window was closed.
	 */
	private boolean resetAfterInput() {
		boolean closed = false;
		pendingDigit = 0;
		if ( keyRepaintTask != null ) {
			keyRepaintTask.cancel();
			keyRepaintTask = null;
		}
		if ( currentWindow().hasType( 8 ) && currentPage().url.equals( Window.pageUrl( 76 ) ) ) {
			removeWindow( currentWindow() );
			closed = true;
		}
		requestRepaint();
		return closed;
	}

	private static boolean hasActiveWindow() {
		Window wnd = currentWindow();
		return wnd != null && wnd.hasType( 16 );
	}


	/**
	 * Per-minute clock task, running only while the clock is enabled.
	 */
	public TimerTask		minuteTask;
	/**
	 * Single timer shared by the clock, animation, key-hold, speed-dial and long-press tasks.
	 */
	public Timer			timer;
	public int				paintTicks = 0;
	private int				frameCount;

	/**
	 * viewWidth and viewHeight describe the logical, possibly rotated view; canvasWidth and
	 * canvasHeight are the physical canvas, zero until run() reads them.
	 */
	static int viewWidth, viewHeight, canvasWidth, canvasHeight;
	static int softKeyHeight, overlayHeight, iconSize;
	public int				rightKeyIconY;
	private String			clockText;

	public static long		animStart;
	public static int		palette[];
	public int				gradientColors[];
	public Image			shadowGradient, shadowLine, rightKeyIcon,
							rightKeyIconOnBar, titleEndImage, securityImage,
							indicatorImage, tabSeparator;

	public Image			logoImage;

	static public Image		iconDotA, iconDotB, iconDotC,
							iconDotD, iconDotE;
	public static boolean	fullscreenFlag;

	/**
	 * Indexes into commands for the left, right and centre soft keys; 23 means none.
	 */
	public static int leftIndex, rightIndex, centerIndex;
	/**
	 * Last assignment pushed to native commands; drawSoftKeys resyncs only when the current one
	 * differs.
	 */
	private static int syncedLeft, syncedRight, syncedCenter;
	public static boolean menuCommandVisible;

	public boolean suppressCommand = false;

	public static int initialState = 1;
	public static int currentState, previousState;
	public static boolean suspended;
	public static PageTask activeTask;
	public static String pendingText = "";
	public static String pendingLabel = "";
	public static String counterText = "0";
	public static int retryCount = 3;
	public static boolean indicatorShown;

	public static long progressStartTime;
	public static String userAgent;
	public static Vector recentInputs = new Vector();
	/**
	 * Window stack; the last element is the topmost, current window.
	 */
	private static Vector windows = new Vector();
	/**
	 * First key of a speed-dial pair (# or *) awaiting its second key; 0 when none is pending.
	 */
	public int pendingDigit = 0;
	/**
	 * 1500 ms timeout for the second speed-dial key; while it is set, translateKey leaves digit
	 * keys unrotated.
	 */
	public PageTask keyRepaintTask;
	public Session session;
	/**
	 * 40 ms task created while an action key is held without native repeat.
	 */
	public PageTask keyHoldTask;
	private boolean repeatPending;
	/**
	 * −1 when no key is held; otherwise the number of repeats delivered so far.
	 */
	public int holdTicks = -1;
	private boolean softKeysVisible;
	public static byte[] packedIcons;

	/**
	 * Reduces raw device key codes to the codes handleKeyAction consumes: −6 left soft, −7 right
	 * soft, −5 select, −8 and altKey for back, game actions for the arrows, digits, # and *
	 * unchanged. Order: overlay keys of a type-16 window pass through; then the key maps, platform
	 * 3 codes, key names, raw code tables, and finally getGameAction.
	 */
	private int normalizeKey( int key )
	{
		boolean hasOverlayCommands = hasActiveWindow();
		if ( hasOverlayCommands &&
				Window.overlayKey( key, -1, false ) != -1 ) {
			return key;
		}

		// Back keys map to the right soft key, or to the left one when rotated; they map to −8
		// instead when the left soft key is command 2 or a type-16 window is on top.
		int altKey = -7;
		if ( Window.rotated ) {
			altKey = -6;
		}
		int softBackKey = altKey;

		if ( leftIndex == 2 || hasOverlayCommands ) {
			altKey = -8;
		}
		String keyId = null;
		// getKeyName may throw for unknown codes; a null name skips all the name-based mapping.
		try {
			keyId = getKeyName( key );
		} catch ( Throwable th ) {
		}
		int foundAt;
		// The code is mapped as a character through keyMapFrom to the same position in keyMapTo.
		if ( Window.keyMapFrom != null && ( foundAt = Window.keyMapFrom.indexOf( (char)key ) ) >= 0 ) {
			return Window.keyMapTo.charAt( foundAt );
		}
		// Platform 3 maps −14 and −13 to the soft keys and drops −20 and −22. Key −11 stays −11
		// only on internal page 60; otherwise it acts as the soft back key.
		if ( Window.platform == 3 ) {
			if ( key == -14 ) {
				return -6;
			} else if ( key == -13 ) {
				return -7;
			} else if ( key == -20 || key == -22 ) {
				return 0;
			} else if ( key == -11 ) {
				if ( currentPage() != null &&
						currentPage().url.equals( Window.pageUrl( 60 ) ) ) {
					return key;
				}
				return softBackKey;
			}
		}

		if ( keyId != null ) {
			String keyName = keyId.toLowerCase();
			if ( keyName.equals( "sk2(left)" ) ) {
				return -6;
			} else if ( keyName.equals( "sk1(right)" ) ) {
				return -7;
			} else if ( Window.swapSoftKeys &&
					key == -7 ) {
				return -6;
			} else if ( Window.swapSoftKeys &&
					key == -6 ) {
				return -7;
			} else if ( key == 105 ) {
				return -6;
			} else if ( key == -20 && keyName.equals( "symbol" ) ) {
				return -11;
			}

			// Names containing soft are split by their last character: a name ending in 1 or
			// starting with left is the left key, and one ending in 2 or 4 or starting with right
			// is the right key, so soft2 gives −7.
			if ( keyName.indexOf( "soft" ) >= 0 ) {
				if ( keyName.charAt( keyName.length() - 1 ) == '1' || keyName.startsWith( "left" ) )
				{
					return -6;
				} else if ( keyName.charAt( keyName.length() - 1 ) == '2' ||
						keyName.charAt( keyName.length() - 1 ) == '4' ||
						keyName.startsWith( "right" ) ) {
					return -7;
				}
			}


			if ( keyName.equals( "clear" ) ||
					keyName.equals( "backspace" ) || keyName.equals( "back" ) ) {
				return altKey;
			}


			if ( keyName.equals( "select" ) ||
					keyName.equals( "" ) ||
					keyName.equals( "send" ) ||
					keyName.equals( "fire" ) ||
					keyName.equals( "navi-center" ) ||
					keyName.equals( "start" ) || keyName.equals( "enter" ) ) {
				return -5;
			}


			if ( keyName.equals( "" ) ||
					keyName.equals( "navi-up" ) || keyName.equals( "up arrow" ) ) {
				return Canvas.UP;
			}
			if ( keyName.equals( "down" ) || keyName.equals( "navi-down" ) ||
					keyName.equals( "down arrow" ) ) {
				return Canvas.DOWN;
			}
			if ( keyName.equals( "left" ) || keyName.equals( "navi-left" ) ||
					keyName.equals( "left arrow" ) ) {
				return Canvas.LEFT;
			}
			if ( keyName.equals( "right" ) ||
					keyName.equals( "navi-right" ) ||
					keyName.equals( "right arrow" ) ) {
				return Canvas.RIGHT;
			}
			if ( keyName.equals( "sidedown" ) || keyName.equals( "" ) ) {
				return -10;
			} else if ( keyName.equals( "sideup" ) || keyName.equals( "" ) ) {
				return -9;
			}
			// Qwerty devices map 0 or space to KEY_NUM8 unless a speed-dial digit is pending,
			// treat −8 and newline as select, pass escape through, and treat backspace as back.
			if ( Window.qwertyKeys ) {
				if ( pendingDigit == 0 &&
						( keyName.equals( "0" ) || key == ' ' ) ) {
					return Canvas.KEY_NUM8;
				}
				if ( key == -8 || key == '\n' ) {
					return -5;
				}

				if ( key == '\u001b' ) {
					return key;
				}

				if ( key == '\b' ) {
					return altKey;
				}
			}

			if ( keyName.equals( "" ) || keyName.equals( "" ) ) {
				return -6;
			}

			if ( keyName.equals( "" ) || keyName.equals( "" ) ) {
				return -7;
			}

		}

		if ( key == -11 && Window.platform == 0 ) {
			return 0;
		}

		if ( key == -22 && Window.platform == 2 ) {
			return 0;
		}

		// Raw code table used after the names: for example −21, 'q' and 57345 all mean left soft,
		// and '\r' means select.
		if ( key == -6 || key == -21 ||
				key == 21 || key == 'A'
				|| key == 'B' || key == -202 ||
				key == 'q' || key == 57345 ) {
			return -6;
		} else if ( key == -7 || key == -22 || key == 22 || key == 'C' || key == 'D' || key == 'j' || key == -203 || key == 'p' || key == 57346 ) {
			return -7;
		} else if ( key == -5 || key == -10 || key == -20 || key == 20 || key == 23 || key == -14 || key == -26 || key == -200 || key == '\r' ) {
			return -5;
		} else if ( key == -8 || key == -11 ||
				key == -16 || key == -19 ||
				key == -204 ) {
			return altKey;
		} else {

			switch ( key ) {
				case Canvas.KEY_POUND:
				case Canvas.KEY_STAR:
				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_NUM6:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM8:
				case Canvas.KEY_NUM9:
					return key;
			}
			int action;
			// getGameAction throws for codes that are not valid keys; such codes are returned
			// unchanged.
			try {
				action = getGameAction( key );
			} catch ( Throwable th ) {
				return key;
			}
			if ( action != 0 ) {
				if ( action == Canvas.FIRE ) {
					return -5;
				} else {
					return action;
				}
			}
		}
		return key;
	}

	/**
	 * Action keys are handled on press even when acting on release, start hold-repeat, and still
	 * pass while input is locked. With a type-16 window on top, every key except select and the
	 * soft keys counts, and the right soft key counts too while it is command 26.
	 */
	private static boolean isActionKey( int key ) {
		if ( hasActiveWindow() ) {
			return key != -5 && key != -6 &&
					( key != -7 || ( rightIndex == 26 ) );
		}
		int		keys[] = noKeys;
		boolean found  = false;
		for ( int j = 0; j < keys.length; ++j ) {
			if ( keys[j] == key ) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the topmost window containing the point, else the soft-key command under it, else
	 * null. drawSoftKeys(null) runs first to refresh leftIndex and rightIndex.
	 */
	private Object findTarget( int x, int y ) {
		for ( int i = windows.size(); i-- > 0; ) {
			Window wnd = (Window)windows.elementAt( i );
			if ( wnd.contains( x, y ) ) {
				return wnd;
			}
		}
		drawSoftKeys( null );
		if ( shouldShowSoftKeys() && ( y > viewHeight - softKeyHeight ||
				Window.softKeysOnTop && y < softKeyHeight ) ) {

			// Hit zones are at least a third of the width: with viewWidth 240 and 40 px labels, lw
			// = max(44, 80) = 80 and rw = min(196, 160) = 160, so x < 80 hits the left key and x >
			// 160 the right. Command 12 also subtracts the icon width and 2 more pixels.
			int lw = Window.textWidth( 1, commands[ leftIndex ].getLabel() ) + 4;
			int rw = ( ( rightIndex == 12 ) ? ( viewWidth -
					Window.textWidth( 1, commands[ rightIndex ].getLabel() ) -
					rightKeyIcon.getWidth() - 6 ) :
					( viewWidth - Window.textWidth( 1,
					commands[ rightIndex ].getLabel() ) - 4 ) );

			if ( lw < viewWidth / 3 ) {
				lw = viewWidth / 3;
			}
			if ( rw > ( viewWidth / 3 ) << 1 ) {
				rw = ( viewWidth / 3 ) << 1;
			}

			// With soft keys on top, the left key's zone moves to the top-right of the title bar
			// while the right key stays at the bottom-right.
			if ( Window.softKeysOnTop ) {
				if ( x > rw && y > viewHeight - softKeyHeight ) {
					return commands[ rightIndex ];
				} else if ( x > viewWidth - lw && y < softKeyHeight ) {
					return commands[ leftIndex ];
				}
			} else if ( y > viewHeight - softKeyHeight ) {
				if ( x > rw ) {
					return commands[ rightIndex ];
				} else if ( x < lw ) {
					return commands[ leftIndex ];
				}
			}

		}

		return null;
	}

	/**
	 * Rotates logical keys to match the screen orientation. Type-16 overlay keys pass through
	 * untouched.
	 */
	private int translateKey( int key )
	{
		if ( hasActiveWindow() && Window.overlayKey( key, -1, false ) != -1 ) {
			return key;
		}

		// Landscape rotateKeys devices swap the soft keys and remap digits 2→4, 4→8, 6→2 and 8→6,
		// except while a speed-dial second key is pending.
		if ( Window.rotateKeys && canvasWidth > canvasHeight ) {

			if ( key == -6 ) {
				return -7;
			}
			if ( key == -7 ) {
				return -6;
			}
			if ( keyRepaintTask == null ) {
				switch ( key ) {
					case Canvas.KEY_NUM2:
						return Canvas.KEY_NUM4;
					case Canvas.KEY_NUM4:
						return Canvas.KEY_NUM8;
					case Canvas.KEY_NUM6:
						return Canvas.KEY_NUM2;
					case Canvas.KEY_NUM8:
						return Canvas.KEY_NUM6;
				}
			}
		} else if ( Window.rotated ) {

			// A rotated view turns the arrows a quarter turn, so UP becomes LEFT. Digits are
			// remapped the same way, and the soft keys are swapped unless a wide-rotation canvas
			// over 300 px is in use.
			switch ( key ) {
				case Canvas.UP:
					return Canvas.LEFT;
				case Canvas.LEFT:
					return Canvas.DOWN;
				case Canvas.RIGHT:
					return Canvas.UP;
				case Canvas.DOWN:
					return Canvas.RIGHT;
				default:

					if ( keyRepaintTask == null ) {
						switch ( key ) {
							case Canvas.KEY_NUM2:
								return Canvas.KEY_NUM4;
							case Canvas.KEY_NUM4:
								return Canvas.KEY_NUM8;
							case Canvas.KEY_NUM6:
								return Canvas.KEY_NUM2;
							case Canvas.KEY_NUM8:
								return Canvas.KEY_NUM6;
						}
					}

					if ( Window.wideRotation && canvasWidth > 300 ) {
						break;
					}
					if ( key == -6 ) {
						return -7;
					}
					if ( key == -7 ) {
						return -6;
					}
					break;
			}
		}
		return key;
	}

	/**
	 * Hold-repeat tick. Once the repeat time passes, the next repeat is set 40 ms later and a
	 * repaint is requested; paint() then performs the repeat. With no key held and 20 seconds past
	 * the last repeat time, keyHoldTask is cancelled.
	 */
	public final synchronized void onTimerTick()
	{

		long now = System.currentTimeMillis();
		if ( holdTicks >= 0 && now >= nextRepeatTime ) {
			nextRepeatTime = now + 40;

			repeatPending = true;
			flushPending();
			return;
		}
		if ( now >= nextRepeatTime + 20000 ) {
			keyHoldTask.cancel();
			keyHoldTask = null;
		}
	}

	/**
	 * Device repeat events are used only with nativeKeyRepeat and only for action keys; like timer
	 * repeats, they are performed in paint().
	 */
	public final synchronized void keyRepeated( int keyCode ) {
		if ( Window.inputLocked ) {
			return;
		}
		if ( pointerTarget != null ) {
			return;
		}
		if ( Window.nativeKeyRepeat &&
				isActionKey( translateKey( normalizeKey( keyCode ) ) ) ) {
			repeatPending = true;
			flushPending();
		}
	}

	/**
	 * Exit is added to other screens only on devices that need an exit command there.
	 */
	static private void addBackCommand( Screen scr ) {
		if ( scr != null && Window.exitOnScreens ) {
			scr.addCommand( commands[ 14 ] );
		}
	}

	/**
	 * Ignored before run() has read the canvas size and when nothing changed. Shadow images are
	 * dropped because they match the old width, pages and windows are laid out again, and an
	 * offscreen buffer of the wrong size is discarded.
	 */
	public final synchronized void sizeChanged( int w, int h ) {
		if ( canvasWidth == 0 || canvasHeight == 0 || w == canvasWidth && h == canvasHeight ) {
			return;
		}

		int ww = getWidth();
		int hh = getHeight();
		if ( Window.rotated ) {
			viewWidth  = hh;
			viewHeight = ww;
		} else {
			viewHeight = hh;
			viewWidth  = ww;
		}
		canvasWidth  = ww;
		canvasHeight = hh;

		shadowLine	   = null;
		shadowGradient = null;

		setLandscape( Window.rotated );

		for ( int i = 0; i < windows.size(); ++i ) {
			Window wnd = ( (Window)windows.elementAt( i ) );
			if ( wnd.page != null ) {
				wnd.page.relayout();
			}
		}

		layoutWindows();
		if ( offscreen != null ) {
			if ( ( offscreen.getWidth() != viewWidth ) ||
					( offscreen.getHeight() != viewHeight ) ) {
				// Subtracts the buffer estimate from imageMemory: 2 bytes per pixel, or 4 above
				// 65536 colours, so 240×320 gives 153600 or 307200 bytes.
				int bytesToDelete = offscreen.getWidth() *
						offscreen.getHeight() << 1;
				if ( Browser.display.numColors() > 65536 ) {
					bytesToDelete <<= 1;
				}
				Window.imageMemory -= bytesToDelete;
				trSprite = null;
				offscreen = null;
			}
		}
		repaint();
	}

	/**
	 * Performs one logical key. Keys are ignored until startup is done. It handles speed-dial
	 * pairs, soft-key commands, the −8 dialog shortcuts and the centre command; every other key
	 * goes to the current window. repeatCount is 0 for a press and counts up during hold-repeat.
	 */
	private void handleKeyAction( int keyIndex, int repeatCount ) {
		if ( !ready || splashShowing ) {
			return;
		}

		Window wnd;
		drawSoftKeys( null );
		// Any key switches back from pointer mode, so paint() draws the focus again.
		pointerEnabled = false;

		// A key cancels the pending speed-dial hint timer.
		if ( speedDialTask != null ) {
			speedDialTask.cancel();
			speedDialTask = null;
		}

		if ( Window.platform == 3 && keyIndex == -11 ) {
			commandAction( commands[ 4 ], this );
			return;
		}
		wnd = currentWindow();
		// Speed dial is handled in a type-1 window, or in a type-8 window for any non-arrow key.
		if ( wnd.hasType( 1 ) ||
				( wnd.hasType( 8 ) &&
				keyIndex != Canvas.UP && keyIndex != Canvas.DOWN &&
				keyIndex != Canvas.LEFT && keyIndex != Canvas.RIGHT ) ) {

			int pendingKey = pendingDigit;
			if ( Window.alphaKeypad &&
					"".indexOf( keyIndex ) != -1 ) {
				switch ( keyIndex ) {
					case 's':
						keyIndex = Canvas.KEY_STAR;
						break;
					case 'y':
					case 'z':
						keyIndex = Canvas.KEY_POUND;
						break;
				}
			}

			// With # or * already pending, this key completes the pair; the URL from speedDialUrl
			// is opened only after the home page has been visited, and the key is consumed either
			// way.
			if ( pendingKey != 0 ) {
				if ( Window.homeVisited && !splashShowing ) {
					String url = Window.speedDialUrl( pendingKey, keyIndex, false );
					resetAfterInput();
					openUrl( url );
				}
				return;
			}

			// # or * starts a pair only when no progress is showing, the window is type 1 and the
			// page is not id 73. The digit is shown in the bar and times out after 1500 ms.
			if ( keyIndex == Canvas.KEY_POUND ||
					keyIndex == Canvas.KEY_STAR ) {
				if ( Window.homeVisited && !splashShowing &&
						!drawSoftKeys( null ) && wnd.hasType( 1 ) &&
						Window.pageId( currentPageName() ) != 73 ) {
					pendingDigit = keyIndex;
					requestRepaint();
					keyRepaintTask = new PageTask( 4 );
					timer.schedule( keyRepaintTask, 1500 );
				}
				return;
			}
		}

		if ( keyIndex == -6 ) {
			// With native commands the device delivers soft-key commands itself, so raw soft-key
			// presses are dropped.
			if ( Window.nativeCommands ) {
				return;
			}
			commandAction( commands[ leftIndex ], this );
		} else if ( keyIndex == -7 ) {
			if ( Window.nativeCommands ) {
				return;
			}
			commandAction( commands[ rightIndex ], this );
		} else if ( keyIndex == -8 &&
				( ( wnd != null ) && ( wnd.page != null ) &&
				( wnd.focusIndex() != -1 ) ) ) {
			// −8 with a focused item opens a page-specific dialog: page 90 maps to 99, 91 to 50,
			// 136 to 139, and 109 to 43 only when focus is past the first item.
			int target = -1;
			switch ( Window.pageId( wnd.page.url ) ) {
				case 90:
					target = 99;
					break;
				case 91:
					target = 50;
					break;
				case 109:
					if ( wnd.focusIndex() > 0 ) {
						target = 43;
						break;
					}
					target = -1;
					break;
				case 136:
					target = 139;
					break;
			}
			if ( target != -1 ) {
				openUrl( "dialog:" + Window.pageUrl( target ) );
			}
		} else if ( keyIndex == -5 && centerIndex > 0 &&
				centerIndex != 23 && centerIndex != 29 ) {
			// Centre command 28 triggers the left soft key's command instead.
			if ( centerIndex == 28 && leftIndex > -1 ) {
				commandAction( commands[ leftIndex ], this );
				return;
			}
			commandAction( commands[ centerIndex ], this );
			return;
		}

		wnd.handleKey( keyIndex, repeatCount );
		if ( Window.deferredRepaint ) {
			PageTask.scheduleRepaint();
		} else {
			repaint();
		}

	}

	/**
	 * Handles releases that match the last press. On acting-on-release devices it performs
	 * non-action keys here instead of on press.
	 */
	public final synchronized void keyReleased( int keyCode ) {
		Window.markActivity();
		Window.recordInput( keyCode );
		Window.markDirty( 8 );

		if ( Window.inputLocked ) {
			if ( !isActionKey( normalizeKey( keyCode ) ) ) {
				return;
			}
		}
		if ( pointerTarget != null ) {
			return;
		}

		// Left-soft debounce. Each release of −6 records its time, and keyPressed drops a −6 press
		// within 100 ms of it. The release belonging to that dropped press is swallowed through
		// ignoreLeftSoft.
		if ( Window.debounceLeftSoft ) {
			lastLeftSoftRelease = -1;
			if ( keyCode == -6 ) {
				if ( ignoreLeftSoft ) {
					ignoreLeftSoft = false;
					return;
				}
				lastLeftSoftRelease = System.currentTimeMillis();
			}
			ignoreLeftSoft = false;
		}

		if ( keyCode != lastKeyCode ) {
			return;
		}
		lastKeyCode = Integer.MAX_VALUE;
		resetKeyState();

		keyCode = translateKey( normalizeKey( keyCode ) );
		if ( Window.actOnRelease && !isActionKey( keyCode ) ) {
			checkSecretCode( keyCode );
			handleKeyAction( keyCode, 0 );
			// On platform 3, key −11 switches acting on release on at press; it is switched off
			// here when the translated code is still −11.
			if ( keyCode == -11 &&
					Window.platform == 3 ) {
				Window.actOnRelease = false;
			}
		}

	}

	private static long lastLeftSoftRelease = -1;

	/**
	 * Starts the 500 ms animation task once; animStart also paces the cycling dots in the progress
	 * bar.
	 */
	public final void startAnimationTask()
	{

		if ( animationTask == null ) {
			animStart = System.currentTimeMillis();
			animationTask = new PageTask( 1 );

			timer.schedule( animationTask, 0L, 500 );
		}
	}

	private static boolean ignoreLeftSoft;

	/**
	 * Logs the key, applies the lock, pointer and debounce gates, records lastKeyCode, then either
	 * defers the key to release or performs it. Action keys also start hold-repeat. Any Throwable,
	 * including running out of memory, triggers releaseMemory(2).
	 */
	public final synchronized void keyPressed( int keyCode ) {
		try {
			Window.markActivity();
			Window.recordInput( keyCode );
			if ( Window.inputLocked ) {
				if ( !isActionKey( normalizeKey( keyCode ) ) ) {
					return;
				}
			}
			if ( pointerTarget != null ) {
				return;
			}
			if ( Window.debounceLeftSoft && keyCode == -6 ) {
				if ( ( lastLeftSoftRelease + 100 ) > System.currentTimeMillis() ) {
					ignoreLeftSoft = true;
					return;
				}
			}
			if ( Window.platform == -1 && keyCode == lastKeyCode + 100 ) {
				getKeyName( keyCode );
			}
			if ( Window.ignoreAdKey && keyCode == 59440 ) {
				return;
			}
			// Recorded before translation so keyReleased can match the raw code.
			lastKeyCode = keyCode;
			if ( keyCode == -11 &&
					Window.platform == 3 ) {
				Window.actOnRelease = true;
			}

			keyCode = translateKey( normalizeKey( keyCode ) );

			resetKeyState();

			cancelScheduledTask();
			if ( Window.actOnRelease &&
					!isActionKey( keyCode ) ) {
				return;
			}
			checkSecretCode( keyCode );
			handleKeyAction( keyCode, 0 );
			// Held action keys repeat first after Window.repeatDelay; without native repeat a 40
			// ms task drives onTimerTick.
			if ( isActionKey( keyCode ) ) {
				heldKey = keyCode;
				holdTicks = 0;
				nextRepeatTime = System.currentTimeMillis() + Window.repeatDelay;
				if ( !Window.nativeKeyRepeat && keyHoldTask == null ) {
					keyHoldTask = new PageTask( 0 );
					timer.schedule( keyHoldTask, 40, 40 );
				}
			}
		} catch ( Throwable th ) {
			releaseMemory( 2 );
		}

	}

	/**
	 * Soft keys are normally shown. With hidden soft keys and no type-16 window, when there are no
	 * windows or the current page assigns no soft commands, and always with native commands, the
	 * bar shows only while progress is being reported.
	 */
	public final boolean shouldShowSoftKeys() {
		if ( ( Window.hideSoftKeys && !hasActiveWindow() &&
				( windows.size() <= 0 ||
				( currentPage().leftCommand <= 0 && currentPage().rightCommand <= 0 ) ) ) ||
				Window.nativeCommands ) {
			// drawSoftKeys(null) also reassigns leftIndex and rightIndex as a side effect.
			if ( !drawSoftKeys( null ) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Pops every window above wnd and reports whether any were removed; nothing is removed while a
	 * dialog progress is showing.
	 */
	public final boolean closeWindowsAbove( Window wnd ) {
		if ( Window.dialogProgress >= 0 ) {
			return false;
		}
		boolean found = false;
		Window top;
		while ( ( top = (Window)windows.elementAt( windows.size() - 1 ) ) != wnd ) {
			removeWindow( top );
			found = true;
		}
		return found;
	}

	public final void updateClock() {
		clockText = formatTime( -1, true, null );
	}

	/**
	 * A rotated view maps canvas (x, y) to logical (y, canvasWidth − x): on a 240 px wide canvas a
	 * touch at (200, 50) becomes (50, 40).
	 */
	private static int toLogicalX( int x, int y ) {
		return Window.rotated ? y : x;
	}

	private static int toLogicalY( int x, int y ) {
		return Window.rotated ? ( canvasWidth - x ) : y;
	}

	/**
	 * Fires a long press only when no later press has happened and the gesture has not been
	 * released.
	 */
	private synchronized void holdTimeout( int expectedToken ) {
		if ( expectedToken == pressCounter && pointerTarget != null ) {
			( (Window)pointerTarget ).longPress();
		}
	}


	static public Window currentWindow()
	{
		if ( windows.isEmpty() ) {
			return null;
		}
		return (Window)windows.lastElement();
	}


	/**
	 * Assumes at least one window, since currentWindow returns null on an empty stack.
	 */
	static public Page currentPage() {
		return currentWindow().page;
	}


	static public String currentPageName() {
		Page page = currentPage();
		return page != null ? page.url : null;
	}

	/**
	 * In pointer mode, or with no page, no keyboard focus is painted.
	 */
	public final boolean pageIdle() {
		return pointerEnabled || currentWindow().page == null;
	}


	/**
	 * The title bar is always drawn unless soft keys are hidden; in that mode it appears only when
	 * the soft keys sit on top and are shown.
	 */
	public final boolean isOverlayActive() {
		if ( Window.hideSoftKeys ) {
			if ( !Window.softKeysOnTop ||
					!shouldShowSoftKeys() ) {
				return false;
			}
		}
		return true;
	}


	public final void toggleSoftKeyMode() {

		Window.hideSoftKeys = !Window.hideSoftKeys;

		layoutWindows();
		repaint();

	}

	/**
	 * A key held while the canvas was hidden must not keep repeating, so hold state is cleared on
	 * show and hide.
	 */
	public final synchronized void showNotify() {
		resetKeyState();
		repaint();
	}

	public final synchronized void hideNotify() {
		resetKeyState();
	}

	/**
	 * Eases from from to target over 160 ms with f(e) = e·(160·(160 + e) − e²) / 4096000, which
	 * reaches exactly 1 at e = 160. At 80 ms a move from 0 to 100 gives 100·80·32000 / 4096000 =
	 * 62. The long cast keeps the product from overflowing, and mid-animation calls request
	 * another full frame.
	 */
	public static int easeValue( int current, int target, int from, int startTime ) {
		if ( !Window.animations ) {
			return target;
		}
		int elapsed = Math.max( 0, animTime - startTime );
		if ( current != target && elapsed < 160 ) {
			needsFlush = true;
			fullRepaint = true;
			return from + (int)( (long)( target - from ) * elapsed *
					( 160 * ( 160 + elapsed ) - elapsed * elapsed ) / 4096000L );
		}
		return target;
	}

	/**
	 * needsFlush marks a repaint already requested since the last finished frame; fullRepaint
	 * makes paint() ask for another frame right away.
	 */
	private static boolean needsFlush, fullRepaint;

	/**
	 * Coalesces repaint requests: only the first call after a finished frame calls repaint, and
	 * platform 6 services it immediately.
	 */
	static public void flushPending() {
		if ( !needsFlush ) {
			needsFlush = true;
			Browser.canvas.repaint();
			if ( Window.platform == 6 ) {
				Browser.canvas.serviceRepaints();
			}
		}
		fullRepaint = true;
	}

	/**
	 * With null graphics it only picks the progress source, assigns the soft keys, syncs native
	 * commands and reports whether progress is showing; with graphics it also draws the bar.
	 * Progress sources are checked in order: input lock, dialog progress, file transfer, then page
	 * loading.
	 */
	private boolean drawSoftKeys( Graphics graphics ) {
		boolean showProgress = true;
		int total = 0;
		int value = 0;
		StringBuffer status = new StringBuffer();
		int mode = 0;
		leftIndex = 23;
		rightIndex = 23;
		// An input lock shows lockProgress against a fixed total of 160.
		if ( Window.inputLocked ) {
			total = 160;
			value = Window.lockProgress;
		} else if ( Window.dialogProgress >= 0 ) {
			// Mode 2 appends a percentage to the status text.
			total = Window.dialogTotal;
			value = Window.dialogProgress;
			mode = 2;
		} else if ( Window.fileApi && ( Browser.canvas.session.transferred >= 0 || Window.uploadProgress >= 0 ) ) {
			// The transfer with more progress so far is shown, and the right soft key becomes
			// stop.
			boolean upload = Window.uploadProgress > Browser.canvas.session.transferred;
			total = upload ? Window.uploadTotal : Browser.canvas.session.size;
			value = upload ? Window.uploadProgress : Browser.canvas.session.transferred;
			rightIndex = 3;
			status.append( upload ? Window.text( 168 ) : Window.text( 169 ) ).append( " " ).append( value / 1000 ).append( '/' )
					.append( total / 1000 ).append( "" );
		} else {
			if ( findWindowOfType( 1 ) == null ) {
				return false;
			}
			Page page;
			// The loading page of the type-1 window is preferred, falling back to a type-4 window.
			if ( ( page = findWindowOfType( 1 ).loadingPage() ) == null && findWindowOfType( 4 ) != null ) {
				page = findWindowOfType( 4 ).loadingPage();
			}
			if ( page != null && !page.done ) {
				Window wnd;
				// A type-8 window's page supplies the soft keys while loading; otherwise the right
				// key is cancel (38) when the load can be cancelled, else stop (3).
				if ( ( wnd = findWindowOfType( 8 ) ) != null && wnd.page != null ) {
					leftIndex = wnd.page.leftCommand;
					rightIndex = wnd.page.rightCommand;
				} else if ( page.canCancel() ) {
					rightIndex = 38;
				} else {
					rightIndex = 3;
				}
				total = page.progressTotal();
				value = page.progressValue();
				// States 1 and 2 show a message with animated dots (mode 1); states 3 and 4 show
				// kilobytes received against the total.
				switch ( page.state ) {
					case 1:
						status.append( Window.text( 20 ) );
						mode = 1;
						break;
					case 2:
						status.append( Window.text( 22 ) );
						mode = 1;
						break;
					case 3:
					case 4:
						status.append( Window.text( 23 ) );
						status.append( ' ' ).append( page.bytesReceived() / 1000 ).append( '/' ).append( total / 1000 ).append( "" );
						break;
				}
			} else {
				// Nothing is loading, so the window's progress display is cleared.
				showProgress = false;
				currentWindow().clearProgress();
			}
		}
		if ( Window.nativeCommands ) {
			// Keeps the native commands in step with the current soft key assignment
			if ( leftIndex != syncedLeft || rightIndex != syncedRight || centerIndex != syncedCenter ) {
				// Every command except the placeholders 23 and 28 is removed, then the assigned
				// ones are added back. On qwerty devices command 1 is shown through the menu flag,
				// and elsewhere the centre command is not added. Syncing waits until the splash is
				// gone.
				if ( !splashShowing ) {
					for ( int i = 0; i < commands.length; i++ ) {
						if ( commands[i] != null && i != 23 && i != 28 ) {
							removeCommand( commands[i] );
							if ( leftIndex == i || rightIndex == i || centerIndex == i ) {
								if ( Window.qwertyKeys ) {
									if ( i == 1 ) {
										menuCommandVisible = true;
									} else {
										addCommand( commands[i] );
									}
								} else if ( i != centerIndex ) {
									addCommand( commands[i] );
								}
							}
						}
					}
					syncedLeft = leftIndex;
					syncedRight = rightIndex;
					syncedCenter = centerIndex;
					if ( Window.qwertyKeys ) {
						addCommand( commands[ 14 ] );
						setMenuCommand( menuCommandVisible );
					}
				}
			}
			if ( !showProgress ) {
				return false;
			}
		}
		// Without graphics this is only a query.
		if ( graphics == null ) {
			return showProgress;
		}
		int leftWidth = 0;
		int rightWidth = 0;
		int top = viewHeight - softKeyHeight;
		int width = viewWidth;
		int height = softKeyHeight;
		if ( !Window.nativeCommands ) {
			graphics.setColor( palette[26] );
			graphics.drawLine( 0, top, width - 1, top );
			int gap;
			// A bar taller than the gradient is filled with its first colour above the gradient
			// rows.
			if ( ( gap = Math.max( 0, height - overlayHeight ) ) > 0 ) {
				Window.fillRect( graphics, 0, top + 1, viewWidth, gap, gradientColors[0] );
			}
			gap++;
			for ( int i = 0; i < overlayHeight; i++ ) {
				graphics.setColor( gradientColors[i] );
				graphics.drawLine( 0, top + i + gap, width - 1, top + i + gap );
			}
			String leftLabel = commands[ leftIndex ].getLabel();
			String rightLabel = commands[ rightIndex ].getLabel();
			String centerLabel = commands[ centerIndex ].getLabel();
			// With soft keys on top, the left label is drawn in the title bar instead.
			if ( Window.softKeysOnTop ) {
				leftLabel = "";
			}
			leftWidth = Window.textWidth( 0, leftLabel ) + ( leftIndex != 23 && !Window.softKeysOnTop ? 4 : 0 );
			rightWidth = Window.textWidth( 0, rightLabel ) + ( rightIndex != 23 ? 4 : 0 );
			int centerWidth = Window.textWidth( 1, centerLabel ) + ( centerIndex != 23 ? 4 : 0 );
			// Shift binds looser than minus, so the limit is (width − centreWidth) / 2; at width
			// 240 with a 40 px centre label, a label of 100 px or more triggers truncation of both
			// labels to 99 px.
			if ( leftWidth >= width - centerWidth >> 1 || rightWidth >= width - centerWidth >> 1 ) {
				leftLabel = Window.truncate( 0, leftLabel, ( width - centerWidth >> 1 ) - 1, "." );
				leftWidth = Window.textWidth( 0, leftLabel );
				rightLabel = Window.truncate( 0, rightLabel, ( width - centerWidth >> 1 ) - 1, "." );
				rightWidth = Window.textWidth( 0, rightLabel );
			}
			// The icon is shown for commands 12 and 38, and for stop while a cancellable page
			// loads, but is dropped when it and the label would not fit beside the centre.
			boolean showIcon = rightIndex == 12 || rightIndex == 38 ||
					( rightIndex == 3 && currentWindow().loadingPage() != null && currentWindow().loadingPage().canCancel() );
			if ( rightKeyIcon != null && rightKeyIcon.getWidth() + 1 + rightWidth >= ( width - centerWidth >> 1 ) - 1 ) {
				showIcon = false;
			}
			if ( showIcon ) {
				rightWidth += rightKeyIcon.getWidth();
			}
			graphics.setColor( palette[1] );
			if ( pointerTarget == commands[ leftIndex ] && commands[ leftIndex ] != commands[ 23 ] ) {
				Window.drawHighlight( graphics, 0, top, leftWidth, softKeyHeight - 1 );
				graphics.setColor( palette[2] );
			}
			drawCenteredText( graphics, 0, leftLabel, 2, Graphics.TOP | Graphics.LEFT );
			graphics.setColor( palette[1] );
			if ( pointerTarget == commands[ rightIndex ] && commands[ rightIndex ] != commands[ 23 ] ) {
				Window.drawHighlight( graphics, width - rightWidth, top, rightWidth, softKeyHeight - 1 );
				graphics.setColor( palette[2] );
				if ( showIcon ) {
					graphics.drawImage( rightKeyIcon, width - rightWidth + 1, viewHeight - rightKeyIcon.getHeight() - rightKeyIconY, Graphics.TOP | Graphics.LEFT );
				}
			} else if ( showIcon ) {
				graphics.drawImage( rightKeyIconOnBar, width - rightWidth + 1, viewHeight - rightKeyIcon.getHeight() - rightKeyIconY, Graphics.TOP | Graphics.LEFT );
			}
			drawCenteredText( graphics, 0, rightLabel, width - 2, Graphics.TOP | Graphics.RIGHT );
			if ( pointerTarget == commands[ centerIndex ] && commands[ centerIndex ] != commands[ 23 ] ) {
				Window.drawHighlight( graphics, ( width >> 1 ) - ( centerWidth >> 1 ), top, centerWidth, softKeyHeight - 1 );
				graphics.setColor( palette[2] );
			}
			if ( !Window.softKeysOnTop ) {
				drawCenteredText( graphics, 1, centerLabel, width >> 1, Graphics.TOP | Graphics.HCENTER );
			}
		}
		// Progress is drawn whether or not the soft keys are drawn natively.
		if ( showProgress ) {
			// Progress bar between the left and right soft keys
			int barTop = viewHeight - softKeyHeight;
			// The bar spans the space between the two labels.
			int barWidth = viewWidth - rightWidth - leftWidth;
			int barHeight = softKeyHeight;
			int barX = leftWidth;
			int pos = Window.clamp( value, 0, total );
			graphics.setColor( palette[26] );
			graphics.drawRect( barX, barTop, barWidth - 1, barHeight );
			barX++;
			barTop++;
			barWidth -= 2;
			// Fill width is proportional: a 100 px inner bar at value 30 of 120 fills 25 px. A
			// zero total fills nothing.
			int filled = total != 0 ? barWidth * pos / total : 0;
			Window.fillGradient( graphics, barX, barTop, filled, barHeight, palette[38], palette[39] );
			int rest = barWidth - filled;
			Window.fillGradient( graphics, barX + filled, barTop, rest, barHeight, palette[29], palette[30] );
			// Up to three shaded columns mark the fill edge when room remains after it.
			if ( rest >= 1 ) {
				graphics.setColor( palette[21] );
				graphics.drawLine( barX + filled, barTop, barX + filled, barTop + barHeight - 2 );
			}
			if ( rest >= 2 ) {
				graphics.setColor( palette[22] );
				graphics.drawLine( barX + 1 + filled, barTop, barX + 1 + filled, barTop + barHeight - 2 );
				graphics.drawLine( barX + 1 + filled, barTop, barWidth, barTop );
			}
			if ( rest >= 3 ) {
				graphics.setColor( palette[23] );
				graphics.drawLine( barX + 2 + filled, barTop + 1, barX + 2 + filled, barTop + barHeight - 2 );
				graphics.drawLine( barX + 2 + filled, barTop + 1, barWidth, barTop + 1 );
			}
			graphics.setColor( palette[28] );
			if ( mode == 2 ) {
				status.append( ' ' ).append( pos * 100 / Math.max( total, 1 ) ).append( '%' );
			}
			int length = status.length();
			int textWidth = Window.textWidth( 0, status.toString() );
			// (now − animStart) >> 9, masked with 3, cycles through zero to three dots every 512
			// ms.
			if ( mode == 1 ) {
				status.append( "...".substring( 0, (int)( System.currentTimeMillis() - animStart >> 9 ) & 3 ) );
			}
			String s = status.toString();
			// Text too wide for the bar is truncated: the original status is deleted, leaving the
			// dots in mode 1 or a fresh ellipsis otherwise, and that remainder becomes the
			// truncation suffix.
			if ( ( barWidth - textWidth >> 1 ) + Window.textWidth( 0, s ) > barWidth ) {
				status.delete( 0, length );
				if ( mode != 1 ) {
					status.insert( 0, "..." );
				}
				s = Window.truncate( 0, s, barWidth, status.toString() );
				textWidth = Window.textWidth( 0, s );
			}
			drawCenteredText( graphics, 0, s, barX + ( barWidth >> 1 ) - ( textWidth >> 1 ), Graphics.TOP | Graphics.LEFT );
		} else if ( centerIndex == 23 ) {
			int clockWidth = Window.textWidth( 0, clockText );
			if ( leftWidth + ( clockWidth >> 1 ) + 1 < width >> 1 && rightWidth + ( clockWidth >> 1 ) + 1 < width >> 1 ) {
				int first = this.pendingDigit;
				char second = ' ';
				Page page;
				String s;
				if ( first == 0 && ( page = currentWindow().page ) != null && page.hasLink() &&
						( s = currentWindow().page.getLinkUrl() ) != null ) {
					// Looks up the speed dial key combination assigned to the link
					char[] keys = new char[2];
					// Finds which # or * pair is assigned to the focused link by comparing
					// speedDialUrl results for both prefixes and twelve second keys.
					if ( Window.startsWith( s, "speeddial:" ) ) {
						s = s.substring( 12 );
					}
					search:
					for ( int i = 0; i < 2; i++ ) {
						char prefix = "#*".charAt( i );
						for ( int j = 0; j < 12; j++ ) {
							char digit = j < "".length() ? "".charAt( j ) : (char)( '0' + j );
							String s1;
							if ( ( s1 = Window.speedDialUrl( prefix, digit, false ) ) != null && ( s1.equals( s )
									|| s1.equals( "" + s )
									|| s1.equals( "nint:" + s )
									|| s1.startsWith( "feed:start" ) && s.startsWith( "feed:start" ) ) ) {
								keys[0] = prefix;
								keys[1] = digit;
								break search;
							}
						}
					}
					// In a type-2 window the pair is not shown directly; a 1500 ms speedDialTask
					// is started once a pair is found, unless skipNext is set.
					if ( currentWindow().hasType( 2 ) && !skipNext ) {
						if ( keys[0] != '\0' && speedDialTask == null ) {
							speedDialTask = new PageTask( 24 );
							timer.schedule( speedDialTask, 1500 );
						}
					} else {
						first = keys[0];
						second = keys[1];
					}
				}
				// A pending or found pair is drawn as two keys either side of the centre, between
				// separator images.
				if ( first != 0 ) {
					graphics.drawImage( tabSeparator, ( width >> 1 ) - 1, top + 1, Graphics.TOP | Graphics.RIGHT );
					graphics.drawImage( tabSeparator, width >> 1, top + 1, Graphics.TOP | Graphics.LEFT );
					graphics.setColor( palette[31] );
					drawCenteredText( graphics, 1, String.valueOf( (char)first ), ( width - tabSeparator.getWidth() >> 1 ) - 1, Graphics.TOP | Graphics.HCENTER );
					drawCenteredText( graphics, 1, String.valueOf( second ), width + tabSeparator.getWidth() >> 1, Graphics.TOP | Graphics.HCENTER );
				} else {
					graphics.setColor( palette[1] );
					drawCenteredText( graphics, 0, clockText, width >> 1, Graphics.TOP | Graphics.HCENTER );
				}
			}
		}
		return showProgress;
	}

	/**
	 * Draws the splash until startup is done, then the window stack, soft keys, title bar and
	 * focus, directly or through an offscreen buffer. Any Throwable frees memory instead of
	 * propagating.
	 */
	public final synchronized void paint( Graphics graphics ) {
		if ( !ready || splashShowing ) {
			// Splash screen with a startup progress bar
			try {
				// Splash bar: steps is 1280 plus 512 per home part, and done is 256 × (1 +
				// paintTicks) plus 512 per finished part plus a share of the current part over 30
				// s. With 2 parts, paintTicks 2 and 15 s into step 1, done = 768 + 512 + 256 =
				// 1536 of 2304. The bar starts at a tenth of the width and fills up to 80% of it.
				Window.fillRect( graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
						graphics.getClipHeight(), 0xFFFFFF );
				if ( logoImage == null ) {
					logoImage = Window.image( 69 );
				}
				if ( logoImage != null ) {
					graphics.drawImage( logoImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER );
				}
				int steps = 1280;
				int done = 256 * ( 1 + paintTicks );
				StringBuffer message;
				if ( hasHomeUrl() ) {
					message = new StringBuffer( Window.text( 113 ) );
					steps = 1280 + 512 * Window.homeParts.length;
					if ( Window.homeLoaded ) {
						done += 512 * Window.homeParts.length;
					} else {
						done += 512 * Math.max( 0, Window.homeLoadStep );
						// While the load step is unchanged the current part fills over 30 seconds;
						// a new step restarts the timer.
						if ( Window.homeLoadStep == lastProgress && Window.homeLoadStep != -1 ) {
							done += 512 * Window.clamp( (int)( System.currentTimeMillis() - progressStartTime ), 0, 30000 ) / 30000;
						} else {
							progressStartTime = System.currentTimeMillis();
							lastProgress = Window.homeLoadStep;
						}
					}
				} else {
					message = new StringBuffer( Window.text( 134 ) );
				}
				int barY = getHeight() - Window.fonts[0].getHeight() - 15;
				graphics.setColor( 0xAC1614 );
				graphics.fillRect( getWidth() / 10, barY,
						( getWidth() << 3 ) * done / ( 10 * steps ), 10 );
				graphics.setColor( 0 );
				graphics.drawRect( getWidth() / 10, barY, ( getWidth() << 3 ) / 10, 10 );
				graphics.setColor( 0 );
				graphics.setFont( Window.fonts[0] );
				graphics.drawString( message.toString(), getWidth() >> 1,
						getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER );
			} catch ( Throwable th ) {
				releaseMemory( 2 );
				return;
			}
			if ( Window.countSplashFrames && paintTicks > 2 ) {
				frameCount++;
			}
			return;
		}
		// The splash logo is released once normal painting starts.
		logoImage = null;
		if ( Window.manualBuffer || Window.rotated ) {
			if ( offscreen == null ) {
				// The buffer is counted in imageMemory at 2 bytes per canvas pixel, 4 above 65536
				// colours.
				int bytes = canvasWidth * canvasHeight << 1;
				try {
					if ( Browser.display.numColors() > 65536 ) {
						bytes <<= 1;
					}
					if ( Window.rotated ) {
						// A rotated buffer is drawn in logical orientation and copied to the
						// canvas through a TRANS_ROT90 sprite; with narrowOffscreen it is only as
						// wide as the canvas's shorter side.
						offscreen = Image.createImage( Window.narrowOffscreen ? Math.min( canvasHeight, canvasWidth ) : canvasHeight, canvasWidth );
						trSprite = new Sprite( offscreen );
						trSprite.setTransform( Sprite.TRANS_ROT90 );
						trSprite.setPosition( 0, 0 );
					} else {
						offscreen = Image.createImage( canvasWidth, canvasHeight );
					}
					bufferGraphics = offscreen.getGraphics();
					Window.imageMemory += bytes;
				} catch ( Throwable th ) {
					releaseMemory( 2 );
					return;
				}
			}
			try {
				screenGraphics = graphics;
				graphics = bufferGraphics;
				graphics.setClip( 0, 0, offscreen.getWidth(), offscreen.getHeight() );
			} catch ( Throwable th ) {
				releaseMemory( 2 );
				return;
			}
		}
		try {
			// Cleared here; easeValue or flushPending set it again when another frame is needed.
			fullRepaint = false;
			// Hold-repeat keys run here, so repeats are paced by painting and each one increments
			// holdTicks.
			if ( repeatPending && holdTicks >= 0 ) {
				handleKeyAction( heldKey, ++holdTicks );
			}
			repeatPending = false;
			animTime = (int)System.currentTimeMillis();
			int stripWidth;
			// A rotated screen is drawn in strips as wide as the offscreen buffer
			for ( int x = 0; x < viewWidth; x += stripWidth ) {
				if ( Window.rotated ) {
					// The first strip takes the remainder: a 320 px view with a 240 px buffer
					// draws strips of 80 and then 240.
					stripWidth = x == 0 && viewWidth % offscreen.getWidth() != 0 ? viewWidth % offscreen.getWidth() : offscreen.getWidth();
					graphics.translate( -x - graphics.getTranslateX(), -graphics.getTranslateY() );
					graphics.setClip( -graphics.getTranslateX(), 0, stripWidth, offscreen.getHeight() );
				} else {
					stripWidth = viewWidth;
				}
				// A change in soft-key visibility changes the space left for windows, so all
				// windows are laid out again.
				if ( softKeysVisible != shouldShowSoftKeys() ) {
					softKeysVisible = !softKeysVisible;
					layoutWindows();
				}
				int barWindow = -1;
				int first = 0;
				Window base = null;
				// Scans the stack from the top. barWindow becomes the topmost type-21 window, and
				// every window is updated. A lower window becomes the paint base unless it covers
				// the current base and that base is not transparent; painting starts from the
				// final base.
				for ( int i = windows.size() - 1; i >= 0; i-- ) {
					Window wnd = (Window)windows.elementAt( i );
					if ( barWindow < 0 && wnd.hasType( 21 ) ) {
						barWindow = i;
					}
					wnd.update( holdTicks >= 0 );
					if ( base == null || !wnd.covers( base ) || base.isTransparent() ) {
						first = i;
						base = wnd;
					}
				}
				for ( ; first < windows.size(); first++ ) {
					Window wnd = (Window)windows.elementAt( first );
					wnd.paint( graphics );
					// Soft keys and the title bar are drawn just after barWindow, so windows above
					// it paint over them.
					if ( barWindow == first ) {
						if ( softKeysVisible ) {
							if ( graphics.getClipY() + graphics.getClipHeight() > viewHeight - softKeyHeight ) {
								drawSoftKeys( graphics );
							}
							// The separator shadow above the bar is drawn only for windows that
							// are not full screen and only with alpha.
							if ( !wnd.isFullScreen() && graphics.getClipY() + graphics.getClipHeight() > viewHeight - softKeyHeight - 1 && Window.hasAlpha ) {
								if ( shadowLine == null ) {
									createGradientImages();
								}
								graphics.drawImage( shadowLine, 0, viewHeight - softKeyHeight - 1, Graphics.TOP | Graphics.LEFT );
							}
						}
						if ( isOverlayActive() ) {
							if ( graphics.getClipY() < overlayHeight ) {
								// Title bar with page icon, title and status images
								Image icon = null;
								// The title, icon and security level come from the topmost type-5
								// window's page.
								String title = null;
								int offset = 0;
								int textX = 2;
								int security = 0;
								Page page = findWindowOfType( 5 ).page;
								int right = viewWidth;
								for ( int i = 0; i < overlayHeight; i++ ) {
									graphics.setColor( gradientColors[i] );
									graphics.drawLine( 0, i, right, i );
								}
								if ( Window.softKeysOnTop && !Window.nativeCommands ) {
									String label = commands[ leftIndex ].getLabel();
									graphics.setColor( palette[1] );
									Window.drawText( graphics, 1, label, right - 2, 1, Graphics.TOP | Graphics.RIGHT );
									right -= Window.textWidth( 1, label ) + 4;
								}
								if ( page != null ) {
									title = page.title;
									icon = page.getIcon();
									security = page.securityLevel;
									if ( icon != null ) {
										textX = 2 + ( 4 + iconSize );
									}
								}
								// Upright platform 0 screens shift the title right by an amount
								// chosen by screen height, for example 17 px at height 208.
								if ( !Window.rotated && Window.platform == 0 ) {
									switch ( getHeight() ) {
										case 160:
											offset = 13;
											break;
										case 208:
											offset = 17;
											break;
										case 320:
											offset = 22;
											break;
										case 416:
											offset = 28;
											break;
									}
								}
								int textLeft = textX + offset;
								if ( titleEndImage != null ) {
									Window.clipTo( graphics, graphics.getClipX(), graphics.getClipY(),
											graphics.getClipWidth(), overlayHeight );
									graphics.drawImage( titleEndImage, right, 0, Graphics.TOP | Graphics.RIGHT );
									right -= titleEndImage.getWidth();
									// A security level above 1 shows the padlock image, crossed by
									// black and yellow lines at level 2.
									if ( security > 1 ) {
										graphics.drawImage( securityImage, right, overlayHeight - securityImage.getHeight() >> 1, Graphics.TOP | Graphics.RIGHT );
										if ( security < 3 ) {
											graphics.setColor( 0 );
											graphics.drawLine( right - 1, 0, right - securityImage.getWidth(), securityImage.getHeight() - 2 );
											graphics.drawLine( right + 1, 0, right - securityImage.getWidth() + 2,
													securityImage.getHeight() - 2 );
											graphics.setColor( 0xFFFF00 );
											graphics.drawLine( right, 0, right - securityImage.getWidth() + 1, securityImage.getHeight() - 2 );
										}
										right -= securityImage.getWidth();
									}
									Window.restoreClip( graphics );
								}
								if ( indicatorShown || showBars ) {
									graphics.drawImage( indicatorImage, right, overlayHeight - indicatorImage.getHeight() >> 1, Graphics.TOP | Graphics.RIGHT );
									right -= indicatorImage.getWidth();
								}
								if ( title != null ) {
									String shown = Window.truncate( 1, title, right - textLeft, null );
									graphics.setColor( palette[0] );
									Window.drawText( graphics, 1, shown, textLeft, 1, Graphics.TOP | Graphics.LEFT );
									int space;
									// On internal pages titled with the application name, the
									// first word is redrawn in palette colour 37.
									if ( Window.pageId( page.url ) != -1 && shown.equals( Window.appName ) && ( space = shown.indexOf( ' ' ) ) != -1 ) {
										graphics.setColor( palette[37] );
										Window.drawText( graphics, 1, shown.substring( 0, space ), textLeft, 1, Graphics.TOP | Graphics.LEFT );
									}
								}
								if ( icon != null ) {
									graphics.drawImage( icon, offset + 2, overlayHeight - iconSize - 1 >> 1, Graphics.TOP | Graphics.LEFT );
								}
							}
							if ( graphics.getClipY() < overlayHeight + 4 && Window.hasAlpha ) {
								if ( shadowGradient == null ) {
									createGradientImages();
								}
								graphics.drawImage( shadowGradient, 0, overlayHeight, Graphics.TOP | Graphics.LEFT );
							}
						}
					}
				}
				// Keyboard focus is drawn only outside pointer mode.
				if ( !pageIdle() ) {
					currentWindow().paintFocus( graphics );
				}
				if ( Window.manualBuffer || Window.rotated ) {
					if ( Window.rotated ) {
						screenGraphics.setClip( 0, 0, canvasWidth, canvasHeight );
						// The strip drawn at logical x lands at canvas y = x after rotation.
						trSprite.setPosition( 0, x );
						trSprite.paint( screenGraphics );
					} else {
						screenGraphics.drawImage( offscreen, 0, 0, Graphics.TOP | Graphics.LEFT );
					}
				}
			}
			// A mid-animation frame asks for another repaint right away, through PageTask on
			// deferred-repaint devices.
			if ( fullRepaint ) {
				if ( Window.deferredRepaint ) {
					PageTask.scheduleRepaint();
					return;
				}
				repaint();
				return;
			}
			// The frame completes a flush: the request flags are reset and PageTask continues the
			// page's animation.
			if ( needsFlush ) {
				needsFlush = false;
				PageTask.repaintQueued = false;
				PageTask.continueAnimation( currentPage() );
			}
		} catch ( Throwable th ) {
			releaseMemory( 2 );
		}
	}

	/**
	 * Offscreen buffer for manual buffering or rotation, sized on first use and discarded by
	 * sizeChanged when the canvas size changes.
	 */
	private static Image offscreen;
	private static Graphics bufferGraphics, screenGraphics;
	private static Sprite trSprite;

	public static boolean skipNext;
	/**
	 * True after a touch, false after a key; it decides whether paint() draws keyboard focus.
	 */
	public boolean pointerEnabled;

	public static PageTask speedDialTask;

	/**
	 * Stops the current page, then shows a text box for editing. The box's command listener is
	 * this canvas, so its OK and cancel commands are handled by commandAction.
	 */
	public static void openTextBox( String title, String initStr, int constraints,
	boolean allowSkipping ) {
		Page page = currentPage();
		if ( page != null ) {
			page.stop();
		}

		// Capacity starts at 5524 or the initial text length, whichever is larger, unless the
		// device has a fixed maximum.
		int maxLen = Math.max( 5524, initStr.length() );
		if ( Window.maxTextLength > 0 ) {
			maxLen = Window.maxTextLength;
		}

		// Retries with a smaller size when the device rejects the requested one
		for ( ; maxLen > 255; maxLen -= ( maxLen / 10 ) ) {

			// Devices that reject the size throw; the size then drops by a tenth each try (5524,
			// 4972, 4475, …) while it is above 255. The initial text is cut to fit each size
			// tried.
			TextBox box;
			try {
				if ( initStr.length() > maxLen ) {
					initStr = initStr.substring( 0, maxLen );
				}
				box = new TextBox( "", initStr, maxLen, constraints );
			} catch ( Throwable th ) {
				continue;
			}
			if ( title == null ) {
				title = Window.text( 40 );
			}
			// The title shows the capacity the device actually granted.
			box.setTitle( title + " (" + box.getMaxSize() + ")" );
			box.addCommand( commands[ 9 ] );
			box.addCommand( commands[ 10 ] );

			if ( allowSkipping ) {
				box.addCommand( commands[ 19 ] );
			}

			addBackCommand( box );
			// On ignoreFirstCommand devices commandAction swallows the first command arriving on
			// the box.
			Browser.canvas.suppressCommand = Window.ignoreFirstCommand;
			box.setCommandListener( Browser.canvas );
			Browser.display.setCurrent( box );
			Window.prepareTextBox( box );
			break;
		}


		// Records once, and persists, that a text box has been used.
		if ( !Window.textBoxUsed ) {
			Window.textBoxUsed = true;
			Window.saveSettings( false );
		}
	}

	/**
	 * A 400-character URL box, falling back to a 200-character unconstrained box if the device
	 * rejects those constraints.
	 */
	private static TextBox createInputBox() {
		try {
			return new TextBox( Window.text( 39 ), "", 400,
					TextField.URL | TextField.NON_PREDICTIVE );
		} catch ( IllegalArgumentException e ) {
			return new TextBox( Window.text( 39 ), "", 200, 0 );
		}
	}

	/**
	 * A negative or out-of-range hour is read from the calendar. 24-hour output zero-pads both
	 * fields, so 9:05 becomes 09:05. In 12-hour output hour 13 becomes 1 and hour 0 becomes 12,
	 * with minutes zero-padded.
	 */
	public static String formatTime( int hour, boolean local, Calendar calendar ) {

		Calendar cal = calendar != null ? calendar :
				Window.calendar( false, local );
		if ( hour < 0 || hour > 23 ) {
			hour = cal.get( Calendar.HOUR_OF_DAY );
		}
		int min = cal.get( Calendar.MINUTE );
		if ( Window.clock24h ) {
			return ( hour < 10 ? "0" : "" ) + hour + ":" +
					( min < 10 ? "0" : "" ) + min;
		} else {
			boolean am = true;
			if ( hour >= 12 ) {
				am = false;
				hour -= 12;
			}
			return ( hour == 0 ? 12 : hour ) + ":" + ( min < 10 ? "0" : "" ) + min +
					( am ? "" : "" );
		}
	}

}
