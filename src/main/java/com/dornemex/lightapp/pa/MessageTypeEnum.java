package com.dornemex.lightapp.pa;

/**
 * How the platform shows a message: a link that opens a page, or plain text.
 */
public enum MessageTypeEnum
{
	/**
	 * Sent as the JSON "type". A to-do goes out as LINK.
	 */
	LINK, TEXT
}
