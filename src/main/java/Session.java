import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A transfer of a link to a file on the phone (JSR-75); made only when the phone has the file
 * API. transferred is -1 while no transfer runs.
 */
public final class Session {

	/**
	 * -1 while idle, otherwise the bytes copied so far.
	 */
	public int transferred = -1;
	public int size;
	public boolean busy;
	/** The window the result is reported above, with its label. */
	public Window window;
	public String label;
	public String fileName;

	private final String root;

	public Session() {
		Enumeration roots = FileSystemRegistry.listRoots();
		// The first root listed is used; with none, nextElement throws.
		root = "file:///" + roots.nextElement();
	}

	/**
	 * Saves the address to the file named by fileName in the first root, then checks and
	 * reports it through a Loader.
	 */
	public final void start( String url ) {
		busy = true;
		size = 0;
		transferred = 0;
		HttpConnection http = null;
		FileConnection file = null;
		InputStream in = null;
		OutputStream out = null;
		String target = root + fileName;
		try {
			http = (HttpConnection)Connector.open( url );
			// -1 when the length is unknown; replaced by the count copied once the copy ends.
			size = (int)http.getLength();
			in = http.openInputStream();
			file = (FileConnection)Connector.open( target, Connector.READ_WRITE );
			// An existing file is cut to 0, so no old bytes outlast a shorter download.
			if ( file.exists() ) {
				file.truncate( 0 );
			} else {
				file.create();
			}
			out = file.openOutputStream();
			byte[] buf = new byte[2048];
			for ( int n; ( n = in.read( buf ) ) >= 0; ) {
				out.write( buf, 0, n );
				transferred += n;
				MainCanvas.flushPending();
			}
			size = transferred;
		} catch ( Exception e ) {
			// Any failure clears target, and the Loader then gets only the session. On success
			// busy stays set.
			target = null;
		} finally {
			Window.closeQuietly( out );
			Window.closeQuietly( in );
			Window.closeQuietly( file );
			Window.closeQuietly( http );
			// Set to -1 before the last flush, so the shown progress ends.
			transferred = -1;
			MainCanvas.flushPending();
		}
		if ( target != null ) {
			new Loader( this, target ).start();
		} else {
			busy = false;
			new Loader( this ).start();
		}
	}

	/**
	 * True when the file exists and holds the given number of bytes.
	 */
	public static boolean fileComplete( String url, int size ) {
		FileConnection file = null;
		try {
			file = (FileConnection)Connector.open( url, Connector.READ );
			return file.exists() && file.fileSize() == size;
		} catch ( Exception e ) {
			return false;
		} finally {
			Window.closeQuietly( file );
		}
	}
}
