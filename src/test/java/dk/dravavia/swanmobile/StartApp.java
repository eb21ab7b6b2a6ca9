package dk.dravavia.swanmobile;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.application.SwanMobilePresenter;
import dk.dravavia.swanmobile.push.PushMessagingService;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;
import dk.dravavia.swanmobile.util.service.QoSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README: mvn -B test -Dtest=StartApp): the app launched in Robolectric against the API
 * bridge stand-in, the push token delivered as the push service would, then what the screen and
 * the server show. Not one of the tests (surefire's default names leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.device();
        ApiBridgeServer server = TestSupport.server();
        System.out.println("API bridge stand-in on localhost:" + server.getPort());
        // What a device has at start: the sticky connectivity broadcast.
        TestSupport.context().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SwanMobileActivity activity = Robolectric.buildActivity(SwanMobileActivity.class, launch).setup().get();
        QoSService qosService = Robolectric.buildService(QoSService.class).create().get();
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("start-token");
        TestSupport.await(SwanMobilePresenter::getHasApiBridgeRegistered);
        System.out.println("server: registered " + TestSupport.OWN_PHONE + " with token "
                + server.token(TestSupport.OWN_PHONE));
        activity.findViewById(R.id.statusChangeBtn).performClick();
        TextView status = activity.findViewById(R.id.currentStatusTv);
        TestSupport.await(() -> {
            runQoSService(qosService);
            return status.getText().toString().equals(activity.getString(R.string.available));
        });
        System.out.println("server: active, phone status " + server.lastStatus(TestSupport.OWN_PHONE));
        System.out.println("screen:");
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    /** Plays the system's part for the QoS service: runs the start requests made so far. */
    private static void runQoSService(QoSService service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(QoSService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
