/*
 * Listens on UDP port 5000 for ANE packets, reads an int type code from the start of each payload
 * and dispatches it: 1 NACK, 2 CR, 3 init response, 4 session end, 5 heartbeat. Init responses
 * register each new source in LS and raise N, the node count that the CR and session-end counters
 * are compared against, so nodes must register before those rounds can complete. NACKs are grouped
 * per nack id in NS, with a NackCache in TS, and forwarded only on first sight. Replies go out
 * through Unicast_Sender; Repair_Recv and Timers_Control get this object and run beside the
 * receive loop, which ends once session_end is set and then writes nack_time to the output file.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

public class Unicast_Sniffer extends Thread
{
	DatagramSocket    ds;
	static final int  MAX_SIZE=4000;
	/**
	 * Static, so one buffer is reused by every receive; a datagram longer than MAX_SIZE is
	 * truncated to fit.
	 */
	static byte[]     payload=new byte[MAX_SIZE];
	String            File_Name="Multicast-Election.xls";
	java.io.File      f;
	java.io.FileOutputStream  out;
	Repair_Recv rr;
	static byte[] srvNameinBytes;
	static byte[] srcIdinBytes;
	String srcId;
	String desId=null;    //ID du noeud destination du dernier NACK / Session End recu
	/**
	 * Keys are nack ids as decimal strings; values are LinkedLists of Recepteur, at most one per
	 * originating receiver.
	 */
	static final Hashtable NS=new Hashtable(); // Hashtable pour les nacks des groupes 
	static final Hashtable TS=new Hashtable();
	/**
	 * Keys are source ids of registered nodes, values LrLo; a key is added only when N is
	 * incremented, so N equals the key count.
	 */
	static final Hashtable LS=new Hashtable(); // Hashtable pour les LRs/LOs des groupes
	String parentId;
	String RecepteurOriginaire;
	byte RecepteurOriginaireBytes[];
	long lo;
	

	Unicast_Sender usend;
	Timers_Control tc;
	int N=0;   //Nombre de noeud ds le reseau
	int M=0;   //Nombre de CR reçus
	int L=0;
	boolean session_end=false;
	long minlr=0,minlo=0,minmaxseq=0;	
	long nack_time=0;
	long CR_time=0;
	
	
	/**
	 * Creates or truncates the output file and binds port 5000 here, so construction throws if the
	 * port is already bound.
	 */
	Unicast_Sniffer(String parentId) 
	throws SocketException,UnknownHostException,FileNotFoundException
	{
		this.parentId=parentId;
		f = new java.io.File(File_Name);
		Unicast_Sniffer.srvNameinBytes = 
		("http://203.0.113.10"+"/"+"MulticastS").getBytes();
		srcId = InetAddress.getLocalHost().getHostAddress();
		Unicast_Sniffer.srcIdinBytes = srcId.getBytes();
		out = new java.io.FileOutputStream(f);

		ds=new DatagramSocket(5000);
		usend=new Unicast_Sender();
		tc=new Timers_Control(this);
		rr=new Repair_Recv(this);
	}
	
	/**
	 * The helper threads are started before the receive loop so they already run when the first
	 * packet arrives.
	 */
	public void start()
	{
		rr.start();
		tc.start();
		super.start();
	}
	
	
	//pour trouver l'index du recepteur dans la liste, -1 s'il n'y est pas
	
	public int exist(LinkedList list,String RecepteurOriginaire)
    {
    	// n is read with nextIndex before next, so it is the index of the element just tested; a
    	// match in third position returns 2, and an empty list returns -1.
    	int n=-1;
    	boolean find=false;
    	ListIterator listIt=list.listIterator();
		while(listIt.hasNext())
		{
            n=listIt.nextIndex();
            final Recepteur r= (Recepteur)listIt.next();
            if(r.RecepteurOriginaire.equals(RecepteurOriginaire))  //est ce l'adresse IP
            {
                find=true;
			    break;
            }
	    }
	    if(find==true) return n;
	    else return -1;
	}
	
	
	public void nackPktHandler(ANEPacket anepkt)
	throws IOException,java.net.UnknownHostException
	{
		int type,l;
		long nackId,maxseq,lr,lo;
		String nackDest=null;
		TANet net=new TANet();

        net.anepkt = anepkt;
		net.recoverInfoFromANEPkt();
		desId=net.destId;
		String srcId=net.srcId;
		ByteArrayInputStream bais = new ByteArrayInputStream(anepkt.payload);
		DataInputStream     i    = new DataInputStream(bais);
		// Payload layout: int type, then long nackId, lo, lr, maxseq, read big-endian.
		type=i.readInt();
        nackId=i.readLong();
		lo=i.readLong();
		lr=i.readLong();
		maxseq=i.readLong();
		LinkedList l2=new LinkedList();
		// Stored in the field because NackDest reads this field, not its own parameter, to skip
		// the originating receiver.
		RecepteurOriginaire=srcId;
		RecepteurOriginaireBytes=srcId.getBytes();
		Recepteur r2=new Recepteur();
		r2.RecepteurOriginaire=RecepteurOriginaire;
		r2.lo=lo;
	    r2.lr=lr;
	    r2.maxseq=maxseq;
		
		NackCache nc;
		// Only the first NACK for an id is forwarded; later ones from any receiver just merge into
		// the stored list.
		if(!NS.containsKey(Long.toString(nackId)))
		{
			System.out.println("Nack("+nackId+") from "+RecepteurOriginaire);
			nc=new NackCache(nackId);
			/* create nack cache */
			TS.put(Long.toString(nackId),nc);
			/*Add nack to Nack*/
			l2.add(r2);
			NS.put(Long.toString(nackId),l2);
			/*Envoie du Nack dans la bonne direction*/
			nackDest=this.NackDest(RecepteurOriginaire,nackId);
	    	if(nackDest!=null)
			{
				System.out.println("NACK renvoyee a:"+nackDest);
				usend.SendNack(nackDest,nackId,lo,lr,maxseq);
			}
			else
				System.out.println("nackDest==null");
		}
		else
		{
			l2=(LinkedList)NS.get(Long.toString(nackId));
			l=this.exist(l2,RecepteurOriginaire);
			if(l==-1)
				l2.addLast(r2);
			else
			{
				Recepteur r=(Recepteur)l2.get(l);
				// Keeps per-receiver minimums: stored lo 50 with new lo 30 gives 30, new lo 70
				// leaves 50.
				if(r.lo>lo)
					r.lo=lo;
				if(r.lr>lr)
					r.lr=lr;
				if(r.maxseq>maxseq)
					r.maxseq=maxseq;
				l2.set(l,r);
			}
			NS.remove(Long.toString(nackId));
			NS.put(Long.toString(nackId),l2);
		}
	}
	
		public String NackDest(String RecepteurOriginaire,long l)   //Choisit l'adresse vers laquelle renvoyer le NACK
		{
   			// Takes the first LS key, in the Hashtable's unspecified order, that is not the
   			// originating receiver and whose lo exceeds 200; otherwise falls back to desId, the
   			// destination of the last NACK, which may itself be null.
   			Enumeration l1=this.LS.keys();      //table des adresses des recepteurs
   			String nackDest=null;
   			LrLo lrlo;
   			String NackDest;
   			while(l1.hasMoreElements())
   			{
   				NackDest=(String)l1.nextElement();
   				lrlo=(LrLo)this.LS.get(NackDest);
   				if(!NackDest.equals(this.RecepteurOriginaire))
   					if(lrlo.lo>200)
   					{nackDest=NackDest;break;}
   			}
   			if(nackDest==null)
   				nackDest=this.desId;
     		return nackDest;
		}
            
    /**********************************************************************
    * CR recu d'un recepteur; une fois les CRs de tous les noeuds recus,  *
    * un CR agrege est renvoye                                            *
    *********************************************************************/ 
     public void CRPktHandler(ANEPacket anepkt)
     	throws IOException,BadANEPversionException
    {	
    	TANet net=new TANet();
    	net.anepkt = anepkt;

		net.recoverInfoFromANEPkt();
		M++;   //Nombre de CR reçus
        System.out.println("CR from "+net.srcId);
        //net.srcId: ID unique du recepteur
		ByteArrayInputStream bais = new ByteArrayInputStream(anepkt.payload);
		DataInputStream     i    = new DataInputStream(bais);
		// Payload layout: int type, long lo, lr, maxSEQ, double p, long rxseq, rxpkt, double
		// cacherate.
		int type=i.readInt();
		long lo=i.readLong();
		long lr=i.readLong();
        long maxSEQ=i.readLong();
		double p=i.readDouble();
		long rxseq=i.readLong();
		long rxpkt=i.readLong();
		double cacherate=i.readDouble();
        // The first CR of a round seeds the minimums; with N=3 and maxSEQ 40, 25, 30 the round
        // ends with minmaxseq 25.
        if(M==1)
			minmaxseq=maxSEQ;
		else
		{
			if(maxSEQ<minmaxseq)
			{
				minmaxseq=maxSEQ;
			}
		}
		
		if(M==1)   //Comparer la lo de tt les recepteurs pour obtenir le min LO
			minlo=lo;
		else
		{
			if(lo<minlo)
				minlo=lo;
		}
        
        // alors le gestionnaire a reçu tt les CR des noeuds
		if(M==this.N)   
		{
			// Only lo and maxseq are aggregated; lr, p, rxseq, rxpkt and cacherate come from the
			// last CR, and the aggregate goes to that CR's destination. Resetting M starts the
			// next round.
			usend.SendCR(net.destId,minlo,lr,minmaxseq,p,rxseq,rxpkt,cacherate);
			M=0;
		}
    }
    

	public void Init_RespPktHandler(ANEPacket anepkt)
		throws IOException,BadANEPversionException
	{
		TANet net=new TANet();
		net.anepkt = anepkt;

		net.recoverInfoFromANEPkt();
		// A repeated init response from a known source does not raise N but still triggers a reply
		// to the parent.
		if(!this.LS.containsKey(net.srcId))
		{
			LrLo lrlo=new LrLo();
			this.LS.put(net.srcId,lrlo);   //initialise un nouveau element ds la table de LR
			this.N++;
			System.out.println("Un nouveau noeud"+net.srcId);
			
		}
		usend.Init_Resp(parentId);
	}


	public void Session_End(ANEPacket anepkt)
		throws IOException,BadANEPversionException
	{
		TANet net=new TANet();
		net.anepkt = anepkt;

		net.recoverInfoFromANEPkt();
		desId=net.destId;
		L++;
		// Exactly when L reaches N, session end is fanned out to every registered node; every call
		// also sends it to desId.
		if(this.L==this.N)
		{
			Enumeration l1=this.LS.keys();
			while(l1.hasMoreElements())
			{
				String d2=(String)l1.nextElement();
				usend.Send_SessionEnd(d2);
			}
		}
		if(this.L>=this.N)   //tous les noeuds ont termine la session
			rr.stop();
		usend.Send_SessionEnd(desId);
		// Once set, the receive loop exits after this packet returns.
		session_end=(this.L>=this.N);
		System.out.println("Session End");
	}


	public void HBPktHandler(ANEPacket anepkt) 
		throws IOException,BadANEPversionException
	{
		TANet net=new TANet();
		net.anepkt = anepkt;

		net.recoverInfoFromANEPkt();
		ByteArrayInputStream bais = new ByteArrayInputStream(anepkt.payload);
		DataInputStream     i    = new DataInputStream(bais);
		int type=i.readInt();
		long lastHbt=i.readLong();
		System.out.println("HB Packet Received at"+lastHbt);
	}


	public void run()
	{
		ANEPacket anepkt=null;
		// One packet object is reused; getData returns the whole buffer, so bytes past the current
		// length may be left over from an earlier larger datagram.
		DatagramPacket packet =new DatagramPacket(payload, MAX_SIZE);
		
 		while(this.isAlive() && session_end!=true)
		{
			try
			{
				ds.receive(packet);
				anepkt=ANEPacket.unmarshall(packet.getData());
				int type;
				ByteArrayInputStream bais = new ByteArrayInputStream(anepkt.payload);
				DataInputStream     i    = new DataInputStream(bais);
				// The type is read only to choose a handler; each handler rereads the payload from
				// its start.
				type=i.readInt();
				
				if(type==1)
					nackPktHandler(anepkt);
				if(type==2)
					CRPktHandler(anepkt);
				if(type==3)
					this.Init_RespPktHandler(anepkt);
				if(type==4)
				{
					this.Session_End(anepkt);
				}
				if(type==5)
					this.HBPktHandler(anepkt);
			}
			catch(java.io.IOException e)
			{
				// A failed packet is printed and skipped, and the loop keeps receiving.
				System.out.println(e);
			}
			catch(BadANEPversionException e)
			{
				System.out.println(e);
			}
		 }
	    // Runs only after the session ends; the file then holds just nack_time followed by a
	    // newline.
	    String s1=nack_time+""+'\n';
		try
		{
			out.write(s1.getBytes());
			out.close();
		}
		catch(java.io.IOException e)
		{
			System.out.println(e);
		}
		ds.close();
	}
}
