/*
 * Stand-in of the active network node: only its part in starting this service.
 * Arguments: the source address (upstream) and the multicast group.
 */
public class ActiveNode {

	public static void main(String[] args) {
		MulticastS service = new MulticastS();
		service.net.srcId = args[0];
		service.net.destId = args[1];
		service.start();
	}

}
