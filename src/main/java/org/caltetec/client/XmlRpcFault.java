package org.caltetec.client;

public class XmlRpcFault extends XmlRpcException {

	private int faultCode;
	
	public XmlRpcFault(String message, int faultCode) {
		super(message);
		this.faultCode = faultCode;
	}
	
	/**
	 * Appends the code to the message, e.g. "Bad input [4]".
	 */
	@Override
	public String getMessage() {
		return super.getMessage() + " [" + this.faultCode + "]"; 
	}
}
