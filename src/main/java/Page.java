/*
 * Turns one page's HTML into a flat list of runs (text or a form field, each with a font and a
 * link index) and a matching list of link targets, then wraps the runs into positioned word boxes
 * for a given width and paints them. HTML either arrives through read, which gathers the body from
 * a ResponseInputStream, picks a charset and passes the text to parse, or comes from build, which
 * writes HTML for the program's own about: pages and parses it the same way. Window calls layout
 * whenever its width differs from layoutWidth, so parse and submitInput set layoutWidth to 0 to
 * force a new layout. The focus index points into links; find results point into boxes as they
 * were laid out when find ran.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One document: the HTML of a page read into text runs, links and form fields, laid out to its
 * window's width and painted; with the focused link, find and the progress of its load.
 */
public final class Page {

	/**
	 * Shared by all pages; getIcon indexes loadingIcons from 0 to 3, so that array needs at least
	 * four frames.
	 */
	public static Image loadingIcons[], progressImages[];

	public Window window;
	public String url, title, contentType;
	/**
	 * Soft key command indexes; stop copies the saved pair back when it ends an active find.
	 */
	public int leftCommand, rightCommand = 23, savedLeftCommand, savedRightCommand;
	/**
	 * state moves 1 when fetch starts, 2 once the request is sent, 3 after the headers and 4 while
	 * body bytes arrive; closeConnection writes its own value. focus is an index into links, -1
	 * for none; match is 1-based into matches, 0 for none; total is the Content-Length and can be
	 * -1.
	 */
	public int inputType, state, securityLevel, layoutWidth, height, focus = -1, match, total;
	/**
	 * done is set once read or build has parsed, or when a fetch fails.
	 */
	public boolean done, fitsWidth = true;
	public long lastUsed;

	/** Runs: { text, or a form field, Integer font, Integer link }; "\n" breaks the line. */
	Vector runs = new Vector();
	/** Links: an address, or a form field { name, value, Integer type, form }. */
	Vector links = new Vector();
	/** Laid out words: { text, int[] { x, y, width, font, link } }. */
	Vector boxes = new Vector();
	/**
	 * Integer indexes into boxes of the words that hold the find text.
	 */
	private Vector matches = new Vector();
	/**
	 * The field whose text box is open; submitInput takes it and clears it.
	 */
	private Object[] pendingField;
	/**
	 * Set only while read runs, so stop can abort the transfer from another thread.
	 */
	private ResponseInputStream stream;
	private int received;

	/**
	 * The title starts as the address until parse meets a title element or open gives a label.
	 */
	public Page( Window window, String url ) {
		this.window = window;
		this.url = url;
		this.title = url;
	}

	// ---------------------------------------------------------------- loading

	/**
	 * Reads the whole body through the stream, then decodes it in its declared charset.
	 */
	public final void read( ResponseInputStream in ) throws Exception {
		// Kept so that stop can abort this blocking read from another thread.
		stream = in;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Each chunk adds to received and moves state to 4, and flushPending lets the progress
		// display update before the next blocking read.
		for ( int n; ( n = in.read( buf, 0, buf.length ) ) >= 0; ) {
			body.write( buf, 0, n );
			received += n;
			state = 4;
			MainCanvas.flushPending();
		}
		stream = null;
		byte[] data = body.toByteArray();
		// Charset order: the Content-Type header, then a charset= in the first 1024 bytes read as
		// ISO-8859-1 (such as a meta tag), then UTF-8. A name the platform does not support throws
		// and the body is decoded as ISO-8859-1, which maps every byte to a character.
		String charset = charsetOf( contentType );
		if ( charset == null ) {
			charset = charsetOf( new String( data, 0, Math.min( data.length, 1024 ), "ISO-8859-1" ) );
		}
		String html;
		try {
			html = new String( data, charset == null ? "UTF-8" : charset );
		} catch ( Exception e ) {
			html = new String( data, "ISO-8859-1" );
		}
		parse( html );
		done = true;
	}

	/**
	 * Finds "charset=" in any case, skips one opening quote and takes characters up to a space,
	 * quote, ';', '>' or '/'. Example: text/html; charset="utf-8" gives utf-8, keeping the case of
	 * the input. A null input gives null.
	 */
	private static String charsetOf( String s ) {
		int i = s == null ? -1 : s.toLowerCase().indexOf( "charset=" );
		if ( i < 0 ) {
			return null;
		}
		i += 8;
		if ( i < s.length() && ( s.charAt( i ) == '"' || s.charAt( i ) == '\'' ) ) {
			i++;
		}
		int end = i;
		while ( end < s.length() && " \"';>/".indexOf( s.charAt( end ) ) < 0 ) {
			end++;
		}
		return s.substring( i, end );
	}

	/**
	 * Builds the pages that the program makes itself.
	 */
	public final void build( int id, String extra ) {
		title = id == 65 ? Window.appName : Window.text( id );
		StringBuffer html = new StringBuffer();
		// The page of the window beneath this one; the menu entries below depend on its focused
		// link.
		Page below = window.parent == null ? null : window.parent.page;
		switch ( id ) {
			case 65:
				entry( html, Window.pageUrl( 116 ), 116 );
				entry( html, Window.pageUrl( 109 ), 109 );
				// Each bookmark record holds its address in slot 0 and its title in slot 1.
				for ( int i = 0; i < Window.bookmarks.size(); i++ ) {
					Object[] bookmark = (Object[])Window.bookmarks.elementAt( i );
					link( html, (String)bookmark[0], (String)bookmark[1] );
				}
				// Speed dials are numbered from 1. The link is "speeddial:*" plus the digit plus
				// the address; Window.open removes the first 12 characters (11 for "speeddial:*"
				// and one for the digit), leaving the address. A dial with an empty address shows
				// just its digit.
				for ( int i = 0; i < Window.speedDials.size(); i++ ) {
					Object[] dial = (Object[])Window.speedDials.elementAt( i );
					String digit = String.valueOf( i + 1 );
					if ( ( (String)dial[0] ).length() > 0 ) {
						link( html, "speeddial:*" + digit + dial[0], digit + " " + dial[1] );
					} else {
						html.append( digit ).append( "<br>" );
					}
				}
				break;
			case 66:
				entry( html, Window.pageUrl( 116 ), 116 );
				entry( html, Window.pageUrl( 81 ), 81 );
				entry( html, Window.pageUrl( 65 ), 65 );
				entry( html, Window.pageUrl( 109 ), 109 );
				entry( html, Window.pageUrl( 127 ), 127 );
				entry( html, "menu:" + Window.pageUrl( 68 ), 68 );
				// The entry appears only when the window below has a link focused.
				if ( below != null && below.hasLink() ) {
					entry( html, "menu:" + Window.pageUrl( 128 ), 128 );
				}
				break;
			case 68:
				entry( html, Window.pageUrl( 142 ), 142 );
				entry( html, Window.pageUrl( 143 ), 143 );
				break;
			case 128:
				entry( html, Window.pageUrl( 113 ), 113 );
				// Offered only with the file API and when the focused link is an address rather
				// than a form field; the address goes after '?' so page 60 can read it back.
				if ( Window.fileApi && below != null && below.getLinkUrl() != null ) {
					entry( html, "overlay:" + Window.pageUrl( 60 ) + "?" + below.getLinkUrl(), 60 );
				}
				break;
			case 109:
				// With no '?' in the address, indexOf gives -1 and the whole address is searched.
				// A chosen "e=n" becomes the engine index and is saved with the settings.
				String chosen = Window.param( url.substring( url.indexOf( '?' ) + 1 ), "e" );
				if ( chosen != null ) {
					Window.searchIndex = Integer.parseInt( chosen );
					Window.saveSettings( false );
				}
				html.append( "<input name=q><br>" );
				for ( int i = 0; i < Window.searchEngines.size(); i++ ) {
					String name = (String)( (Object[])Window.searchEngines.elementAt( i ) )[1];
					// The current engine is shown in bold.
					html.append( i == Window.searchIndex ? "<b>" : "" );
					link( html, Window.pageUrl( 109 ) + "?e=" + i, name );
					html.append( i == Window.searchIndex ? "</b>" : "" );
				}
				break;
			case 70:
				// The extra text is inserted as raw HTML, tags included.
				html.append( extra );
				break;
			case 60:
				if ( extra != null ) {
					String name = Window.param( extra, "u" );
					html.append( name != null ? name : Window.text( 55 ) );
				} else {
					String target = url.substring( url.indexOf( '?' ) + 1 );
					html.append( "<input name=f value=\"" );
					Window.appendEscaped( html, target.substring( target.lastIndexOf( '/' ) + 1 ) );
					html.append( "\">" );
				}
				break;
		}
		parse( html.toString() );
		// Only windows without type bit 1 get these soft keys, chosen by their type, and focus on
		// their first link when they have any.
		if ( !window.hasType( 1 ) ) {
			leftCommand = window.hasType( 8 ) ? 5 : 9;
			rightCommand = window.hasType( 2 ) ? 10 : window.hasType( 8 ) ? 6 : 4;
			focus = links.isEmpty() ? -1 : 0;
		}
		done = true;
	}

	private static void entry( StringBuffer html, String target, int label ) {
		link( html, target, Window.text( label ) );
	}

	/**
	 * Both parts are escaped so that &, <, > and " inside addresses or labels come back unchanged
	 * once parse decodes the attribute and the text.
	 */
	private static void link( StringBuffer html, String target, String label ) {
		html.append( "<a href=\"" );
		Window.appendEscaped( html, target );
		html.append( "\">" );
		Window.appendEscaped( html, label );
		html.append( "</a><br>" );
	}

	public final void stop() {
		// Clearing loading tells the fetch thread not to install this page when its read ends.
		if ( window.loading == this ) {
			// Whatever the load still brings is dropped
			window.loading = null;
		}
		// The stream may already have ended; any exception from abort is ignored.
		if ( stream != null ) {
			try {
				stream.abort();
			} catch ( Exception e ) {
			}
		}
		// Ends find mode. match keeps its value, but paint checks it against the now empty
		// matches, so no highlight is drawn.
		if ( window.findActive ) {
			window.findActive = false;
			leftCommand = savedLeftCommand;
			rightCommand = savedRightCommand;
			matches = new Vector();
		}
	}

	public final void release() {
		stop();
		trimCache( 2 );
	}

	/**
	 * At level 2 or above the parsed runs are dropped, and layout then produces an empty page.
	 */
	public final void trimCache( int level ) {
		if ( level >= 2 ) {
			runs = null;
			boxes = new Vector();
		}
	}

	public final boolean canCancel() {
		return window.page != null;
	}

	/**
	 * The larger of the two, so a missing Content-Length (-1) or a short one never puts the total
	 * below the bytes read.
	 */
	public final int progressTotal() {
		return Math.max( total, received );
	}

	public final int progressValue() {
		return received;
	}

	public final int bytesReceived() {
		return received;
	}

	/**
	 * While the window loads anything, the frame changes every 500 ms and cycles through four
	 * icons.
	 */
	public final Image getIcon() {
		return window.loading == null || loadingIcons == null ? null :
				loadingIcons[(int)( System.currentTimeMillis() / 500 % 4 )];
	}

	// ---------------------------------------------------------------- HTML

	public final String resolve( String href ) {
		href = href.trim();
		int colon = href.indexOf( ':' );
		if ( colon > 0 && href.substring( 0, colon ).indexOf( '/' ) < 0 || url.indexOf( "://" ) < 0 ) {
			return href;
		}
		int hostEnd = url.indexOf( '/', url.indexOf( "://" ) + 3 );
		String host = hostEnd < 0 ? url : url.substring( 0, hostEnd );
		if ( href.startsWith( "//" ) ) {
			return url.substring( 0, url.indexOf( ':' ) + 1 ) + href;
		}
		if ( href.startsWith( "/" ) ) {
			return host + href;
		}
		String base = Window.baseUrl( url );
		return base.substring( 0, Math.max( base.lastIndexOf( '/' ), host.length() ) ) + "/" + href;
	}

	/**
	 * Looks in the lowercased tag for name (which must be lowercase) preceded by whitespace and
	 * followed directly by '='. A quoted value runs to the matching quote, or to the end if
	 * unclosed; an unquoted value runs to whitespace. Entities are decoded. Example: a
	 * href="x.html" with name href gives x.html.
	 */
	private static String attribute( String tag, String name ) {
		String lower = tag.toLowerCase();
		int i = 0;
		while ( ( i = lower.indexOf( name, i ) ) > 0 ) {
			int j = i + name.length();
			if ( lower.charAt( i - 1 ) <= ' ' && j < tag.length() && tag.charAt( j ) == '=' ) {
				j++;
				char quote = j < tag.length() ? tag.charAt( j ) : ' ';
				int end;
				if ( quote == '"' || quote == '\'' ) {
					end = tag.indexOf( quote, ++j );
				} else {
					end = j;
					while ( end < tag.length() && tag.charAt( end ) > ' ' ) {
						end++;
					}
				}
				return decode( tag.substring( j, end < 0 ? tag.length() : end ) );
			}
			i = j;
		}
		return null;
	}

	/**
	 * Matched by position: the k-th name decodes to the k-th character, and nbsp becomes a plain
	 * space.
	 */
	private static final String[] ENTITIES = { "amp", "lt", "gt", "quot", "apos", "nbsp" };
	private static final String ENTITY_CHARS = "&<>\"' ";

	/**
	 * The text with its character entities decoded.
	 */
	private static String decode( String s ) {
		// At '&', looks for ';' within 8 characters. "#x41" or "#65" become 'A', names from
		// ENTITIES become their character, and anything else keeps the '&' literally, with
		// scanning going on at the next character. Example: "&copy;" stays as it is.
		StringBuffer out = new StringBuffer();
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			int semi = c == '&' ? s.indexOf( ';', i ) : -1;
			if ( semi < 0 || semi - i > 8 ) {
				out.append( c );
				continue;
			}
			String name = s.substring( i + 1, semi );
			int code = -1;
			try {
				if ( name.startsWith( "#x" ) || name.startsWith( "#X" ) ) {
					code = Integer.parseInt( name.substring( 2 ), 16 );
				} else if ( name.startsWith( "#" ) ) {
					code = Integer.parseInt( name.substring( 1 ) );
				}
			} catch ( NumberFormatException e ) {
			}
			for ( int k = 0; k < ENTITIES.length; k++ ) {
				if ( ENTITIES[k].equals( name ) ) {
					code = ENTITY_CHARS.charAt( k );
				}
			}
			if ( code < 0 ) {
				out.append( c );
				continue;
			}
			out.append( (char)code );
			i = semi;
		}
		return out.toString();
	}

	private void addRun( Object text, int font, int link ) {
		runs.addElement( new Object[] { text, new Integer( font ), new Integer( link ) } );
	}

	/**
	 * Adds at most one break in a row and none at the very start; br adds its break
	 * unconditionally.
	 */
	private void addBreak() {
		if ( !runs.isEmpty() && !"\n".equals( ( (Object[])runs.lastElement() )[0] ) ) {
			addRun( "\n", 0, -1 );
		}
	}

	final void parse( String html ) {
		// Both lists are rebuilt, so link indexes and focus from an earlier parse no longer match.
		runs = new Vector();
		links = new Vector();
		StringBuffer text = new StringBuffer();
		StringBuffer titleText = null;
		int font = 0;
		int link = -1;
		Object[] form = null;
		String lower = null;
		int i = 0;
		while ( i < html.length() ) {
			int open = html.indexOf( '<', i );
			if ( open < 0 ) {
				open = html.length();
			}
			String chunk = html.substring( i, open );
			// Text inside a title element goes to titleText and not into the page.
			StringBuffer target = titleText != null ? titleText : text;
			for ( int k = 0; k < chunk.length(); k++ ) {
				char c = chunk.charAt( k );
				// Whitespace collapses: a run of blanks becomes one space, and blanks at the start
				// of the buffer are dropped.
				if ( c > ' ' || target.length() > 0 && target.charAt( target.length() - 1 ) != ' ' ) {
					target.append( c <= ' ' ? ' ' : c );
				}
			}
			if ( open >= html.length() ) {
				i = open;
				break;
			}
			// A comment ends at "-->", with close on its '>'. When no end is found, the rest of
			// the document becomes the tag.
			int close = html.startsWith( "<!--", open ) ? html.indexOf( "-->", open ) + 2 : html.indexOf( '>', open );
			if ( close < open ) {
				close = html.length() - 1;
			}
			String tag = html.substring( open + 1, close );
			i = close + 1;
			int nameEnd = 0;
			while ( nameEnd < tag.length() && tag.charAt( nameEnd ) > ' ' && tag.charAt( nameEnd ) != '>' ) {
				nameEnd++;
			}
			// The name stops at whitespace, so "br/" is lowercased and its trailing slash removed,
			// giving "br".
			String name = tag.substring( 0, nameEnd ).toLowerCase();
			if ( name.endsWith( "/" ) ) {
				name = name.substring( 0, name.length() - 1 );
			}
			// Pending text is stored with the font and link in force before this tag changes them.
			if ( text.length() > 0 && titleText == null ) {
				addRun( decode( text.toString() ), font, link );
				text.setLength( 0 );
			}
			// The contents of script, style and textarea are skipped up to their closing tag; the
			// lowercase copy of the document is made once, on first need. A textarea inside a form
			// becomes a field of type 3 holding its decoded text.
			if ( name.equals( "script" ) || name.equals( "style" ) || name.equals( "textarea" ) ) {
				if ( lower == null ) {
					lower = html.toLowerCase();
				}
				int end = lower.indexOf( "</" + name, i );
				end = end < 0 ? html.length() : end;
				if ( name.equals( "textarea" ) && form != null ) {
					field( form, attribute( tag, "name" ), decode( html.substring( i, end ) ), 3, font );
				}
				i = end;
			} else if ( name.equals( "title" ) ) {
				titleText = new StringBuffer();
			} else if ( name.equals( "/title" ) && titleText != null ) {
				title = decode( titleText.toString().trim() );
				titleText = null;
			} else if ( name.equals( "a" ) ) {
				// Only an anchor with href opens a link; text up to the closing anchor carries its
				// index in links.
				String href = attribute( tag, "href" );
				if ( href != null ) {
					link = links.size();
					links.addElement( resolve( href ) );
				}
			} else if ( name.equals( "/a" ) ) {
				link = -1;
			} else if ( name.equals( "b" ) || name.equals( "strong" ) || name.length() == 2 && name.charAt( 0 ) == 'h' && Character.isDigit( name.charAt( 1 ) ) ) {
				font = 1;
				if ( name.charAt( 0 ) == 'h' ) {
					addBreak();
				}
			} else if ( name.equals( "/b" ) || name.equals( "/strong" ) || name.length() == 3 && name.charAt( 1 ) == 'h' && Character.isDigit( name.charAt( 2 ) ) ) {
				font = 0;
				if ( name.charAt( 1 ) == 'h' ) {
					addBreak();
				}
			} else if ( name.equals( "br" ) ) {
				addRun( "\n", 0, -1 );
			} else if ( " p /p div /div li tr /table /ul /ol ".indexOf( " " + name + " " ) >= 0 ) {
				addBreak();
			} else if ( name.equals( "form" ) ) {
				String action = attribute( tag, "action" );
				// The form record is { resolved action (the page address when there is none),
				// method, Vector of fields }.
				form = new Object[] { resolve( action == null ? url : action ), attribute( tag, "method" ), new Vector() };
				addBreak();
			} else if ( name.equals( "/form" ) ) {
				form = null;
				addBreak();
			} else if ( name.equals( "input" ) ) {
				String kind = attribute( tag, "type" );
				kind = kind == null ? "text" : kind.toLowerCase();
				// hidden is 2, submit 1, and text, search or password 0; other types are skipped.
				// A submit without a value is labelled with text 11.
				int fieldType = kind.equals( "hidden" ) ? 2 : kind.equals( "submit" ) ? 1 :
						kind.equals( "text" ) || kind.equals( "search" ) || kind.equals( "password" ) ? 0 : -1;
				String value = attribute( tag, "value" );
				if ( fieldType >= 0 ) {
					field( form, attribute( tag, "name" ), value == null ? fieldType == 1 ? Window.text( 11 ) : "" : value, fieldType, font );
				}
			}
		}
		if ( text.length() > 0 ) {
			addRun( decode( text.toString() ), font, link );
		}
		layoutWidth = 0;
	}

	/**
	 * A field is { name, value, Integer type, form }. Hidden fields join only their form; all
	 * others also get a run and a link index, so they can be drawn, focused and activated. A field
	 * outside any form has a null form, and submit then does nothing.
	 */
	private void field( Object[] form, String name, String value, int type, int font ) {
		Object[] field = new Object[] { name, value, new Integer( type ), form };
		if ( form != null ) {
			( (Vector)form[2] ).addElement( field );
		}
		if ( type != 2 ) {
			addRun( field, font, links.size() );
			links.addElement( field );
		}
	}

	// ---------------------------------------------------------------- forms

	public final void editField( Object[] field ) {
		// A submit button sends its form straight away; other fields open a text box holding their
		// value, with inputType 97 for a textarea.
		if ( ( (Integer)field[2] ).intValue() == 1 ) {
			submit( field );
			return;
		}
		pendingField = field;
		inputType = ( (Integer)field[2] ).intValue() == 3 ? 97 : 0;
		MainCanvas.openTextBox( null, (String)field[1], TextField.ANY, false );
	}

	/**
	 * Puts the text typed into the field being edited; false when no field waits for it (the
	 * text came from the address box).
	 */
	public final boolean submitInput( String text, boolean send ) {
		Object[] field = pendingField;
		// Input typed into the canvas input box belongs to the address bar, not to a field.
		if ( field == null || Browser.display.getCurrent() == Browser.canvas.inputBox ) {
			return false;
		}
		pendingField = null;
		field[1] = text;
		// The field is drawn as its value, so its width changes and the page must be laid out
		// again.
		layoutWidth = 0;
		window.layout();
		if ( send ) {
			submit( field );
		}
		return true;
	}

	/**
	 * Only named fields are sent, and of the submit buttons only the one pressed. Names and values
	 * are URL-encoded with '+' for spaces: q="a b" and go="Search" give q=a+b&go=Search. POST
	 * sends that as the body to the action; otherwise it replaces any query or fragment of the
	 * action.
	 */
	private void submit( Object[] button ) {
		Object[] form = (Object[])button[3];
		if ( form == null ) {
			return;
		}
		StringBuffer query = new StringBuffer();
		Vector fields = (Vector)form[2];
		for ( int i = 0; i < fields.size(); i++ ) {
			Object[] field = (Object[])fields.elementAt( i );
			if ( field[0] != null && ( ( (Integer)field[2] ).intValue() != 1 || field == button ) ) {
				query.append( query.length() > 0 ? "&" : "" ).append( Window.urlEncode( (String)field[0], true ) )
						.append( '=' ).append( Window.urlEncode( (String)field[1], true ) );
			}
		}
		String action = (String)form[0];
		if ( "post".equalsIgnoreCase( (String)form[1] ) ) {
			window.load( action, null, query.toString() );
		} else {
			window.load( Window.baseUrl( action ) + "?" + query, null, null );
		}
	}

	// ---------------------------------------------------------------- layout and paint

	public final void relayout() {
		layoutWidth = 0;
	}

	/**
	 * Words are wrapped greedily between 2-pixel margins; each line is as tall as the taller of
	 * the two fonts plus one.
	 */
	public final void layout( int width ) {
		Vector laid = new Vector();
		if ( runs == null ) {
			boxes = laid;
			layoutWidth = width;
			return;
		}
		int lineHeight = Math.max( Window.fontHeight( 0 ), Window.fontHeight( 1 ) ) + 1;
		int x = 2;
		int y = 1;
		for ( int i = 0; i < runs.size(); i++ ) {
			Object[] run = (Object[])runs.elementAt( i );
			int font = ( (Integer)run[1] ).intValue();
			int link = ( (Integer)run[2] ).intValue();
			if ( "\n".equals( run[0] ) ) {
				x = 2;
				y += lineHeight;
				continue;
			}
			// A form field is drawn as its value in brackets and is never split across lines.
			String text = run[0] instanceof String ? (String)run[0] : "[" + ( (Object[])run[0] )[1] + "]";
			int start = 0;
			while ( start < text.length() ) {
				int end = text.indexOf( ' ', start );
				end = end < 0 || run[0] instanceof Object[] ? text.length() : end;
				String word = text.substring( start, end );
				int w = Window.textWidth( font, word );
				// Wraps when the word would pass width - 2 and the line already holds something:
				// at width 100, x 80 and w 30, 110 > 98 starts a new line. A word wider than the
				// window stays alone on its line and overflows.
				if ( x + w > width - 2 && x > 2 ) {
					x = 2;
					y += lineHeight;
				}
				// Double spaces produce empty words; they are not stored but still move x on by a
				// space.
				if ( word.length() > 0 ) {
					laid.addElement( new Object[] { word, new int[] { x, y, w, font, link } } );
				}
				x += w + Window.textWidth( font, " " );
				start = end + 1;
			}
		}
		// Published whole, as painting may read them meanwhile
		boxes = laid;
		// A last line that holds words is counted in the height.
		height = y + ( x > 2 ? lineHeight : 0 ) + 1;
		layoutWidth = width;
	}

	/**
	 * Boxes wholly outside the clip band are skipped. The current find match gets a background,
	 * and links are drawn in palette 6 with an underline.
	 */
	public final void paint( Graphics g, int x, int y, int clipTop, int clipHeight ) {
		int[] found = null;
		if ( match > 0 && match <= matches.size() ) {
			found = (int[])( (Object[])boxes.elementAt( ( (Integer)matches.elementAt( match - 1 ) ).intValue() ) )[1];
		}
		for ( int i = 0; i < boxes.size(); i++ ) {
			Object[] box = (Object[])boxes.elementAt( i );
			int[] b = (int[])box[1];
			int top = y + b[1];
			int h = Window.fontHeight( b[3] );
			if ( top + h < clipTop || top > clipTop + clipHeight ) {
				continue;
			}
			if ( b == found ) {
				Window.fillRect( g, x + b[0], top, b[2], h, Window.palette[10] );
			}
			g.setColor( Window.palette[b[4] >= 0 ? 6 : 5] );
			Window.drawText( g, b[3], (String)box[0], x + b[0], top, Graphics.TOP | Graphics.LEFT );
			if ( b[4] >= 0 ) {
				g.drawLine( x + b[0], top + h - 1, x + b[0] + b[2] - 1, top + h - 1 );
			}
		}
	}

	/**
	 * Gives the y of the link's first box, or -1 when the link has no box (for example an anchor
	 * with no text).
	 */
	public final int linkTop( int link ) {
		for ( int i = 0; i < boxes.size(); i++ ) {
			int[] b = (int[])( (Object[])boxes.elementAt( i ) )[1];
			if ( b[4] == link ) {
				return b[1];
			}
		}
		return -1;
	}

	/**
	 * Coordinates are in page space; a box counts with 2 pixels of slack on each side and one
	 * extra row below.
	 */
	public final int linkAt( int px, int py ) {
		for ( int i = 0; i < boxes.size(); i++ ) {
			int[] b = (int[])( (Object[])boxes.elementAt( i ) )[1];
			if ( b[4] >= 0 && px >= b[0] - 2 && px < b[0] + b[2] + 2 && py >= b[1] && py < b[1] + Window.fontHeight( b[3] ) + 1 ) {
				return b[4];
			}
		}
		return -1;
	}

	public final boolean hasLink() {
		return focus >= 0 && focus < links.size();
	}

	/**
	 * Null when nothing is focused or the focus is a form field.
	 */
	public final String getLinkUrl() {
		Object target = hasLink() ? links.elementAt( focus ) : null;
		return target instanceof String ? (String)target : null;
	}

	// ---------------------------------------------------------------- find

	/**
	 * Finds the words in the page's text; gives the number of matches.
	 */
	public final int find( String text ) {
		// Case-insensitive substring match against each word box, so outside field boxes a needle
		// containing a space finds nothing. An empty or blank needle gives 0.
		window.requestType = 0;
		matches = new Vector();
		match = 0;
		String needle = text.trim().toLowerCase();
		for ( int i = 0; i < boxes.size() && needle.length() > 0; i++ ) {
			if ( ( (String)( (Object[])boxes.elementAt( i ) )[0] ).toLowerCase().indexOf( needle ) >= 0 ) {
				matches.addElement( new Integer( i ) );
			}
		}
		return matches.size();
	}

	public final void highlightMatch( int n ) {
		if ( matches.isEmpty() ) {
			return;
		}
		// Wraps around: with 3 matches, n 4 gives match 1.
		match = ( n - 1 ) % matches.size() + 1;
		int[] b = (int[])( (Object[])boxes.elementAt( ( (Integer)matches.elementAt( match - 1 ) ).intValue() ) )[1];
		// Puts the match a third of the way down, then clamps the scroll to the page.
		window.scrollY = b[1] - window.height / 3;
		window.scrollBy( 0 );
	}
}
