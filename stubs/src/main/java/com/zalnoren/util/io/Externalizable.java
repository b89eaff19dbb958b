/*
 * Stand-in for the maker's utility library: com.zalnoren.util.io.Externalizable.
 */
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that writes its state to a stream and reads it back itself.
 */
public interface Externalizable {

	public void writeObject(OutputStream oStream) throws Exception;

	public void readObject(InputStream iStream) throws Exception;
}
