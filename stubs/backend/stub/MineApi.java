// Part of the backend stand-in (see Backend.java): the Mine tab's endpoints (/api2/personal/orders_count,
// indexdata, ajaxPermissions), with each user's counts, points and coupons from the "mine" key of seed.json.
package stub;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MineApi {
	/** One user's figures on the Mine tab. */
	public static class Figures {
		public int unpay_num, message_num, points, coupons;
	}

	/** Figures by mobile; a user not seeded has none. */
	public final Map<String, Figures> figures = new HashMap<String, Figures>();

	public MineApi(final Backend b) {
		JsonObject seed = b.seed.getAsJsonObject("mine");
		for (String mobile : seed.keySet()) {
			figures.put(mobile, Backend.GSON.fromJson(seed.get(mobile), Figures.class));
		}
		b.route("/api2/personal/orders_count", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				if (u == null) {
					return Backend.fail(10, "请先登录");
				}
				Figures f = of(u);
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("unpay_num", f.unpay_num);
				data.put("message_num", f.message_num);
				return Backend.ok(data);
			}
		});
		b.route("/api2/personal/indexdata", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				if (u == null) {
					return Backend.fail(10, "请先登录");
				}
				Figures f = of(u);
				Map<String, Object> reply = Backend.ok(null);
				reply.put("res", new int[] { f.points, f.coupons });
				return reply;
			}
		});
		b.route("/api2/personal/ajaxPermissions", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				if (u == null) {
					return Backend.fail(10, "请先登录");
				}
				return u.agent ? Backend.ok(null) : Backend.fail(1, "没有代理人权限");
			}
		});
	}

	private Figures of(Backend.User u) {
		Figures f = figures.get(u.mobile);
		return f != null ? f : new Figures();
	}
}
