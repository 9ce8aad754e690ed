// Part of the backend stand-in (see Backend.java): the account endpoints (/api2/account/*: session check,
// log-in, registration with an SMS code, password reset, log-out) and the feedback of /api2/util/suggestion.
package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class AccountApi {
	/** A registration waiting for its SMS code (register1 -> register2). */
	public static class Pending {
		public String mobile, password;
	}

	/** Pending registrations by the sid register1 gave out. */
	public final Map<String, Pending> pending = new HashMap<String, Pending>();
	/** Users bound to a WeChat account, by unionid. */
	public final Map<String, Backend.User> wechat = new HashMap<String, Backend.User>();
	/** The feedback texts received. */
	public final List<String> suggestions = new ArrayList<String>();
	private final Backend b;
	private final Random random = new Random();

	public AccountApi(final Backend b) {
		this.b = b;
		b.route("/api2/account/islogin", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("is_login", b.user(req) != null ? 1 : 0);
				return Backend.ok(data);
			}
		});
		b.route("/api2/account/auth", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.users.get(req.get("name"));
				if (u == null) {
					return Backend.fail(2, "该手机号尚未注册");
				}
				if (!u.password.equals(req.get("password"))) {
					return Backend.fail(3, "密码错误");
				}
				return Backend.ok(b.login(u));
			}
		});
		b.route("/api2/account/wlogin", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = wechat.get(req.get("unionid"));
				if (u == null) {
					return Backend.fail(1, "微信授权已失效");
				}
				return Backend.ok(b.login(u));
			}
		});
		b.route("/api2/account/register1", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				String mobile = req.get("mobile");
				String password = req.get("password");
				// Same pattern as MatchUtils.isMobileNO: 11 digits, a leading 1, then a digit from
				// 3 to 9.
				if (mobile == null || !mobile.matches("1[3-9]\\d{9}")) {
					return Backend.fail(1, "手机号码格式不正确");
				}
				if (password == null || !password.matches("[0-9A-Za-z]{6,16}")) {
					return Backend.fail(3, "密码为6~16位的数字或字母");
				}
				Backend.User u = b.users.get(mobile);
				Map<String, Object> data;
				if (u == null) {
					Pending p = new Pending();
					p.mobile = mobile;
					p.password = password;
					String sid = UUID.randomUUID().toString().replace("-", "");
					pending.put(sid, p);
					sendCode(mobile);
					data = new HashMap<String, Object>();
					data.put("step", "regsiter");
					data.put("sid", sid);
				} else if (!u.password.equals(password)) {
					sendCode(mobile);
					data = new HashMap<String, Object>();
					data.put("step", "resetpwd");
				} else {
					data = b.login(u);
					data.put("step", "login");
				}
				return Backend.ok(data);
			}
		});
		b.route("/api2/account/smsregcode", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				String mobile = req.get("mobile");
				if (mobile == null || !mobile.matches("1[3-9]\\d{9}")) {
					return Backend.fail(1, "手机号码格式不正确");
				}
				sendCode(mobile);
				return Backend.ok(null);
			}
		});
		b.route("/api2/account/smspwdcode", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				String mobile = req.get("mobile");
				if (mobile == null || !b.users.containsKey(mobile)) {
					return Backend.fail(2, "该手机号尚未注册");
				}
				sendCode(mobile);
				return Backend.ok(null);
			}
		});
		b.route("/api2/account/register2", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				String sid = req.get("sid");
				Pending p = sid == null ? null : pending.get(sid);
				if (p == null) {
					return Backend.fail(2, "注册已失效，请重新注册");
				}
				if (!checkCode(p.mobile, req.get("smscode"))) {
					return Backend.fail(4, "验证码错误");
				}
				pending.remove(sid);
				Backend.User u = b.users.get(p.mobile);
				if (u == null) {
					u = b.addUser(p.mobile, p.password);
				}
				// The app keeps the sid of register1 as its session: that one becomes live.
				Map<String, Object> data = b.login(u);
				b.sessions.remove(data.get("sid"));
				b.sessions.put(sid, u);
				data.put("sid", sid);
				return Backend.ok(data);
			}
		});
		b.route("/api2/account/changepwd", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.users.get(req.get("mobile"));
				String password = req.get("password");
				if (u == null) {
					return Backend.fail(2, "该手机号尚未注册");
				}
				if (!checkCode(u.mobile, req.get("smscode"))) {
					return Backend.fail(4, "验证码错误");
				}
				if (password == null || !password.matches("[0-9A-Za-z]{6,16}")) {
					return Backend.fail(3, "密码为6~16位的数字或字母");
				}
				u.password = password;
				return Backend.ok(b.login(u));
			}
		});
		b.route("/api2/account/logout", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				if (req.get("sid") != null) {
					b.logout(req.get("sid"));
				}
				return Backend.ok(null);
			}
		});
		b.route("/api2/util/suggestion", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				String text = req.get("suggestion");
				if (text == null || text.trim().isEmpty()) {
					return Backend.fail(1, "内容不能为空");
				}
				suggestions.add(text);
				return Backend.ok(null);
			}
		});
	}

	/** Makes a new 6-digit code for the number; no SMS gateway: it goes to b.smsCodes and the log. */
	private void sendCode(String mobile) {
		String code = String.format("%06d", random.nextInt(1000000));
		b.smsCodes.put(mobile, code);
		System.out.println("[stub] SMS code for " + mobile + ": " + code);
	}

	/** True when the code is the last one sent to the number; a matching code is used up. */
	private boolean checkCode(String mobile, String code) {
		// A null code never matches, and a number with no code sent yields null from smsCodes, so
		// that also fails.
		if (code == null || !code.equals(b.smsCodes.get(mobile))) {
			return false;
		}
		b.smsCodes.remove(mobile);
		return true;
	}
}
