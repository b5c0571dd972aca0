/**
 * Per-receiver record in a NACK list: origin id, lo, lr, maxseq.
 */
public class Recepteur{
	
	String RecepteurOriginaire;
	long lo;
	long lr;
	long maxseq;
			
}
