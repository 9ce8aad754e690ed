// Part of the backend stand-in (see Backend.java).
package stub;

public class FindApi {
	public FindApi(Backend b) {
	}
}
