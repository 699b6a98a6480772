package host;

import android.app.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the stand-in server, opens the app and runs the steps file named by -Dsteps,
 * printing after each step what a user would see. One step a line:
 * <pre>
 * link URL                     a link in the page shown
 * js object.method(args)       a page script's call, arguments as JS literals ('text', 12, true, {"json":1})
 * tap TEXT                     a tap on the view shown with that text, id name or description
 * type BOX TEXT                typing into the edit box with that hint or id name, then the keyboard's action key
 * swipe TEXT left|right        a finger's swipe across the view shown with that text or id name
 * back                         the back key
 * answer FILE | answer cancel  another app's answer (camera, picture picker) to what the app asked it
 * wait MS                      time passes
 * shot FILE.png                a screenshot
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebView.class, ReceiverContext.class, MediaImages.class, MediaScanner.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		Host.startServer();
		Host host = new Host((Application) RuntimeEnvironment.getApplication());
		host.open();
		host.waitMs(500);
		print("open", host);
		String steps = System.getProperty("steps");
		if (steps == null) {
			return;
		}
		BufferedReader in = new BufferedReader(new FileReader(steps));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String verb = line.split("\\s+", 2)[0];
			String rest = line.substring(verb.length()).trim();
			try {
				switch (verb) {
				case "link": host.link(rest); break;
				case "js": js(host, rest); break;
				case "tap": host.tap(rest); break;
				case "type": host.type(rest.split("\\s+", 2)[0], rest.contains(" ") ? rest.split("\\s+", 2)[1] : ""); break;
				case "swipe": host.swipe(rest.substring(0, rest.lastIndexOf(' ')), rest.endsWith("left")); break;
				case "back": host.back(); break;
				case "answer": host.answer(rest.equals("cancel") ? null : new File(rest)); break;
				case "wait": host.waitMs(Long.parseLong(rest)); break;
				case "shot": host.shot(new File(rest)); break;
				default: throw new IllegalArgumentException("unknown step");
				}
			} catch (Exception e) {
				System.out.println("!! " + e + (e.getCause() != null ? " <- " + e.getCause() : ""));
			}
			print(line, host);
		}
		in.close();
	}

	private static void print(String step, Host host) {
		StringBuilder out = new StringBuilder("== ").append(step).append('\n').append(host.report());
		if (host.webView() != null && PageWebView.pageOf(host.webView()) != null) {
			for (String link : Host.linksOf(PageWebView.pageOf(host.webView()))) {
				out.append("  link: ").append(link).append('\n');
			}
		}
		System.out.println(out);
	}

	/** object.method(arg, ...) with the arguments as a page script writes them */
	private static void js(Host host, String call) throws Exception {
		int dot = call.indexOf('.'), open = call.indexOf('(');
		String body = call.substring(open + 1, call.lastIndexOf(')'));
		Object result = host.js(call.substring(0, dot), call.substring(dot + 1, open).trim(), args(body).toArray());
		if (result != null) {
			System.out.println("returned: " + result);
		}
	}

	static List<Object> args(String s) {
		List<Object> out = new ArrayList<Object>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == ' ' || c == ',') {
				i++;
			} else if (c == '\'' || c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != c; i++) {
					b.append(s.charAt(i) == '\\' ? s.charAt(++i) : s.charAt(i));
				}
				i++;
				out.add(b.toString());
			} else if (c == '{' || c == '[') {
				int depth = 0, start = i;
				do {
					char d = s.charAt(i++);
					depth += d == '{' || d == '[' ? 1 : d == '}' || d == ']' ? -1 : 0;
				} while (depth > 0);
				out.add(s.substring(start, i));
			} else {
				int start = i;
				while (i < s.length() && s.charAt(i) != ',') {
					i++;
				}
				String word = s.substring(start, i).trim();
				out.add(word.equals("null") ? null : word);
			}
		}
		return out;
	}
}
