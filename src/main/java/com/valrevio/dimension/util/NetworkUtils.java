package com.valrevio.dimension.util;

import android.util.Log;

import com.valrevio.dimension.log.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

/**
 * This class is a utility class for getting the MAC address for connected wifi networks, as well
 * as to convert IP values from different format. it also has the capability to resolve domain
 * names to actual machine names
 *
 */
public class NetworkUtils {

	/**
	 * Get the system MAC address
	 * @return Mac Address string
	 */
	public static String getMacAddress(){				
		try {
			NetworkInterface nic = findWlanInterface();
			if(nic!=null) {
				byte[] hardwareAddress = nic.getHardwareAddress();
				if(hardwareAddress!=null) {
					return formatMacAddress(hardwareAddress);
				}
			}
		} catch (Exception e) { }				
		return "02:00:00:00:00:00";
	}
	
	/**
	 * Searches for a network interface whose name contains 'wlan'.
	 * 
	 */	
	private static NetworkInterface findWlanInterface() {
	    try {
	    	List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            // We have a network interface.
	            if (intf.getName().contains("wlan")) {
	                // we assume this is the wlan interface.
	                return intf;
	            }                
	        }
	    } catch (SocketException ex) {	    	
	        return null;
	    }
	    return null;
	}
	
	/**
	 * This method converts device specific ip address to String
	 * @param i, The device specific IP address
	 * @return The IP formatted as String.
	 */
	
	public static String intToIpString(int i) {
		byte[] bytes = longToBytes(i);
        return Integer.toString(bytes[0] & 0xff) + "." +
                Integer.toString(bytes[1] & 0xff) + "." +
                Integer.toString(bytes[2] & 0xff) + "." +
               	Integer.toString(bytes[3] & 0xff);
    }
	
	public static String longToIpString(long i){
		return intToIpString((int)i);
	}
	
	public static byte[] longToBytes(long l){
		byte[] buff = new byte[4];
		buff[0] = (byte) (l >> 24);
		buff[1] = (byte) ((l >> 16) & 0xFF);
		buff[2] = (byte) ((l >> 8) & 0xFF);
		buff[3] = (byte) (l & 0xFF);	    	
		return buff;
	}
	
	
	private static String formatMacAddress(byte[] macBytes) {
	    final StringBuilder stringBuilder = new StringBuilder();
	    for (byte b : macBytes) {
	        String hexString = Integer.toString(b & 0xFF,16);
	        if(hexString.length()<2){
	        	hexString = "0" + hexString;	
	        }
	        
	        stringBuilder.append(hexString);
	        stringBuilder.append(":");
	    }
	    String mac = stringBuilder.toString();
	    return mac.substring(0,mac.length()-1);
	}
	
	/**
	 * This method tries to resolve host domain names into machine names. This might not
	 * work on non-local network targets
	 * @param host domain name, as appeared in the media path
	 * @return The resolved machine name
	 */
	public static String reverseLookupHost(String host) {
		String result = "";
		
		try {
			result = InetAddress.getByName(host).getHostName();			
		} catch (UnknownHostException e1) {
			
		}
		   
		// We failed to resolve Hostname.
		if(result.equals(host)) {
			return ""; 
		}
	   
		return result;
	}

	/**
	 * This method will attempt to query the NETBIOS name for media
	 * that are located on an IPv4 samba/other network drive. It might
	 * work on other targets that follow the same specification.
	 * @param nbiosHostname, Domain name as appeared in the media path
	 * @param timeoutMs, attempt duration
	 * @return NETBIOS name
	 */
	public static String queryNetbiosName(String nbiosHostname, int timeoutMs) {
	   	DatagramSocket socket = null;

		InetAddress address;		
			   	
		try {

			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
		 	address = InetAddress.getByName(nbiosHostname);       
	        
	        byte[] buffer = new byte[1024];
	        buffer[0] = (byte)0x98;
	        buffer[1] = 0x01;
	        buffer[2] = 0x00;
	        buffer[3] = 0x10;
	        buffer[4] = 0x00;
	        buffer[5] = 0x01; // 16bits.
	        buffer[6] = buffer[7] = buffer[8] = buffer[9] = buffer[10] = buffer[11] = 0x00;
	        buffer[12] = 0x20;
	        buffer[13] = 0x43;
	        buffer[14] = 0x4b;
	        for (int i = 0; i < 30; i++) buffer[15 + i] = 'A';
	        buffer[45] = 0x00;
	        buffer[46] = 0x00;
	        buffer[47] = 0x21;
	        buffer[48] = 0x00;
	        buffer[49] = 0x01;
	        
	  
		    socket.send(new DatagramPacket(buffer, 50, address, 137));
	
	        //set up a new datagram packet to receive the response back
	        DatagramPacket replyPacket = new DatagramPacket(new byte[1024], 1024);
	        socket.receive(replyPacket);
	        socket.close();
	        
	        byte[] replyBuffer = replyPacket.getData();
	        Logger.log(Log.DEBUG,"AVNetworkUtils",  new String(replyBuffer) );
	        String workgroupName = "";
	        
	        byte[] replyData = new byte[1024];
	        int readIndex = 75, writeIndex = 0;
	        while (replyBuffer[readIndex] != 0x00 && replyBuffer[readIndex] != 0x20 && readIndex < replyBuffer.length) 
	        {
	            replyData[writeIndex++] = replyBuffer[readIndex++];
	        }
	        replyData[writeIndex] = 0x00;
	        workgroupName = new String(replyData);
			StringBuilder builder = new StringBuilder();
			for(int i=0;i<workgroupName.length();i++){
				try{
				  char c = workgroupName.charAt(i);
				  if(c=='\u0000'){
					  break;
				  }
				  builder.append(workgroupName.charAt(i));
				}catch(Exception e){
					
				}
			}
	        
			return builder.toString();
	        
	        
		} catch (IOException e) {
			if (socket != null) socket.close();
		}	
		
		return "";
	}
	
}
