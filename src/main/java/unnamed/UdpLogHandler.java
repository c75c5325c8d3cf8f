/*
 * Sends text or raw bytes as UDP datagrams to one fixed remote host and port, logging through the
 * wc logging singleton. The constructor opens a DatagramSocket on the local port and resolves the
 * remote address once. sendBytes reuses both for every packet until close drops the socket. Of the
 * StreamHandler methods, only close is overridden, and delivery in this class goes through send
 * and sendBytes.
 */
package unnamed;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.logging.StreamHandler;

import wc.utils.logging.logging;

public class UdpLogHandler extends StreamHandler {
	private static final String SENDER_NAME = "snifferUdpSender"; 
	private DatagramSocket socket;
	/**
	 * localAddress appears only in log text and toString; the socket binds by port alone.
	 */
	private String localAddress = "0.0.0.0";
	private int localPort = -1;
	private String remoteAddress = "0.0.0.0"; 
	private int remotePort = -1;
	private  InetSocketAddress remoteSocketAddress = null;
	private  InetAddress remoteInetAddress = null;

	public UdpLogHandler(String localAddress, int localPort, String remoteAddress, int remotePort) throws IOException {

		this.localAddress = localAddress;
		this.localPort = localPort;
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
		openSocket();
	}	

	private void openSocket(){
		String method = "init";		
		try {
			if (socket == null) {
				// Binds localPort on all local interfaces; port 0 lets the system pick one, and an
				// out-of-range port throws and is logged by the general catch.
				socket = new DatagramSocket(localPort); //arg is the local port
				if (logging.getInstance().pminReady()){
					logging.getInstance().pmin(SENDER_NAME, method, "udp socket bound to (" + localPort + ")");
				}	
				if (socket != null){
					if (logging.getInstance().pminReady()){
						logging.getInstance().pmin(SENDER_NAME, method, "udp transmission will be at (" + remoteAddress + "/" + remotePort + ")");
					}	
					remoteSocketAddress = new InetSocketAddress(remoteAddress, remotePort);
					// Resolved once here, so later name changes do not affect sends; an
					// unresolvable host name leaves this null.
					remoteInetAddress = remoteSocketAddress.getAddress();					
				}
			}
		} catch (BindException e){			
			if (logging.getInstance().perrReady()){
				logging.getInstance().perr(SENDER_NAME, method, "BindException: is the port (" + localPort + ") already in use?");
			}
			// With the socket null, every later send is skipped and still reports success.
			socket = null;
		}
		catch (Exception e) {
			if (logging.getInstance().perrReady()){
				logging.getInstance().perrStackTrace(SENDER_NAME, method, e);
			}
		} 
	}

	public boolean send(String text){
		// Encodes the text with the platform default charset.
		return sendBytes(text.getBytes());
	}

	public boolean sendBytes(byte[] messageBytes){
		String method = "send";
		// Stays true when there is no socket, so true means no send threw, not that a packet went
		// out.
		boolean success = true;
		try {
			if (socket != null){
				DatagramPacket packet = new java.net.DatagramPacket(messageBytes, messageBytes.length);
				packet.setPort(remotePort);
				packet.setAddress(remoteInetAddress);
				socket.send(packet);
			}
		}
		catch (Exception e){
			success = false;
			if (logging.getInstance().perrReady()){
				logging.getInstance().perrStackTrace(SENDER_NAME, method, e);
			}
		}
		return success;
	}


	@Override
	public void close() throws SecurityException {
		String method = "close";		
		try {
			if (socket != null){
				socket.close();
			}
			if (!localAddress.equals("0.0.0.0")){
				if (logging.getInstance().pminReady()){
					logging.getInstance().pmin(SENDER_NAME, "close", "udp socket closed (" + localAddress + "/" + localPort + ")");
				}
			}
			else{
				if (logging.getInstance().pminReady()){
					logging.getInstance().pmin(SENDER_NAME, "close", "udp socket closed (" + localPort + ")");
				}
			}
		} 
		catch (Exception e) {
			if (logging.getInstance().perrReady()){
				logging.getInstance().perrStackTrace(SENDER_NAME, method, e);
			}
		}
		// Cleared even if closing threw, so a second close only logs again.
		socket = null;
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("local(").append(localAddress).append("/").append(localPort).append("),");
		sb.append("remote(").append(remoteAddress).append("/").append(remotePort).append(")");		
		return sb.toString();
	}

}
