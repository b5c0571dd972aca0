/*
 * Builds a NACK and sends it as a unicast ANEP packet to port 5000 of the given host. The
 * constructor fixes the service name and the local host address used as source. Each Send call
 * then writes the fields into a payload, appends the source address bytes, wraps the result with
 * the shared TANet and hands it to ActiveSendUnicast.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Nack_Sender{
	
	DatagramSocket ds;
	
	String srcId;
	byte[] srvNameinBytes; 
	byte[] srcIdinBytes;
	byte[] desIdinBytes;
	
	TANet net;
	long seq, lo, lr, maxseq;
	ActiveSendUnicast asu;
	
	public Nack_Sender() throws UnknownHostException, SocketException{
        
		String servicename = new StringBuffer("http://203.0.113.10").append("/").append("MulticastS").toString();
		srvNameinBytes = servicename.getBytes();
		
		srcId = InetAddress.getLocalHost().getHostAddress();
		
		srcIdinBytes = srcId.getBytes();
		
		ds = new DatagramSocket();
		net = new TANet();
		asu = new ActiveSendUnicast();
		asu.init_socket();
		
	}
	
	public void Send(String desid, long seq, long lo,long lr, long maxseq) throws UnknownHostException,IOException{
		
		int type = 1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		// Only seq, lo and the destination bytes are stored in fields; lr and maxseq go only into
		// the payload.
		this.seq = seq;
		this.lo = lo;
		this.desIdinBytes = desid.getBytes();
		
		// Payload: int type, long seq, lo, lr and maxseq (36 bytes), then the local address bytes,
		// as Unicast_Sender.SendNack writes them.
		dos.writeInt(type);
		dos.writeLong(seq);
		dos.writeLong(lo);
		dos.writeLong(lr);
		dos.writeLong(maxseq);

				
		for (int i =0; i<srcIdinBytes.length; i++)
			Marshalling.putByte(baos, srcIdinBytes[i]);
		
		
		byte[] payload = baos.toByteArray();
		
		// The destination bytes fill all three destination slots of makeANEPkt, and the same TANet
		// instance is reused on every call.
		byte[] packetBytes = net.makeANEPkt(srvNameinBytes,srcIdinBytes,desIdinBytes,desIdinBytes,desIdinBytes, payload).marshall();
		
		asu.write(desid,5000,packetBytes,packetBytes.length);

	}

}
