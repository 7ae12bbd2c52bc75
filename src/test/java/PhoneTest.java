/*
 * Checks the two phone jobs through the running browser: activating sms links, and saving a link's
 * target through the file menu. Each sent message is read back from
 * org.microemu.cldc.sms.Connection.outbox as "number: text", and the saved file is read from the
 * emulator's file system under the temporary user.home that Harness sets. Result pages appear in a
 * window above main and are read with Harness.above.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 11 and 12: sending an SMS from a link, saving a link to the phone. */
public class PhoneTest {

	@BeforeClass
	public static void start() throws Exception {
		// A phone family whose file API the browser uses (see the README)
		System.setProperty( "batterylevel", "100" );
		Harness.start();
		// The first link percent-encodes both the number "+1 (555) 12-34" and a UTF-8 body; the
		// second has a body but no number.
		Harness.pages.put( "/links.html", "<title>Links</title><a href=\"sms:%2B1%20(555)%2012-34?body=hi%20there%C3%A9\">text</a> "
				+ "<a href=\"sms:?body=nobody\">none</a> <a href=\"/file.txt\">file</a>" );
		Harness.pages.put( "/file.txt", "the saved content" );
	}


	@Test
	public void smsLinkSendsWithCleanNumberAndReportsBothWays() throws Exception {
		Harness.open( Harness.url( "/links.html" ) );
		Window main = MainCanvas.currentWindow();
		main.activate( 0 );
		Page sent = Harness.above();
		assertEquals( Window.pageUrl( 70 ), sent.url );
		// The number is cut to a leading "+" and digits, and the body is decoded from UTF-8.
		assertEquals( "+15551234: hi there\u00e9", org.microemu.cldc.sms.Connection.outbox.lastElement() );
		assertTrue( Harness.text( sent ).contains( Window.text( 71 ) ) );
		Browser.canvas.commandAction( MainCanvas.commands[ 4 ], Browser.canvas );

		// With no number left, Connection.send throws IOException, and the page above is expected
		// to hold text 55 instead of text 71.
		main.activate( 1 );
		assertTrue( Harness.text( Harness.above() ).contains( Window.text( 55 ) ) );
		Browser.canvas.commandAction( MainCanvas.commands[ 4 ], Browser.canvas );
	}

	@Test
	public void numberKeepsDigitsAndALeadingPlus() throws Exception {
		// Spaces, the inner "+", "-" and the letter are dropped; only the leading "+" and the
		// digits remain.
		new SmsSender( "+4 9+1-2a3", "x" ).run();
		assertEquals( "+49123: x", org.microemu.cldc.sms.Connection.outbox.lastElement() );
	}

	@Test
	public void linkIsSavedToAFileAndReported() throws Exception {
		assertTrue( Window.fileApi );
		Harness.open( Harness.url( "/links.html" ) );
		Window main = MainCanvas.currentWindow();
		// Focus 2 is the file link, so menu 128's second entry opens page 60 for that address in a
		// window above main.
		main.page.focus = 2;
		Browser.canvas.openUrl( "menu:" + Window.pageUrl( 128 ) );
		Harness.key( -2 );
		Harness.key( -5 );
		assertEquals( Window.pageUrl( 60 ) + "?" + Harness.url( "/file.txt" ), MainCanvas.currentPage().url );
		assertSame( main, MainCanvas.currentWindow().parent );
		// The name box offers the last path segment, which the test replaces.
		Harness.key( -5 );
		Harness.waitFor( () -> Browser.display.getCurrent() instanceof TextBox );
		TextBox box = (TextBox)Browser.display.getCurrent();
		assertEquals( "file.txt", box.getString() );
		box.setString( "saved.txt" );
		Browser.canvas.commandAction( MainCanvas.commands[ 9 ], box );
		Harness.waitFor( () -> MainCanvas.currentPage().url.equals( Window.pageUrl( 60 ) ) );
		assertEquals( "saved.txt", Harness.text( Harness.above() ) );
		// After the save the session's transferred count reads -1; the file lies in the first
		// folder under the emulator's file system root.
		assertEquals( -1, Browser.canvas.session.transferred );
		File root = new File( System.getProperty( "user.home" ), ".microemulator/filesystem" );
		File saved = new File( root.listFiles()[0], "saved.txt" );
		assertEquals( "the saved content", new String( Files.readAllBytes( saved.toPath() ), "UTF-8" ) );
	}
}
