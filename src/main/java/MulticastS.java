/*
 * Starts reception as a service: builds both sniffers from the net ids, starts their threads, and
 * prints and stops on any setup exception.
 */
import java.io.IOException;
import java.net.UnknownHostException;

class MulticastS extends Service{
	Init_session is;
	Multicast_Sniffer ms;
	Unicast_Sniffer us;
	
	public MulticastS(){
	System.out.println("Multicast Service Start");
	}
	
	public void run(){
		
		try{

			// Built first, since the multicast sniffer stores its lost-packet entries in this
			// sniffer's tables.
			us = new Unicast_Sniffer(net.srcId);
			ms = new Multicast_Sniffer(us,net.srcId,net.destId);
			
			ms.start();
			us.start();
		}
		catch(UnknownHostException e){
			System.out.println(e);
			return;
		}
		catch(IOException e){
			System.out.println(e);
			return;
		}
		catch(BadANEPversionException e){
			System.out.println(e);
			return;
		}
		
		while(isAlive()){
			/*NE RIEN FAIRE*/	
		}
	}

}
