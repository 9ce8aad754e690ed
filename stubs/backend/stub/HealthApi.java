// Part of the backend stand-in (see Backend.java).
package stub;

public class HealthApi {
	public HealthApi(Backend b) {
	}
}
