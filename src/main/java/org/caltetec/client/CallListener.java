package org.caltetec.client;

/**
 * XmlRpcFault is itself an XmlRpcException, so onFault covers a narrower case than onError.
 */
public interface CallListener {
	void onResult(long tag, Object result);
	void onFault(long tag, XmlRpcFault fault);
	void onError(long tag, XmlRpcException ex);
}
