/*
 * Drives the one browser that Harness runs in the emulator: tests call the canvas's commandAction
 * with entries of MainCanvas.commands, press keys through Harness.key and fill in text boxes, then
 * check the window stack, the current page and the requests the local server logged. All tests
 * share that running browser and the pages registered in start. Every test that drives the browser
 * begins with Harness.open, so it starts from a known page. Loads happen on other threads, so
 * results that depend on a fetch are polled with Harness.waitFor rather than asserted at once.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6, 8, 9, 10 and 13: menus, dialogs, overlays, search, find, forms, turning. */
public class CommandTest {

	/**
	 * Harness.start returns at once once its server has a port, so a second test class only adds
	 * its own pages to the shared map.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
		// "apple" occurs twice, which lets the find test step from match 1 to 2 and back to 1.
		Harness.pages.put( "/words.html", "<title>Words</title>apple pear apple plum" );
		// The first form uses GET and holds a hidden field, a text field q and a named submit; the
		// second uses POST and holds one text field p and an unnamed submit.
		Harness.pages.put( "/form.html", "<title>Form</title><form action=\"/find\" method=get>"
				+ "<input type=hidden name=h value=1><input name=q value=old><input type=submit name=go value=Go></form>"
				+ "<form action=\"/post\" method=post><input name=p><input type=submit></form>" );
		// The search request arrives as "/?q=...", which is not a key in the map, so Harness falls
		// back to the bare path "/" and serves this page.
		Harness.pages.put( "/", "<title>Results</title>results" );
		Harness.pages.put( "/find", "<title>Found</title>found" );
		Harness.pages.put( "/post", "<title>Posted</title>posted" );
	}

	private static MainCanvas canvas() {
		return Browser.canvas;
	}

	/** Answers the text box that is up with the text. */
	private static void answer( String text ) throws Exception {
		// The box can become current after the action that asks for it returns, so this polls
		// first; commands[9] is then sent with the box as its source, the same way the address box
		// is confirmed later.
		Harness.waitFor( () -> Browser.display.getCurrent() instanceof TextBox );
		TextBox box = (TextBox)Browser.display.getCurrent();
		box.setString( text );
		canvas().commandAction( MainCanvas.commands[ 9 ], box );
	}

	@Test
	public void menusDialogsAndOverlaysOpenAndClose() throws Exception {
		Harness.open( Harness.url( "/words.html" ) );
		Window main = MainCanvas.currentWindow();
		// On the words page commands[0] is expected to push a type-2 window showing page 66 with
		// left command 9, and commands[10] to close it again.
		canvas().commandAction( MainCanvas.commands[ 0 ], canvas() );
		assertTrue( MainCanvas.currentWindow().hasType( 2 ) );
		assertEquals( Window.pageUrl( 66 ), MainCanvas.currentPage().url );
		assertEquals( 9, MainCanvas.currentPage().leftCommand );
		canvas().commandAction( MainCanvas.commands[ 10 ], canvas() );
		assertSame( main, MainCanvas.currentWindow() );

		// Menu 66, third entry: the start page, opened in the window below
		canvas().commandAction( MainCanvas.commands[ 0 ], canvas() );
		// Focus starts on the first entry, so two presses of -2 land on the third.
		Harness.key( -2 );
		Harness.key( -2 );
		canvas().commandAction( MainCanvas.commands[ 9 ], canvas() );
		assertSame( main, MainCanvas.currentWindow() );
		assertEquals( Window.pageUrl( 65 ), main.page.url );
		// commands[12] goes back one step in main's history; the load is asynchronous, hence the
		// wait.
		canvas().commandAction( MainCanvas.commands[ 12 ], canvas() );
		Harness.waitFor( () -> main.page.url.equals( Harness.url( "/words.html" ) ) );

		// commands[11] raises a type-8 window whose right command, 6, closes it.
		canvas().commandAction( MainCanvas.commands[ 11 ], canvas() );
		assertTrue( MainCanvas.currentWindow().hasType( 8 ) );
		assertEquals( 6, MainCanvas.currentPage().rightCommand );
		canvas().commandAction( MainCanvas.commands[ 6 ], canvas() );
		assertSame( main, MainCanvas.currentWindow() );

		// The message is shown as text, not parsed: "<there>" must survive literally at the end of
		// page 70.
		canvas().showMessage( "hello <there>" );
		assertEquals( Window.pageUrl( 70 ), MainCanvas.currentPage().url );
		assertTrue( Harness.text( MainCanvas.currentPage() ).endsWith( "hello <there>" ) );
		// After two messages a single commands[4] must reach main again, so the second message may
		// not leave the first stacked beneath it.
		canvas().showMessage( "again" );
		canvas().commandAction( MainCanvas.commands[ 4 ], canvas() );
		assertSame( main, MainCanvas.currentWindow() );
	}

	@Test
	public void searchSendsEncodedWordsToTheChosenEngine() throws Exception {
		// The "e=0" parameter chooses engine 0, which the browser stores in Window.searchIndex.
		Harness.open( Window.pageUrl( 109 ) + "?e=0" );
		assertEquals( 0, Window.searchIndex );
		Harness.key( -2 ); // the words input
		Harness.key( -5 );
		// Expected encoding: spaces become "+" and "&" becomes "%26", so the words cannot split
		// the query.
		answer( "pear & plum" );
		Harness.waitFor( () -> Harness.requests.contains( "GET /?q=pear+%26+plum " ) );
		// The main window keeps the engine's own address even though the proxy setting sent the
		// request to the local server.
		Harness.waitFor( () -> "http://search.example/?q=pear+%26+plum".equals( MainCanvas.findWindowOfType( 1 ).page.url ) );
	}

	@Test
	public void findMarksMatchesStepsAndSaysNotFound() throws Exception {
		Harness.open( Harness.url( "/words.html" ) );
		Window main = MainCanvas.currentWindow();
		canvas().openUrl( Window.pageUrl( 127 ) );
		// Typing "APPLE" finds the lowercase words, so matching ignores case; the first match is
		// selected and the soft keys become 24 (next) and 3.
		answer( "APPLE" );
		Page page = main.page;
		assertTrue( main.findActive );
		assertEquals( 1, page.match );
		assertEquals( 24, page.leftCommand );
		assertEquals( 3, page.rightCommand );
		// With two matches, stepping past the second wraps to the first.
		canvas().commandAction( MainCanvas.commands[ 24 ], canvas() );
		assertEquals( 2, page.match );
		canvas().commandAction( MainCanvas.commands[ 24 ], canvas() );
		assertEquals( 1, page.match );
		// Ending the find clears findActive and sets the left command back to 0.
		canvas().commandAction( MainCanvas.commands[ 3 ], canvas() );
		assertFalse( main.findActive );
		assertEquals( 0, page.leftCommand );

		canvas().openUrl( Window.pageUrl( 127 ) );
		// A word that is absent opens page 46 instead of marking anything; commands[4] closes it.
		answer( "cherry" );
		assertEquals( Window.pageUrl( 46 ), MainCanvas.currentPage().url );
		canvas().commandAction( MainCanvas.commands[ 4 ], canvas() );
		// The next text typed in the address box opens an address again
		canvas().showInputBox( Harness.url( "/form.html" ) );
		canvas().commandAction( MainCanvas.commands[ 9 ], canvas().inputBox );
		Harness.waitFor( () -> main.page.url.equals( Harness.url( "/form.html" ) ) );
	}

	@Test
	public void formsSendTheirValues() throws Exception {
		Harness.open( Harness.url( "/form.html" ) );
		Window main = MainCanvas.currentWindow();
		canvas().pointerEnabled = false;
		Harness.key( -2 );
		Harness.key( -5 );
		answer( "new words" );
		// Typing only changes the field, shown bracketed at the start of the layout; the page
		// address must stay the same.
		assertTrue( Harness.text( main.page ).startsWith( "[new words]" ) );
		assertEquals( Harness.url( "/form.html" ), main.page.url );
		// The next focus stop is the Go button; its GET query lists hidden, typed and
		// pressed-button values in document order, with the space sent as "+".
		Harness.key( -2 );
		Harness.key( -5 );
		Harness.waitFor( () -> main.page.url.equals( Harness.url( "/find?h=1&q=new+words&go=Go" ) ) );

		Harness.open( Harness.url( "/form.html" ) );
		// Links and fields share one index list; in this page 0 is q, 1 is Go, 2 is p and 3 is the
		// second submit, so the hidden input takes no index.
		main.activate( 2 );
		answer( "a=b" );
		main.activate( 3 );
		// The POST body carries "=" in the value as "%3D", so the value cannot be read as a new
		// pair.
		Harness.waitFor( () -> Harness.requests.contains( "POST /post p=a%3Db" ) );
	}

	@Test
	public void turnAndSoftKeyModeComeFromMenuSixtyEight() throws Exception {
		Harness.open( Harness.url( "/words.html" ) );
		Window main = MainCanvas.currentWindow();
		int width = MainCanvas.viewWidth;
		int height = MainCanvas.viewHeight;
		canvas().openUrl( "menu:" + Window.pageUrl( 68 ) );
		// commands[9] picks the menu's first entry, which turns the screen: view width and height
		// swap and main and its layout take the new width.
		canvas().commandAction( MainCanvas.commands[ 9 ], canvas() );
		assertTrue( Window.rotated );
		assertEquals( height, MainCanvas.viewWidth );
		assertEquals( width, MainCanvas.viewHeight );
		assertEquals( MainCanvas.viewWidth, main.width );
		assertEquals( main.width, main.page.layoutWidth );
		// A screen twice as tall as wide, turned, is drawn in strips as wide as the screen
		boolean narrow = Window.narrowOffscreen;
		Window.narrowOffscreen = true;
		MainCanvas.canvasHeight = MainCanvas.viewWidth = 2 * MainCanvas.canvasWidth;
		MainCanvas.viewHeight = MainCanvas.canvasWidth;
		// Painting runs on its own thread and is given five seconds, so a paint that never
		// finishes fails the test instead of hanging it; a 1 by 1 image is enough because only
		// completion is checked.
		Thread paint = new Thread( () -> canvas().paint( Image.createImage( 1, 1 ).getGraphics() ) );
		paint.start();
		paint.join( 5000 );
		assertFalse( paint.isAlive() );
		// The static flag is restored so later tests see the setting they started with.
		Window.narrowOffscreen = narrow;
		canvas().setLandscape( false );
		assertEquals( width, main.page.layoutWidth );

		// The second entry of menu 68 hides the soft keys, which must give main more height;
		// toggleSoftKeyMode must give back exactly the old height.
		int shown = main.height;
		canvas().openUrl( "menu:" + Window.pageUrl( 68 ) );
		Harness.key( -2 );
		Harness.key( -5 );
		assertTrue( Window.hideSoftKeys );
		assertTrue( main.height > shown );
		canvas().toggleSoftKeyMode();
		assertEquals( shown, main.height );
	}

	@Test
	public void addressHelpersEncodeAndReplace() {
		// With true, spaces become "+", "&", "=" and "é" (as its two UTF-8 bytes) are escaped, and
		// "-", "_", ".", "*" pass through; with false a space becomes "%20".
		assertEquals( "a+b%26c%3D%C3%A9-_.*", Window.urlEncode( "a b&c=\u00e9-_.*", true ) );
		assertEquals( "a%20b", Window.urlEncode( "a b", false ) );
		// An existing parameter keeps its place, a missing one is appended after "&", and an empty
		// name appends the value to the address as it stands, here after its trailing "q=".
		assertEquals( "http://s.example/?q=x&l=en", Window.replaceParam( "http://s.example/?q=old&l=en", "q", "x" ) );
		assertEquals( "http://s.example/?q=x", Window.replaceParam( "http://s.example/?q=", "", "x" ) );
		assertEquals( "http://s.example/?l=en&q=x", Window.replaceParam( "http://s.example/?l=en", "q", "x" ) );
	}
}
