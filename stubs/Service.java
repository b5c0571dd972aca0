/*
 * Stand-in of the active network node: the base class of the services that the node loads.
 * The node fills net.srcId (the upstream source) and net.destId (the multicast group), then
 * starts the service as a thread.
 */
public class Service extends Thread {

	public TANet net = new TANet();

}
