// Part of the backend stand-in (see Backend.java).
package stub;

public class HomeApi {
	public HomeApi(Backend b) {
	}
}
