// Stand-in for a handset's SMS service: the "sms" protocol that MicroEmulator's Connector finds
// by the name org.microemu.cldc.<protocol>.Connection (it takes the place of the one in
// microemu-jsr-120, which sends nothing). It records each text message it is given (printing the
// number and the text) instead of sending it, and receives none.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	/** Every message sent, as "address text". */
	public static Vector sent = new Vector();
	
	private String address;
	
	public javax.microedition.io.Connection open(String name) throws IOException
	{
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}
	
	public Message newMessage(String type)
	{
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException(type);
		return new Text();
	}
	
	public Message newMessage(String type, String address)
	{
		Message msg = newMessage(type);
		msg.setAddress(address);
		return msg;
	}
	
	public int numberOfSegments(Message msg)
	{
		String text = ((Text) msg).text;
		return text == null ? 1 : Math.max(1, (text.length() + 159) / 160);
	}
	
	public Message receive() throws IOException
	{
		throw new IOException("no messages are received here");
	}
	
	public void setMessageListener(MessageListener listener)
	{
	}
	
	public void send(Message msg) throws IOException
	{
		String text = ((Text) msg).text;
		if (text == null || address.length() <= "sms://:5000".length())
			throw new IOException("no number or text");
		System.out.println("SMS to " + address + ": " + text);
		sent.addElement(address + " " + text);
	}
	
	static class Text implements TextMessage
	{
		String text, address;
		
		public void setPayloadText(String data)
		{
			text = data;
		}
		
		public String getPayloadText()
		{
			return text;
		}
		
		public String getAddress()
		{
			return address;
		}
		
		public void setAddress(String addr)
		{
			address = addr;
		}
		
		public Date getTimestamp()
		{
			return null;
		}
	}
	
	public void close()
	{
	}
}
