// Part of the backend stand-in (see Backend.java).
package stub;

public class RecommendApi {
	public RecommendApi(Backend b) {
	}
}
