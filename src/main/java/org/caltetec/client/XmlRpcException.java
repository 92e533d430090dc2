package org.caltetec.client;

/**
 * A failed call: transport, serialization or malformed response. XmlRpcFault is the server's own
 * fault.
 */
public class XmlRpcException extends Exception {

	public XmlRpcException(String message) {
		super(message);
	}
	public XmlRpcException(String message, Throwable cause) {
		super(message, cause);
	}
}
