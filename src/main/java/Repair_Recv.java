/*
 * Thread that receives REPAIR packets on UDP port 5001 and forwards each one to the receivers
 * waiting for it. It shares the NS, TS and LS tables of the given Unicast_Sniffer, so the entries
 * made there on a loss are the ones it looks up and removes here. Each packet is unmarshalled and
 * its payload type read; for type 0 the sequence number, as a decimal string, is the key into NS,
 * and the packet is marshalled again and sent to port 5001 of every listed receiver. Other types
 * are ignored, and an exception is printed before the loop goes on.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

public class Repair_Recv extends Thread{
	
	DatagramSocket ds;
	Hashtable NS;
	Hashtable TS;
	Hashtable LS;
	Unicast_Sniffer us;
	Unicast_Sender usend;
	FileOutputStream out;
	ActiveSendUnicast asu;
	long repair_time = 0;
	
	public Repair_Recv(Unicast_Sniffer u) throws UnknownHostException, SocketException, FileNotFoundException{
		
		ds = new DatagramSocket(5001); 
		NS = u.NS;
		TS = u.TS;
		LS = u.LS;
		us = u;
    	asu = new ActiveSendUnicast();
    	asu.init_socket();
    	
	}
	
	public void run(){
		
		TANet net;
		// One buffer and one DatagramPacket serve every receive; a datagram longer than 3655 bytes
		// is cut to that length.
		byte[] packetBytes = new byte[3655]; /*3,6 ko */
		DatagramPacket p = new DatagramPacket(packetBytes,packetBytes.length);
		ANEPacket pkt = null;
		String RecepteurOriginaire = null;
		ByteArrayInputStream bais;
		DataInputStream dis;
		net = new TANet();
		
		while(!us.session_end){
			try{
			
				ds.receive(p);			//réception d'un REPAIR
			
				pkt = ANEPacket.unmarshall(p.getData());	/*unmarshall du paquet recu*/
				bais = new ByteArrayInputStream(pkt.payload);
				dis = new DataInputStream(bais);
				int type = dis.readInt();
				net.anepkt = pkt;
				net.recoverInfoFromANEPkt();	//contenu dans _net
				long seqnum,lr,lohs,maxseq,chunk_size;
			
				if(type == 0){
					dis.readInt();
					seqnum = dis.readLong();
					lr = dis.readLong();
					lohs = dis.readLong();
					maxseq = dis.readInt();
					chunk_size = dis.readLong();
				
					if(NS.containsKey(Long.toString(seqnum))){
						LinkedList rl = (LinkedList) NS.get(Long.toString(seqnum));
				
						ListIterator listIterator = rl.listIterator();
					
				/* On parcours chaque élément de rl et on envoie le Repair*/
					
						while(listIterator.hasNext()) {
	
							Recepteur r = (Recepteur) listIterator.next();
							RecepteurOriginaire = r.RecepteurOriginaire;
							packetBytes = net.anepkt.marshall();
							// Both entries are removed under the repaired number's key, so a later
							// REPAIR with the same number finds nothing in NS and is not
							// forwarded.
							NS.remove(Long.toString(seqnum));	/*On supprime de NS et TS le repair traiter*/
							TS.remove(Long.toString(seqnum));
							
							/*Envoi du repair*/
							
							asu.write(RecepteurOriginaire,5001,packetBytes,packetBytes.length);

						}
					
						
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
}
