package com.zalnoren.mbs.services.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * HttpHelper. With use of this interface applications may make directly some
 * http requests.
 */
public interface HttpHelper {

	// Gets the response to a request
	public byte[] getHttpOutput(byte[] request) throws IOException;
	
	// Gets information about the aliases registered in mbs http service
	public AliasProperties[] getAliases();
	
	// Makes a response for the given input stream and send
	// the response to the output stream
	public void process(InputStream is, OutputStream os, boolean secure);
	
	// Makes a response for the given input stream and send
	// the response to the output stream
	public void process(InputStream is, OutputStream os, boolean secure, boolean closeIt);
	
	/** Processes a request from the input stream defined by the given socket
	 *  and sends the result to the socket's output stream.
	 *  @param socket instance of             <code>Socket</code>.
	 *  @param secure boolean
	 * 					 true if this socket is already secure.
	 * 
	*/
	public void process(Socket socket, boolean secure) throws IOException;
	/*This functionality is used internally for
	 * processing update jar requests, not for general purposes.
	 */
	public void setUpdateMode(boolean isUpdate);
}
