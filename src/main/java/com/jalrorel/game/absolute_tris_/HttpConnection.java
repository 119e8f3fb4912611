/*
 * Adds HTTP operations to Connection: choosing the request method, setting request headers and
 * reading the response status code.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.IOException;
import java.net.ProtocolException;

public interface HttpConnection extends Connection
{
	public void setRequestMethod(String method)
	throws ProtocolException;

	public void setRequestProperty(String key, String value);

	public int getResponseCode() throws IOException;
}
