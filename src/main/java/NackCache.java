/**
 * Countdown for one missing packet. Timers_Control decrements it every 100 ms, so 75 ticks is
 * about 7.5 s between NACKs.
 */
class NackCache {
	
	long seq;
	int timer;
	
	public NackCache(long seq){
		this.seq = seq;
		timer = 75;	/*Initialisation du timer*/
	}
	

}
