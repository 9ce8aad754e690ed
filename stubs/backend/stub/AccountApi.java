// Part of the backend stand-in (see Backend.java).
package stub;

public class AccountApi {
	public AccountApi(Backend b) {
	}
}
