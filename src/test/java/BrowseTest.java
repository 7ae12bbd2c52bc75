/*
 * Drives the browser end to end through Harness, which holds one shared canvas and display, serves
 * the bodies stored in Harness.pages, and injects keys and pointer events. Each test opens a page,
 * sends entries of MainCanvas.commands to the canvas, input box or list, and then waits on the
 * display, the main window's page or its loading page. State is static and set up once, so each
 * test opens its own starting page first. The last test builds ResponseInputStream objects by hand
 * to check end of stream and error text.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2-5: the address box, its recent list, reading a page, links, keys and pointer. */
public class BrowseTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
		// The start page packs an escaped title, a declared charset, a non-ASCII letter, escaped
		// angle brackets, and both a relative and a root-relative link, which
		// pageIsReadLaidOutAndBackReturns checks once decoded.
		Harness.pages.put( "/", "<html><head><meta charset=\"iso-8859-1\"><title>First &amp; best</title></head>"
				+ "<body><p>Some words that wrap across the small screen of the phone, caf\u00e9 &lt;ok&gt;</p>"
				+ "<a href=\"two.html\">Second</a><br><a href=\"/three.html\">Third</a></body></html>" );
		Harness.pages.put( "/two.html", "<title>Two</title>page two" );
		Harness.pages.put( "/three.html", "<title>Three</title>page three" );
		Harness.pages.put( "/stall", "STALL" );
	}

	/**
	 * The window is looked up on each call rather than cached, so checks read whichever window of
	 * that type the canvas holds at that moment.
	 */
	private static Window main() {
		return MainCanvas.findWindowOfType( 1 );
	}

	/**
	 * Sends command 9 with the box as source, as a user confirming the typed text would.
	 */
	private static void typeInBox( String text ) throws Exception {
		MainCanvas canvas = Browser.canvas;
		canvas.showInputBox( null );
		canvas.inputBox.setString( text );
		canvas.commandAction( MainCanvas.commands[ 9 ], canvas.inputBox );
	}

	@Test
	public void addressBoxOpensTypedAddressAndIgnoresBlank() throws Exception {
		Harness.open( Window.pageUrl( 65 ) );
		Harness.key( -2 );
		Harness.key( -5 ); // the first link of the start page
		Harness.waitFor( () -> Browser.canvas.inputBox == Browser.display.getCurrent() );
		typeInBox( "   " );
		// A blank entry gives nothing to wait for, so the pause lets any wrong navigation happen
		// before the check.
		Thread.sleep( 200 );
		assertEquals( Window.pageUrl( 65 ), main().page.url );

		Browser.canvas.commandAction( MainCanvas.commands[ 7 ], Browser.canvas );
		Harness.waitFor( () -> Browser.canvas.inputBox == Browser.display.getCurrent() );
		String address = Harness.url( "/two.html" );
		// The padding checks that spaces are trimmed both from the loaded address and from the
		// entry stored last in recentInputs.
		typeInBox( " " + address + " " );
		Harness.waitFor( () -> address.equals( main().page.url ) );
		assertEquals( address, MainCanvas.recentInputs.lastElement() );
	}

	@Test
	public void recentListCurrentAddressAndClear() throws Exception {
		MainCanvas canvas = Browser.canvas;
		Harness.open( Harness.url( "/three.html" ) );
		// The wait below shows that addRecent also navigates to the address.
		canvas.addRecent( Harness.url( "/two.html" ) );
		Harness.waitFor( () -> Harness.url( "/two.html" ).equals( main().page.url ) );
		canvas.showInputBox( null );
		// Command 15 lists the recent addresses, and choosing row 0 with command 9 puts that
		// address back into the box.
		canvas.commandAction( MainCanvas.commands[ 15 ], canvas.inputBox );
		Harness.waitFor( () -> Browser.display.getCurrent() instanceof List );
		List list = (List)Browser.display.getCurrent();
		assertEquals( Harness.url( "/two.html" ), list.getString( 0 ) );
		list.setSelectedIndex( 0, true );
		canvas.commandAction( MainCanvas.commands[ 9 ], list );
		Harness.waitFor( () -> canvas.inputBox == Browser.display.getCurrent() );
		assertEquals( Harness.url( "/two.html" ), canvas.inputBox.getString() );

		// Command 11 empties the box, command 18 refills it with the current page address, and
		// command 10 closes it.
		canvas.commandAction( MainCanvas.commands[ 11 ], canvas.inputBox );
		assertEquals( "", canvas.inputBox.getString() );
		canvas.commandAction( MainCanvas.commands[ 18 ], canvas.inputBox );
		assertEquals( Harness.url( "/two.html" ), canvas.inputBox.getString() );
		canvas.commandAction( MainCanvas.commands[ 10 ], canvas.inputBox );
	}

	@Test
	public void pageIsReadLaidOutAndBackReturns() throws Exception {
		// Opening /two.html first gives the later back command a page to return to.
		Harness.open( Harness.url( "/two.html" ) );
		Harness.open( Harness.url( "/" ) );
		Page page = main().page;
		assertEquals( "First & best", page.title );
		assertTrue( Harness.text( page ).startsWith( "Some words that wrap across the small screen of the phone, caf\u00e9 <ok>" ) );
		assertEquals( Harness.url( "/two.html" ), page.links.elementAt( 0 ) );
		assertEquals( Harness.url( "/three.html" ), page.links.elementAt( 1 ) );
		int lines = 0;
		for ( int i = 0; i < page.boxes.size(); i++ ) {
			// Each box is an Object[] whose second item is an int[] of x, y and width, so every
			// box must fit the window and the lowest y must pass two font heights.
			int[] b = (int[])( (Object[])page.boxes.elementAt( i ) )[1];
			assertTrue( b[0] + b[2] <= main().width );
			lines = Math.max( lines, b[1] );
		}
		assertTrue( "wrapped", lines > 2 * Window.fontHeight( 0 ) );
		assertEquals( 12, rightSoftKey() );

		Browser.canvas.commandAction( MainCanvas.commands[ 12 ], Browser.canvas );
		Harness.waitFor( () -> Harness.url( "/two.html" ).equals( main().page.url ) );
	}

	/** The soft keys are chosen as the screen is painted: paints it, and gives the right one. */
	private static int rightSoftKey() {
		// The soft-key choice is only made during paint, so an off-screen 176 by 176 image is
		// enough.
		Browser.canvas.paint( javax.microedition.lcdui.Image.createImage( 176, 176 ).getGraphics() );
		return MainCanvas.rightIndex;
	}

	@Test
	public void loadShowsProgressAndStopEndsIt() throws Exception {
		Harness.open( Harness.url( "/two.html" ) );
		Browser.canvas.openUrl( Harness.url( "/stall" ) );
		// /stall keeps the load running, so the stop command can be checked while it is still in
		// progress.
		Harness.waitFor( () -> main().loadingPage() != null && main().loadingPage().state >= 3 );
		Harness.waitFor( () -> rightSoftKey() == 38 );
		Browser.canvas.commandAction( MainCanvas.commands[ 3 ], Browser.canvas );
		Harness.waitFor( () -> main().loadingPage() == null );
		assertEquals( Harness.url( "/two.html" ), main().page.url );
		assertSame( main(), MainCanvas.currentWindow() );
	}

	@Test
	public void failedAndTimedOutLoadsSaySo() throws Exception {
		Harness.open( Harness.url( "/two.html" ) );
		Browser.canvas.openUrl( Harness.url( "/nothing" ) );
		// A missing path opens an error page above the main window that mentions 404, and command
		// 4 dismisses it.
		Page error = Harness.above();
		assertEquals( Window.pageUrl( 70 ), error.url );
		assertTrue( Harness.text( error ).contains( "404" ) );
		Browser.canvas.commandAction( MainCanvas.commands[ 4 ], Browser.canvas );
		assertSame( main(), MainCanvas.currentWindow() );

		// Window.timeout is static and shared, so the finally block restores it and dismisses the
		// page even when the assertion fails.
		Window.timeout = 300;
		try {
			Browser.canvas.openUrl( Harness.url( "/stall" ) );
			assertTrue( Harness.text( Harness.above() ).contains( "Timeout" ) );
		} finally {
			Window.timeout = 30000;
			Browser.canvas.commandAction( MainCanvas.commands[ 4 ], Browser.canvas );
		}
	}

	@Test
	public void keysMoveFocusAndFireFollows() throws Exception {
		Harness.open( Harness.url( "/" ) );
		// With pointer input off, the keys move focus between links.
		Browser.canvas.pointerEnabled = false;
		while ( main().focusIndex() != 1 ) {
			Harness.key( -2 ); // down
		}
		Harness.key( -1 ); // up
		assertEquals( 0, main().focusIndex() );
		Harness.key( -5 );
		Harness.waitFor( () -> Harness.url( "/two.html" ).equals( main().page.url ) );
	}

	@Test
	public void tapOpensLinkDragScrollsLongPressOpensMenuSoftKeyTaps() throws Exception {
		// Sixty lines make the page taller than the screen, and the link is the first box.
		StringBuilder long_ = new StringBuilder( "<title>Long</title><a href=\"three.html\">Third</a><br>" );
		for ( int i = 0; i < 60; i++ ) {
			long_.append( "line " ).append( i ).append( "<br>" );
		}
		Harness.pages.put( "/long.html", long_.toString() );
		Harness.open( Harness.url( "/long.html" ) );
		MainCanvas canvas = Browser.canvas;
		Window w = main();
		int[] link = (int[])( (Object[])w.page.boxes.elementAt( 0 ) )[1];
		// Adding the window origin and 2 turns the link box into a screen point just inside it.
		int lx = w.x + link[0] + 2;
		int ly = w.y + link[1] + 2;

		// Pressing 40 pixels lower and dragging up scrolls by 40, and the release after a drag
		// must not open the link.
		canvas.pointerPressed( lx, ly + 40 );
		canvas.pointerDragged( lx, ly );
		canvas.pointerReleased( lx, ly );
		assertEquals( 40, w.scrollY );

		w.scrollY = 0;
		// Holding the press with no release opens a type 2 window showing pageUrl(128).
		canvas.pointerPressed( lx, ly );
		Harness.waitFor( () -> MainCanvas.currentWindow().hasType( 2 ) );
		assertEquals( Window.pageUrl( 128 ), MainCanvas.currentPage().url );
		canvas.pointerReleased( lx, ly );
		canvas.commandAction( MainCanvas.commands[ 10 ], canvas );
		assertSame( w, MainCanvas.currentWindow() );

		canvas.pointerPressed( lx, ly );
		canvas.pointerReleased( lx, ly );
		Harness.waitFor( () -> Harness.url( "/three.html" ).equals( main().page.url ) );

		// A tap on the left soft key runs its command: the menu
		int y = MainCanvas.viewHeight - 2;
		// A point near the bottom-left of the view falls on the left soft key.
		canvas.pointerPressed( 2, y );
		canvas.pointerReleased( 2, y );
		assertEquals( Window.pageUrl( 66 ), MainCanvas.currentPage().url );
		canvas.commandAction( MainCanvas.commands[ 10 ], canvas );
	}

	@Test
	public void streamEndsFailsWhenClosedWhileWaitingAndNamesTimeout() throws Exception {
		ResponseInputStream done = new ResponseInputStream();
		done.host = new Window( 1, null );
		// received is private, so reflection sets an empty buffer; with complete set, read returns
		// -1.
		java.lang.reflect.Field received = Window.class.getDeclaredField( "received" );
		received.setAccessible( true );
		received.set( done.host, new java.io.ByteArrayOutputStream() );
		done.host.complete = true;
		assertEquals( -1, done.read() );

		final ResponseInputStream in = new ResponseInputStream();
		in.host = new Window( 1, null );
		in.host.error = "refused";
		// With an error on the host and handle -1, read must throw, and errorText gives the host
		// error until timedOut replaces it with Timeout.
		in.handle = -1;
		try {
			in.read( new byte[4], 0, 4 );
			fail();
		} catch ( IOException closed ) {
		}
		assertEquals( "refused", in.errorText() );
		in.timedOut = true;
		assertEquals( "Timeout", in.errorText() );
	}
}
