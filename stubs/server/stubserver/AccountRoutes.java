// Stand-in for the app's server (https://www.app-server.example): accounts, tokens, uploads,
// friends, labels, album, messages and the circle feed.
package stubserver;

import com.google.gson.JsonArray;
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
		v.addProperty("isf", f != null ? 1 : me != null && num(me, "ui") == num(u, "ui") ? 0 : 2); // 1 friend, 2 not yet
		if (f != null && f.has("fal")) {
			v.add("fal", f.get("fal"));
		}
		v.addProperty("fc", st.where("friends", "ui", num(u, "ui"), "state", 1).size());
		v.addProperty("fdc", st.where("friends", "to", num(u, "ui"), "state", 1).size());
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
		st.add("messages", "id", obj("ui", ui, "title", title, "message", message, "message_type", type, "app_process", type,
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
		s.on(NEED, "/user/background", r -> {
			r.me.addProperty("ub", r.l("ub", 0));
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
			// The token copies the layout of a Qiniu upload token (access key, signature and
			// URL-safe Base64 put policy with scope and a deadline in Unix seconds, joined by
			// colons), but with the fixed word "stub" as the access key and a random string as the
			// signature, so Qiniu's own service would reject it; only this server's upload handler
			// can check it, against the row kept in uptokens.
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
		// flt 2 lists ui's followers, any other whom ui follows; /follow/list pages by ui after fti (d 1)
		s.on(NEED, "/friend/list /follow/list", r -> {
			boolean fans = r.l("flt", 1) == 2;
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject f : st.where("friends", fans ? "to" : "ui", r.l("ui", r.ui()), "state", 1)) {
				out.add(user(st, st.user(num(f, fans ? "ui" : "to")), r.me));
			}
			return obj("fa", r.path.endsWith("/follow/list") ? cursor(out, "ui", r.l("fti", 0), r.i("d", 1), 20) : out);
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
		installGroups(s, st);
		installCentre(s, st);
	}

	// ---- groups: members, join requests and invitations

	static JsonObject member(Store st, long gi, long ui) {
		List<JsonObject> l = st.where("group_members", "gi", gi, "ui", ui);
		return l.isEmpty() ? null : l.get(0);
	}

	/** A group as the app reads it: owner, member count, up to 10 member icons, my notice setting. */
	static JsonObject group(Store st, JsonObject g, JsonObject me) {
		JsonObject v = g.deepCopy();
		JsonObject owner = st.user(num(g, "goi"));
		v.addProperty("gon", str(owner, "un"));
		v.addProperty("goiu", str(owner, "iu"));
		List<JsonObject> members = st.where("group_members", "gi", num(g, "gi"));
		JsonArray icons = new JsonArray();
		for (JsonObject m : members.subList(0, Math.min(10, members.size()))) {
			icons.add(str(st.user(num(m, "ui")), "iu"));
		}
		v.addProperty("gmc", members.size());
		v.add("gmia", icons);
		JsonObject mine = me == null ? null : member(st, num(g, "gi"), num(me, "ui"));
		v.addProperty("gnt", mine == null ? 1 : num(mine, "gnt"));
		return v;
	}

	/** The group named by gi, which the caller must belong to. */
	private static JsonObject myGroup(Store st, StubServer.Req r) {
		JsonObject g = st.find("groups", "gi", r.need("gi"));
		if (g == null || member(st, num(g, "gi"), r.ui()) == null) {
			throw fail("群组不存在或你不在该群组中");
		}
		return g;
	}

	/** Adds the inviter and the inviter's friends among the ids who are not members yet. */
	private static void join(Store st, long gi, String ids, long inviter) {
		for (String id : ids(ids)) {
			long ui = Long.parseLong(id);
			if ((ui == inviter || friend(st, inviter, ui) != null) && member(st, gi, ui) == null) {
				st.add("group_members", "id", obj("gi", gi, "ui", ui, "gnt", 1, "time", System.currentTimeMillis()));
			}
		}
	}

	private static void installGroups(StubServer s, final Store st) {
		s.on(NEED, "/group/list", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject m : st.where("group_members", "ui", r.ui())) {
				out.add(group(st, st.find("groups", "gi", num(m, "gi")), r.me));
			}
			return obj("gsa", out);
		});
		s.on(NEED, "/group/get", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject g : ContentRoutes.byIds(st, "groups", "gi", ids(r.need("gis")))) {
				out.add(group(st, g, r.me));
			}
			if (out.isEmpty()) {
				throw fail("群组不存在");
			}
			return obj("gsa", out);
		});
		s.on(NEED, "/group/members", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject m : st.where("group_members", "gi", r.need("gi"))) {
				out.add(user(st, st.user(num(m, "ui")), r.me));
			}
			return obj("gma", out);
		});
		s.on(NEED, "/group/create", r -> {
			if (r.s("gn") == null || r.s("gd") == null) {
				throw fail("群组名称和介绍不能为空");
			}
			long now = System.currentTimeMillis();
			JsonObject g = st.add("groups", "gi", obj("gn", r.s("gn"), "de", r.s("gd"), "iu", r.s("iu", ""), "gbu", r.s("gbu", ""),
					"gt", 1, "goi", r.ui(), "gct", now, "gut", now));
			join(st, num(g, "gi"), String.valueOf(r.ui()), r.ui());
			join(st, num(g, "gi"), r.s("gma", ""), r.ui());
			return obj("g", group(st, g, r.me));
		});
		s.on(NEED, "/group/apply", r -> {
			JsonObject g = st.find("groups", "gi", r.need("gi"));
			if (g == null || member(st, num(g, "gi"), r.ui()) != null) {
				throw fail(g == null ? "群组不存在" : "你已在该群组中");
			}
			st.remove("group_applies", st.where("group_applies", "gi", num(g, "gi"), "ui", r.ui()));
			st.add("group_applies", "id", obj("gi", num(g, "gi"), "ui", r.ui(), "gam", r.s("gam", ""), "state", 0, "time", System.currentTimeMillis()));
			List<JsonObject> out = new ArrayList<>();
			out.add(group(st, g, r.me));
			return obj("gsa", out);
		});
		s.on(NEED, "/group/update", r -> {
			JsonObject g = myGroup(st, r);
			if (num(g, "goi") != r.ui() || r.s("gn") == null) {
				throw fail(r.s("gn") == null ? "群组名称不能为空" : "只有群主可以修改群组信息");
			}
			g.addProperty("gn", r.s("gn"));
			g.addProperty("de", r.s("gd", ""));
			g.addProperty("iu", r.s("iu", ""));
			g.addProperty("gbu", r.s("gbu", ""));
			g.addProperty("gut", System.currentTimeMillis());
			return obj("g", group(st, g, r.me));
		});
		s.on(NEED, "/group/notice", r -> {
			member(st, num(myGroup(st, r), "gi"), r.ui()).addProperty("gnt", r.l("gnt", 1));
			return null;
		});
		s.on(NEED, "/group/exit", r -> {
			st.remove("group_members", st.where("group_members", "gi", num(myGroup(st, r), "gi"), "ui", r.ui()));
			return null;
		});
		s.on(NEED, "/group/kick", r -> {
			JsonObject g = myGroup(st, r);
			if (num(g, "goi") != r.ui() || r.l("ui", 0) == r.ui()) {
				throw fail("只有群主可以踢出其他成员");
			}
			st.remove("group_members", st.where("group_members", "gi", num(g, "gi"), "ui", r.need("ui")));
			return null;
		});
		s.on(NEED, "/group/invite", r -> {
			join(st, num(myGroup(st, r), "gi"), r.need("gma"), r.ui());
			return null;
		});
	}

	// ---- wallet (balance pb, records of type 1 pay, 2 recharge, 3 withdrawal), interest tags, feedback

	static double money(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double amount(StubServer.Req r) {
		double price = money(r.s("orp", ""));
		if (price <= 0) {
			throw fail("请输入正确的金额");
		}
		return price;
	}

	private static void installCentre(StubServer s, final Store st) {
		s.on(NEED, "/user/get_my_balance", r -> obj("pb", money(str(r.me, "pb"))));
		s.on(NEED, "/order/list", r -> obj("ora", cursor(st.where("wallet", "ui", r.ui()), "id", r.l("ori", 0), r.i("d", 1), 20)));
		// a recharge is paid through Alipay; the balance grows only when the pay service confirms it
		s.on(NEED, "/order/create", r -> {
			JsonObject o = st.add("wallet", "id", obj("ui", r.ui(), "type", r.l("ortp", 2), "price", amount(r), "status", 1,
					"orct", System.currentTimeMillis() / 1000, "description", "钱包充值"));
			// A real Alipay order needs a partner id, a seller account and a signature made with
			// the merchant's key; this stub returns them as empty strings, so no Alipay payment
			// can go through and the recharge row stays at status 1.
			return obj("out_trade_no", str(o, "id"), "subject", "钱包充值", "body", "钱包充值" + str(o, "price") + "元",
					"partner", "", "seller", "", "private_key", "", "notify_url", "");
		});
		s.on(NEED, "/order/withdraw", r -> {
			double price = amount(r);
			if (r.i("wt", 0) < 1 || r.i("wt", 0) > 4 || r.s("wa") == null || r.s("wan") == null) {
				throw fail("请填写提现方式和账户");
			}
			if (money(str(r.me, "pb")) < price) {
				throw fail("余额不足");
			}
			r.me.addProperty("pb", money(str(r.me, "pb")) - price);
			st.add("wallet", "id", obj("ui", r.ui(), "type", 3, "price", price, "status", 1, "wt", r.l("wt", 0), "wa", r.s("wa"),
					"wan", r.s("wan"), "orct", System.currentTimeMillis() / 1000, "description", "提现"));
			return null;
		});
		s.on(NEED, "/order/get_my_order_count", r -> {
			int[] n = new int[32];
			for (JsonObject o : st.where("orders", "buyer_id", r.ui())) {
				n[(int) Math.min(31, num(ContentRoutes.order(o), "status"))]++;
			}
			return obj("wait_pay_num", n[1], "wait_approve_num", n[2], "pay_num", n[3], "wait_comment_num", n[4], "refund_num", n[6] + n[7]);
		});
		s.on(NEED, "/tag/recommend", r -> obj("ta", st.all("tags")));
		// add takes the chosen tag ids (tis), update the changes (tisa: ti with cht 1 add, -1 drop)
		s.on(NEED, "/tag/add /tag/update", r -> {
			boolean add = r.path.endsWith("add");
			for (JsonElement e : json(r.need(add ? "tis" : "tisa")).getAsJsonArray()) {
				String ti = e.isJsonObject() ? str(e.getAsJsonObject(), "ti") : e.getAsString();
				st.remove("usertags", st.where("usertags", "ui", r.ui(), "ti", ti));
				if (st.find("tags", "ti", ti) != null && (add || num(e.getAsJsonObject(), "cht") == 1)) {
					st.add("usertags", "id", obj("ui", r.ui(), "ti", Long.parseLong(ti)));
				}
			}
			return null;
		});
		s.on(NEED, "/user/suggest_add", r -> {
			st.add("suggests", "id", obj("ui", r.ui(), "content", r.need("content"), "contact", r.need("contact"),
					"pic_urls", r.s("pic_urls", ""), "time", System.currentTimeMillis()));
			return null;
		});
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
		if (num(c, "cai") != 0) {
			v.addProperty("can", str(st.user(num(c, "cai")), "un"));
		}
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
					o.addProperty("lbi", num(known != null ? known : st.add("feedlabels", "lbi", obj("lbt", str(o, "lbt"), "lty", num(o, "lty"))), "lbi"));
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
		// labels of posts by type (lty) whose text holds lsi
		s.on(NEED, "/feed/suggest", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject l : st.all("feedlabels")) {
				if (num(l, "lty") == r.l("lty", 0) && str(l, "lbt").contains(r.s("lsi", ""))) {
					out.add(l);
				}
			}
			return obj("lsa", out);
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
			for (JsonObject c : ContentRoutes.oldestFirst(st.where("comments", "fi", r.need("fi")), "ci", r.l("ci", 0), r.i("d", 1), 20)) {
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
