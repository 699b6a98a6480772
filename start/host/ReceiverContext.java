package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android hands a registered receiver the context that registered it (an activity, for an activity's receiver);
 * Robolectric hands it the sender's. This gives the receiver the registering context's outer context (the activity, as
 * Host has each activity made with its own context), as a device does.
 */
@Implements(BroadcastReceiver.class)
public class ReceiverContext extends ShadowBroadcastReceiver {
	@RealObject
	private BroadcastReceiver real;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		// This finds the registration of this receiver. With none, or none that has a context, the
		// sender's context stays.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.broadcastReceiver == real && w.context != null) {
				// Called by name, since Context declares no getOuterContext.
				context = ReflectionHelpers.callInstanceMethod(w.context, "getOuterContext");
				break;
			}
		}
		super.onReceive(context, intent, abort);
	}
}
