import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.LinkedList;

/*
 * Reception des paquets ANEP multicast.
 */

class Multicast_Sniffer extends Thread{

	/**
	 * This receive buffer is static and shared by all instances. Packet data stays valid only
	 * until the next receive.
	 */
	static byte[] payload = new byte[4000]; /*MAXSIZE*/
    TANet net;
    
    final static int MAX_SIZE = 4000;
    
    InetAddress multicast_address;
    MulticastSocket ms;
    int   socket;
   
    static int   port = 4000; 
    static String interfaceName = null;
    static DatagramSocket ds;
    static DatagramSocket ds2;
    Unicast_Sniffer us;
    Init_session is;
    
    File f;
    FileOutputStream out = null;
    String File_Name = "Multicast.xls";
    
    
    long seq;
    int type;
    ActiveSend as;
    Hashtable NS = new Hashtable();
    Hashtable TS = new Hashtable(); 
    long next   = 1; 
    String srcId       = null;
    String desId       = null;
    String Multicast_Address = null;
    
    /*
     * (non-Javadoc)
     * Creation du socket UDP, attente du INIT_RESP du serveur.
     */
    
    public Multicast_Sniffer(Unicast_Sniffer us,String src,String dest) throws SocketException,IOException,BadANEPversionException{
    	
    	net = new TANet();
    	as = new ActiveSend();	/*NACK*/
    	socket = as.init_socket(socket,dest,port);

        // ds is static, so binding port 4000 a second time throws. The socket is bound before
        // INIT.REQ goes out.
        ds = new DatagramSocket(port);
       
    	srcId = src;
    	desId = dest;
    	
    	is = new Init_session(desId);

    	is.Init_Req();
    	this.us = us;
    }
 
    
   /*
    * (non-Javadoc)
    * Gestion des paquets recus: detection des pertes et renvoi au client
    */
    
    public void dataPktHandler(byte p[], int payloadSize, long seq) throws IOException, UnknownHostException{
    	
    	// Every number from next up to seq-1 is reported lost. For example, next=3 and seq=6 gives
    	// losses 3, 4 and 5.
    	if(seq > next){
    		
    		for(long i = next; i < seq; i++){
    			lostHandler(i);
    		}
    	}
    	
    	// next moves forward only past a newer packet, not an older or duplicate one.
    	if(seq >= next)
    		next = seq + 1;
    	
    	// Every data packet is forwarded, whether or not losses were found.
    	as.write(socket,p,payloadSize,desId,port); 
    }
     
    public void lostHandler(long lostseq){
    	Recepteur base = new Recepteur();
    	LinkedList RecepteurList;
    	
    	// The first loss (seq 1) sets a 750 ms timeout on the shared socket. After that, an idle
    	// receive times out every 750 ms and run() checks the session end again.
    	if(lostseq == 1){
    		try{
    			ds.setSoTimeout(750);
    		}
    		catch(SocketException e){
    			System.out.println(e);
    		}
    	}
        	
		// Both tables are keyed by the decimal string of the sequence number. The NackCache goes
		// into us.TS, and the receiver list goes into us.NS.
		NackCache c = new NackCache(lostseq);
		us.TS.put(Long.toString(lostseq),c);

		RecepteurList = new LinkedList();
	
		// The local receiver is recorded with lo, lr and maxseq at 0, and a NACK is sent right
		// away.
		base.RecepteurOriginaire = us.srcId;
		base.lo = 0;
		base.lr = 0;
		base.maxseq = 0;

		RecepteurList.add(base);
			
		us.NS.put(Long.toString(lostseq),RecepteurList);
			
		try{
			us.usend.SendNack(srcId,lostseq,0,0,0);
		}
		catch(UnknownHostException e){
			System.out.println(e);
		}
		catch(IOException e){
			System.out.println(e);
		}
		
		System.out.println("Le paquet "+lostseq+" est perdue");
    }
    
    /*
     * (non-Javadoc)
     * Coeur du Thread, reception des paquets ANEP et gestion de ceux-ci.
     */
    
    public void run(){
    	
    	try{   		
    		
    		// session_end is checked only after a receive returns or times out.
    		while(isAlive() && !us.session_end){
    			DatagramPacket p = new DatagramPacket(payload,MAX_SIZE); 
	    	    try{
	    	    	ds.receive(p);
	    	    }
	    	    catch(java.net.SocketTimeoutException e){
	    	    	continue;
	    	    }
	    	    
	    	    byte[] packetBytes;		/*Paquet ANEP recu*/
	    	    packetBytes = p.getData();
	   
	    	    ANEPacket pkt = ANEPacket.unmarshall(packetBytes);
	    	    net.anepkt = pkt;
	    	    net.recoverInfoFromANEPkt();	//contenu dans _net
	    	    
	    	    ByteArrayInputStream bais = new ByteArrayInputStream(pkt.payload);
	    	    DataInputStream dis 	   = new DataInputStream(bais);
	    	    
	    	    // The first int is the message type. Only type 0 (data) is handled; other types
	    	    // are dropped.
	    	    type = dis.readInt();
	    	    	    	    
	    	    if(type == 0){
	    	    	/*TYPE*/
	    	    	dis.readInt();
	    	    	/*PAYSEQ*/
	    	    	seq = dis.readLong();
	    	    	// The packet is forwarded as re-marshalled from the parsed ANEP packet, not as
	    	    	// raw datagram bytes.
	    	    	packetBytes = net.anepkt.marshall();
	    	    	dataPktHandler(packetBytes,packetBytes.length,seq);
	    	    }
    		}
    	}
    	catch(IOException e){
    		
    		System.out.println(e);
    	}
    	catch(BadANEPversionException e){
    		
    		System.out.println(e);
    	}
    	
    	
    }
}
