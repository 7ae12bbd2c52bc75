/*
 * Checks Page.parse and Window's address helpers without the emulator or any network: each test
 * builds a Page on a fresh type-1 Window, feeds it HTML and reads its title, runs and links
 * directly. The expected strings pin down whitespace folding, entity decoding, which parts produce
 * no text, where line breaks fall and how links resolve against the page address.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The HTML rules pages rest on: runs, breaks, entities, skipped parts and addresses. */
public class PageTest {

	/**
	 * Each run is an Object[] whose first element is its text, or a non-String for a field; "|"
	 * closes every run, so empty runs and "\n" breaks stay visible.
	 */
	private static String runs( Page page ) {
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < page.runs.size(); i++ ) {
			Object text = ( (Object[])page.runs.elementAt( i ) )[0];
			sb.append( text instanceof String ? text : "[field]" ).append( '|' );
		}
		return sb.toString();
	}

	@Test
	public void htmlBecomesRunsWithBreaksAndEntities() {
		Page page = new Page( new Window( 1, null ), "http://h.example/a/b.html" );
		page.parse( "<html><head><title> T &#233;&#xE9; </title><script>x<y</script><style>p{}</style></head>"
				+ "<!-- <p>hidden</p> --><p>one  <i>two</i>\n three &amp;&bogus; 4&lt;5</p><div></div><p>"
				+ "<b>bold</b><br><br>end" );
		assertEquals( "T \u00e9\u00e9", page.title );
		// Script, style and the comment give no runs; doubled spaces and the newline fold to one
		// space; "&bogus;" stays as written; the empty div adds no break of its own, while each br
		// gives one.
		assertEquals( "one |two|three &&bogus; 4<5|\n|bold|\n|\n|end|", runs( page ) );
	}

	@Test
	public void linksAndFieldsResolveAgainstThePage() {
		Page page = new Page( new Window( 1, null ), "http://h.example/a/b.html?q=1" );
		page.parse( "<a href='c.html'>1</a><a href=\"/d\">2</a><a href=//o.example/e>3</a>"
				+ "<a href=\"sms:123\">4</a><a href=\"x?a=1&amp;b=2\">5</a><a name=n>6</a>"
				+ "<form action=\"/s\"><input type=hidden name=h value=1><input name=q><textarea name=t>a&lt;b</textarea>"
				+ "<input type=checkbox name=c><input type=submit></form>" );
		// Relative, root, scheme-relative and sms addresses resolve as a browser would, and
		// "&amp;" inside an href is decoded.
		assertEquals( "http://h.example/a/c.html", page.links.elementAt( 0 ) );
		assertEquals( "http://h.example/d", page.links.elementAt( 1 ) );
		assertEquals( "http://o.example/e", page.links.elementAt( 2 ) );
		assertEquals( "sms:123", page.links.elementAt( 3 ) );
		assertEquals( "http://h.example/a/x?a=1&b=2", page.links.elementAt( 4 ) );
		// Eight entries: five hrefs plus fields; the anchor with only a name adds none.
		assertEquals( 8, page.links.size() );
		// Entry 6 is the textarea: its decoded value sits at index 1 and its form at index 3,
		// whose first element is the action resolved against the page.
		Object[] area = (Object[])page.links.elementAt( 6 );
		assertEquals( "a<b", area[1] );
		assertEquals( "http://h.example/s", ( (Object[])area[3] )[0] );
	}

	@Test
	public void internalAddressesAndParameters() {
		// The id is read from the number after the scheme, ignoring a following "?..."; a
		// non-digit, an empty number or a scheme not at the start all give -1.
		assertEquals( 60, Window.pageId( Window.pageUrl( 60 ) + "?http://x.example/" ) );
		assertEquals( -1, Window.pageId( "about:6x" ) );
		assertEquals( -1, Window.pageId( "about:" ) );
		assertEquals( -1, Window.pageId( "http://h.example/about:1" ) );
		assertEquals( "http://h.example/p", Window.baseUrl( "http://h.example/p?x#y" ) );
		// Surrounding spaces, the scheme and the trailing slash go, and the case is lowered, here
		// of the host.
		assertEquals( "h.example/p", Window.normalizeUrl( " HTTP://H.example/p/ " ) );
		assertEquals( "f.txt", Window.param( "s=1&u=f.txt", "u" ) );
		assertNull( Window.param( "s=1", "u" ) );
	}
}
