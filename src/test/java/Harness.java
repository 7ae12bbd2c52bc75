import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the browser in MicroEmulator (no window) once per test JVM, beside a web server on
 * 127.0.0.1 that serves the pages a test puts in {@link #pages}.
 */
public class Harness {

	/** Path (with query) to body; a body "STALL" sends headers and then nothing. */
	public static final Map<String, String> pages = new HashMap<String, String>();
	/** Every request: "METHOD path-and-query body". */
	public static final Vector<String> requests = new Vector<String>();
	public static int port;

	public static synchronized void start() throws Exception {
		// Every test class calls this; port 0 means nothing has started yet, and synchronized
		// keeps two servers from starting.
		if ( port != 0 ) {
			return;
		}
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", exchange -> {
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			String key = query == null ? path : path + "?" + query;
			byte[] in = new byte[4096];
			// Only one read is recorded, at most 4096 bytes; read gives -1 on an empty body, kept
			// as 0.
			int n = Math.max( 0, exchange.getRequestBody().read( in ) );
			requests.add( exchange.getRequestMethod() + " " + key + " " + new String( in, 0, n, "UTF-8" ) );
			String body = pages.get( key );
			// The exact path with query wins; otherwise the path alone.
			if ( body == null ) {
				body = pages.get( path );
			}
			exchange.getResponseHeaders().add( "Content-Type", "text/html; charset=utf-8" );
			if ( "STALL".equals( body ) ) {
				// Length 0 means a chunked body that is never closed, so the client waits.
				exchange.sendResponseHeaders( 200, 0 );
				exchange.getResponseBody().write( "<p>".getBytes() );
				exchange.getResponseBody().flush();
				return;
			}
			byte[] out = ( body == null ? "missing" : body ).getBytes( "UTF-8" );
			exchange.sendResponseHeaders( body == null ? 404 : 200, out.length );
			OutputStream os = exchange.getResponseBody();
			os.write( out );
			os.close();
		} );
		server.setExecutor( java.util.concurrent.Executors.newCachedThreadPool() );
		server.start();
		port = server.getAddress().getPort();
		// The default bookmarks and search engine name hosts under .example: the proxy setting
		// points them at this server.
		System.setProperty( "http.proxyHost", "127.0.0.1" );
		System.setProperty( "http.proxyPort", String.valueOf( port ) );
		System.setProperty( "http.nonProxyHosts", "" );
		// Keeps the emulator's stored records and files under the temp folder; PhoneTest reads
		// saved files from there.
		System.setProperty( "user.home", System.getProperty( "java.io.tmpdir" ) + "/browser-test-home" );
		new Thread( () -> org.microemu.app.Headless.main( new String[] { "--usesystemclassloader",
				"--impl", "org.microemu.cldc.file.FileSystem", "Browser" } ) ).start();
		waitFor( () -> Browser.canvas != null && Browser.canvas.rightKeyIcon != null && !MainCanvas.splashShowing );
		Thread.sleep( 300 );
	}

	public static String url( String path ) {
		return "http://127.0.0.1:" + port + path;
	}

	/** Waits until the condition holds; one that reads a window not filled in yet does not. */
	public static void waitFor( Callable<Boolean> condition ) throws Exception {
		// Fails after 15 seconds, checking every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while ( !holds( condition ) ) {
			if ( System.currentTimeMillis() > end ) {
				fail( "timed out waiting" );
			}
			Thread.sleep( 20 );
		}
	}

	private static boolean holds( Callable<Boolean> condition ) throws Exception {
		try {
			return Boolean.TRUE.equals( condition.call() );
		} catch ( NullPointerException notYet ) {
			return false;
		}
	}

	/** Presses and releases a key on the phone. */
	public static void key( int code ) {
		Browser.canvas.keyPressed( code );
		Browser.canvas.keyReleased( code );
	}

	public static Page page() {
		return MainCanvas.currentPage();
	}

	/** Opens the address and waits until the main window shows it. */
	public static void open( String address ) throws Exception {
		Browser.canvas.openUrl( address );
		Window main = MainCanvas.findWindowOfType( 1 );
		// A layout width equal to the window width shows layout has finished, not just loading.
		waitFor( () -> main.loadingPage() == null && address.equals( main.page.url ) &&
				main.page.layoutWidth == main.width );
	}

	/** Waits for a window above the main one to show its laid out page, and gives the page. */
	public static Page above() throws Exception {
		waitFor( () -> MainCanvas.currentWindow() != MainCanvas.findWindowOfType( 1 ) &&
				MainCanvas.currentPage().layoutWidth == MainCanvas.currentWindow().width );
		return MainCanvas.currentPage();
	}

	/** Text of the laid out page. */
	public static String text( Page page ) {
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < page.boxes.size(); i++ ) {
			// Element 0 of each box is its text.
			sb.append( ( (Object[])page.boxes.elementAt( i ) )[0] ).append( ' ' );
		}
		return sb.toString().trim();
	}
}
