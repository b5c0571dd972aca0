import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Every 100 ms, counts down each pending timer in us.TS and resends the NACK when one reaches
 * zero.
 */
class Timers_Control extends Thread{
	
	Unicast_Sender usend;
	Unicast_Sniffer us;
	
	public Timers_Control(Unicast_Sniffer u) throws UnknownHostException,SocketException{
		
		us = u;
		usend = u.usend;
	}
	 
	/*
	 * Envoi d'un NACK pour seq avec les valeurs maximales (lo, lr, maxseq)
	 * des recepteurs en attente de ce paquet.
	 */
	
	public void Send(long seq) throws UnknownHostException,IOException{
		
		LinkedList rl;
		long lo, lr, maxseq;
		String RecepteurOriginaire = null;
		String destinator = null;
		
		// Each field becomes the maximum over the waiting receivers. For example, lo values 3 and
		// 7 give 7. Starting at 0 means negatives never win.
		lo = 0;
		lr = 0;
		maxseq = 0;
		
		rl = (LinkedList) us.NS.get(Long.toString(seq));

		ListIterator listIterator = rl.listIterator();
		
		while(listIterator.hasNext()){
			Recepteur r = (Recepteur) listIterator.next();
			
			if(r.lo > lo)
				lo = r.lo;
			
			if(r.lr > lr)
				lr = r.lr;
			
			if(r.maxseq > maxseq)
				maxseq = r.maxseq;
			
			// Only the last receiver in the list decides the NACK destination.
			RecepteurOriginaire = r.RecepteurOriginaire;
				
		}
		if(RecepteurOriginaire != null)
			destinator = us.NackDest(RecepteurOriginaire,seq);

		// No NACK is sent when the list is empty or NackDest returns null.
		if(destinator != null)
			usend.SendNack(destinator,seq,lo,lr,maxseq);

	}
	
	public void run(){
		
		while(isAlive()){
			
			try{
				// Hashtable enumerations are not fail-fast, so Repair_Recv may remove entries
				// during this loop.
				Enumeration TSenum = us.TS.elements();
			
				while(TSenum.hasMoreElements()){
						
					NackCache p = (NackCache)TSenum.nextElement();
					p.timer--;
						
					if(p.timer == 0){		/*Le timer est expire*/
						// Reloading 75 gives another 7.5 s (75 × 100 ms) before the next NACK for
						// this number, even when this send fails.
						p.timer=75; /*Reinitialisation du timer*/
						Send(p.seq);		/*On envoi le NACK*/
						System.out.println("Timer "+p.seq+" expire");
					}
					
				}
			}
			catch(UnknownHostException e){
				System.out.println(e);
			}
			catch(IOException e){
				System.out.println(e);	
			}
			
			try{
				sleep(100);
			}
			catch(InterruptedException e){
				System.out.println(e);
			}
		}
		
		
	}
}
