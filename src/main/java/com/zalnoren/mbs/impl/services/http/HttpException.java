package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;

/**
 * A request that cannot be served. The type is the HTTP status code sent back, such as 400.
 */
class HttpException extends IOException {
	private int type;

	HttpException(String msg, int type) {
		super(msg);
		this.type = type;
	}

	int getType() {
		return type;
	}
}
