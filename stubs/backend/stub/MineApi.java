// Part of the backend stand-in (see Backend.java).
package stub;

public class MineApi {
	public MineApi(Backend b) {
	}
}
