/*
 * Checks the record lists the browser fills from its defaults on first start, the star and pound
 * dial keys, and how cached pages in history are dropped under low memory. Pages for news.example
 * and the numbered paths are served by the local server through the proxy setting Harness makes.
 * The tests share the main window, so each one opens page 65 or its own pages before acting.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 and 14: default bookmarks and speed dials, the dial keys, low memory. */
public class RecordTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
		Harness.pages.put( "/", "<title>News</title>news" );
		for ( int i = 0; i < 11; i++ ) {
			Harness.pages.put( "/p" + i, "<title>P" + i + "</title>page " + i );
		}
	}

	@Test
	public void defaultsAreImportedSavedAndListed() throws Exception {
		assertTrue( Window.defaultsImported );
		assertEquals( "http://news.example/", ( (Object[])Window.speedDials.elementAt( 0 ) )[0] );
		assertEquals( 9, Window.speedDials.size() );
		assertEquals( "http://docs.example/", ( (Object[])Window.bookmarks.elementAt( 0 ) )[0] );
		assertEquals( "http://search.example/?q=", ( (Object[])Window.searchEngines.elementAt( 0 ) )[0] );

		Window.loadSettings();
		// Order matters: three identical calls are expected to give null, then one record with the
		// docs bookmark, then that record with flag 1 set.
		assertNull( Window.loadRecords( true, "", 0 ) );
		Vector saved = Window.loadRecords( true, "", 0 );
		assertEquals( 1, saved.size() );
		assertEquals( "http://docs.example/", ( (Object[])saved.elementAt( 0 ) )[0] );
		saved = Window.loadRecords( true, "", 0 );
		assertTrue( Window.recordFlag( (Object[])saved.elementAt( 0 ), 1 ) );

		Harness.open( Window.pageUrl( 65 ) );
		assertTrue( MainCanvas.currentPage().links.contains( "http://docs.example/" ) );
		// Speed dials are listed as "speeddial:*" plus the dial number and its address.
		assertTrue( MainCanvas.currentPage().links.contains( "speeddial:*1http://news.example/" ) );
	}

	@Test
	public void starOrPoundThenDigitOpensTheSpeedDial() throws Exception {
		Window main = MainCanvas.findWindowOfType( 1 );
		Harness.open( Window.pageUrl( 65 ) );
		// The first key is held in pendingDigit until a digit follows; star then 1 opens dial 1,
		// the news page.
		Harness.key( Canvas.KEY_STAR );
		assertEquals( Canvas.KEY_STAR, Browser.canvas.pendingDigit );
		Harness.key( Canvas.KEY_NUM1 );
		Harness.waitFor( () -> "http://news.example/".equals( main.page.url ) );
		assertEquals( "News", main.page.title );

		Harness.open( Window.pageUrl( 65 ) );
		Harness.key( Canvas.KEY_POUND );
		Harness.key( Canvas.KEY_NUM2 ); // an empty dial opens nothing
		// The pause leaves time for any load to start before checking that nothing moved.
		Thread.sleep( 300 );
		assertEquals( Window.pageUrl( 65 ), main.page.url );
	}

	@Test
	public void lowMemoryDropsCachedPagesAndGoesOn() throws Exception {
		Window main = MainCanvas.findWindowOfType( 1 );
		for ( int i = 0; i < 11; i++ ) {
			Harness.open( Harness.url( "/p" + i ) );
		}
		Vector history = main.history;
		int n = history.size();
		// Index 8 of a history entry holds its cached Page; the last ten get lastUsed 0 to 9.
		for ( int i = 0; i < 10; i++ ) {
			( (Page)( (Object[])history.elementAt( n - 10 + i ) )[8] ).lastUsed = i;
		}
		// With limit 0 the five least recently used, lastUsed 0 to 4, are dropped and 5 to 9 kept.
		Browser.canvas.releaseOldPages( 0 );
		for ( int i = 0; i < 10; i++ ) {
			assertEquals( "page " + i, i >= 5, ( (Object[])history.elementAt( n - 10 + i ) )[8] != null );
		}

		// Level 2 drops every cached page in history while the page on screen stays laid out.
		MainCanvas.releaseMemory( 2 );
		for ( int i = 0; i < n; i++ ) {
			assertNull( ( (Object[])history.elementAt( i ) )[8] );
		}
		assertEquals( "page 10", Harness.text( main.page ) );
		// The page before must now be fetched and laid out again, hence waiting for a layout width
		// above 0.
		Browser.canvas.commandAction( MainCanvas.commands[ 12 ], Browser.canvas );
		Harness.waitFor( () -> Harness.url( "/p9" ).equals( main.page.url ) && main.page.layoutWidth > 0 );
		assertEquals( "page 9", Harness.text( main.page ) );
	}
}
