// Part of the backend stand-in (see Backend.java): the uploaded steps of each user and day.
package stub;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class HealthApi {
	/** uid -> day (yyyy-MM-dd) -> steps as uploaded. */
	public final Map<Integer, Map<String, Integer>> steps = new HashMap<Integer, Map<String, Integer>>();

	public HealthApi(final Backend b) {
		b.route("/api2/health/insert_step", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				if (u == null) {
					return Backend.fail(10, "请先登录");
				}
				String day = req.get("step_date");
				int num = req.getInt("step_num", -1);
				if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}") || num < 0) {
					return Backend.fail(1, "参数错误");
				}
				if (!steps.containsKey(u.uid)) {
					steps.put(u.uid, new TreeMap<String, Integer>());
				}
				steps.get(u.uid).put(day, num);
				return Backend.ok(null);
			}
		});
	}
}
