/*
 * Serves the requests of one connection in a loop: each pass has Request parse the next request
 * and Response answer it, and the connection stays open only when an answer was written. The
 * constructors bind that pair either to a socket or to a pair of raw streams. For streams, a timer
 * listener is registered around each pass, and its callback closes the streams so a blocked read
 * ends. closeSocket stops the loop by clearing running, closes output before the transport,
 * releases request and response, and detaches this object.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.AccessControlContext;

/**
 * Handles the requests of a single connection, given either as a socket or
 * as a pair of streams.
 */
final class ThreadProcess implements Runnable, TimerListener {
	private Socket socket;
	private Server server;
	private boolean running;
	private Request request;
	private Response response;
	private String conn;
	private InputStream is;
	private OutputStream os;
	// defaults taken from HttpConstants
	protected static int requestTimeout = HttpConstants.requestTimeout;
	protected static int responseTimeout = HttpConstants.responseTimeout;
	protected static boolean persistentConnection = HttpConstants.persistentConnection;

	/**
	 * Handed to the response for exactly one answer, then cleared in run, so it must be set again
	 * before each request that needs it.
	 */
	AccessControlContext acc;

	public ThreadProcess(final Socket s, final Server server) throws
			IOException {
		this.socket = s;
		this.server = server;
		running = true;
		if (HttpActivator.LOG_DEBUG) {
			// conn is only built when debug logging is on; otherwise it stays null and the log
			// messages format null.
			conn = new StringBuffer().append(s.getInetAddress()).append(":")
					.append(s.getPort()).toString();
			if (HttpActivator.toTimeWatch) {
				HttpActivator.log.debug(new StringBuffer().append("ACCEPT ")
							.append(conn).append(":")
							.append(Time.getTick()).toString(), null);
			}
		}
		// The timeout is given in seconds and converted to milliseconds, e.g. 30 becomes 30000; a
		// read that blocks longer throws InterruptedIOException, which run treats as expiry and
		// closes.
		s.setSoTimeout(server.requestTimeout * 1000);
		request = Request.getInstance(server, socket, conn);
		request.isSecure = server.isSecure;
		response = Response.getInstance(s, request, server.persistentConnection, server.responseTimeout);
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log.debug(NLS.fmt("[HTTP] New connection {0}", conn),
															null);
		}
	}

	public ThreadProcess(Socket s, boolean isSecure, ServerManager sm) throws
			IOException {
		this.socket = s;
		running = true;
		if (HttpActivator.LOG_DEBUG) {
			conn = new StringBuffer().append(s.getInetAddress()).append(":")
					.append(s.getPort()).toString();
			if (HttpActivator.toTimeWatch) {
				HttpActivator.log.debug(new StringBuffer().append("ACCEPT ")
						.append(conn).append(":")
						.append(Time.getTick()).toString(), null);
			}
		}
		s.setSoTimeout(requestTimeout * 1000);
		// No Server is passed here, so the request gets the ServerManager instead.
		request = Request.getInstance(null, socket, conn);
		request.setServerManager(sm);
		response = Response.getInstance(s, request, persistentConnection, responseTimeout);
		request.isSecure = isSecure;
		if (HttpActivator.LOG_DEBUG) {
			HttpActivator.log.debug(NLS.fmt("[HTTP] New connection {0}", conn),
															null);
		}
	}

	public ThreadProcess(InputStream is, OutputStream os,
      boolean isSecure, ServerManager sm) {
		this.is = is;
		this.os = os;
		running = true;
		// Leaves socket and conn null, so closeSocket closes through the streams and no socket
		// timeout applies.
		request = Request.getInstance(is, sm);
		request.isSecure = isSecure;
		response = Response.getInstance(os, request, persistentConnection, responseTimeout);
	}

/* (non-Javadoc)
 * @see java.lang.Runnable#run()
 */
	public final void run() {
		boolean close = true;
		boolean makeAnswer = false;
		while (running) {
			if (is != null) {
				// The delay is requestTimeout * 2000, twice the value a socket would get from
				// setSoTimeout; when it fires, timer closes the streams.
				ServerManager.timer.addNotifyListener(this,
					Thread.currentThread().getPriority(), 0,
					requestTimeout * 2000, 1);
			}
			try { // handling requests
				// Reset on every pass, so the connection is closed unless this pass writes an
				// answer.
				close = true;
				makeAnswer = false;
				request.handleRequest();
				makeAnswer = true;
				// A null command after parsing means no usable request was read, so close stays
				// true and the connection ends.
				if (request.command != null) {// no error occurred..
					response.acc = acc;
					try {
						response.makeAnswer(-1, null);
					} finally {
						// Cleared in finally so the context is dropped even when makeAnswer
						// throws.
						acc = response.acc = null;
					}
					close = false;
				}
			} catch (HttpException httpExc) {
				try { // http exception occurred
					if (HttpActivator.LOG_DEBUG) {
						HttpActivator.log.debug(NLS.fmt("[HTTP] HttpException " +
								"while parsing a request at connection {0}",
								conn), httpExc);
					}
					response.makeAnswer(httpExc.getType(),
							httpExc.getMessage());
					// An error answer was sent, so the connection is kept for the next request.
					close = false;
				} catch (IOException ioe) { // nothing to do here
					if (HttpActivator.LOG_DEBUG) {
						HttpActivator.log.debug(NLS.fmt("[HTTP] Error while " +
								"making answer at connection {0}", conn),
																	ioe);
					}
				}
			} catch (InterruptedIOException ie){ //Timeout has expired
				if (HttpActivator.LOG_DEBUG) {
					HttpActivator.log.debug(NLS.fmt("[HTTP] Timeout for" +
							" connection {0} has expired. Closing socket",
							conn), null);
				}
				// The finally block still calls closeSocket because close is true; the second call
				// returns at once because response is already null.
				closeSocket();
			} catch (UnsupportedEncodingException uee) {
				// close stays true here, so the connection is closed in finally.
				HttpActivator.log.error("[HTTP] VM Does not support the " +
						"encoding defined by mbs.http.encoding!", uee);
			} catch (IOException ioe) {
				if (HttpActivator.LOG_DEBUG && makeAnswer) {
					HttpActivator.log.debug(NLS.fmt("[HTTP] Error while " +
							"making answer at connection {0}", conn), ioe);
				}
			} catch (Throwable th) {
				HttpActivator.log.error(NLS.fmt("[HTTP] Error while handling " +
						"request or making answer to connection {0}", conn),
						th);
			} finally { //cancel timer
				if (is != null) {
					// Matches the registration at the top of the pass, so each pass has at most
					// one pending timer.
					ServerManager.timer.removeListener(this, 1);
				}
				if (close) {
					closeSocket();
				}
				if (HttpActivator.toTimeWatch && request != null) {
					long end = Time.getTick();
					if (HttpActivator.LOG_DEBUG) {
						HttpActivator.log.debug(new StringBuffer().append("RR ")
							.append(conn).append(":").append(request.requestURI)
							.append("?").append(request.query)
							.append(":")
							.append(request.start)
							.append(":").append(end)
							.append(":").append(end - request.start).toString(),
																			null);
					}
				}
			}
		}
	}
	/*
	 * Closes the socket
	 */
	protected final synchronized void closeSocket() {
		// A null response marks an already closed connection, making repeated calls harmless.
		if (response == null) {
			return;
		}
		try {
			running = false;
			if (response.output != null) {
				response.output.closeIt();
			} else if ( os != null) {
				os.close();
			}
			if (socket != null) {
				socket.setSoTimeout(10);
				socket.close();
			} else if (is != null) {
				request.instr.close();
			}
		} catch (IOException e) {
			if (HttpActivator.LOG_DEBUG) {
				HttpActivator.log.debug(NLS.fmt("[HTTP] Error while closing " +
						"socket of connection {0}", conn), e);
			}
		} finally {
			if (HttpActivator.toTimeWatch && HttpActivator.LOG_DEBUG) {
				HttpActivator.log.debug(new StringBuffer().append("CLOSE ")
						.append(conn).append(":").append(Time.getTick()).toString(), null);
			}
			// Runs even when closing failed; the nulls below make any later call return early.
			response.release();
			request.release();
			response = null;
			request = null;
			if (server != null) { 
				server.processes.removeElement(this);
			} else if (is != null) {
				is = null;
				os = null;
			}
		}
	}

//TimerListener
	public final synchronized void timer(int event) {
		try {
			if (this.is != null) {
				// Closing the input makes a read blocked in handleRequest fail, which ends the
				// pass; any error from closing is ignored.
				this.is.close();
			}
		} catch (Throwable e) {}
		try {
			if (this.os != null) {
				this.os.close();
			}
		} catch (Throwable e) {}
	}
}
