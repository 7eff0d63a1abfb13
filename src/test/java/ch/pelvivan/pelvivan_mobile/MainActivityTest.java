package ch.pelvivan.pelvivan_mobile;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void loadStateAnswersThroughTheChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object[] reply = new Object[1];
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send("example.zz9zzz.mobile/state",
                new MethodCall("loadState", null), new MethodChannel.Result() {
                    public void success(Object result) { reply[0] = result; }
                    public void error(String code, String message, Object details) { reply[0] = code + message; }
                    public void notImplemented() { reply[0] = "ni"; }
                });
        assertEquals("N0CALL", ((Map<?, ?>) reply[0]).get("callsign"));
    }
}
