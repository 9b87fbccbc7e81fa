/*
 * Runs as a single JUnit test so the Robolectric runner can supply the Android framework. It
 * asserts nothing; its result is the printed values.
 */
package com.raldebex.xuning;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays the phone. It plugs the stand-in sensor in, launches MainActivity from
 * the manifest, lets it poll for about two seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        // Without the USB host feature the activity shows its no-USB-host dialog instead of
        // opening the stub.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // humidity 60.0, temperature -10.0, conductivity 1234, pH 6.5, N 45, P 30, K 120, salt 560
        CH34xUARTDriver.plug(new int[]{0x0258, 0xFF9C, 1234, 65, 45, 30, 120, 560}, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // About two seconds in 100 ms steps; each idle passes the poll results queued by the
        // background threads on to the views.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int[] ids = {R.id.tv_temp, R.id.tv_water, R.id.tv_elect, R.id.tv_ph, R.id.tv_n, R.id.tv_p,
                R.id.tv_k, R.id.tv_salt, R.id.tv_version};
        // Labels are paired with ids by index, so both arrays must keep the same order.
        String[] names = {"温度", "水分", "电导率", "酸碱度", "氮", "磷", "钾", "肥力", "版本"};
        for (int i = 0; i < ids.length; i++) {
            System.out.println(names[i] + ": " + ((TextView) activity.findViewById(ids[i])).getText());
        }
    }
}
