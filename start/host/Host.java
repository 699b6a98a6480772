package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.app_imusicapp6091.AppMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The start: runs AppMain under Robolectric against the stand-in server, as a user opening the app, and does the
 * host's part and no more: a page's link, a page script's call on a JS object, a tap, the back key, another app's
 * answer to a started activity, a wait and the alarms due in it, the network, the memory card, a notification's tap,
 * a caller's call of the music SDK, a screenshot. {@link #report()} tells what a user would see.
 */
public class Host {
	/**
	 * Fixed, so that page addresses in tests (such as the base in SearchActivityTest) can name it.
	 */
	public static final int PORT = 18090;
	public static final String SERVER = "http://127.0.0.1:" + PORT + "/";

	public final Application app;
	/** the app's activities, the top one last */
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/** intents handed to other apps, the newest last */
	public final List<Intent> outside = new ArrayList<Intent>();
	/**
	 * One instance per service class, as on a device; a later start reaches the same instance.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	/** the last start id given: each start of a service gets a new one, as on a device */
	private int startIds;
	private final List<Intent> startedActivities = new ArrayList<Intent>();
	/**
	 * WebView calls a page's JS objects on a thread of its own, not the main one; js() and sdk()
	 * run their calls here.
	 */
	private final HandlerThread bridge = new HandlerThread("JavaBridge");
	/**
	 * Counts of toasts and scripts already reported, so each report lists only what is new.
	 */
	private int toastsSeen, scriptsSeen;
	/** how far long waits have run the device's clock ahead of real time */
	private long ahead;
	private final List<String> notificationsSeen = new ArrayList<String>();

	/**
	 * BindException means a server from an earlier test in this JVM already holds the port; that
	 * one is used.
	 */
	public static void startServer() throws Exception {
		try {
			StandInServer.start(PORT, new File("stubs/server/site"));
		} catch (BindException alreadyRunning) {
		}
	}

	/** the handler the app installed for uncaught exceptions: it reports, then restarts the app with System.exit */
	public final Thread.UncaughtExceptionHandler appCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

	/**
	 * appCrashHandler is read before this body runs, as field initialisers come first; the handler
	 * set here then replaces it.
	 */
	public Host(Application app) {
		this.app = app;
		// a crash is printed and the run goes on, where a device would restart the app
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				System.out.println("!! the app crashed on " + t.getName() + ": " + e);
				e.printStackTrace(System.out);
			}
		});
		if (Boolean.getBoolean("log")) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		System.setProperty("robolectric.bindRealServices", "true");
		System.setProperty("robolectric.createActivityContexts", "true");   // each activity its own context, as on a device
		bridge.start();
		// Scripts sent before this Host existed are not reported.
		scriptsSeen = PageWebView.scripts().size();
		// Grants every permission the manifest requests, so the app's permission checks pass.
		shadowOf(app).grantPermissions(permissions(app));
		// the device's decoder: the stand-in's media play for the time their size gives at 128 kbit/s
		ShadowMediaPlayer.setMediaInfoProvider(Host::decode);
		// the device's storage: 2 GB free for the app's caches and downloads
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // a memory card in
		// the device's messaging app, which takes the text and pictures a user shares
		ComponentName messaging = new ComponentName("com.android.messaging", "com.android.messaging.ShareActivity");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			send.addDataType("text/plain");
			send.addDataType("image/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(messaging);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(messaging, send);
	}

	private static String[] permissions(Application app) {
		try {
			// requestedPermissions is null when the manifest asks for none.
			String[] p = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			return p == null ? new String[0] : p;
		} catch (PackageManager.NameNotFoundException e) {
			return new String[0];
		}
	}

	private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
		String s = ReflectionHelpers.getField(source, "dataSource");
		long length = -1;
		try {
			if (s.contains("http://")) {
				HttpURLConnection c = (HttpURLConnection) new URL(s.substring(s.indexOf("http://"))).openConnection();
				// HEAD gets the length without fetching the body.
				c.setRequestMethod("HEAD");
				length = c.getContentLengthLong();
				c.disconnect();
			} else if (s.contains("/")) {
				length = new File(s.substring(s.indexOf('/'))).length();
			}
		} catch (Exception e) {
		}
		// Duration in ms at 128 kbit/s (128 bits a millisecond): 1,600,000 bytes × 8 / 128 =
		// 100,000 ms. An unknown length gives 0.
		return new ShadowMediaPlayer.MediaInfo(length > 0 ? (int) (length * 8 / 128) : 0, 10);
	}

	/** opens the app from the launcher */
	public Activity open() {
		ActivityController<AppMain> c = Robolectric.buildActivity(AppMain.class).setup();
		activities.add(c);
		// Surfaces are created before settling, so the work their callbacks post runs in the same
		// settle.
		createSurfaces(top());
		settle();
		return top();
	}

	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/**
	 * runs what is due on the main thread. A view that posts its next step again at once (a Gallery's fling) would run
	 * for ever in a clock that stands still: as on a device, time passes (a frame) while it runs.
	 */
	private static void idleMain() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Every 100 tasks the clock moves a frame (16 ms), so tasks that keep posting themselves
		// with a delay fall due and the loop ends.
		for (int n = 1; !main.isIdle(); n++) {
			if (n % 100 == 0) {
				ShadowSystemClock.advanceBy(16, TimeUnit.MILLISECONDS);
			}
			main.runOneTask();
		}
	}

	/** runs the main thread until it is quiet, and does what Android does with started activities and services */
	public void settle() {
		// Started intents are copied now, before the app can change the objects it passed.
		takeStarted();
		// At most 50 rounds; a round that starts and finishes nothing ends it, and the cap stops
		// an app that keeps starting things.
		for (int round = 0; round < 50; round++) {
			idleMain();
			boolean changed = false;
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				startService(started);
				changed = true;
			}
			takeStarted();
			while (!startedActivities.isEmpty()) {
				started = startedActivities.remove(0);
				ComponentName cn = started.getComponent();
				// An implicit intent is resolved through the package manager; an unresolved one
				// goes to outside.
				if (cn == null) {
					cn = started.resolveActivity(app.getPackageManager());
				}
				if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
					launch(cn, started);
				} else {
					outside.add(started);
				}
				changed = true;
			}
			// From the top down, so a removal doesn't shift the entries still to be checked.
			for (int i = activities.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = activities.get(i);
				if (c.get().isFinishing()) {
					finish(c);
					changed = true;
				}
			}
			if (!changed) {
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(ComponentName cn, Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
			ActivityController<? extends Activity> cleared = null;
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (ActivityController<? extends Activity> c : activities) {
					if (c.get().getClass() == cls) {   // the activities above the running one of that class finish
						// Finishes from the top down to the activity found, leaving it on top.
						for (int i = activities.size() - 1; activities.get(i) != c; i--) {
							finish(activities.get(i));
						}
						if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
							cleared = c;   // without single-top it finishes too, once its new instance is up
						}
						break;
					}
				}
			}
			Activity below = top();
			// Single-top onto an instance already on top: it gets onNewIntent and no new instance
			// is built.
			if (below != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && below.getClass() == cls) {
				ReflectionHelpers.callInstanceMethod(Activity.class, below, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
				return;
			}
			if (below != null) {
				// The old top is paused and stopped before the new one comes up, as a device
				// orders it.
				activities.get(activities.size() - 1).pause().stop();
			}
			activities.add(Robolectric.buildActivity(cls, intent).setup());
			// The old instance is no longer on top here, so finishing it restarts nothing.
			if (cleared != null) {
				finish(cleared);
			}
			createSurfaces(top());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the activities the app started, each with its own copy of the intent, made then, as a device parcels it */
	private void takeStarted() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			Parcel p = Parcel.obtain();
			try {
				// A parcel round trip gives the receiver its own copy; the class loader lets the
				// app's own Parcelable extras be read. An intent that can't be parcelled goes on
				// as it is.
				started.writeToParcel(p, 0);
				p.setDataPosition(0);
				Intent copy = Intent.CREATOR.createFromParcel(p);
				copy.setExtrasClassLoader(app.getClassLoader());
				started = copy;
			} catch (RuntimeException notParcelable) {
			} finally {
				p.recycle();
			}
			startedActivities.add(started);
		}
	}

	/** the window gives each SurfaceView of a shown activity its surface, as a device does */
	private static void createSurfaces(Activity a) {
		List<SurfaceView> found = new ArrayList<SurfaceView>();
		collect(a.getWindow().getDecorView(), SurfaceView.class, found);
		for (SurfaceView sv : found) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder();
			// Iterates over a copy, since a callback may add or remove callbacks.
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		}
	}

	private void finish(ActivityController<? extends Activity> c) {
		Activity done = c.get();
		boolean wasTop = done == top();
		if (wasTop) {   // one below the top was paused and stopped when the next one came up
			c.pause().stop();
		}
		c.destroy();
		activities.remove(c);
		Activity caller = top();
		if (caller == null) {
			return;
		}
		ShadowActivity requester = shadowOf(caller);
		// A result is delivered only when the caller's pending request names the finished
		// activity's class.
		ShadowActivity.IntentForResult asked = requester.peekNextStartedActivityForResult();
		if (asked != null && asked.intent.getComponent() != null
				&& asked.intent.getComponent().getClassName().equals(done.getClass().getName())) {
			ShadowActivity finished = shadowOf(done);
			requester.receiveResult(asked.intent, finished.getResultCode(), finished.getResultIntent());
		}
		if (wasTop) {
			// Resumed after the result is delivered, so onActivityResult comes before onResume.
			activities.get(activities.size() - 1).restart().start().resume();
		}
	}

	private void startService(Intent intent) {
		ComponentName cn = intent.getComponent();
		// An intent without a component is resolved only among the app's own services; any other
		// goes to outside.
		if (cn == null && app.getPackageName().equals(intent.getPackage())) {   // by action, among the app's own services
			android.content.pm.ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
			cn = found == null ? null : new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name);
		}
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			outside.add(intent);
			return;
		}
		Service s = services.get(cn.getClassName());
		// A service the app bound before starting it is the same instance, not a second one.
		if (s == null) {
			s = boundService(cn);
		}
		try {
			if (s == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
				s = Robolectric.buildService(cls, intent).create().get();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		services.put(cn.getClassName(), s);
		// Each start gets the next id, so stopSelf with an older id can tell a later start has
		// come in.
		s.onStartCommand(intent, 0, ++startIds);
	}

	/** the instance Robolectric created when the app bound the service before starting it */
	private Service boundService(ComponentName cn) {
		Object instrumentation = Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
		// Robolectric keeps the real bound services in private fields; they are read by name.
		Object real = ReflectionHelpers.getField(instrumentation, "realBoundServices");
		Map<ComponentName, Object> records = ReflectionHelpers.getField(real, "records");
		Object record = records.get(cn);
		return record == null ? null : (Service) ReflectionHelpers.getField(record, "service");
	}

	/** the WebView a user sees: the shown one that was loaded last */
	public WebView webView() {
		List<WebView> found = new ArrayList<WebView>();
		for (View root : windows()) {
			collect(root, WebView.class, found);
		}
		WebView best = null;
		for (WebView w : found) {
			// A shown WebView beats a hidden one; among equals, the one loaded last wins.
			if (best == null || (w.isShown() && !best.isShown()) || (w.isShown() == best.isShown() && PageWebView.loadOrder(w) > PageWebView.loadOrder(best))) {
				best = w;
			}
		}
		return best;
	}

	/** a page's link, as the user taps it in the page */
	public void link(String url) {
		WebView w = webView();
		if (w == null) {
			throw new IllegalStateException("no page is shown");
		}
		// The page's client gets the first say, as with a tap; only a link it doesn't take is
		// loaded.
		if (!shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url)) {
			w.loadUrl(url);
		}
		settle();
	}

	/** a page script's call on a JS object the app registered, on the bridge thread as WebView makes it */
	public Object js(final String object, final String method, final Object... args) throws Exception {
		WebView w = webView();
		final Object target = w == null ? null : shadowOf(w).getJavascriptInterface(object);
		if (target == null) {
			throw new IllegalStateException("the page has no JS object " + object);
		}
		// The method is picked by name and argument count only; the first match wins.
		return offMain(object, find(target.getClass(), method, args.length), target, args);
	}

	/** calls m on the bridge thread, as WebView makes a page script's call (and a caller its SDK call), while the main thread runs */
	private Object offMain(String object, final Method m, final Object target, final Object[] args) throws Exception {
		final Object[] result = new Object[1];
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(bridge.getLooper()).post(new Runnable() {
			public void run() {
				try {
					result[0] = m.invoke(target, convert(m.getParameterTypes(), args));
				} catch (Throwable t) {
					failure[0] = t;
				} finally {
					done.countDown();
				}
			}
		});
		// The main thread keeps running in 20 ms slices while the bridge call waits, since the
		// call may wait on work posted to the main thread.
		while (!done.await(20, TimeUnit.MILLISECONDS)) {
			idleMain();
		}
		settle();
		if (failure[0] != null) {
			// The cause is reported rather than the InvocationTargetException reflection wraps it
			// in.
			throw new IllegalStateException(object + "." + m.getName() + " failed", failure[0].getCause() != null ? failure[0].getCause() : failure[0]);
		}
		return result[0];
	}

	private static Method find(Class<?> cls, String name, int count) {
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == count) {
				m.setAccessible(true);   // WebView's bridge reaches public methods of a private class too
				return m;
			}
		}
		throw new IllegalStateException("no method " + name + " with " + count + " arguments on " + cls.getSimpleName());
	}

	private static Object[] convert(Class<?>[] types, Object[] args) throws Exception {
		Object[] out = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			Class<?> t = types[i];
			if (a == null || t.isInstance(a)) {
				out[i] = a;
			} else if (t == int.class || t == Integer.class) {
				// Numbers arrive as strings or doubles; they go through double and are truncated:
				// "3.7" gives 3.
				out[i] = (int) Double.parseDouble(a.toString());
			} else if (t == long.class || t == Long.class) {
				out[i] = (long) Double.parseDouble(a.toString());
			} else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
				out[i] = t == float.class || t == Float.class ? (Object) Float.parseFloat(a.toString()) : (Object) Double.parseDouble(a.toString());
			} else if (t == boolean.class || t == Boolean.class) {
				// Anything but "true" (in any case) gives false.
				out[i] = Boolean.parseBoolean(a.toString());
			} else if (t == JSONObject.class) {
				out[i] = new JSONObject(a.toString());
			} else {   // a map, or a model object, from a JSON object: its keys, as the caller fills them
				JSONObject json = new JSONObject(a.toString());
				// A parameter that takes a HashMap gets string values; any other type is built
				// with its no-argument constructor and its fields are set by key name.
				Object o = t.isAssignableFrom(HashMap.class) ? new HashMap<String, String>() : ReflectionHelpers.callConstructor(t);
				for (Iterator<String> keys = json.keys(); keys.hasNext();) {
					String key = keys.next();
					if (o instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, String> map = (Map<String, String>) o;
						map.put(key, json.getString(key));
					} else {
						ReflectionHelpers.setField(o, key, json.get(key));
					}
				}
				out[i] = o;
			}
		}
		return out;
	}

	/** taps the shown view whose text, id name or description is {@code what} */
	public void tap(String what) {
		View v = findView(what);
		if (v == null) {
			throw new IllegalStateException("nothing shown is called " + what);
		}
		if (v.getParent() instanceof AbsListView) {   // an item of a list, as the list hands on a tap on it
			AbsListView list = (AbsListView) v.getParent();
			int at = list.getPositionForView(v);
			list.performItemClick(v, at, list.getItemIdAtPosition(at));
		} else if (!v.performClick()) {
			touch(v);   // a view that takes touches itself, not clicks: a finger's tap at its centre
		}
		settle();
	}

	private static void touch(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The centre of the view in window coordinates, dispatched at the root as a real touch is.
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger lifts 50 ms after it lands, quick enough to count as a tap.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** a finger's quick swipe across the shown view with that text or id name, leftward or rightward */
	public void swipe(String what, boolean leftward) {
		View v = findView(what);
		if (v == null) {
			throw new IllegalStateException("nothing shown is called " + what);
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Leftward runs from 80% to 20% of the width: 60% of the width in 100 ms, four moves 20 ms
		// apart, fast enough to count as a fling.
		float y = at[1] + v.getHeight() / 2f, from = at[0] + v.getWidth() * (leftward ? 0.8f : 0.2f), to = at[0] + v.getWidth() * (leftward ? 0.2f : 0.8f);
		long now = SystemClock.uptimeMillis();
		View root = v.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 4; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, y, 0));
		settle();
	}

	/** types text into the shown edit box with that hint or id name, then presses the keyboard's action key */
	public void type(String box, String text) {
		List<EditText> edits = new ArrayList<EditText>();
		for (View root : windows()) {
			collect(root, EditText.class, edits);
		}
		for (EditText e : edits) {
			// Matched by hint or id name; the first shown match gets the text.
			if (e.isShown() && (box.contentEquals(String.valueOf(e.getHint())) || box.equals(idName(e)))) {
				e.requestFocus();
				e.setText(text);
				int action = e.getImeOptions() & EditorInfo.IME_MASK_ACTION;
				// The box's own action, or DONE when it sets none, so its listener gets the action
				// a keyboard would send.
				e.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
				settle();
				return;
			}
		}
		throw new IllegalStateException("no edit box shown is called " + box);
	}

	public View findView(String what) {
		List<View> all = new ArrayList<View>();
		List<View> roots = windows();
		// Windows from last to first, so a dialog's or popup's view is found before one beneath
		// it.
		for (int i = roots.size() - 1; i >= 0; i--) {
			collect(roots.get(i), View.class, all);
		}
		for (View v : all) {
			// a laid-out view wholly off the screen (a closed side menu) is not where a user's finger can reach
			if (!v.isShown() || (v.getWidth() > 0 && !v.getGlobalVisibleRect(new android.graphics.Rect()))) {
				continue;
			}
			if (v instanceof TextView && what.contentEquals(((TextView) v).getText())) {
				return clickable(v);
			}
			if (what.contentEquals(String.valueOf(v.getContentDescription())) || what.equals(idName(v))) {
				return clickable(v);
			}
		}
		return null;
	}

	private static View clickable(View v) {
		View c = v;
		// Climbs to the first clickable ancestor, stopping below a list so tap can hand the item
		// to the list; with none it keeps the view found.
		while (c != null && !c.isClickable() && c.getParent() instanceof View && !(c.getParent() instanceof AbsListView)) {
			c = (View) c.getParent();
		}
		return c != null && c.isClickable() ? c : v;
	}

	private static String idName(View v) {
		try {
			// A generated id has no resource name and throws; that counts as no name.
			return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return null;
		}
	}

	/** the back key, to the window that has the focus: a focusable popup or dialog over the activity, else the activity */
	public void back() {
		View focused = top().getWindow().getDecorView();
		List<View> roots = windows();
		// Starts just after the activity's window; the last focusable window above it gets the
		// key. If that window isn't listed, indexOf gives -1 and the loop doesn't run.
		for (int i = roots.indexOf(focused) + 1; i > 0 && i < roots.size(); i++) {
			if ((((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
				focused = roots.get(i);
			}
		}
		// Down and up both, since some views act on the up.
		focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** the phone's network becomes wifi, 4g, 3g, 2g or none, and the system tells the apps, as a device does */
	public void network(String kind) {
		int mobile = kind.equals("4g") ? TelephonyManager.NETWORK_TYPE_LTE : kind.equals("3g") ? TelephonyManager.NETWORK_TYPE_UMTS
				: kind.equals("2g") ? TelephonyManager.NETWORK_TYPE_EDGE : TelephonyManager.NETWORK_TYPE_UNKNOWN;
		// An unknown name is rejected rather than read as no network.
		if (mobile == TelephonyManager.NETWORK_TYPE_UNKNOWN && !kind.equals("wifi") && !kind.equals("none")) {
			throw new IllegalArgumentException("no network is called " + kind);
		}
		int type = kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		// "none" leaves no active network at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(kind.equals("none") ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, mobile, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(mobile);
		for (ActivityController<? extends Activity> c : activities) {   // each activity has a TelephonyManager of its own; the phone, one network
			shadowOf((TelephonyManager) c.get().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(mobile);
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	/** the memory card put in or taken out, and the system tells the apps */
	public void card(boolean in) {
		ShadowEnvironment.setExternalStorageState(in ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		app.sendBroadcast(new Intent(in ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		settle();
	}

	/** the notifications shown, each as the status bar draws it: its own view, or its title and text */
	private List<View> notifications() {
		List<View> shown = new ArrayList<View>();
		for (StatusBarNotification sbn : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			Notification n = sbn.getNotification();
			View v;
			if (n.contentView != null) {
				// A custom view is inflated as the status bar inflates it.
				v = n.contentView.apply(app, new FrameLayout(app));
			} else {
				FrameLayout texts = new FrameLayout(app);
				for (String key : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT}) {
					TextView t = new TextView(app);
					t.setText(n.extras.getCharSequence(key));
					texts.addView(t);
				}
				v = texts;
			}
			// The tag carries the StatusBarNotification to notification() and report().
			v.setTag(sbn);
			shown.add(v);
		}
		return shown;
	}

	/** the texts a view shows, in order */
	private static List<String> texts(View v) {
		List<TextView> views = new ArrayList<TextView>();
		collect(v, TextView.class, views);
		List<String> texts = new ArrayList<String>();
		for (TextView t : views) {
			if (t.getVisibility() == View.VISIBLE && t.getText() != null && t.getText().toString().trim().length() > 0) {
				texts.add(t.getText().toString().trim().replace('\n', ' '));
			}
		}
		return texts;
	}

	/**
	 * a tap on the shown notification with that text, or, with {@code button}, on its button of that id name or text. A
	 * tap on the notification sends its content intent, and the status bar takes away one that cancels itself.
	 */
	public void notification(String text, String button) throws Exception {
		for (View v : notifications()) {
			if (!texts(v).contains(text)) {
				continue;
			}
			StatusBarNotification sbn = (StatusBarNotification) v.getTag();
			if (button == null) {
				Notification n = sbn.getNotification();
				if (n.contentIntent == null) {
					throw new IllegalStateException("the notification does nothing when tapped");
				}
				n.contentIntent.send();
				if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
					((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(sbn.getTag(), sbn.getId());
				}
			} else {
				View b = null;
				List<View> all = new ArrayList<View>();
				collect(v, View.class, all);
				for (View c : all) {
					// No break: the last matching view is used.
					if (button.equals(idName(c)) || (c instanceof TextView && button.contentEquals(((TextView) c).getText()))) {
						b = clickable(c);
					}
				}
				if (b == null || !b.performClick()) {
					throw new IllegalStateException("the notification has no button " + button);
				}
			}
			settle();
			return;
		}
		throw new IllegalStateException("no notification shows " + text);
	}

	/**
	 * a caller's call of the music SDK's public static method {@code cls.method}, off the main thread as a caller makes
	 * it; a Context or Activity parameter, which the caller doesn't write, gets the activity shown
	 */
	public Object sdk(String cls, String method, Object... args) throws Exception {
		// cls is taken as it stands within this package.
		for (Method m : Class.forName("com.fenberen.imuapp.sdk." + cls).getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			List<Object> given = new ArrayList<Object>(Arrays.asList(args));
			// The shown activity is inserted at each Context parameter; the method matches only if
			// the count then equals its parameter count.
			for (int i = 0; i < types.length && i <= given.size(); i++) {
				if (Context.class.isAssignableFrom(types[i])) {
					given.add(i, top());
				}
			}
			if (m.getName().equals(method) && Modifier.isStatic(m.getModifiers()) && given.size() == types.length) {
				return offMain(cls, m, null, given.toArray());
			}
		}
		throw new IllegalStateException("no public static method " + method + " with " + args.length + " arguments on " + cls);
	}

	/** another app's answer to the last activity the app started for a result: a picture file, or null for cancel */
	public void answer(File picture) throws Exception {
		for (int i = activities.size() - 1; i >= 0; i--) {
			ShadowActivity requester = shadowOf(activities.get(i).get());
			ShadowActivity.IntentForResult asked = requester.peekNextStartedActivityForResult();
			if (asked == null) {
				continue;
			}
			Intent data = null;
			if (picture != null) {
				// With EXTRA_OUTPUT the picture is written where the app asked and no data comes
				// back; without it the data is the file's Uri.
				Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (output != null) {
					Files.copy(picture.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				} else {
					data = new Intent().setData(Uri.fromFile(picture));
				}
			}
			requester.receiveResult(asked.intent, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
			settle();
			return;
		}
		throw new IllegalStateException("no other app was asked for an answer");
	}

	/**
	 * lets time pass while the app's background work runs, the views' scrolls go on as frames pass, and the alarms that
	 * fall due in it go off. The device's clock goes on with real time; in a wait of over 10 s it runs ahead, in at most 500
	 * steps, so that an hour passes in seconds.
	 */
	public void waitMs(long ms) throws InterruptedException {
		// step is at least 20 ms; for one hour it is 7,200 ms. Real time is capped at 10 s, and
		// due is where the device's clock has to reach.
		long step = Math.max(20, ms / 500), end = System.currentTimeMillis() + Math.min(ms, 10000), due = ShadowSystem.currentTimeMillis() + ms;
		do {
			settle();
			Thread.sleep(20);
			ShadowSystemClock.advanceBy(step, TimeUnit.MILLISECONDS);
			// Each turn sleeps 20 ms real time while the clock moves a whole step; ahead adds up
			// the difference.
			ahead += step - 20;
			alarms();
			idleMain();
			for (View w : windows()) {   // a frame's scroll step, as a device's draw takes it: a pager's scroll goes on
				scroll(w);
			}
		} while (System.currentTimeMillis() < end || (step > 20 && ShadowSystem.currentTimeMillis() < due));
		settle();
	}

	private static void scroll(View v) {
		v.computeScroll();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				scroll(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/**
	 * the alarms of the app's contexts that are due by the device's clock go off, as the system's alarm service does. The
	 * app reads the wall clock from the machine's, which a long wait can't set forward: its alarms fall due by the
	 * machine's clock and the time the waits ran ahead of it.
	 */
	private void alarms() {
		// Services, the app and each activity have their own AlarmManager, and each is checked.
		List<Context> contexts = new ArrayList<Context>(services.values());
		contexts.add(app);
		for (ActivityController<? extends Activity> c : activities) {
			contexts.add(c.get());
		}
		for (Context c : contexts) {
			ShadowAlarmManager alarms = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
			for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
				boolean wall = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
				// Wall-clock alarms are compared with the machine's time plus ahead; elapsed-time
				// alarms with the device's clock.
				if (a.triggerAtTime <= (wall ? System.currentTimeMillis() + ahead : SystemClock.elapsedRealtime())) {
					alarms.fireAlarm(a);
				}
			}
		}
	}

	/** lets time pass until what a user sees, gathered from {@link #report()}, holds {@code text} (at most ms); the gathered reports */
	public String waitFor(String text, long ms) throws InterruptedException {
		StringBuilder seen = new StringBuilder(report());
		// Reports are gathered rather than replaced, since a toast or notification is reported
		// only once and might pass between checks.
		for (long end = System.currentTimeMillis() + ms; seen.indexOf(text) < 0 && System.currentTimeMillis() < end;) {
			waitMs(100);
			seen.append(report());
		}
		return seen.toString();
	}

	/** lets time pass until the app has done it (at most ms) */
	public boolean waitUntil(BooleanSupplier done, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			waitMs(100);
		}
		return done.getAsBoolean();
	}

	/** a picture of the screen */
	public void shot(File png) throws Exception {
		View root = top().getWindow().getDecorView();
		// createBitmap rejects a zero side, so an unmeasured window still gives a 1×1 picture.
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		for (View w : windows()) {
			// Windows are drawn in order, so a later window (a dialog) covers the activity.
			w.draw(new Canvas(b));
		}
		OutputStream out = new FileOutputStream(png);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** what a user sees now, and what happened since the last report */
	public String report() {
		StringBuilder r = new StringBuilder();
		Activity a = top();
		r.append("activity: ").append(a == null ? "(none)" : a.getClass().getSimpleName()).append('\n');
		List<View> views = new ArrayList<View>();
		for (View root : windows()) {
			collect(root, TextView.class, views);
		}
		StringBuilder texts = new StringBuilder();
		for (View v : views) {
			CharSequence t = ((TextView) v).getText();
			if (v.isShown() && t != null && t.toString().trim().length() > 0) {
				texts.append(texts.length() > 0 ? " | " : "").append(t.toString().trim().replace('\n', ' '));
			}
		}
		r.append("texts: ").append(texts).append('\n');
		WebView w = webView();
		if (w != null) {
			r.append("page: ").append(PageWebView.pageOf(w)).append('\n');
		}
		List<String> scripts = PageWebView.scripts();
		// Each script sent to a page is reported once.
		for (; scriptsSeen < scripts.size(); scriptsSeen++) {
			r.append("to the page: ").append(scripts.get(scriptsSeen)).append('\n');
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			View tv = toasts.get(toastsSeen).getView();
			String text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");   // its own, not the latest toast's
			if (tv != null) {
				List<View> tvs = new ArrayList<View>();
				collect(tv, TextView.class, tvs);
				if (!tvs.isEmpty()) {
					text = ((TextView) tvs.get(0)).getText().toString();
				}
			}
			r.append("toast: ").append(text).append('\n');
		}
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			r.append("dialog: ").append(d.getClass().getSimpleName()).append('\n');
		}
		for (View n : notifications()) {
			String line = ((StatusBarNotification) n.getTag()).getId() + " " + String.join(" | ", texts(n));
			// A notification whose text changes is reported again; one unchanged is not.
			if (!notificationsSeen.contains(line)) {
				notificationsSeen.add(line);
				r.append("notification: ").append(line).append('\n');
			}
		}
		for (Intent i : outside) {
			r.append("to another app: ").append(i.getAction()).append(' ').append(i.getData() == null ? "" : i.getData())
					.append(i.getExtras() == null ? "" : " " + i.getExtras()).append('\n');
		}
		// Each intent to another app is reported once.
		outside.clear();
		return r.toString();
	}

	/** the links of the page shown, as the page offers them to a user; the page is fetched as a browser sends its address,
	 *  with spaces, quotes, angle brackets and non-ASCII characters escaped as UTF-8 (Uri.encode keeps the rest) */
	public static List<String> linksOf(String page) {
		List<String> links = new ArrayList<String>();
		try {
			// Reserved characters and % are kept, so an address already escaped isn't escaped
			// twice.
			InputStream in = new URL(Uri.encode(page, ":/?#[]@!$&'()*+,;=%")).openStream();
			String html = new String(in.readAllBytes(), "UTF-8");
			in.close();
			// Link text loses any inner tags; a link that spans lines is still found.
			Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(html);
			while (m.find()) {
				links.add(m.group(2).replaceAll("<[^>]*>", "").trim() + " -> " + m.group(1));
			}
		} catch (Exception e) {
		}
		return links;
	}

	/** the root views of every window shown: activities, dialogs, popups */
	public static List<View> windows() {
		// Android's private list of window roots; copied because a window can be added while the
		// views are walked.
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		List<View> shown = new ArrayList<View>();
		for (View v : new ArrayList<View>(roots)) {
			if (v.isShown() || v.getVisibility() == View.VISIBLE) {
				shown.add(v);
			}
		}
		return shown;
	}

	public static <T extends View> void collect(View v, Class<T> type, List<? super T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), type, out);
			}
		}
	}
}
