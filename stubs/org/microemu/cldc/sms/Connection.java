/*
 * Stand-in for the phone's SMS network (a device that can't be had here). MicroEmulator opens
 * "sms://" addresses through this class; it comes before MicroEmulator's own on the class path.
 * A sent text message goes to the outbox below and is printed with the number it went to.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	/** Every message sent, as "number: text". */
	public static final Vector outbox = new Vector();

	private String address;

	public javax.microedition.io.Connection open( String name ) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage( String type ) {
		return newMessage( type, address );
	}

	public Message newMessage( String type, final String to ) {
		if ( !TEXT_MESSAGE.equals( type ) ) {
			throw new IllegalArgumentException( type );
		}
		return new TextMessage() {
			private String text;
			private String target = to;

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText( String payload ) {
				text = payload;
			}

			public String getAddress() {
				return target;
			}

			public void setAddress( String a ) {
				target = a;
			}

			public Date getTimestamp() {
				return null;
			}
		};
	}

	public void send( Message message ) throws IOException {
		String number = message.getAddress() == null ? "" : message.getAddress().substring( "sms://".length() );
		if ( number.length() == 0 || number.equals( "+" ) ) {
			throw new IOException( "no number" );
		}
		String entry = number + ": " + ( (TextMessage)message ).getPayloadText();
		outbox.addElement( entry );
		System.out.println( "SMS to " + entry );
	}

	/**
	 * Always 1 here; WMA counts the segments a message needs, giving 0 if it cannot be sent.
	 */
	public int numberOfSegments( Message message ) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException( "receiving is not part of the stand-in" );
	}

	public void setMessageListener( MessageListener listener ) {
	}

	public void close() {
	}
}
