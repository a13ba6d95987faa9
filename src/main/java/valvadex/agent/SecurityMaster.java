/*
 * Process-wide holder for the project code and object id, which Configure overwrites on every read
 * of the file.
 */
package valvadex.agent;

public class SecurityMaster {
	private static SecurityMaster instance;

	public final static synchronized SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
		}
		return instance;
	}

	/** Set from valvadex.conf by Configure. */
	public long PCODE = 0;
	public int OID = 0;

	private SecurityMaster() {}
}
