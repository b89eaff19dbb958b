package com.zalnoren.mbs.services.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service that a bundle registers to write the error pages of the HTTP service in place of the
 * built-in ones. When it throws, the built-in page is sent instead.
 */
public interface HttpErrorHandler {

	/**
	 * Writes the answer for an error.
	 * @param req the request that failed.
	 * @param res the response to write the error page to. The status is already set.
	 * @param errorCode the HTTP status code, such as 404.
	 * @param message a description of the error.
	 */
	public void handleError(HttpServletRequest req, HttpServletResponse res, int errorCode,
			String message) throws ServletException, IOException;
}
