package org.caltetec.client;

/**
 * An unchecked wrapper. The constructor taking an Exception keeps it as the cause.
 */
public class XmlRpcRuntimeException extends RuntimeException {

	public XmlRpcRuntimeException(Exception ex) {
		super(ex);
	}
	public XmlRpcRuntimeException(String message) {
		super(message);
	}
}
