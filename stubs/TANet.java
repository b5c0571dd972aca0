/*
 * Stand-in of the active network node: builds ANEP packets and reads back the addresses that a
 * packet carries.
 */
public class TANet {

	public ANEPacket anepkt;
	public String srcId;
	public String destId;

	public ANEPacket makeANEPkt(byte[] service, byte[] src, byte[] dest1, byte[] dest2, byte[] dest3, byte[] payload) {
		anepkt = new ANEPacket(new byte[][] {service, src, dest1, dest2, dest3}, payload);
		return anepkt;
	}

	public void recoverInfoFromANEPkt() {
		srcId = new String(anepkt.fields[ANEPacket.SOURCE]);
		destId = new String(anepkt.fields[ANEPacket.DESTINATION]);
	}

}
