package scratch;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("OBB1 " + app.getObbDir() + " ext " + app.getExternalFilesDir(null));
        try { System.out.println("B " + Arrays.toString(Environment.buildExternalStorageAppObbDirs(app.getPackageName()))); } catch (Throwable t) { System.out.println(t); }
        System.out.println("ADD "+ShadowEnvironment.addExternalDir("ext"));
        System.out.println("OBB2 " + app.getObbDir());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        NetworkInfo w = new NetworkInfo(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "");
        w.setDetailedState(NetworkInfo.DetailedState.CONNECTED, null, null);
        org.robolectric.Shadows.shadowOf(cm).clearAllNetworks();
        org.robolectric.Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) System.out.println("NI " + ni + " " + ni.getTypeName());
    }
}
