/*
 * Builds and sends unicast control messages: NACK (type 1), congestion report (type 2), INIT_RESP
 * (type 3) and session end (type 4) go to port 5000, and a received REPAIR is sent on unchanged to
 * port 5001. Each payload starts with an int type written by DataOutputStream. The shared TANet
 * then wraps it with the fixed service name, the local address as source and the destination bytes
 * in all three destination slots, and the result is marshalled and sent with ActiveSendUnicast.
 * The constructor has to run first, since it fills the service name, the source bytes and the
 * sending socket.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Unicast_Sender{
	

	String srcId;
	
	byte[] srvNameinBytes;
	byte[] srcIdinBytes;
	byte[] desIdinBytes;
	
	TANet net;
	DatagramSocket ds;
	long seq, lo, lr, maxseq;
	ActiveSendUnicast asu;
	
	/*
	 * Constructeur
	 * Initialisation du TANet et DatagramSocket
	*/
	
	public Unicast_Sender() throws UnknownHostException, SocketException{
		
		String servicename = new StringBuffer("http://203.0.113.10").append("/").append("MulticastS").toString();
		srvNameinBytes = servicename.getBytes();
		
		srcId = InetAddress.getLocalHost().getHostAddress();	
		srcIdinBytes = srcId.getBytes();
		
		ds = new DatagramSocket();
		net = new TANet();
		asu = new ActiveSendUnicast();
		asu.init_socket();
	}
	
	/*
	 * Construction du paquet NACK et envoyer sur le reseau.
	 */
	
	public void SendNack(String desid, long seq, long lo,long lr, long maxseq) throws UnknownHostException,IOException{
		
		int type = 1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		// Only seq, lo and the destination bytes are stored in fields; lr and maxseq go only into
		// the payload.
		this.seq = seq;
		this.lo = lo;
		this.desIdinBytes = desid.getBytes();
		
		/*TYPE|PAYSEQ|LO*/
		dos.writeInt(type);
		dos.writeLong(seq);
		dos.writeLong(lo);
		
		/*LR|MAXSEQ*/
		dos.writeLong(lr);
		dos.writeLong(maxseq);
				
		// The source address follows the fixed fields byte by byte, so its length is the payload
		// size minus 36 (4 + 4 × 8).
		for (int i =0; i<srcIdinBytes.length; i++)
			Marshalling.putByte(baos, srcIdinBytes[i]);
		
		
		byte[] payload = baos.toByteArray();
		
		net.makeANEPkt(srvNameinBytes,srcIdinBytes,desIdinBytes,desIdinBytes,desIdinBytes, payload);
		byte[] packetBytes = net.anepkt.marshall();
		
		asu.write(desid,5000,packetBytes,packetBytes.length);
		
	
	}
	
	/*
	 * Construction du paquet Congestion_Control et envoyer sur le reseau.
	 */
	
	public void SendCR(String desid, long seq, long lo,long lr, double loss, long maxseq, long delays, double rate) throws UnknownHostException,IOException,BadANEPversionException{
		
		int type = 2;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
				
		this.desIdinBytes = desid.getBytes();
		
		// Layout: int type, then long seq, lo, lr, double loss, long maxseq, delays and double
		// rate, 60 bytes (4 + 7 × 8) before the source address bytes.
		dos.writeInt(type);	
		dos.writeLong(seq);
		dos.writeLong(lo);
		dos.writeLong(lr);
		dos.writeDouble(loss);
		dos.writeLong(maxseq);
		dos.writeLong(delays);
		dos.writeDouble(rate);
		
				
		for (int i =0; i<srcIdinBytes.length; i++)
			Marshalling.putByte(baos, srcIdinBytes[i]);
		
		
		byte[] payload = baos.toByteArray();
		
		net.makeANEPkt(srvNameinBytes,srcIdinBytes,desIdinBytes,desIdinBytes,desIdinBytes, payload);
		byte[] anePacketBytes = net.anepkt.marshall();
		
		asu.write(desid,5000,anePacketBytes,anePacketBytes.length);

		
	}
	
	/*
	 * Envoi au recepteur le paquet NACK reformé en REPAIR
	 */
	
	public void SendRepair(String nackdest,ANEPacket r) throws IOException, BadANEPversionException{
		// The received packet is marshalled again as it is, without a new header from this host.
		byte[] packetBytes = r.marshall();
		
		System.out.println("Un Repair renvoyer vers "+nackdest);
		
		asu.write(nackdest,5001,packetBytes,packetBytes.length);
		
	}
	
	/*
	 * (non-Javadoc)
	 * Réponse à un INIT_REQ
	 * Construction du INIT_RESP
	 */
	
	public void Init_Resp(String Source) throws IOException,BadANEPversionException{

		int type = 3; 
		byte[] dnin;
		
		/*Nom de service en multicast*/
		dnin = Source.getBytes();
		
		/*Payload*/
		byte[] payload = null;
		
		
		ByteArrayOutputStream baosint = new ByteArrayOutputStream();
		DataOutputStream dosint		    = new DataOutputStream(baosint);
		
		/*Type de message*/
		dosint.writeInt(type);
		payload = baosint.toByteArray();
		
		/*
		 * Creation du paquet ANEP
		 */
		net.makeANEPkt(srvNameinBytes,srcIdinBytes,dnin,dnin,dnin,payload);
		ANEPacket anepkt = net.anepkt;
		
		byte[] anePacketBytes = anepkt.marshall();
		int lengthInBytes = anePacketBytes.length;
		
		asu.write(Source,5000,anePacketBytes,lengthInBytes);
		
	}
	
	/*
	 * (non-Javadoc)
	 * Fin de session
	 */
	
	public void Send_SessionEnd(String Source) throws IOException,BadANEPversionException{
		
		int type = 4; 
		
		
		ByteArrayOutputStream baosint = new ByteArrayOutputStream();
		DataOutputStream dosint		    = new DataOutputStream(baosint);
		
		/*Nom de service en multicast*/
		desIdinBytes = Source.getBytes();		
		
		/*Type de message*/
		dosint.writeInt(type);
		byte[] payload = baosint.toByteArray();
		
		
		/*
		 * Creation du paquet ANEP
		 */
	
		net.makeANEPkt(srvNameinBytes,srcIdinBytes,desIdinBytes,desIdinBytes,desIdinBytes,payload);
		byte[] anePacketBytes = net.anepkt.marshall();
		
		asu.write(Source,5000,anePacketBytes,anePacketBytes.length);
		
	}
}
