/*
 * Checks the print form, PrintEditActivity, which receives MainActivity's readings through the
 * intent that starts it and keeps typed fields in SPUtils' default store. Each field is found by
 * the id "et_" plus its key, so KEYS must match both the layout ids and the stored keys. Fields
 * are saved only by the OK button, trimmed, and a blank field leaves its stored value unchanged;
 * the radio group is saved on every change.
 */
package com.raldebex.xuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.blankj.utilcode.util.SPUtils;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrintEditActivityTest {

    /**
     * Every editable field key; jcsj is left out because the form fills it with the date.
     */
    private static final String[] KEYS = ("kehu zzpz jcdk trwd trsd trsjd trn trp trk trec wdgl trsf sjd ec"
            + " yjf yjf_num wsw wsw_num swyjf swyjf_num fhf fhf_num trtlj trtlj_num zwlys zwlys_num sjj"
            + " sjj_num scj scj_num").split(" ");

    @Before
    public void clearStore() {
        // The default SPUtils store outlives one activity, so it is cleared to keep one test's
        // saved fields out of the next.
        SPUtils.getInstance().clear();
    }

    private Activity open() {
        return Robolectric.buildActivity(PrintEditActivity.class).setup().get();
    }

    private EditText field(Activity activity, String key) {
        // Resolved by name at run time; getIdentifier returns 0 for a name the layout lacks.
        return activity.findViewById(activity.getResources()
                .getIdentifier("et_" + key, "id", activity.getPackageName()));
    }

    @Test
    public void printCopiesTheShownReadingsIntoTheForm() throws InterruptedException {
        // The same set-up as MainActivityTest.launch, done by hand so the print button can be
        // reached.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        CH34xUARTDriver.plug(MainActivityTest.SENSOR, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView water = main.get().findViewById(R.id.tv_water);
        MainActivityTest.waitUntil(() -> water.getText().toString().equals("60.0"));
        main.get().findViewById(R.id.btn_print).performClick();
        // MainActivity is destroyed to stop its polling; the intent it started stays recorded by
        // its shadow.
        main.pause().stop().destroy();

        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PrintEditActivity.class.getName(), intent.getComponent().getClassName());
        // Built with the captured intent, so the readings can reach the form only through that
        // intent.
        Activity form = Robolectric.buildActivity(PrintEditActivity.class, intent).setup().get();
        String[] keys = {"trwd", "trsd", "trec", "trsjd", "trn", "trp", "trk"};
        // trwd gets the temperature, trsd the humidity, trec the conductivity, trsjd the pH, then
        // N, P and K.
        String[] shown = {"-10.0", "60.0", "1234", "6.5", "45", "30", "120"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(shown[i], field(form, keys[i]).getText().toString());
        }
    }

    @Test
    public void okStoresEveryFilledFieldAndBackStoresNothing() {
        Activity form = open();
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; the parts are not zero-padded.
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月"
                + today.get(Calendar.DAY_OF_MONTH) + "日", field(form, "jcsj").getText().toString());
        for (String key : KEYS) {
            // Padded with spaces to show that OK stores the trimmed text.
            field(form, key).setText(" " + key + " ");
        }
        form.findViewById(R.id.iv_back).performClick();
        assertTrue(form.isFinishing());
        // Leaving by back stores nothing.
        assertNull(SPUtils.getInstance().getString("kehu", null));

        form = open();
        for (String key : KEYS) {
            field(form, key).setText(" " + key + " ");
        }
        form.findViewById(R.id.tv_ok).performClick();

        form = open();
        for (String key : KEYS) {
            assertEquals(key, field(form, key).getText().toString());
            // A field holding only a space must not overwrite the stored value, as the form
            // reopened next shows.
            field(form, key).setText(" ");
        }
        form.findViewById(R.id.tv_ok).performClick();
        form = open();
        for (String key : KEYS) {
            assertEquals(key, field(form, key).getText().toString());
        }
    }

    @Test
    public void theRadioChoiceIsStoredAtOnceAndCheckedOnOpening() {
        int[] buttons = {R.id.rb_bg, R.id.rb_yzhm, R.id.rb_sz, R.id.rb_kh, R.id.rb_jg};
        // Codes 1 to 5 follow the order of the buttons array.
        for (int code = 1; code <= 5; code++) {
            Activity form = open();
            ((RadioGroup) form.findViewById(R.id.rg)).check(buttons[code - 1]);
            // Stored as soon as the group changes, without pressing OK.
            assertEquals(code, SPUtils.getInstance().getInt("gzsj"));
            form = open();
            assertEquals(buttons[code - 1], ((RadioGroup) form.findViewById(R.id.rg)).getCheckedRadioButtonId());
        }
    }
}
