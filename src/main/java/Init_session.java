import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Sends the session start messages: INIT.REQ by multicast to port 5432, and INIT_RESP by unicast
 * to port 5000.
 */
public class Init_session {
	int socket2;
	ActiveSend as2;
	String Multicast_address = null; 
	ActiveSendUnicast asu = null;
	
	/*
	 * (non-Javadoc)
	 * Cree le socket pour l'envoi du paquet ANEP INIT.REQ
	 */
	public Init_session(String multicast) {
	
		this.Multicast_address = multicast;
		
		as2 = new ActiveSend();
		// init_socket receives the current socket2 value, which is 0 here. The value it returns is
		// kept and used for every later multicast write.
		socket2 = as2.init_socket(socket2,multicast,5432);
		
	}
	
	/*
	 * (non-Javadoc)
	 * Envoi INIT.REQ sur le reseau en Multicast.
	 */
	
	public void Init_Req() throws UnknownHostException,IOException,BadANEPversionException{
			
		
		// Message type 3 is the only payload content. Init_Resp writes the same type, so both
		// messages carry identical 4-byte payloads.
		int type = 3; 
		byte[] stin, dnin;
		
		/*recuperation de mon adresse hote*/
		stin = (InetAddress.getLocalHost().getHostAddress()).getBytes();
		
		/*Nom de service en multicast*/
		dnin = Multicast_address.getBytes();	
		
		/*URI*/
		String uri = new StringBuffer("http://203.0.113.10").append("/").append("MulticastS").toString();
		byte[] uriinbytes = uri.getBytes();
		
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
		TANet net;
		net = new TANet();
		// The multicast address fills all three destination fields of the packet.
		net.makeANEPkt(uriinbytes,stin,dnin,dnin,dnin,payload);
		ANEPacket anepkt = net.anepkt;
		
		byte[] anePacketBytes = anepkt.marshall();
		int lengthInBytes = anePacketBytes.length;
		
		as2.write(socket2,anePacketBytes,lengthInBytes,Multicast_address,5432);
		
	}
	
	/*
	 * (non-Javadoc)
	 * Envoi de INIT_RESP au Unicast_session_Listener
	 */
	
	public void Init_Resp(String Source) throws IOException,BadANEPversionException{
		
		int type = 3; 
		byte[] stin, dnin;
		
		/*
		 * Cree le socket pour esperer reponse 
		 */
		
		if(asu == null){
			asu = new ActiveSendUnicast();
			asu.init_socket();
		}
		
		/*
		 * Recuperation de mon adresse hote
		 */
		stin = (InetAddress.getLocalHost().getHostAddress()).getBytes();
		
		/*Nom de service en multicast*/
		dnin = Source.getBytes();
		
		/*URI*/
		String uri = new StringBuffer("http://203.0.113.10").append("/").append("MulticastS").toString();
		byte[] uriinbytes = uri.getBytes();
		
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
		TANet net;
		net = new TANet();
		net.makeANEPkt(uriinbytes,stin,dnin,dnin,dnin,payload);
		ANEPacket anepkt = net.anepkt;
		
		byte[] anePacketBytes = anepkt.marshall();
		int lengthInBytes = anePacketBytes.length;
		
		asu.write(Source,5000,anePacketBytes,lengthInBytes);
		
		
	}
	
}
