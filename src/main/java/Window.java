/*
 * Holds one on-screen window with its page, loads pages for it, and carries the static settings,
 * records, text, image, drawing and address helpers the program shares. open sorts each address:
 * actions on this window, menu:, dialog: and overlay: prefixes that MainCanvas pushes as new
 * windows, about: pages built by Page.build, and everything else fetched over HTTP on a background
 * thread. A fetch runs fetch, then connect (redirects, request, headers and a reader thread that
 * fills received), then Page.read, whose ResponseInputStream pulls bytes through fill. The handle
 * counter, guarded by this object's lock, lets a newer connect or closeConnection make older
 * reader threads and streams stop. Type bit 1 marks the full-area window that keeps history; other
 * windows are drawn inset over it and pass chosen addresses down to their parent.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * One window on the screen (the main page window, a menu, a dialog or an overlay), and the
 * static helpers the whole program shares: flags, settings, records, text, images, drawing and
 * addresses.
 */
public final class Window {

	// Device flags, set while MainCanvas looks at the phone
	public static boolean actOnRelease, alphaKeypad, bigMemory, cancelAsScreen, codeMatched,
			compactFonts, compactLayout, countSplashFrames, cursorSupported, debounceLeftSoft,
			deferredRepaint, exitOnScreens, fewProgressFrames, fileApi, fullRepaintOnly, hasAlpha,
			hasFullAlpha, hasPointer, hasPointerMotion, ignoreAdKey, ignoreFirstCommand,
			inputLocked, jbedDevice, leaveFullScreenForScreens, lowGraphics, manualBuffer,
			narrowOffscreen, nativeCommands, nativeKeyRepeat, noAlphaBlend, noBoldFont,
			noCursorCheck, noFullScreen, palmDevice, palmHiRes, palmKeys, pointerScroll,
			quirkFlush, quirkIden, quirkIdenDraw, quirkImageCopy, quirkJbed, quirkLandscape,
			quirkNavigation, quirkNokia6680, quirkNokiaImages, quirkPalette, quirkSamsungAlpha,
			quirkSamsungInput, quirkSlowRepaint, qwertyKeys, recreateInputBox, rgbImageWorkaround,
			rotateKeys, samsungDevice, secretMode, skipBenchmark, skipTransformTest, slowDevice,
			smallScreen, smsSupported, softKeysOnTop, suppressSymbolCommand, swapSoftKeys,
			topSoftKeysOnTouch, updateDefaultSearch, useGlyphCache, waitAlertAfterInput,
			warnWidth, wideRotation, keepTimer;

	// State and settings
	public static boolean animations = true, clockEnabled = true, clock24h = true, rotated,
			hideSoftKeys, homeVisited, homeLoadStarted, homeLoaded, startupComplete,
			defaultsImported, affinityFixed, textBoxUsed;

	/**
	 * repaintInterval is the delay of the deferred repaint task; searchIndex picks the engine on
	 * the search page and is saved with the settings; timeout, in milliseconds, is how long fill
	 * lets a read go without new bytes.
	 */
	public static int platform = -1, navQuirk, pressQuirk, scrollSpeed = 100, maxTextLength,
			bufferLimit, inputMode, repaintInterval = 100, benchmarkScore = -1,
			benchmarkThreshold = 3, drawBenchmark = -1, touchMargin, homeLoadStep = -1,
			lockProgress, dialogProgress = -1, dialogTotal, uploadProgress = -1, uploadTotal,
			searchIndex, repeatDelay = 400, fileReadPermission, fileWritePermission,
			timeout = 30000;

	/**
	 * freeMemory is read after a garbage collection; setPage asks the canvas to release old pages
	 * when it falls under 100000 bytes.
	 */
	public static long freeMemory, imageMemory, lastActivity;

	public static String appName = "Browser", platformName = "", versionName = "", operetteUa,
			customUa, jadPrimary, jadSecondary, jadDependent, homeUrl, startUrl, keyMapFrom,
			keyMapTo;

	public static String[] homeParts = new String[0];

	/**
	 * bookmarks and speedDials hold records made by newRecord; a search engine's name is in slot 1
	 * of its array.
	 */
	public static Vector bookmarks, speedDials, searchEngines;

	/**
	 * Indexed by font number: runs use 0, and 1 for bold text and headings.
	 */
	public static Font[] fonts;
	public static byte[] glyphTop = new byte[8], glyphBottom = new byte[8];
	public static byte[][] glyphCache;
	/**
	 * Colours by index; this class and Page use 3 highlight, 4 and 8 window backgrounds, 5 text, 6
	 * links, 7 focus, 9 border and 10 the find match.
	 */
	public static int[] palette = new int[42];

	/**
	 * Keyed by Integer id; only images that loaded are cached.
	 */
	private static Hashtable images = new Hashtable();
	/**
	 * The next record slot loadRecords reads from the store; loadSettings resets it to 0.
	 */
	private static int storeCursor;
	private static long seed;
	/**
	 * Holds a single saved clip, so clipTo and restoreClip pairs cannot nest.
	 */
	private static int[] clips = new int[4];

	// The window itself
	public int kind = 10;
	/**
	 * A bit set tested by hasType.
	 */
	public int type;
	public Window parent;
	public Page page;
	/**
	 * The page whose pending field handleInput fills.
	 */
	public Page document;
	/**
	 * The page being fetched; fetch and stop compare against it to decide whether a finished read
	 * may still be shown.
	 */
	public Page loading;
	/**
	 * Entries from newRecord: slot 0 the address, 1 the title, 8 the Page kept for going back.
	 */
	public Vector history = new Vector();
	/**
	 * For the save window, the file name typed.
	 */
	public String pendingRequest;
	public boolean needsReload, closed, findActive;
	/**
	 * What the next typed text is for: 127 after act opens its text box, 0 for find and the input
	 * box.
	 */
	public int requestType;
	public int x, y, width, height, scrollY;

	// The connection of the page being loaded, read by a ResponseInputStream
	public String error;
	/**
	 * True once the reader thread reached the end of the stream while its handle was current.
	 */
	public boolean complete;
	private HttpConnection connection;
	private InputStream input;
	/**
	 * Grows on every connect and closeConnection; readers and streams holding an older value stop.
	 */
	private int handle;
	/**
	 * Bytes the reader thread received that fill has not yet handed out; readPos marks how far
	 * fill got.
	 */
	private ByteArrayOutputStream received;
	private int readPos;
	/**
	 * When bytes last arrived; fill measures the time-out from here.
	 */
	private long lastData;

	private int pressX, pressY, pressScroll, pressLink;
	private boolean dragged;

	public Window( int type, Window parent ) {
		this.type = type;
		this.parent = parent;
	}

	/**
	 * The save request typed on page 60: the name of the file to save the link to.
	 */
	public Window( MainCanvas canvas, String name ) {
		// A type 4 window whose parent is the window current when it opens.
		this( 4, MainCanvas.currentWindow() );
		pendingRequest = name;
	}

	/**
	 * Starts saving the link asked for on page 60 under the name the window holds.
	 */
	public static void show( Window request ) {
		// The request's parent is the page 60 window; the address after its '?' is the link to
		// save, and the result is reported over the window below that one.
		Window ask = request.parent;
		Session session = Browser.canvas.session;
		session.window = ask.parent;
		session.fileName = request.pendingRequest;
		String url = ask.page.url;
		new Loader( ask, url.substring( url.indexOf( '?' ) + 1 ) ).start();
	}

	/**
	 * Any shared bit counts, so type 3 has both 1 and 2.
	 */
	public final boolean hasType( int t ) {
		return ( type & t ) != 0;
	}

	// ---------------------------------------------------------------- loading

	public final void load( String url, String label, String extraData ) {
		open( url, label, extraData, true );
	}

	/**
	 * Order matters: actions on this window, then hand-off from non-main windows, then prefixed
	 * windows, then actions, sms, built pages and finally a fetch.
	 */
	private void open( String url, String label, String extraData, boolean push ) {
		if ( url == null ) {
			return;
		}
		MainCanvas canvas = Browser.canvas;
		if ( startsWith( url, "speeddial:" ) ) {
			// Drops "speeddial:*" and the digit after it, 12 characters, leaving the dial's
			// address.
			url = url.substring( 12 );
		}
		int id = pageId( url );
		if ( windowAction( id ) ) {
			return;
		}
		// A menu, dialog or overlay closes itself and reopens the address in its parent, repeating
		// until a window of type bit 1 takes it.
		if ( !hasType( 1 ) && page != null ) {
			// Anything else chosen in a menu, dialog or overlay goes to the window below
			canvas.removeWindow( this );
			parent.load( url, label, extraData );
			return;
		}
		// menu: gives type 2, dialog: 8 and overlay: 4; the text after the first ':' goes to
		// pushWindow, so "menu:about:66" pushes "about:66".
		int t = startsWith( url, "menu:" ) ? 2 : startsWith( url, "dialog:" ) ? 8 :
				startsWith( url, "overlay:" ) ? 4 : 0;
		if ( t != 0 ) {
			canvas.pushWindow( url.substring( url.indexOf( ':' ) + 1 ), extraData, t, this );
			return;
		}
		if ( act( id ) ) {
			return;
		}
		// Example: "sms:123?body=hi%20there" sends "hi there" to 123.
		if ( startsWith( url, "sms:" ) ) {
			int q = url.indexOf( '?' );
			String body = q < 0 ? null : urlDecode( param( url.substring( q + 1 ), "body" ) );
			new SmsSender( urlDecode( url.substring( 4, q < 0 ? url.length() : q ) ), body ).start();
			return;
		}
		Page p = new Page( this, url );
		if ( label != null ) {
			p.title = label;
		}
		// about: pages are built at once on this thread; all other addresses are fetched.
		if ( id != -1 ) {
			p.build( id, extraData );
			setPage( p, push );
			return;
		}
		fetch( p, url, extraData, push );
	}

	/**
	 * Internal addresses that act on this window: back, stop, select and cancel.
	 */
	private boolean windowAction( int id ) {
		// 117 stops a load or else goes back; 110 stops a load or ends find on the shown page; 113
		// and 121 activate the focused link or close a non-main window; 114 and 122 close a
		// non-main window.
		MainCanvas canvas = Browser.canvas;
		switch ( id ) {
			case 81:
				back();
				return true;
			case 117:
				if ( loading != null ) {
					loading.stop();
				} else {
					back();
				}
				return true;
			case 110:
				if ( loading != null ) {
					loading.stop();
				} else if ( page != null ) {
					page.stop();
				}
				return true;
			case 113:
			case 121:
				if ( page != null && page.focus >= 0 ) {
					activate( page.focus );
				} else if ( !hasType( 1 ) ) {
					canvas.removeWindow( this );
				}
				return true;
			case 114:
			case 122:
				if ( !hasType( 1 ) ) {
					canvas.removeWindow( this );
				}
				return true;
		}
		return false;
	}

	/**
	 * Internal addresses that act instead of showing a page.
	 */
	private boolean act( int id ) {
		MainCanvas canvas = Browser.canvas;
		switch ( id ) {
			case 115:
				load( "menu:" + pageUrl( 66 ), null, null );
				return true;
			case 116:
				requestType = 0;
				canvas.showInputBox( null );
				return true;
			case 51:
				if ( page != null ) {
					page.highlightMatch( page.match + 1 );
				}
				return true;
			case 127:
				requestType = 127;
				MainCanvas.openTextBox( null, "", TextField.ANY, false );
				return true;
			case 142:
				canvas.setLandscape( !rotated );
				canvas.repaint();
				return true;
			case 143:
				canvas.toggleSoftKeyMode();
				return true;
		}
		return false;
	}

	/**
	 * A non-main window just closes. The main window pops its last history entry and shows the
	 * kept page when there is one, else reopens its address with push false so no new entry is
	 * added.
	 */
	private void back() {
		MainCanvas canvas = Browser.canvas;
		if ( !hasType( 1 ) ) {
			canvas.removeWindow( this );
			return;
		}
		if ( history.isEmpty() ) {
			return;
		}
		Object[] entry = (Object[])history.lastElement();
		history.removeElement( entry );
		Page cached = (Page)entry[8];
		if ( cached != null ) {
			setPage( cached, false );
		} else {
			open( (String)entry[0], null, null, false );
		}
	}

	public final void reload() {
		if ( needsReload && page != null ) {
			needsReload = false;
			open( page.url, null, null, false );
		}
	}

	/**
	 * Follows the link or text input with the given index.
	 */
	public final void activate( int index ) {
		// Form fields open for editing; addresses are loaded, which adds to history.
		Object target = page.links.elementAt( index );
		if ( target instanceof Object[] ) {
			page.editField( (Object[])target );
		} else {
			load( (String)target, null, null );
		}
	}

	public final void handleInput( String text ) {
		document.submitInput( text, true );
	}

	private void setPage( Page p, boolean push ) {
		// History grows only in the main window, only when push is true and only when a different
		// page replaces the shown one.
		if ( page != null && page != p && push && hasType( 1 ) ) {
			Object[] entry = newRecord();
			entry[0] = page.url;
			entry[1] = page.title;
			entry[8] = page;
			history.addElement( entry );
		}
		p.lastUsed = System.currentTimeMillis();
		page = p;
		scrollY = 0;
		findActive = false;
		if ( hasType( 1 ) ) {
			p.leftCommand = 0;
			// The right soft key depends on whether there is history to go back to.
			p.rightCommand = history.isEmpty() ? 14 : 12;
			MainCanvas.splashShowing = false;
			startupComplete = true;
			// Marks the home page as loaded once the page whose load began it arrives.
			if ( homeLoadStarted && p.url.equals( homeUrl ) ) {
				homeLoaded = true;
				homeLoadStarted = false;
			}
			measureMemory();
			if ( freeMemory < 100000L ) {
				Browser.canvas.releaseOldPages( 0 );
			}
		}
		// Lays out for the current width before the repaint that flushPending asks for.
		layout();
		MainCanvas.flushPending();
	}

	private void fetch( final Page p, final String url, final String post, final boolean push ) {
		// A load still running is stopped, so its thread will not install its page.
		Page old = loading;
		if ( old != null ) {
			old.stop();
		}
		loading = p;
		p.state = 1;
		Browser.canvas.startAnimationTask();
		new Thread() {
			public void run() {
				ResponseInputStream in = new ResponseInputStream();
				in.host = Window.this;
				try {
					in.handle = connect( p, url, post, in );
					p.read( in );
					// Installed only if no stop or newer fetch replaced it while reading.
					if ( loading == p ) {
						loading = null;
						setPage( p, push );
					}
				} catch ( Throwable th ) {
					// After running out of memory, the canvas's slots are cleared before anything
					// else is tried.
					if ( th instanceof OutOfMemoryError ) {
						MainCanvas.clearSlots();
					}
					if ( loading == p ) {
						loading = null;
						p.done = true;
						// An error message is shown unless the stream's status is 32.
						if ( in.status != 32 ) {
							error = th.getMessage() != null ? th.getMessage() : th.toString();
							Browser.canvas.showMessage( in.errorText() );
						}
					}
				} finally {
					closeConnection( in.handle, 6 );
					MainCanvas.flushPending();
				}
			}
		}.start();
	}

	/**
	 * Opens the address (following redirects) and starts reading its body in the background;
	 * gives the handle of the connection.
	 */
	private int connect( Page p, String url, String post, final ResponseInputStream in ) throws Exception {
		// Each pass opens one address; a redirect goes round again with the new one.
		for ( int redirects = 0; ; redirects++ ) {
			final int h;
			// Under the lock: the earlier connection is closed and a new handle and buffer set up,
			// so fill and reader threads never see a mix of old and new.
			synchronized ( this ) {
				closeConnection( handle, 6 );
				h = ++handle;
				received = new ByteArrayOutputStream();
				readPos = 0;
				complete = false;
				error = null;
			}
			// The true flag asks Connector for time-out exceptions.
			HttpConnection c = (HttpConnection)Connector.open( url, Connector.READ_WRITE, true );
			synchronized ( this ) {
				// If closeConnection or another connect moved handle while open blocked, this
				// connection is dropped and the load fails.
				if ( h != handle ) {
					closeQuietly( c );
					throw new java.io.IOException();
				}
				connection = c;
			}
			if ( MainCanvas.userAgent != null ) {
				c.setRequestProperty( "User-Agent", MainCanvas.userAgent );
			}
			if ( post != null ) {
				c.setRequestMethod( HttpConnection.POST );
				c.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
				OutputStream out = c.openOutputStream();
				out.write( post.getBytes( "UTF-8" ) );
				out.close();
			}
			p.state = 2;
			MainCanvas.flushPending();
			// Asking for the response code sends the request and reads the headers.
			int code = c.getResponseCode();
			String location = c.getHeaderField( "Location" );
			// Up to 5 redirects are followed; the POST body is dropped, so the next request is a
			// GET. A further 3xx is read like any other response.
			if ( code >= 300 && code < 400 && location != null && redirects < 5 ) {
				url = p.resolve( location );
				p.url = url;
				post = null;
				continue;
			}
			if ( code >= 400 ) {
				throw new Exception( "HTTP " + code );
			}
			// getLength is -1 when the server gave no length.
			p.total = (int)c.getLength();
			p.contentType = c.getType();
			p.state = 3;
			final InputStream stream = c.openInputStream();
			input = stream;
			lastData = System.currentTimeMillis();
			// Reads on its own thread so the page thread only waits in fill. Each chunk is added
			// under the lock, and waiters on the stream are woken; a changed handle stops the
			// thread without touching the new buffer.
			new Thread() {
				public void run() {
					byte[] chunk = new byte[2048];
					try {
						for ( int n; ( n = stream.read( chunk ) ) >= 0; ) {
							synchronized ( Window.this ) {
								if ( h != handle ) {
									return;
								}
								received.write( chunk, 0, n );
								lastData = System.currentTimeMillis();
							}
							synchronized ( in ) {
								in.notifyAll();
							}
						}
						synchronized ( Window.this ) {
							complete = h == handle;
						}
					} catch ( Exception e ) {
						synchronized ( Window.this ) {
							if ( h == handle ) {
								error = e.toString();
							}
						}
					}
					synchronized ( in ) {
						in.notifyAll();
					}
				}
			}.start();
			// The ResponseInputStream keeps this handle, and fill refuses it once the handle moves
			// on.
			return h;
		}
	}

	/**
	 * Fills a pending read of the stream from the bytes received so far; a read that waits
	 * longer than the time-out closes the stream.
	 */
	public final synchronized void fill( ResponseInputStream in ) {
		// A stream from an older handle is closed. Otherwise, in order: hand out buffered bytes,
		// signal the end with -1, close on error, or close after the time-out. Setting in.buffer
		// to null tells the stream the read was served. Example: 5000 bytes buffered and a
		// 4096-byte read copies 4096; the next read gets 904 and the buffer starts again.
		if ( in.handle != handle ) {
			in.closed = true;
			return;
		}
		int available = received.size() - readPos;
		if ( available > 0 ) {
			int n = Math.min( available, in.length );
			System.arraycopy( received.toByteArray(), readPos, in.buffer, in.offset, n );
			readPos += n;
			if ( readPos == received.size() ) {
				// All read: start the buffer again, so each read copies only what is unread
				received.reset();
				readPos = 0;
			}
			in.length = n;
			in.buffer = null;
		} else if ( complete ) {
			in.length = -1;
			in.buffer = null;
		} else if ( error != null ) {
			in.closed = true;
		} else if ( System.currentTimeMillis() - lastData > timeout ) {
			in.timedOut = true;
			try {
				in.closeAll( true );
			} catch ( Exception e ) {
			}
		}
	}

	public final synchronized void closeConnection( int h, int state ) {
		// Only the current connection can be closed; an older handle is ignored.
		if ( h != handle || connection == null ) {
			return;
		}
		// Closed on another thread: closing a stream can wait for a read blocked in it
		final Object stream = input;
		final Object open = connection;
		runLater( new Runnable() {
			public void run() {
				closeQuietly( stream );
				closeQuietly( open );
			}
		} );
		input = null;
		connection = null;
		// Moving the handle on makes the reader thread stop and fill close the stream.
		handle++;
		if ( loading != null ) {
			loading.state = state;
		}
	}

	public final Page loadingPage() {
		return loading;
	}

	/**
	 * With no load going on, the soft keys are the page's own.
	 */
	public final void clearProgress() {
		// Shows the page's soft keys, with the centre key at index 23.
		if ( page != null ) {
			MainCanvas.leftIndex = page.leftCommand;
			MainCanvas.rightIndex = page.rightCommand;
		}
		MainCanvas.centerIndex = 23;
	}

	public final void trimCache( int depth ) {
		if ( page != null ) {
			page.trimCache( depth );
		}
	}

	// ---------------------------------------------------------------- layout and paint

	public final void layout() {
		// The main window fills the area between the top overlay and the soft keys, unless they
		// are hidden. Other windows are inset 6 pixels each side, as tall as their page up to the
		// area less 8, placed 2 pixels above the bottom for type bit 2 and centred otherwise.
		// Example: top 20, bottom 300, height 100 gives y 110.
		int top = hideSoftKeys ? 0 : MainCanvas.overlayHeight;
		int bottom = MainCanvas.viewHeight - ( hideSoftKeys ? 0 : MainCanvas.softKeyHeight );
		if ( hasType( 1 ) ) {
			x = 0;
			y = top;
			width = MainCanvas.viewWidth;
			height = bottom - top;
		} else {
			x = 6;
			width = MainCanvas.viewWidth - 12;
		}
		// The page is laid out again only when the width changed.
		if ( page != null && page.layoutWidth != width ) {
			page.layout( width );
		}
		if ( !hasType( 1 ) ) {
			height = Math.min( page == null ? 0 : page.height, bottom - top - 8 );
			y = hasType( 2 ) ? bottom - height - 2 : ( top + bottom - height ) >> 1;
		}
		// Clamps the scroll to the new page height.
		scrollBy( 0 );
	}

	public final boolean contains( int px, int py ) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	public final boolean covers( Window other ) {
		return x <= other.x && y <= other.y && x + width >= other.x + other.width &&
				y + height >= other.y + other.height;
	}

	public final boolean isTransparent() {
		return !hasType( 1 );
	}

	public final boolean isFullScreen() {
		return height >= MainCanvas.viewHeight;
	}

	public final void update( boolean keyHeld ) {
		if ( page != null && page.layoutWidth != width ) {
			layout();
		}
	}

	/**
	 * Page rows are shifted by the scroll and clipped to the window; non-main windows get a
	 * border.
	 */
	public final void paint( Graphics g ) {
		clipTo( g, x, y, width, height );
		fillRect( g, x, y, width, height, palette[hasType( 1 ) ? 4 : 8] );
		if ( page != null ) {
			page.paint( g, x, y - scrollY, y, height );
		}
		if ( !hasType( 1 ) ) {
			g.setColor( palette[9] );
			g.drawRect( x, y, width - 1, height - 1 );
		}
		restoreClip( g );
	}

	/**
	 * Each box of the focused link gets a rectangle, so a link over several lines shows several.
	 */
	public final void paintFocus( Graphics g ) {
		if ( page == null || page.focus < 0 ) {
			return;
		}
		clipTo( g, x, y, width, height );
		g.setColor( palette[7] );
		for ( int i = 0; i < page.boxes.size(); i++ ) {
			int[] b = (int[])( (Object[])page.boxes.elementAt( i ) )[1];
			if ( b[4] == page.focus ) {
				g.drawRect( x + b[0] - 1, y - scrollY + b[1], b[2] + 1, fontHeight( b[3] ) );
			}
		}
		restoreClip( g );
	}

	/**
	 * Scroll stays between 0 and page height minus window height, 0 when the page fits.
	 */
	void scrollBy( int dy ) {
		int max = page == null ? 0 : Math.max( 0, page.height - height );
		scrollY = clamp( scrollY + dy, 0, max );
	}

	public final int focusIndex() {
		return page == null ? -1 : page.focus;
	}

	// ---------------------------------------------------------------- keys and pointer

	public final void handleKey( int key, int repeat ) {
		if ( page == null ) {
			return;
		}
		// The step is a third of the window, at least one line: height 300 gives 100.
		int step = Math.max( fontHeight( 0 ), height / 3 );
		if ( key == javax.microedition.lcdui.Canvas.UP || key == javax.microedition.lcdui.Canvas.DOWN ) {
			int dir = key == javax.microedition.lcdui.Canvas.DOWN ? 1 : -1;
			int next = page.focus + dir;
			// Focus moves to the next link only if its top lies within a step of the visible part;
			// otherwise the page scrolls by a step and focus stays.
			int top = next >= 0 && next < page.links.size() ? page.linkTop( next ) : -1;
			if ( top >= 0 && top >= scrollY - step && top < scrollY + height + step ) {
				page.focus = next;
				// Scrolls just enough to bring the newly focused line fully into view.
				if ( top < scrollY ) {
					scrollY = top;
				} else if ( top + fontHeight( 1 ) > scrollY + height ) {
					scrollY = top + fontHeight( 1 ) - height;
				}
				scrollBy( 0 );
			} else {
				scrollBy( dir * step );
			}
		} else if ( key == javax.microedition.lcdui.Canvas.LEFT || key == javax.microedition.lcdui.Canvas.RIGHT ) {
			// Left and right scroll by a whole window height.
			scrollBy( ( key == javax.microedition.lcdui.Canvas.RIGHT ? 1 : -1 ) * height );
		} else if ( key == -5 && page.focus >= 0 ) {
			activate( page.focus );
		} else if ( key == -8 ) {
			back();
		}
	}

	public final void press( int px, int py ) {
		pressX = px;
		pressY = py;
		pressScroll = scrollY;
		dragged = false;
		// Converted to page coordinates so it matches the boxes.
		pressLink = page == null ? -1 : page.linkAt( px - x, py - y + scrollY );
		if ( pressLink >= 0 ) {
			page.focus = pressLink;
		}
	}

	public final void drag( int px, int py ) {
		// Movement beyond touchMargin on either axis turns the press into a drag for the rest of
		// the gesture.
		if ( Math.abs( py - pressY ) > touchMargin || Math.abs( px - pressX ) > touchMargin ) {
			dragged = true;
		}
		if ( dragged ) {
			// Scrolls relative to where the press began, so the page follows the finger.
			scrollY = pressScroll;
			scrollBy( pressY - py );
		}
	}

	public final void release( int px, int py ) {
		// A tap activates only when the pointer was not dragged and is released over the same
		// link.
		if ( !dragged && pressLink >= 0 && page != null &&
				page.linkAt( px - x, py - y + scrollY ) == pressLink ) {
			activate( pressLink );
		}
		pressLink = -1;
	}

	/**
	 * Opens the link menu (page 128) for the pressed link, in the main window only.
	 */
	public final void longPress() {
		if ( !dragged && pressLink >= 0 && hasType( 1 ) ) {
			pressLink = -1;
			load( "menu:" + pageUrl( 128 ), null, null );
			Browser.canvas.repaint();
		}
	}

	public static int overlayKey( int key, int index, boolean pressed ) {
		return -1;
	}

	// ---------------------------------------------------------------- settings and records

	public static void registerStore( String name ) {
		try {
			RecordStore.openRecordStore( name, true ).closeRecordStore();
		} catch ( Exception e ) {
		}
	}

	/**
	 * Any failure, including a missing store or record, gives null.
	 */
	private static byte[] readRecord( String store, int id ) {
		try {
			RecordStore rs = RecordStore.openRecordStore( store, false );
			try {
				return rs.getRecord( id );
			} finally {
				rs.closeRecordStore();
			}
		} catch ( Exception e ) {
			return null;
		}
	}

	private static void writeRecord( String store, int id, ByteArrayOutputStream data ) {
		try {
			RecordStore rs = RecordStore.openRecordStore( store, true );
			try {
				// Empty records are added until id exists: with records 1 and 2, id 4 adds 3 and
				// 4, then sets 4.
				while ( rs.getNextRecordID() <= id ) {
					rs.addRecord( null, 0, 0 );
				}
				rs.setRecord( id, data.toByteArray(), 0, data.size() );
			} finally {
				rs.closeRecordStore();
			}
		} catch ( Exception e ) {
		}
	}

	public static void loadSettings() {
		// Starts loadRecords at record 2 of the store.
		storeCursor = 0;
		try {
			// Fields are read in the order saveSettings writes them; a record that ends early
			// keeps defaults for the rest.
			DataInputStream in = new DataInputStream( new java.io.ByteArrayInputStream( readRecord( "", 1 ) ) );
			clockEnabled = in.readBoolean();
			clock24h = in.readBoolean();
			rotated = in.readBoolean();
			hideSoftKeys = in.readBoolean();
			homeVisited = in.readBoolean();
			defaultsImported = in.readBoolean();
			affinityFixed = in.readBoolean();
			textBoxUsed = in.readBoolean();
			animations = in.readBoolean();
			benchmarkScore = in.readInt();
			drawBenchmark = in.readInt();
			searchIndex = in.readInt();
			homeLoadStep = in.readInt();
			homeUrl = in.readUTF();
		} catch ( Exception e ) {
		}
		// Set even when the read failed, and then holds the current homeUrl, which may be null.
		homeParts = new String[] { homeUrl };
		try {
			// The record holds a key, a count and that many strings; the key is skipped and the
			// strings are added to the recent inputs.
			DataInputStream in = new DataInputStream( new java.io.ByteArrayInputStream( readRecord( "eurls", 1 ) ) );
			in.readUTF();
			for ( int n = in.readInt(); n > 0; n-- ) {
				MainCanvas.recentInputs.addElement( in.readUTF() );
			}
		} catch ( Exception e ) {
		}
	}

	public static void saveSettings( boolean exiting ) {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( data );
			out.writeBoolean( clockEnabled );
			out.writeBoolean( clock24h );
			out.writeBoolean( rotated );
			out.writeBoolean( hideSoftKeys );
			out.writeBoolean( homeVisited );
			out.writeBoolean( defaultsImported );
			out.writeBoolean( affinityFixed );
			out.writeBoolean( textBoxUsed );
			out.writeBoolean( animations );
			out.writeInt( benchmarkScore );
			out.writeInt( drawBenchmark );
			out.writeInt( searchIndex );
			out.writeInt( homeLoadStep );
			// writeUTF cannot take null, so a missing home page is stored as an empty string.
			out.writeUTF( homeUrl == null ? "" : homeUrl );
			writeRecord( "", 1, data );
		} catch ( Exception e ) {
		}
	}

	/**
	 * Saves a list of strings, such as the typed addresses, under its key.
	 */
	public static void saveHistory( String key, Vector list ) {
		// Every key goes to record 1 of the eurls store, so only the last list saved is kept.
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( data );
			out.writeUTF( key );
			out.writeInt( list.size() );
			for ( int i = 0; i < list.size(); i++ ) {
				out.writeUTF( (String)list.elementAt( i ) );
			}
			writeRecord( "eurls", 1, data );
		} catch ( Exception e ) {
		}
	}

	/**
	 * A record: slot 0 the address, 1 the title, 5 its kind, 6 its flags (1: a speed dial),
	 * 7 its affinity bytes and 8 the cached page.
	 */
	public static Object[] newRecord() {
		// Slots 2 to 4 and 8 stay null; slot 5 starts at 65, slot 6 at 0 and slot 7 with fresh
		// random bytes.
		Object[] rec = new Object[9];
		rec[0] = "";
		rec[1] = "";
		rec[5] = new Integer( 65 );
		rec[6] = new Integer( 0 );
		rec[7] = newAffinity();
		return rec;
	}

	public static int recordInt( Object[] rec, int slot ) {
		return ( (Integer)rec[slot] ).intValue();
	}

	public static boolean recordFlag( Object[] rec, int bit ) {
		return ( recordInt( rec, 6 ) & bit ) != 0;
	}

	/**
	 * The seed is mixed with the time and then moved on, so two calls in the same millisecond
	 * still differ.
	 */
	public static byte[] newAffinity() {
		byte[] b = new byte[8];
		new Random( seed ^ System.currentTimeMillis() ).nextBytes( b );
		seed = seed * 31 + b[0];
		return b;
	}

	public static boolean bytesEqual( byte[] a, byte[] b ) {
		// When either is null or the lengths differ, only the very same reference counts as equal.
		if ( a == null || b == null || a.length != b.length ) {
			return a == b;
		}
		for ( int i = 0; i < a.length; i++ ) {
			if ( a[i] != b[i] ) {
				return false;
			}
		}
		return true;
	}

	public static Object[] elementOf( Vector list, int index ) {
		return (Object[])list.elementAt( clamp( index, 0, list.size() - 1 ) );
	}

	/**
	 * Reads a list of records: from the record store (the lists come in the order the program
	 * asks for them), or from a resource of lines "flags address".
	 */
	public static Vector loadRecords( boolean fromStore, String name, int id ) {
		Vector list = new Vector();
		try {
			if ( fromStore ) {
				byte[] data = readRecord( name, 2 + storeCursor++ );
				if ( data == null ) {
					return null;
				}
				DataInputStream in = new DataInputStream( new java.io.ByteArrayInputStream( data ) );
				for ( int n = in.readInt(); n > 0; n-- ) {
					Object[] rec = newRecord();
					rec[0] = in.readUTF();
					rec[1] = in.readUTF();
					rec[5] = new Integer( in.readInt() );
					rec[6] = new Integer( in.readInt() );
					in.readFully( (byte[])( rec[7] = new byte[in.readInt()] ) );
					list.addElement( rec );
				}
			} else {
				String text = new String( resource( id ), "UTF-8" );
				int start = 0;
				while ( start < text.length() ) {
					int end = text.indexOf( '\n', start );
					if ( end < 0 ) {
						end = text.length();
					}
					String line = text.substring( start, end ).trim();
					start = end + 1;
					int space = line.indexOf( ' ' );
					if ( space > 0 ) {
						Object[] rec = newRecord();
						rec[6] = Integer.valueOf( line.substring( 0, space ) );
						rec[0] = rec[1] = line.substring( space + 1 ).trim();
						list.addElement( rec );
					}
				}
			}
		} catch ( Exception e ) {
		}
		return list;
	}

	public static void saveRecords( Vector list, boolean imported ) {
		// The slot fixes the record: overlays 2, bookmarks 3, speed dials 4, any other list 5.
		int slot = list == MainCanvas.overlays ? 0 : list == bookmarks ? 1 : list == speedDials ? 2 : 3;
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( data );
			out.writeInt( list.size() );
			for ( int i = 0; i < list.size(); i++ ) {
				Object[] rec = (Object[])list.elementAt( i );
				out.writeUTF( (String)rec[0] );
				out.writeUTF( rec[1] == null ? "" : (String)rec[1] );
				out.writeInt( recordInt( rec, 5 ) );
				out.writeInt( recordInt( rec, 6 ) );
				byte[] affinity = (byte[])rec[7];
				out.writeInt( affinity.length );
				out.write( affinity );
			}
			writeRecord( "", 2 + slot, data );
		} catch ( Exception e ) {
		}
	}

	// ---------------------------------------------------------------- text and fonts

	/**
	 * The string table is not part of the program: each text is a placeholder of its id.
	 */
	public static String text( int id ) {
		return "#" + id;
	}

	public static int buttonFont( int i ) {
		return i;
	}

	/**
	 * Only keeps the measured extents from going below zero.
	 */
	public static void measureGlyphs( int font, String s ) {
		glyphTop[font] = (byte)Math.max( glyphTop[font], 0 );
		glyphBottom[font] = (byte)Math.max( glyphBottom[font], 0 );
	}

	public static int fontHeight( int font ) {
		return fonts[font].getHeight();
	}

	public static int fontLineHeight( int font ) {
		return fonts[font].getHeight() + 1;
	}

	public static int textWidth( int font, String s ) {
		return fonts[font].stringWidth( s );
	}

	public static void drawText( Graphics g, int font, String s, int x, int y, int anchor ) {
		g.setFont( fonts[font] );
		g.drawString( s, x, y, anchor );
	}

	/**
	 * Removes characters from the end until text plus suffix fits, which can leave only the
	 * suffix.
	 */
	public static String truncate( int font, String s, int width, String suffix ) {
		if ( textWidth( font, s ) <= width ) {
			return s;
		}
		if ( suffix == null ) {
			suffix = "";
		}
		int n = s.length();
		while ( n > 0 && textWidth( font, s.substring( 0, n ) + suffix ) > width ) {
			n--;
		}
		return s.substring( 0, n ) + suffix;
	}

	public static void replaceChar( StringBuffer sb, char from, int to ) {
		// Walks backwards so deletions do not shift characters not yet visited; a target of 0
		// deletes.
		for ( int i = sb.length() - 1; i >= 0; i-- ) {
			if ( sb.charAt( i ) == from ) {
				if ( to == 0 ) {
					sb.deleteCharAt( i );
				} else {
					sb.setCharAt( i, (char)to );
				}
			}
		}
	}

	public static void appendEscaped( StringBuffer sb, String s ) {
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			// The apostrophe is not escaped; the attributes Page writes use double quotes.
			sb.append( c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : String.valueOf( c ) );
		}
	}

	public static boolean startsWith( String s, String prefix ) {
		return s != null && s.startsWith( prefix );
	}

	// ---------------------------------------------------------------- images

	public static byte[] resource( int id ) {
		try {
			// The resource is named by the decimal id at the root; a missing one gives an empty
			// array.
			InputStream in = Window.class.getResourceAsStream( "/" + id );
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for ( int n; ( n = in.read( buf ) ) > 0; ) {
				out.write( buf, 0, n );
			}
			in.close();
			return out.toByteArray();
		} catch ( Exception e ) {
			return new byte[0];
		}
	}

	public static Image image( int id ) {
		Integer key = new Integer( id );
		Image img = (Image)images.get( key );
		// A failed load is not cached, so a later call tries again.
		if ( img == null && ( img = loadImage( "/" + id + ".png" ) ) != null ) {
			images.put( key, img );
		}
		return img;
	}

	public static Image loadImage( String path ) {
		try {
			return Image.createImage( path );
		} catch ( Exception e ) {
			return null;
		}
	}

	public static void releaseImages( Object keep ) {
		images.clear();
	}

	public static Image subImage( Image img, int x, int y, int w, int h, int transform ) {
		return Image.createImage( img, x, y, w, h, transform );
	}

	/**
	 * Decodes a PNG into out[0] its ARGB pixels, out[1] its width and out[2] its height.
	 */
	public static void decodeImage( byte[] data, int offset, int length, int alphaLevels, Object[] out ) {
		Image img = Image.createImage( data, offset, length );
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB( px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight() );
		out[0] = px;
		out[1] = new Integer( img.getWidth() );
		out[2] = new Integer( img.getHeight() );
	}

	/**
	 * Scales pixels to the given width (mode 0) or height (mode 1), keeping the aspect.
	 */
	public static int[] scalePixels( int[] px, int w, int h, int size, int mode, boolean alpha ) {
		// Nearest-neighbour sampling: 100x50 scaled to width 40 gives 40x20, with pixel (i, j)
		// taken from (i*100/40, j*50/20).
		int nw = Math.max( 1, mode == 0 ? size : w * size / h );
		int nh = Math.max( 1, mode == 0 ? h * size / w : size );
		int[] out = new int[nw * nh];
		for ( int j = 0; j < nh; j++ ) {
			for ( int i = 0; i < nw; i++ ) {
				out[j * nw + i] = px[( j * h / nh ) * w + i * w / nw];
			}
		}
		return out;
	}

	public static Image scaleImage( Image img, int mode, int size, int filter, boolean alpha ) {
		int w = img.getWidth();
		int h = img.getHeight();
		int[] px = new int[w * h];
		img.getRGB( px, 0, w, 0, 0, w, h );
		px = scalePixels( px, w, h, size, mode, alpha );
		// Width is size in mode 0; in mode 1 size is the height, so the width is the pixel count
		// divided by it.
		int nw = mode == 0 ? Math.max( 1, size ) : px.length / Math.max( 1, size );
		return Image.createRGBImage( px, nw, px.length / nw, alpha );
	}

	/**
	 * The button's pixels laid over the bar's gradient, the gradient starting offset rows up.
	 */
	public static Image composeImage( Object[] button, int[] gradient, int offset ) {
		int[] px = (int[])button[0];
		int w = ( (Integer)button[1] ).intValue();
		int[] out = new int[px.length];
		for ( int i = 0; i < px.length; i++ ) {
			// The gradient row is the pixel's row minus offset, clamped to the gradient; the
			// button's alpha blends it over that row and the result is opaque.
			int bg = gradient[clamp( i / w - offset, 0, gradient.length - 1 )];
			out[i] = 0xFF000000 | mix( px[i], bg, px[i] >>> 24, 255 );
		}
		return Image.createRGBImage( out, w, px.length / w, false );
	}

	// ---------------------------------------------------------------- drawing

	public static void fillRect( Graphics g, int x, int y, int w, int h, int color ) {
		g.setColor( color );
		g.fillRect( x, y, w, h );
	}

	/**
	 * Row 0 is the from colour; lower rows move towards to, the last row being (h-1)/h of it.
	 */
	public static void fillGradient( Graphics g, int x, int y, int w, int h, int from, int to ) {
		for ( int i = 0; i < h; i++ ) {
			g.setColor( mix( to, from, i, h ) );
			g.drawLine( x, y + i, x + w - 1, y + i );
		}
	}

	/**
	 * The colour that is weight parts of total the first colour, the rest the second.
	 */
	private static int mix( int first, int second, int weight, int total ) {
		// Mixes the three colour channels only; alpha comes out 0. Example: 0xFF0000 and 0x0000FF
		// with weight 1 of 4 give red 63 and blue 191.
		int c = 0;
		for ( int shift = 0; shift < 24; shift += 8 ) {
			c |= ( ( first >> shift & 255 ) * weight + ( second >> shift & 255 ) * ( total - weight ) ) / total << shift;
		}
		return c;
	}

	public static void drawHighlight( Graphics g, int x, int y, int w, int h ) {
		fillRect( g, x, y, w, h, palette[3] );
	}

	/**
	 * Intersects with the current clip after saving it in the single slot restoreClip uses.
	 */
	public static void clipTo( Graphics g, int x, int y, int w, int h ) {
		clips[0] = g.getClipX();
		clips[1] = g.getClipY();
		clips[2] = g.getClipWidth();
		clips[3] = g.getClipHeight();
		g.clipRect( x, y, w, h );
	}

	public static void restoreClip( Graphics g ) {
		g.setClip( clips[0], clips[1], clips[2], clips[3] );
	}

	public static int clamp( int v, int min, int max ) {
		return v < min ? min : v > max ? max : v;
	}

	// ---------------------------------------------------------------- addresses

	public static String pageUrl( int id ) {
		return "about:" + id;
	}

	/**
	 * Needs "about:" and at least one digit, then the end or '?': about:109?e=2 gives 109;
	 * about:12x and about:abc give -1.
	 */
	public static int pageId( String url ) {
		if ( !startsWith( url, "about:" ) ) {
			return -1;
		}
		int end = 6;
		while ( end < url.length() && Character.isDigit( url.charAt( end ) ) ) {
			end++;
		}
		return end > 6 && ( end == url.length() || url.charAt( end ) == '?' ) ?
				Integer.parseInt( url.substring( 6, end ) ) : -1;
	}

	public static String baseUrl( String url ) {
		int q = url.indexOf( '?' );
		int f = url.indexOf( '#' );
		// Cuts at whichever of '?' and '#' comes first.
		int end = q < 0 ? f : f < 0 ? q : Math.min( q, f );
		return end < 0 ? url : url.substring( 0, end );
	}

	public static String normalizeUrl( String url ) {
		String s = url.trim().toLowerCase();
		if ( s.startsWith( "http://" ) ) {
			s = s.substring( 7 );
		}
		return s.endsWith( "/" ) ? s.substring( 0, s.length() - 1 ) : s;
	}

	public static String urlEncode( String s, boolean plus ) {
		StringBuffer sb = new StringBuffer();
		byte[] bytes;
		try {
			bytes = s.getBytes( "UTF-8" );
		} catch ( Exception e ) {
			bytes = s.getBytes();
		}
		for ( int i = 0; i < bytes.length; i++ ) {
			int c = bytes[i] & 0xFF;
			// Works on UTF-8 bytes; letters, digits and "-_.*" stay, so "é" becomes %C3%A9.
			if ( c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf( c ) >= 0 ) {
				sb.append( (char)c );
			} else if ( c == ' ' && plus ) {
				sb.append( '+' );
			} else {
				sb.append( '%' ).append( "0123456789ABCDEF".charAt( c >> 4 ) ).append( "0123456789ABCDEF".charAt( c & 15 ) );
			}
		}
		return sb.toString();
	}

	/**
	 * Undoes the %XX escapes (UTF-8 bytes) of a part of an address; a '+' stays a '+'.
	 */
	public static String urlDecode( String s ) {
		if ( s == null ) {
			return null;
		}
		try {
			byte[] bytes = s.getBytes( "UTF-8" );
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for ( int i = 0; i < bytes.length; i++ ) {
				// Each escape yields one byte, and the bytes are decoded as UTF-8 at the end; a
				// malformed escape makes the whole string come back unchanged.
				if ( bytes[i] == '%' && i + 2 < bytes.length ) {
					out.write( Integer.parseInt( new String( bytes, i + 1, 2 ), 16 ) );
					i += 2;
				} else {
					out.write( bytes[i] );
				}
			}
			return new String( out.toByteArray(), "UTF-8" );
		} catch ( Exception e ) {
			return s;
		}
	}

	/**
	 * Puts value in place of the value of the parameter "name=" of the url.
	 */
	public static String replaceParam( String url, String name, String value ) {
		// With no "name=" the parameter is appended with '?' or '&': "a?x=1&y=2" with y and 5
		// gives "a?x=1&y=5"; "a" gives "a?y=5".
		int start = url.indexOf( name + "=" );
		if ( start < 0 ) {
			return url + ( url.indexOf( '?' ) < 0 ? '?' : '&' ) + name + "=" + value;
		}
		start += name.length() + 1;
		int end = url.indexOf( '&', start );
		return url.substring( 0, start ) + value + ( end < 0 ? "" : url.substring( end ) );
	}

	/**
	 * The value of a parameter in a query such as "s=1&u=name".
	 */
	public static String param( String query, String name ) {
		// The added '&' lets the first parameter match and keeps "u" from matching inside "xu=":
		// "s=1&u=name" gives "name" for u.
		String s = "&" + query;
		int start = s.indexOf( "&" + name + "=" );
		if ( start < 0 ) {
			return null;
		}
		start += name.length() + 2;
		int end = s.indexOf( '&', start );
		return s.substring( start, end < 0 ? s.length() : end );
	}

	/**
	 * The address of the speed dial that '*' or '#' and then a digit 1-9 open.
	 */
	public static String speedDialUrl( int prefix, int digit, boolean any ) {
		// digit is a character code, so '1' gives the first dial; out of range or an empty address
		// gives null.
		int i = digit - '1';
		if ( i < 0 || i >= speedDials.size() ) {
			return null;
		}
		String url = (String)( (Object[])speedDials.elementAt( i ) )[0];
		return url == null || url.length() == 0 ? null : url;
	}

	// ---------------------------------------------------------------- device

	public static String systemProperty( String name ) {
		// Any Throwable, such as a security error, gives null.
		try {
			return System.getProperty( name );
		} catch ( Throwable th ) {
			return null;
		}
	}

	public static boolean classExists( String name ) {
		try {
			Class.forName( name );
			return true;
		} catch ( Throwable th ) {
			return false;
		}
	}

	public static boolean matchesCode( char[] code ) {
		return new String( code ).equals( jadPrimary );
	}

	/**
	 * Compares the version after the last '/' of the platform with the given one, number by
	 * number.
	 */
	public static int compareVersion( String platform, String version ) {
		// Compares dot-separated numbers after the last '/', missing parts counting as 0:
		// "P/6.1.2" against "6.10" gives -1, and "1.2" against "1.2.0" gives 0.
		String a = platform.substring( platform.lastIndexOf( '/' ) + 1 );
		String b = version.substring( version.lastIndexOf( '/' ) + 1 );
		while ( a.length() > 0 || b.length() > 0 ) {
			int na = leadingNumber( a );
			int nb = leadingNumber( b );
			if ( na != nb ) {
				return na < nb ? -1 : 1;
			}
			int da = a.indexOf( '.' );
			int db = b.indexOf( '.' );
			a = da < 0 ? "" : a.substring( da + 1 );
			b = db < 0 ? "" : b.substring( db + 1 );
		}
		return 0;
	}

	private static int leadingNumber( String s ) {
		int n = 0;
		for ( int i = 0; i < s.length() && Character.isDigit( s.charAt( i ) ); i++ ) {
			n = n * 10 + s.charAt( i ) - '0';
		}
		return n;
	}

	public static void measureMemory() {
		System.gc();
		freeMemory = Runtime.getRuntime().freeMemory();
	}

	public static Calendar calendar( boolean utc, boolean local ) {
		// GMT unless local time is asked for and UTC is not.
		return Calendar.getInstance( utc || !local ? TimeZone.getTimeZone( "GMT" ) : TimeZone.getDefault() );
	}

	public static void applyQuirks() {
		if ( lowGraphics || slowDevice ) {
			animations = false;
		}
	}

	public static void initResources() {
		platformName = systemProperty( "microedition.platform" );
		if ( platformName == null ) {
			platformName = "";
		}
		startUrl = pageUrl( 65 );
	}

	public static void postInit() {
		MainCanvas.centerIndex = 23;
	}

	public static void prepareTextBox( TextBox box ) {
		new Loader( box ).start();
	}

	public static void markActivity() {
		lastActivity = System.currentTimeMillis();
	}

	public static void recordInput( int value ) {
		seed = seed * 31 + value;
	}

	public static void markDirty( int flags ) {
		lastActivity = System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- threads

	public static void waitStep( Object lock, int millis ) {
		// Waits up to millis, or 20 ms when millis is not positive; a notify on the same lock ends
		// the wait early.
		synchronized ( lock ) {
			try {
				lock.wait( millis > 0 ? millis : 20 );
			} catch ( InterruptedException e ) {
			}
		}
	}

	/**
	 * Each job gets its own new thread.
	 */
	public static void runLater( Runnable job ) {
		new Thread( job ).start();
	}

	public static void closeQuietly( Object stream ) {
		try {
			// Checked as a Connection first; null or any other type is ignored, and close errors
			// are swallowed.
			if ( stream instanceof Connection ) {
				( (Connection)stream ).close();
			} else if ( stream instanceof InputStream ) {
				( (InputStream)stream ).close();
			} else if ( stream instanceof OutputStream ) {
				( (OutputStream)stream ).close();
			}
		} catch ( Exception e ) {
		}
	}
}
