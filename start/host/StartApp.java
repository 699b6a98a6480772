package host;

import android.app.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
 * back                         the back key, to a focusable popup or dialog shown, else to the activity
 * answer FILE | answer cancel  another app's answer (camera, picture picker) to what the app asked it
 * wait MS                      time passes, and the alarms due in it go off (an hour passes in seconds)
 * network wifi|4g|3g|2g|none   the phone's network changes, and the system tells the apps
 * card in|out                  the memory card is put in or taken out (it is in at the start)
 * notification TEXT [BUTTON]   a tap on the shown notification with that text, or on its button (id name or text)
 * sdk Class.method(args)       a caller's call of the music SDK's public static method (com.fenberen.imuapp.sdk),
 *                              arguments as for js, a JSON object for a map or model; Context parameters are left
 *                              out and get the activity shown. It prints what the call returns, or what it throws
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
		// Lets work posted while opening, such as the page-load calls, run before the first
		// report.
		host.waitMs(500);
		System.out.println("== open");
		print(host);
		String steps = System.getProperty("steps");
		// Without -Dsteps, only the opened state is printed.
		if (steps == null) {
			return;
		}
		BufferedReader in = new BufferedReader(new FileReader(steps));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped and print nothing.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("== " + line);
			// The verb is the first word; rest is what follows, trimmed, and empty when nothing
			// follows.
			String verb = line.split("\\s+", 2)[0];
			String rest = line.substring(verb.length()).trim();
			try {
				switch (verb) {
				case "link": host.link(rest); break;
				case "js": call(host, rest, false); break;
				case "tap": host.tap(rest); break;
				// The box name holds no spaces, but the text may. "type BOX" alone types an empty
				// text.
				case "type": host.type(rest.split("\\s+", 2)[0], rest.contains(" ") ? rest.split("\\s+", 2)[1] : ""); break;
				// The view's text is everything before the last space. Any last word but "left"
				// swipes right.
				case "swipe": host.swipe(rest.substring(0, rest.lastIndexOf(' ')), rest.endsWith("left")); break;
				case "back": host.back(); break;
				// "answer cancel" passes null: the other app gave no answer.
				case "answer": host.answer(rest.equals("cancel") ? null : new File(rest)); break;
				case "wait": host.waitMs(Long.parseLong(rest)); break;
				case "network": host.network(rest); break;
				case "card": host.card(rest.equals("in")); break;
				case "notification": notification(host, rest); break;
				case "sdk": call(host, rest, true); break;
				case "shot": host.shot(new File(rest)); break;
				default: throw new IllegalArgumentException("unknown step");
				}
			} catch (Exception e) {
				// A failing step is printed with its cause. The state is still printed and the
				// next step runs.
				System.out.println("!! " + e + (e.getCause() != null ? " <- " + e.getCause() : ""));
			}
			print(host);
		}
		in.close();
	}

	private static void print(Host host) {
		StringBuilder out = new StringBuilder(host.report());
		if (host.webView() != null && PageWebView.pageOf(host.webView()) != null) {
			for (String link : Host.linksOf(PageWebView.pageOf(host.webView()))) {
				out.append("  link: ").append(link).append('\n');
			}
		}
		System.out.println(out);
	}

	/** object.method(arg, ...) with the arguments as a page script writes them: a page script's call, or a caller's of the SDK */
	private static void call(Host host, String call, boolean sdk) throws Exception {
		// object runs up to the first dot, method up to the first '(', and the arguments up to the
		// last ')'. So Sdk.play('a.b', 2) gives Sdk, play and 'a.b', 2.
		int dot = call.indexOf('.'), open = call.indexOf('(');
		String object = call.substring(0, dot).trim(), method = call.substring(dot + 1, open).trim();
		Object[] args = args(call.substring(open + 1, call.lastIndexOf(')'))).toArray();
		Object result = sdk ? host.sdk(object, method, args) : host.js(object, method, args);
		// A null result prints nothing, so a void call and a null return look alike.
		if (result != null) {
			System.out.println("returned: " + describe(result));
		}
	}

	/** what a call returned, as its caller reads it: the SDK's model objects by their fields */
	static String describe(Object o) {
		if (o == null || o instanceof CharSequence || o instanceof Number || o instanceof Boolean) {
			return String.valueOf(o);
		}
		if (o instanceof Object[] || o instanceof Collection) {
			List<String> items = new ArrayList<String>();
			for (Object item : o instanceof Collection ? (Collection<?>) o : Arrays.asList((Object[]) o)) {
				items.add(describe(item));
			}
			return items.toString();
		}
		// Only the app's own classes are broken open by their fields; anything else prints its
		// toString.
		if (!o.getClass().getName().startsWith("com.fenberen.")) {
			return String.valueOf(o);
		}
		List<String> fields = new ArrayList<String>();
		// Only fields declared on the class itself are listed, not inherited ones. Static fields
		// are left out.
		for (Field f : o.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				try {
					fields.add(f.getName() + "=" + describe(f.get(o)));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return o.getClass().getSimpleName() + fields;
	}

	/** TEXT, or TEXT BUTTON: the notification's text may have spaces, the button's name none */
	private static void notification(Host host, String rest) throws Exception {
		try {
			host.notification(rest, null);
		} catch (IllegalStateException noneShowsAll) {
			int space = rest.lastIndexOf(' ');
			if (space < 0 || !noneShowsAll.getMessage().startsWith("no notification")) {
				throw noneShowsAll;
			}
			host.notification(rest.substring(0, space), rest.substring(space + 1));
		}
	}

	// Every argument comes back as a String or null. For example, 'it\'s', 12, {"a":[1]}, null
	// gives "it's", "12", "{"a":[1]}" and null.
	static List<Object> args(String s) {
		List<Object> out = new ArrayList<Object>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == ' ' || c == ',') {
				i++;
			} else if (c == '\'' || c == '"') {
				StringBuilder b = new StringBuilder();
				// A backslash keeps the next character as it is; no escape codes are read.
				for (i++; s.charAt(i) != c; i++) {
					b.append(s.charAt(i) == '\\' ? s.charAt(++i) : s.charAt(i));
				}
				i++;
				out.add(b.toString());
			} else if (c == '{' || c == '[') {
				// The raw text is kept up to the bracket that closes the first one.
				int depth = 0, start = i;
				do {
					char d = s.charAt(i++);
					depth += d == '{' || d == '[' ? 1 : d == '}' || d == ']' ? -1 : 0;
				} while (depth > 0);
				out.add(s.substring(start, i));
			} else {
				int start = i;
				// A bare word runs to the next comma and is trimmed. Only "null" is turned into
				// something else.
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
