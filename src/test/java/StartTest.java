/*
 * Checks start-up, pause and resume, and exit against the browser Harness launched. Tests run in
 * name order, so the start test runs before the exit test, which stops the timer and marks the
 * browser as exiting. The exit test then reads settings back with loadSettings to show that the
 * values changed in memory were written on exit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 15: start-up, pause and resume, exit and the settings round trip. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
	}

	@Test
	public void startShowsPageSixtyFiveWithBarsAndClock() throws Exception {
		assertTrue( Window.startupComplete );
		assertEquals( Window.pageUrl( 65 ), MainCanvas.findWindowOfType( 1 ).page.url );
		Image img = Image.createImage( MainCanvas.viewWidth, MainCanvas.viewHeight );
		// Painting into an image of the view's size sets the soft-key indices checked next.
		Browser.canvas.paint( img.getGraphics() );
		assertEquals( MainCanvas.commands[ 0 ], MainCanvas.commands[ MainCanvas.leftIndex ] );
		assertEquals( MainCanvas.commands[ 14 ], MainCanvas.commands[ MainCanvas.rightIndex ] );
		assertEquals( 23, MainCanvas.centerIndex );
		// Something dark (text) is drawn on the light soft-key bar
		int[] row = new int[MainCanvas.viewWidth * MainCanvas.softKeyHeight];
		img.getRGB( row, 0, MainCanvas.viewWidth, 0, MainCanvas.viewHeight - MainCanvas.softKeyHeight,
				MainCanvas.viewWidth, MainCanvas.softKeyHeight );
		int dark = 0;
		for ( int px : row ) {
			dark += ( px & 0xFF ) < 0x60 ? 1 : 0;
		}
		assertTrue( dark > 20 );
		assertNotNull( Browser.canvas.minuteTask );
	}

	@Test
	public void stopAfterPauseAndResumeSavesSettingsOnExit() throws Exception {
		Window main = MainCanvas.findWindowOfType( 1 );
		// Pause and resume must keep the same main window and put the canvas back on display.
		Browser.midlet.pauseApp();
		Browser.midlet.startApp();
		assertSame( main, MainCanvas.findWindowOfType( 1 ) );
		assertSame( Browser.canvas, Browser.display.getCurrent() );

		MainCanvas.recentInputs.addElement( "http://typed.example/" );
		Window.clock24h = false;
		// commands[14] is the right soft key at start-up and exits the browser.
		Browser.canvas.commandAction( MainCanvas.commands[ 14 ], Browser.canvas );
		assertTrue( Browser.exiting );
		try {
			// A cancelled Timer throws IllegalStateException on schedule, which shows exit stopped
			// it.
			Browser.canvas.timer.schedule( new PageTask( 3 ), 10 );
			fail( "the timer still runs" );
		} catch ( IllegalStateException stopped ) {
		}

		// Values are changed in memory first, so the checks below pass only if loadSettings reads
		// them back from what exit saved.
		Window.clock24h = true;
		MainCanvas.recentInputs.removeAllElements();
		Window.loadSettings();
		assertFalse( Window.clock24h );
		assertTrue( MainCanvas.recentInputs.contains( "http://typed.example/" ) );
	}
}
