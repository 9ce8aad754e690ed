// Part of the backend stand-in (see Backend.java): the Home tab's data and the version check,
// from the "home" key of seed.json.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeApi {
	private static final int PAGE_SIZE = 10;
	/** The version check's answer; a test may raise it. */
	public int level;
	public String versionNumber;

	public HomeApi(Backend b) {
		final JsonObject home = b.seed.getAsJsonObject("home");
		JsonObject version = home.getAsJsonObject("version");
		level = version.get("level").getAsInt();
		versionNumber = version.get("version_number").getAsString();
		b.route("/api2/util/versionUpdateRemind", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("level", level);
				data.put("version_number", versionNumber);
				return Backend.ok(data);
			}
		});
		b.route("/api2/util/indexlist", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Map<String, Object> reply = Backend.ok(home.get("banners"));
				reply.put("currentmain", home.get("currentmain"));
				reply.put("lzq", home.get("lzq"));
				return reply;
			}
		});
		b.route("/api2/util/ajaxHomeSpell", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				JsonObject spell = home.getAsJsonObject("spell");
				JsonArray all = spell.getAsJsonArray("list");
				int page = Math.max(req.getInt("page", 1), 1);
				List<Object> list = new ArrayList<Object>();
				for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, all.size()); i++) {
					list.add(all.get(i));
				}
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("page", page);
				data.put("pageSize", PAGE_SIZE);
				data.put("topLinkto", spell.get("topLinkto"));
				data.put("list", list);
				return Backend.ok(data);
			}
		});
	}
}
