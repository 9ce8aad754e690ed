// Part of the backend stand-in (see Backend.java).
package stub;

public class PolicyApi {
	public PolicyApi(Backend b) {
	}
}
