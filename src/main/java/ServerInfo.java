/**
 * An entry of the server list. status 0..3 picks the state label (298..301) and colour; 0, the
 * red one, is a full server that cannot be joined.
 */
public class ServerInfo {

	public int id;
	public String name = "";
	public String host;
	public int port;
	public String proxyHost;
	public int proxyPort;
	public byte status;

	/**
	 * Only status 0 counts as full, so a value outside 0..3 is not full either.
	 */
	public boolean isFull() {
		return status == 0;
	}
}
