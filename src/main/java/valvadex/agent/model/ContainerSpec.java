/*
 * Plain data for one container: its short id, its pod's namespace and the foreign-platform
 * annotations. The pcode is null when absent or unparsable.
 */
package valvadex.agent.model;

public class ContainerSpec {
	public String id;
	public String namespace;
	public String valvadexForeignPlatform;
	public Long valvadexForeignPcode;
}
