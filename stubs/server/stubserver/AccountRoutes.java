// Stand-in for the app's server (https://www.app-server.example): accounts, tokens, uploads,
// friends, labels, album, messages and the circle feed.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import static stubserver.StubServer.NEED;
import static stubserver.StubServer.OPEN;
import static stubserver.StubServer.OPT;
import static stubserver.StubServer.obj;
import static stubserver.Store.arr;
import static stubserver.Store.cursor;
import static stubserver.Store.ids;
import static stubserver.Store.json;
import static stubserver.Store.num;
import static stubserver.Store.str;

final class AccountRoutes {
	private AccountRoutes() {
	}

	static StubServer.Fail fail(String m) {
		return new StubServer.Fail(0, m);
	}

	/** A user as others see them (no password; phone and chat password only for oneself). */
	static JsonObject user(Store st, JsonObject u, JsonObject me) {
		if (u == null) {
			return null;
		}
		JsonObject v = u.deepCopy();
		v.remove("pw");
		v.remove("oui");
		if (me == null || num(me, "ui") != num(u, "ui")) {
			v.remove("p");
			v.remove("hxpw");
		}
		JsonObject f = me == null ? null : friend(st, num(me, "ui"), num(u, "ui"));
		v.addProperty("isf", f == null ? 0 : 1);
		if (f != null && f.has("fal")) {
			v.add("fal", f.get("fal"));
		}
		v.addProperty("fc", st.where("friends", "ui", num(u, "ui"), "state", 1).size());
		return v;
	}

	static List<JsonObject> users(Store st, List<JsonObject> list, JsonObject me) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject u : list) {
			out.add(user(st, u, me));
		}
		return out;
	}

	/** An accepted friendship seen from a (holding a's alias for b). */
	static JsonObject friend(Store st, long a, long b) {
		List<JsonObject> l = st.where("friends", "ui", a, "to", b, "state", 1);
		return l.isEmpty() ? null : l.get(0);
	}

	/** A system message to a user (read by /message/user_messages). */
	static void message(Store st, long ui, String title, String message, String type) {
		st.add("messages", "id", obj("ui", ui, "title", title, "message", message, "message_type", type,
				"is_read", 0, "send_time", System.currentTimeMillis()));
	}

	private static JsonObject newUser(Store st, String phone) {
		return st.add("users", "ui", obj("p", phone, "un", "", "iu", "", "ug", 0, "usd", "", "birthday", -1,
				"label", "", "role", 0, "ut", 0, "hxpw", st.secret(), "ct", System.currentTimeMillis()));
	}

	/** Login answer: user (with refresh_token) and the access token as tk / access_token. */
	private static JsonObject login(Store st, JsonObject u) {
		JsonObject t = st.issue(u);
		JsonObject v = user(st, u, u);
		v.add("refresh_token", t.get("rt"));
		return obj("user", v, "tk", t.get("tk"), "access_token", t.get("tk"), "refresh_token", t.get("rt"), "hxpw", u.get("hxpw"));
	}

	private static void checkPhone(String p) {
		if (!p.matches("1\\d{10}")) {
			throw fail("手机号不正确");
		}
	}

	static void install(final StubServer s) {
		final Store st = s.store;

		// ---- register with an SMS code (RegistFragment), log in, reset the password
		s.on(OPEN, "/user/reg/check", r -> {
			checkPhone(r.need("p"));
			if (st.userByPhone(r.s("p")) != null) {
				throw fail("该手机号已注册");
			}
			st.sendCode(r.s("p"), "reg");
			return null;
		});
		s.on(OPEN, "/user/reg/reg", r -> {
			if (!st.useCode(r.need("p"), "reg", r.need("vc"))) {
				throw fail("验证码错误或已过期");
			}
			st.add("verified", "id", obj("phone", r.s("p")));
			return null;
		});
		s.on(OPEN, "/user/info/add", r -> {
			List<JsonObject> ok = st.where("verified", "phone", r.need("p"));
			if (ok.isEmpty()) {
				throw fail("请先验证手机号");
			}
			if (st.userByPhone(r.s("p")) != null) {
				throw fail("该手机号已注册");
			}
			st.remove("verified", ok);
			JsonObject u = newUser(st, r.s("p"));
			u.addProperty("pw", Store.hash(r.need("pw")));
			return login(st, u);
		});
		s.on(OPEN, "/user/login/bp", r -> {
			JsonObject u = st.userByPhone(r.need("p"));
			if (u == null || !Store.hash(r.need("pw")).equals(str(u, "pw"))) {
				throw fail("手机号或密码错误");
			}
			return login(st, u);
		});
		s.on(OPEN, "/user/open/login", r -> {
			List<JsonObject> l = st.where("users", "oui", r.need("oui"), "ot", r.need("ot"));
			JsonObject u = l.isEmpty() ? newUser(st, "") : l.get(0);
			if (l.isEmpty()) {
				u.remove("p");
				u.addProperty("oui", r.s("oui"));
				u.addProperty("ot", r.l("ot", 0));
				u.addProperty("un", r.s("un", ""));
				u.addProperty("iu", r.s("iu", ""));
				u.addProperty("ug", r.l("ug", 0));
			}
			return login(st, u);
		});
		s.on(OPEN, "/user/pass/verify", r -> {
			if (st.userByPhone(r.need("p")) == null) {
				throw fail("该手机号未注册");
			}
			st.sendCode(r.s("p"), "pass");
			return null;
		});
		s.on(OPEN, "/user/pass/reset", r -> {
			JsonObject u = st.userByPhone(r.need("p"));
			if (u == null || !st.useCode(r.s("p"), "pass", r.need("vc"))) {
				throw fail("验证码错误或已过期");
			}
			u.addProperty("pw", Store.hash(r.need("pw")));
			return null;
		});
		// ---- quick login with an SMS code (LoginHelper); a repeat request within a minute needs
		// the image code
		s.on(OPEN, "/user/register/", r -> {
			String phone = r.need("phone");
			List<JsonObject> img = st.where("captchas", "phone", phone);
			JsonObject last = st.lastCode(phone);
			if (r.s("image_captcha") != null) {
				if (img.isEmpty() || !str(img.get(img.size() - 1), "code").equals(r.s("image_captcha"))) {
					throw new StubServer.Fail(-2010, "图形验证码错误");
				}
				st.remove("captchas", img);
			} else if (last != null && System.currentTimeMillis() - num(last, "time") < 60000) {
				throw new StubServer.Fail(-2010, "请输入图形验证码");
			}
			return obj("captcha", num(st.sendCode(phone, "login"), "id"));
		});
		s.on(OPEN, "/image/captcha/", r -> {
			JsonObject c = st.add("captchas", "id", obj("phone", r.need("phone"), "code", String.valueOf(1000 + new java.util.Random().nextInt(9000))));
			BufferedImage img = new BufferedImage(90, 34, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 90, 34);
			g.setColor(Color.DARK_GRAY);
			g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
			g.drawString(str(c, "code"), 12, 26);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			return obj("id", c.get("id"), "image_captcha", Base64.getEncoder().encodeToString(png.toByteArray()));
		});
		s.on(OPEN, "/user/login/", r -> {
			String phone = r.need("phone");
			if (!st.useCode(phone, "login", r.need("captcha"))) {
				throw fail("验证码错误或已过期");
			}
			JsonObject u = st.userByPhone(phone);
			return login(st, u == null ? newUser(st, phone) : u);
		});
		// ---- tokens
		s.on(OPEN, "/refresh/token/", r -> {
			JsonObject old = st.find("tokens", "rt", r.s("refresh_token"));
			if (old == null) {
				throw fail("登录已失效，请重新登录");
			}
			st.all("tokens").remove(old);
			JsonObject t = st.issue(st.user(num(old, "ui")));
			return obj("access_token", obj("key", t.get("tk"), "expires_in", Store.tokenTtlMs / 1000),
					"refresh_token", obj("key", t.get("rt")));
		});
		s.on(NEED, "/user/logout/", r -> {
			st.all("tokens").remove(st.find("tokens", "tk", r.s("token", r.s("tk"))));
			return null;
		});

		// ---- profile
		s.on(NEED, "/users/show/ /user/show", r -> {
			JsonObject u = r.s("ui") == null ? r.me : st.user(r.s("ui"));
			if (u == null) {
				throw fail("用户不存在");
			}
			return obj("user", user(st, u, r.me));
		});
		s.on(OPT, "/users/batch/", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (String id : ids(r.s("uis"))) {
				JsonObject u = st.user(id);
				if (u != null) {
					out.add(user(st, u, r.me));
				}
			}
			return obj("results", out);
		});
		s.on(NEED, "/users/mine/edit/", r -> {
			if (r.p.containsKey("un") && r.s("un") == null) {
				throw fail("昵称不能为空");
			}
			for (String k : new String[]{"un", "ug", "usd", "iu", "icon_url", "birthday", "label", "acti", "ua"}) {
				if (r.p.containsKey(k)) {
					String v = r.p.get(k);
					r.me.add(k.equals("icon_url") ? "iu" : k, k.equals("ug") || k.equals("birthday") || k.equals("acti") ? new JsonPrimitive(r.l(k, 0)) : new JsonPrimitive(v));
				}
			}
			return obj("user", user(st, r.me, r.me));
		});
		s.on(OPT, "/outing/statistical/active", r -> {
			st.add("actives", "id", obj("device_id", r.s("device_id"), "ui", r.me == null ? 0 : r.ui(), "time", System.currentTimeMillis()));
			return null;
		});

		// ---- uploads: a token, then the file is posted to / (see StubServer.upload)
		s.on(NEED, "/file/uptoken", r -> {
			for (JsonObject up : st.all("uploads")) {
				if (r.s("md5") != null && str(up, "md5").equalsIgnoreCase(r.s("md5"))) {
					return obj("tk", "", "fn", up.get("key"), "url", r.base() + "/files/" + str(up, "key"), "n", 1);
				}
			}
			String key = r.s("dir", "files") + "/" + st.secret() + r.s("ft", ".png");
			String policy = obj("scope", "stub:" + key, "deadline", System.currentTimeMillis() / 1000 + 3600).toString();
			String tk = "stub:" + st.secret() + ":" + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
			st.add("uptokens", "id", obj("tk", tk, "fn", key, "ui", r.ui()));
			return obj("tk", tk, "fn", key, "url", r.base() + "/files/" + key, "n", 0);
		});
		s.on(OPEN, "/lordara-h5/config/qiniu-url-config.json", r -> obj("host-urls", r.host));

		// ---- friends
		s.on(NEED, "/friend/apply", r -> {
			JsonObject to = st.user(r.need("ui"));
			if (to == null || num(to, "ui") == r.ui()) {
				throw fail("用户不存在");
			}
			if (friend(st, r.ui(), num(to, "ui")) != null) {
				throw fail("你们已经是好友");
			}
			st.remove("friends", st.where("friends", "ui", r.ui(), "to", num(to, "ui")));
			st.add("friends", "id", obj("ui", r.ui(), "to", num(to, "ui"), "ctx", r.s("ctx", ""), "state", 0, "time", System.currentTimeMillis()));
			return null;
		});
		s.on(NEED, "/friend/applylist", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : st.where("friends", "to", r.ui(), "state", 0)) {
				JsonObject u = user(st, st.user(num(a, "ui")), r.me);
				u.add("ctx", a.get("ctx"));
				out.add(u);
			}
			return obj("fa", out);
		});
		s.on(NEED, "/friend/accept /friend/refuse", r -> {
			List<JsonObject> l = st.where("friends", "ui", r.need("ui"), "to", r.ui(), "state", 0);
			if (l.isEmpty()) {
				throw fail("没有该好友申请");
			}
			boolean accept = r.path.endsWith("accept");
			l.get(0).addProperty("state", accept ? 1 : 2);
			if (accept) {
				st.remove("friends", st.where("friends", "ui", r.ui(), "to", num(l.get(0), "ui")));
				st.add("friends", "id", obj("ui", r.ui(), "to", num(l.get(0), "ui"), "state", 1, "time", System.currentTimeMillis()));
			}
			return null;
		});
		s.on(NEED, "/friend/list /follow/list", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject f : st.where("friends", "ui", r.l("ui", r.ui()), "state", 1)) {
				out.add(user(st, st.user(num(f, "to")), r.me));
			}
			return obj("fa", out);
		});
		s.on(NEED, "/friend/alias", r -> {
			JsonObject f = friend(st, r.ui(), r.l("ui", 0));
			if (f == null) {
				throw fail("你们还不是好友");
			}
			f.addProperty("fal", r.s("ual", ""));
			return null;
		});
		s.on(NEED, "/friend/del", r -> {
			st.remove("friends", st.where("friends", "ui", r.ui(), "to", r.need("ui")));
			st.remove("friends", st.where("friends", "ui", r.s("ui"), "to", r.ui()));
			return null;
		});
		s.on(NEED, "/follow/search", r -> {
			String si = r.need("si");
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject u : st.all("users")) {
				if (num(u, "ui") != r.ui() && (str(u, "un").contains(si) || str(u, "p").equals(si) || str(u, "ui").equals(si))) {
					out.add(user(st, u, r.me));
				}
			}
			return obj("usa", out);
		});
		s.on(NEED, "/user/checkPhone", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (String p : ids(r.s("ps"))) {
				JsonObject u = st.userByPhone(p);
				if (u != null) {
					JsonObject v = user(st, u, r.me);
					v.addProperty("p", p);
					out.add(v);
				}
			}
			return obj("cr", out, "ps", out);
		});
		s.on(OPT, "/bearcamp/leader/check", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (String id : ids(r.s("leader_ids"))) {
				JsonObject u = st.user(id);
				if (u != null) {
					out.add(obj("leader_id", id, "role", num(u, "role")));
				}
			}
			return obj("check_result", out);
		});

		// ---- personal labels
		s.on(NEED, "/label/user_labels", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject l : st.where("userlabels", "ui", r.l("user_id", r.ui()))) {
				out.add(st.find("labels", "id", num(l, "label_id")));
			}
			return obj("label_list", out, "max_count", s.store.config.get("label_max_count"));
		});
		s.on(NEED, "/label/suggest", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject l : st.all("labels")) {
				if (!l.has("ui") && num(l, "id") > r.l("label_id", 0) && out.size() < 20) {
					out.add(l);
				}
			}
			return obj("label_list", out);
		});
		s.on(NEED, "/label/add", r -> {
			if (st.where("userlabels", "ui", r.ui()).size() >= st.config.get("label_max_count").getAsInt()) {
				throw fail("标签已达上限");
			}
			JsonObject l = st.find("labels", "id", r.l("label_id", 0));
			if (l == null) {
				l = st.add("labels", "id", obj("text", r.need("text"), "type", r.l("type", 0), "icon_url", "", "ui", r.ui()));
			}
			if (st.where("userlabels", "ui", r.ui(), "label_id", num(l, "id")).isEmpty()) {
				st.add("userlabels", "id", obj("ui", r.ui(), "label_id", num(l, "id")));
			}
			return obj("label_id", num(l, "id"));
		});
		s.on(NEED, "/label/del", r -> {
			st.remove("userlabels", st.where("userlabels", "ui", r.ui(), "label_id", r.need("label_id")));
			return null;
		});

		// ---- photo album
		s.on(NEED, "/gallery/photo/list", r -> {
			JsonObject u = st.user(r.l("user_id", r.ui()));
			List<JsonObject> photos = cursor(st.where("photos", "ui", num(u, "ui")), "id", 0, 1, Integer.MAX_VALUE);
			JsonObject cover = st.find("photos", "id", num(u, "cover_id"));
			cover = cover != null ? cover : photos.isEmpty() ? null : photos.get(0);
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject p : photos) {
				list.add(obj("id", p.get("id"), "url", p.get("url")));
			}
			return obj("cover_id", cover == null ? 0 : num(cover, "id"), "cover_url", cover == null ? "" : str(cover, "url"),
					"max_count", st.config.get("album_max_count"), "cur_count", photos.size(), "photo_list", list);
		});
		s.on(NEED, "/gallery/photo/put", r -> {
			if (st.where("photos", "ui", r.ui()).size() >= st.config.get("album_max_count").getAsInt()) {
				throw fail("相册已满");
			}
			return obj("photo_id", num(st.add("photos", "id", obj("ui", r.ui(), "url", r.need("url"), "time", System.currentTimeMillis())), "id"));
		});
		s.on(NEED, "/gallery/photo/del", r -> {
			for (String id : ids(r.need("photo_ids"))) {
				st.remove("photos", st.where("photos", "id", id, "ui", r.ui()));
			}
			return null;
		});
		s.on(NEED, "/gallery/photo/cover_set", r -> {
			if (st.where("photos", "id", r.need("photo_id"), "ui", r.ui()).isEmpty()) {
				throw fail("照片不存在");
			}
			r.me.addProperty("cover_id", r.l("photo_id", 0));
			return null;
		});

		// ---- system messages
		s.on(NEED, "/message/user_message_count", r -> {
			List<JsonObject> all = st.where("messages", "ui", r.ui());
			int unread = st.where("messages", "ui", r.ui(), "is_read", 0).size();
			return obj("message_not_read_count", unread, "message_read_count", all.size() - unread);
		});
		s.on(NEED, "/message/user_messages", r -> {
			List<JsonObject> all = st.where("messages", "ui", r.ui());
			return obj("page", cursor(all, "id", r.l("message_id", 0), r.i("direction", 1), 20), "total_num", all.size());
		});
		s.on(NEED, "/message/user_read /message/user_delete", r -> {
			List<JsonObject> l = st.where("messages", "id", r.need("message_id"), "ui", r.ui());
			if (r.path.endsWith("delete")) {
				st.remove("messages", l);
			} else if (!l.isEmpty()) {
				l.get(0).addProperty("is_read", 1);
			}
			return null;
		});

		installFeed(s, st);
	}

	// ---- circle feed: posts, likes, comments

	static JsonObject feed(Store st, JsonObject f, JsonObject me) {
		JsonObject v = f.deepCopy();
		JsonObject u = st.user(num(f, "ui"));
		v.addProperty("un", str(u, "un"));
		v.addProperty("iu", str(u, "iu"));
		v.addProperty("ug", num(u, "ug"));
		List<JsonObject> likes = cursor(st.where("likes", "target", "feed_" + str(f, "fi")), "li", 0, 1, Integer.MAX_VALUE);
		JsonObject mine = null;
		List<JsonObject> la = new ArrayList<>();
		for (JsonObject l : likes) {
			JsonObject lu = st.user(num(l, "ui"));
			if (la.size() < 10) {
				la.add(obj("ui", num(lu, "ui"), "un", str(lu, "un"), "iu", str(lu, "iu"), "ug", num(lu, "ug")));
			}
			mine = me != null && num(l, "ui") == num(me, "ui") ? l : mine;
		}
		v.addProperty("lcs", likes.size());
		v.addProperty("li", mine == null ? 0 : num(mine, "li"));
		v.addProperty("fls", mine == null ? 0 : 1);
		v.add("la", arr(la));
		List<JsonObject> comments = cursor(st.where("comments", "fi", num(f, "fi")), "ci", 0, 1, Integer.MAX_VALUE);
		v.addProperty("cs", comments.size());
		List<JsonObject> ca = new ArrayList<>();
		for (JsonObject c : comments.subList(0, Math.min(3, comments.size()))) {
			ca.add(comment(st, c));
		}
		v.add("ca", arr(ca));
		return v;
	}

	static JsonObject comment(Store st, JsonObject c) {
		JsonObject v = c.deepCopy();
		JsonObject u = st.user(num(c, "ui"));
		v.addProperty("un", str(u, "un"));
		v.addProperty("iu", str(u, "iu"));
		v.addProperty("ug", num(u, "ug"));
		v.addProperty("can", str(st.user(num(c, "cai")), "un"));
		return v;
	}

	private static List<JsonObject> feeds(Store st, List<JsonObject> list, StubServer.Req r, String from, String dir) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject f : cursor(list, "fi", r.l(from, 0), r.i(dir, 1), 20)) {
			out.add(feed(st, f, r.me));
		}
		return out;
	}

	/** Gives new labels (lbi 0) an id, by their text, so /feed/label can find the posts. */
	private static JsonElement labels(Store st, String text) {
		JsonElement e = json(text);
		if (e.isJsonArray()) {
			for (JsonElement l : e.getAsJsonArray()) {
				JsonObject o = l.getAsJsonObject();
				if (o.has("pia") && o.get("pia").isJsonArray()) {
					o.add("pia", labels(st, o.get("pia").toString()));
				} else if (num(o, "lbi") == 0 && !str(o, "lbt").isEmpty()) {
					JsonObject known = st.find("feedlabels", "lbt", str(o, "lbt"));
					o.addProperty("lbi", num(known != null ? known : st.add("feedlabels", "lbi", obj("lbt", str(o, "lbt"))), "lbi"));
				}
			}
		}
		return e;
	}

	private static boolean hasLabel(JsonElement e, String lbi) {
		if (e != null && e.isJsonArray()) {
			for (JsonElement l : e.getAsJsonArray()) {
				if (str(l.getAsJsonObject(), "lbi").equals(lbi) || hasLabel(l.getAsJsonObject().get("pia"), lbi)) {
					return true;
				}
			}
		}
		return false;
	}

	static JsonObject like(Store st, StubServer.Req r, String target) {
		List<JsonObject> l = st.where("likes", "target", target, "ui", r.ui());
		return l.isEmpty() ? st.add("likes", "li", obj("target", target, "ui", r.ui(), "time", System.currentTimeMillis())) : l.get(0);
	}

	private static void installFeed(StubServer s, final Store st) {
		s.on(NEED, "/video/add", r -> obj("vi", num(st.add("videos", "vi", obj("ui", r.ui(), "vu", r.need("vu"), "vt", r.l("vt", 0),
				"vid", r.s("vid", ""), "vtu", r.s("vtu", ""))), "vi")));
		s.on(NEED, "/feed/add", r -> {
			if (r.s("fn") == null && r.s("ft") == null && r.s("psa") == null && r.s("vi") == null) {
				throw fail("内容不能为空");
			}
			JsonObject f = obj("ui", r.ui(), "fty", r.l("fty", 1), "fn", r.s("fn", ""), "ft", r.s("ft", ""),
					"fct", System.currentTimeMillis(), "status", 1, "psa", labels(st, r.s("psa", "[]")), "lsa", labels(st, r.s("lsa", "[]")));
			if (r.s("fs") != null) {
				f.add("fs", json(r.s("fs")));
			}
			JsonObject v = st.find("videos", "vi", r.l("vi", 0));
			if (v != null) {
				for (String k : new String[]{"vi", "vu", "vt", "vid", "vtu"}) {
					f.add(k, v.get(k));
				}
			}
			return obj("fo", feed(st, st.add("feeds", "fi", f), r.me));
		});
		s.on(OPT, "/feed/list", r -> obj("fsa", feeds(st, st.all("feeds"), r, "fi", "d")));
		s.on(NEED, "/feed/listFollow", r -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject f : st.all("feeds")) {
				if (num(f, "ui") == r.ui() || friend(st, r.ui(), num(f, "ui")) != null) {
					list.add(f);
				}
			}
			return obj("fsa", feeds(st, list, r, "fi", "d"));
		});
		s.on(OPT, "/feed/list_by_user /feed/view", r -> {
			List<JsonObject> list = st.where("feeds", "ui", r.s("user_id", r.s("ui", r.me == null ? "0" : str(r.me, "ui"))));
			boolean old = r.path.endsWith("view");
			return obj("fsa", feeds(st, list, r, old ? "fi" : "feed_id", old ? "d" : "direction"), "feed_count", list.size());
		});
		s.on(OPT, "/feed/label", r -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject f : st.all("feeds")) {
				if (hasLabel(f.get("lsa"), r.need("lbi")) || hasLabel(f.get("psa"), r.s("lbi"))) {
					list.add(f);
				}
			}
			return obj("fsa", feeds(st, list, r, "fi", "d"));
		});
		s.on(OPT, "/feed/get", r -> {
			JsonObject f = st.find("feeds", "fi", r.need("fi"));
			if (f == null) {
				throw fail("动态不存在或已删除");
			}
			return obj("fo", feed(st, f, r.me));
		});
		s.on(NEED, "/feed/del", r -> {
			List<JsonObject> l = st.where("feeds", "fi", r.need("fi"), "ui", r.ui());
			if (l.isEmpty()) {
				throw fail("只能删除自己的动态");
			}
			st.remove("feeds", l);
			st.remove("comments", st.where("comments", "fi", r.s("fi")));
			st.remove("likes", st.where("likes", "target", "feed_" + r.s("fi")));
			return null;
		});
		s.on(OPT, "/comment/list", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject c : cursor(st.where("comments", "fi", r.need("fi")), "ci", r.l("ci", 0), r.i("d", 1), 20)) {
				out.add(comment(st, c));
			}
			return obj("ca", out);
		});
		s.on(NEED, "/comment/add", r -> {
			if (st.find("feeds", "fi", r.need("fi")) == null) {
				throw fail("动态不存在或已删除");
			}
			JsonObject c = st.add("comments", "ci", obj("fi", r.l("fi", 0), "ui", r.ui(), "ctx", r.need("ctx"), "cai", r.l("cai", 0), "ct", System.currentTimeMillis()));
			return obj("ci", num(c, "ci"));
		});
		// /like/* likes a feed (fi) or, as some callers send, a titled item (title)
		s.on(NEED, "/like/add", r -> obj("li", num(like(st, r, r.s("fi") != null ? "feed_" + r.s("fi") : r.need("title")), "li")));
		s.on(NEED, "/like/del", r -> {
			st.remove("likes", st.where("likes", "target", r.s("fi") != null ? "feed_" + r.s("fi") : r.need("title"), "ui", r.ui()));
			return null;
		});
		s.on(OPT, "/like/list", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject l : cursor(st.where("likes", "target", "feed_" + r.need("fi")), "li", r.l("li", 0), r.i("d", 1), 20)) {
				JsonObject u = user(st, st.user(num(l, "ui")), r.me);
				u.add("li", l.get("li"));
				out.add(u);
			}
			return obj("la", out);
		});
		s.on(NEED, "/feed/suggestUser", r -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject u : cursor(st.all("users"), "ui", 0, 1, Integer.MAX_VALUE)) {
				if (num(u, "ui") != r.ui() && friend(st, r.ui(), num(u, "ui")) == null && list.size() < 20) {
					list.add(u);
				}
			}
			return obj("sua", users(st, list, r.me));
		});
	}
}
