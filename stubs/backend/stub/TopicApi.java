// Part of the backend stand-in (see Backend.java).
package stub;

public class TopicApi {
	public TopicApi(Backend b) {
	}
}
