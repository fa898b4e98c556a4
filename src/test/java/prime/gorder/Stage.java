package prime.gorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.ByteBuffer;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.CompanyServers;

/**
 * What the start and the tests share: the company's stand-in servers, a device with its id and
 * network, and the screens followed as the device shows them.
 */
public class Stage {

    public static final String ACTIVE = "358240051111110";
    public static final String PENDING = "358240052222220";
    public static final String EXPIRED = "358240053333330";
    public static final String UNKNOWN = "358240059999990";

    /** Brings up the company's servers with the sample content and gives this device the id. */
    public static void device(String imeino) throws Exception {
        // Native graphics looks up its JNI classes once, on first use: that is done here, on the
        // main thread, rather than on one of the app's loading threads.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        CompanyServers.start();
        // The app's session fields are static and outlive a test in the same JVM, so they are
        // emptied before the device gets its id.
        allproc.pImeino = "";
        allproc.pCompcode = "";
        allproc.pPar_name = "";
        allproc.pToken = "";
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission, Robolectric's TelephonyManager throws SecurityException when
        // the app asks for the device id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imeino);
    }

    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null leaves the device with no active network, which is the off case.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits for the app's AsyncTasks and plain threads, running the main looper meanwhile. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // Three quiet rounds in a row, 20 ms apart, count as settled, so work posted after a short
        // gap is still waited for. The loop stops after 1000 rounds, about 20 s of sleep.
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getTaskCount() == pool.getCompletedTaskCount() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the ten seconds. A timeout returns quietly, so the caller's
        // asserts report it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Opens the screen of the intent and follows the screens that it hands on to, running the
     * services that they start, as the device would; gives the screen it ends on.
     */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) throws Exception {
        Activity screen = null;
        Application app = RuntimeEnvironment.getApplication();
        while (intent != null) {
            // The intent must name its component, because an implicit intent gives a null
            // component here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screen = Robolectric.buildActivity(type, intent).setup().get();
            // This settles before draining services, so the services that the screen's tasks start
            // are already queued.
            settle();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                // Each started service is cast to RegistrationIntentService, and onHandleIntent
                // runs on this thread because no IntentService worker runs here.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                ((RegistrationIntentService) Robolectric.buildService(cls, service).create().get()).onHandleIntent(service);
            }
            // The loop ends on the first screen that starts no other.
            intent = shadowOf(app).getNextStartedActivity();
        }
        // The result is null when the first intent is null.
        return screen;
    }

    public static Activity launch() throws Exception {
        return follow(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), main.class.getName()));
    }
}
