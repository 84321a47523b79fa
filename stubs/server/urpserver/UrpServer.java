// A stand-in of the university's URP academic server (and the app's update file),
// for runs and tests, serving from urp-data.txt.
// Run: java stubs/server/urpserver/UrpServer.java PORT [DATA_FILE]
package urpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class UrpServer {
	static final Charset GBK = Charset.forName("GBK");
	static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	static final String[] DAYS = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
	static final int[] STARTS = {1, 3, 5, 9};
	static final String[] GROUPS = {"1~2节", "3~4节", "5~7节", "9~11节"};

	static class Session {
		String code;
		String user;
	}

	final List<String[]> records = new ArrayList<>();
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	final SecureRandom random = new SecureRandom();
	volatile String lastCode;
	HttpServer http;

	public static UrpServer start(int port, Path dataFile) {
		System.setProperty("java.awt.headless", "true");
		UrpServer s = new UrpServer();
		try {
			for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
				if (!line.isBlank() && !line.startsWith("#"))
					s.records.add(line.split("\t", -1));
			}
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		s.http.createContext("/", s::handle);
		s.http.setExecutor(Executors.newCachedThreadPool());
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public String lastCode() {
		return lastCode;
	}

	public static void main(String[] args) {
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/urp-data.txt");
		UrpServer s = start(Integer.parseInt(args[0]), data);
		System.out.println("URP server at http://127.0.0.1:" + s.port() + "/");
	}

	List<String[]> rows(String kind) {
		List<String[]> out = new ArrayList<>();
		for (String[] r : records)
			if (r[0].equals(kind))
				out.add(r);
		return out;
	}

	List<String[]> rows(String kind, String xh) {
		List<String[]> out = new ArrayList<>();
		for (String[] r : rows(kind))
			if (r[1].equals(xh))
				out.add(r);
		return out;
	}

	String[] student(String xh) {
		for (String[] r : rows("student"))
			if (r[1].equals(xh))
				return r;
		return null;
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			Session s = session(ex);
			String path = ex.getRequestURI().getPath();
			String q = ex.getRequestURI().getRawQuery();
			String key = q == null ? path : path + "?" + q;
			Map<String, String> form = form(ex);
			String[] st = student(s.user);
			switch (key) {
			case "/validateCodeAction.do":
				captcha(ex, s);
				return;
			case "/loginAction.do":
				login(ex, s, form);
				return;
			case "/logout.do":
				s.user = null;
				page(ex, loginPage());
				return;
			case "/urp4android/update.txt":
				update(ex);
				return;
			case "/lskbcxAction.do?oper=lskb_lb":
			case "/lskbcxAction.do?oper=kbtjcx":
				if (s.user == null)
					page(ex, loginPage());
				else if (key.endsWith("lskb_lb"))
					page(ex, teacherForm());
				else
					page(ex, teacherList(form));
				return;
			case "/xjInfoAction.do?oper=img":
			case "/xjInfoAction.do?oper=xjxx":
			case "/syglSyxkAction.do?&oper=xsxkKcbAll":
			case "/xkAction.do?actionType=6":
			case "/gradeLnAllAction.do?type=ln&oper=bjg":
			case "/bxqcjcxAction.do":
				if (st == null)
					page(ex, loginPage());
				else if (key.endsWith("oper=img"))
					send(ex, "image/png", png(photo(st[7])));
				else if (key.endsWith("oper=xjxx"))
					page(ex, info(st));
				else if (key.endsWith("xsxkKcbAll"))
					page(ex, timetable(st));
				else if (key.endsWith("actionType=6"))
					page(ex, selection(st));
				else if (key.endsWith("oper=bjg"))
					page(ex, grades(st, "不及格成绩", false));
				else
					page(ex, grades(st, "本学期成绩", true));
				return;
			default:
				send(ex, 404, "text/html; charset=GBK", html("404", "<p>Not Found</p>").getBytes(GBK));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		} finally {
			ex.close();
		}
	}

	Session session(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1]))
					return sessions.get(kv[1]);
			}
		}
		String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		Session s = new Session();
		sessions.put(id, s);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		return s;
	}

	Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		if (!"POST".equals(ex.getRequestMethod()))
			return form;
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].isEmpty())
				form.put(URLDecoder.decode(kv[0], "GBK"), kv.length > 1 ? URLDecoder.decode(kv[1], "GBK") : "");
		}
		return form;
	}

	void captcha(HttpExchange ex, Session s) throws IOException {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 4; i++)
			code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
		s.code = code.toString();
		lastCode = s.code;
		BufferedImage img = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xEEEEEE));
		g.fillRect(0, 0, 60, 20);
		g.setColor(new Color(0x202080));
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
		g.drawString(s.code, 6, 16);
		g.dispose();
		send(ex, "image/png", png(img));
	}

	void login(HttpExchange ex, Session s, Map<String, String> form) throws IOException {
		String code = s.code;
		s.code = null;
		String zjh = form.getOrDefault("zjh", ""), mm = form.getOrDefault("mm", "");
		boolean ok = code != null && code.equalsIgnoreCase(form.getOrDefault("v_yzm", ""));
		boolean known = false;
		for (String[] r : rows("student"))
			known |= r[1].equals(zjh) && r[2].equals(mm);
		for (String[] r : rows("room"))
			known |= r[1].equals(zjh) && r[2].equals(mm);
		if (ok && known) {
			s.user = zjh;
			page(ex, "<html><head><title>学分制综合教务</title></head>\r\n<frameset rows=\"60,*\">"
					+ "<frame name=\"topFrame\" src=\"/menu/top.jsp\"><frame name=\"bottomFrame\" src=\"/menu/mainFrame.jsp\">"
					+ "</frameset></html>");
		} else {
			s.user = null;
			page(ex, loginPage());
		}
	}

	void update(HttpExchange ex) throws IOException {
		String[] u = rows("update").get(0);
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = "127.0.0.1:" + port();
		String text = u[1] + "\n" + u[2] + "\nhttp://" + host + "/" + u[3] + "\n";
		send(ex, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static String loginPage() {
		return html("URP综合教务系统", "<form name=\"loginForm\" method=\"post\" action=\"/loginAction.do\">\r\n"
				+ "<table><tr><td>帐号</td><td><input type=\"text\" name=\"zjh\"></td></tr>\r\n"
				+ "<tr><td>密码</td><td><input type=\"password\" name=\"mm\"></td></tr>\r\n"
				+ "<tr><td>验证码</td><td><input type=\"text\" name=\"v_yzm\"><img src=\"/validateCodeAction.do\"></td></tr>\r\n"
				+ "</table><input type=\"submit\" value=\"登录\"></form>");
	}

	static String info(String[] st) {
		StringBuilder b = new StringBuilder("<table id=\"tblView\">\r\n");
		b.append("<tr>\r\n\t\t<td>姓名:&nbsp;\r\n\t\t</td>\r\n\t\t<td width=\"275\">\r\n\t\t").append(st[3])
				.append("\r\n\t\t</td>\r\n</tr>\r\n");
		String[][] fields = {{"学号", st[1]}, {"系所", st[4]}, {"专业", st[6]}, {"班级", st[5]}};
		for (String[] f : fields)
			b.append("<tr>\r\n\t\t<td>").append(f[0]).append(":&nbsp;\r\n\t\t</td>\r\n\t\t<td align=\"left\" width=\"275\">\r\n\t\t")
					.append(f[1]).append("\r\n\t\t</td>\r\n</tr>\r\n");
		return html("学籍信息", b.append("</table>").toString());
	}

	String timetable(String[] st) {
		StringBuilder b = new StringBuilder("<table id=\"user\" class=\"displayTag\" border=\"1\">\r\n<tr><th>节次</th>");
		for (String d : DAYS)
			b.append("<th>").append(d).append("</th>");
		b.append("</tr>\r\n");
		for (int g = 0; g < GROUPS.length; g++) {
			b.append("<tr><td>").append(GROUPS[g]).append("</td>");
			for (int day = 1; day <= 7; day++) {
				List<String> cell = new ArrayList<>();
				for (String[] c : rows("course", st[1])) {
					if (c[7].equals("" + day) && c[8].equals("" + STARTS[g]))
						cell.add(c[2] + "<br>" + c[5] + "<br>" + c[9] + (c[6].equals("全周") ? "" : "<br>" + c[6]));
				}
				b.append("<td>").append(String.join("<br><br>", cell)).append("</td>");
			}
			b.append("</tr>\r\n");
		}
		String head = "<html><head><title>本学期课表</title>\r\n"
				+ "<link href=\"/css/newcss/project.css\" rel=\"stylesheet\" type=\"text/css\">\r\n</head>\r\n";
		return head + "<body>\r\n" + b + "</table>\r\n</body></html>";
	}

	String selection(String[] st) {
		StringBuilder b = new StringBuilder("<table id=\"user\"><tr><td>学号:").append(st[1]).append("</td><td>姓名:")
				.append(st[3]).append("</td></tr></table>\r\n<table id=\"user\" class=\"displayTag\">\r\n<tr>");
		String[] heads = {"培养方案", "课程号", "课程名", "课序号", "学分", "课程属性", "考试类型", "教师", "修读方式", "选课状态",
				"", "周次", "星期", "节次", "节数", "校区", "教学楼", "教室"};
		for (String h : heads)
			b.append("<th>").append(h).append("</th>");
		b.append("</tr>\r\n");
		Map<String, List<String[]>> courses = new LinkedHashMap<>();
		for (String[] c : rows("course", st[1]))
			courses.computeIfAbsent(c[2], k -> new ArrayList<>()).add(c);
		int n = 0;
		for (List<String[]> times : courses.values()) {
			n++;
			for (int i = 0; i < times.size(); i++) {
				String[] c = times.get(i);
				String start = c[8];
				String[] place = {c[6], c[7], start, start.equals("5") || start.equals("9") ? "3" : "2", "本部",
						c[9].replaceAll("[0-9].*$", ""), c[9]};
				List<String> tds = new ArrayList<>();
				if (i == 0)
					tds.addAll(List.of(st[6] + "方案", "" + (30100000 + n), c[2], "01", c[3], c[4],
							c[4].equals("必修") ? "考试" : "考查", c[5], "正常", "选中", ""));
				tds.addAll(List.of(place));
				b.append("<tr class=\"odd\">");
				for (String td : tds)
					b.append("<td>").append(td).append("</td>");
				b.append("</tr>\r\n");
			}
		}
		return html("选课结果", b.append("</table>").toString());
	}

	String grades(String[] st, String title, boolean current) {
		StringBuilder b = new StringBuilder("<table id=\"user\" class=\"displayTag\" border=\"1\">\r\n"
				+ "<tr><th>课程名</th><th>学分</th><th>课程属性</th><th>成绩</th></tr>\r\n");
		for (String[] g : rows("grade", st[1])) {
			boolean match = current ? g[6].equals("current") : Double.parseDouble(g[5]) < 60;
			if (match)
				b.append("<tr class=\"odd\"><td>").append(g[2]).append("</td><td>").append(g[3]).append("</td><td>")
						.append(g[4]).append("</td><td>").append(g[5]).append("</td></tr>\r\n");
		}
		return html(title, "<p>" + st[1] + " " + st[3] + " " + title + "</p>\r\n" + b + "</table>");
	}

	String teacherForm() {
		StringBuilder b = new StringBuilder("<form name=\"lskbForm\" method=\"post\" action=\"/lskbcxAction.do?oper=kbtjcx\">\r\n"
				+ "学年学期<input type=\"text\" name=\"lsxnxq\" value=\"2013-2014-2-1\">\r\n"
				+ "院系<select name=\"lsxsh\"><option value=\"\">全部</option>");
		Map<String, String> depts = new LinkedHashMap<>();
		for (String[] t : rows("teacher"))
			depts.putIfAbsent(t[1], t[3]);
		depts.forEach((k, v) -> b.append("<option value=\"").append(k).append("\">").append(v).append("</option>"));
		b.append("</select>\r\n教师<input type=\"text\" name=\"lsjsm\">\r\n<input type=\"submit\" value=\"查询\"></form>");
		return html("教师课表查询", b.toString());
	}

	String teacherList(Map<String, String> form) {
		String xsh = form.getOrDefault("lsxsh", ""), jsm = form.getOrDefault("lsjsm", "");
		String xnxq = esc(form.getOrDefault("lsxnxq", ""));
		StringBuilder b = new StringBuilder("<table id=\"user\" class=\"displayTag\">\r\n"
				+ "<tr><th>序号</th><th>姓名</th><th>学院</th><th>职称</th><th>课表</th></tr>\r\n");
		int n = 0;
		for (String[] t : rows("teacher")) {
			if ((xsh.isEmpty() || t[1].equals(xsh)) && (jsm.isEmpty() || t[2].contains(jsm)))
				b.append("<tr class=\"odd\"><td>").append(++n).append("</td><td>").append(t[2]).append("</td><td>")
						.append(t[3]).append("</td><td>").append(t[4]).append("</td><td><img src=\"/img/icon/view.gif\" ")
						.append("onclick=\"showJsk('/lskbcxAction.do?oper=jskb&jsh=").append(t[5]).append("&xnxq=")
						.append(xnxq).append("');\"></td></tr>\r\n");
		}
		return html("教师课表查询", b.append("</table>").toString());
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static String html(String title, String body) {
		return "<html>\r\n<head>\r\n<title>" + title + "</title>\r\n</head>\r\n<body>\r\n" + body + "\r\n</body>\r\n</html>\r\n";
	}

	static BufferedImage photo(String hex) {
		BufferedImage img = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Integer.parseInt(hex, 16)));
		g.fillRect(0, 0, 90, 120);
		g.dispose();
		return img;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void page(HttpExchange ex, String html) throws IOException {
		send(ex, 200, "text/html; charset=GBK", html.getBytes(GBK));
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		send(ex, 200, type, body);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
