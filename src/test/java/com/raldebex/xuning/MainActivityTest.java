/*
 * Drives MainActivity under Robolectric against the stub serial driver, whose plug() decides
 * before or during each test whether a sensor is present and permitted. Each test starts the
 * activity through launch(), which must plug the stub first because the activity tries to open the
 * device while it is set up. Polling runs on real threads, so tests sleep and then idle the main
 * looper to let posted results reach the views. To watch writes, a test wraps the current driver
 * in a Mockito spy and stores it back into MyApp.driver, so that later calls through that static
 * are recorded.
 */
package com.raldebex.xuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.AdditionalMatchers.aryEq;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // humidity 60.0, temperature -10.0, conductivity 1234, pH 6.5, N 45, P 30, K 120, salt 560
    static final int[] SENSOR = {0x0258, 0xFF9C, 1234, 65, 45, 30, 120, 560};
    /**
     * Both storage permissions, granted to the application so the stub XXPermissions finds them
     * already held.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Sets the USB host feature and plugs the stub before setup(), which runs create, start and
     * resume; the device is opened during that, so replugging afterwards only affects later calls.
     * Null registers mean nothing is plugged.
     */
    private void launch(int[] registers, boolean allowed, boolean usbHost) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, usbHost);
        CH34xUARTDriver.plug(registers, allowed);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted, such as toasts and dialogs, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // Lets the timer and the read thread run for real, handing their messages to the main looper.
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 40 rounds of 100 ms, about four seconds; the final assert turns a timeout into a
        // failure instead of letting the test go on.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForReadings() throws InterruptedException {
        // 60.0 is the first register, 0x0258 = 600, divided by ten, so seeing it means at least
        // one full reply has been parsed.
        waitUntil(() -> text(R.id.tv_water).equals("60.0"));
    }

    @Test
    public void mainScreenShowsVersionAndDefaultLineSettings() {
        launch(SENSOR, true, true);
        assertNotNull(MyApp.driver);
        assertEquals("   v1.0", text(R.id.tv_version));
        int[] spinners = {R.id.baudRateValue, R.id.stopBitValue, R.id.dataBitValue, R.id.parityValue,
                R.id.flowControlValue};
        String[] shown = {"9600", "1", "8", "None", "None"};
        for (int i = 0; i < spinners.length; i++) {
            assertEquals(shown[i], ((Spinner) activity.findViewById(spinners[i])).getSelectedItem());
        }
    }

    @Test
    public void withoutUsbHostADialogSaysSo() {
        launch(SENSOR, true, false);
        assertEquals("您的手机不支持USB HOST，请更换其他手机再试！",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void openNeedsAPluggedAndAllowedSensor() throws InterruptedException {
        // Nothing plugged: the stub's ResumeUsbList returns -1 and the open during launch fails.
        launch(null, false, true);
        assertEquals("打开设备失败!", toast());
        assertEquals("Open", text(R.id.open_device));

        // Plugged but not permitted: ResumeUsbList returns -2, which the activity reports with a
        // dialog instead of a toast.
        CH34xUARTDriver.plug(SENSOR, false);
        click(R.id.open_device);
        assertEquals("未授权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Open", text(R.id.open_device));

        CH34xUARTDriver.plug(SENSOR, true);
        click(R.id.open_device);
        assertEquals("打开设备成功!", toast());
        assertEquals("Close", text(R.id.open_device));
        assertTrue(activity.findViewById(R.id.configButton).isEnabled());
        assertTrue(activity.findViewById(R.id.WriteButton).isEnabled());
        waitForReadings();
    }

    @Test
    public void readingsAreParsedFromTheSensorsReplyEverySecond() throws InterruptedException {
        launch(SENSOR, true, true);
        waitForReadings();
        assertEquals("-10.0", text(R.id.tv_temp));
        assertEquals("1234", text(R.id.tv_elect));
        assertEquals("6.5", text(R.id.tv_ph));
        assertEquals("45", text(R.id.tv_n));
        assertEquals("30", text(R.id.tv_p));
        assertEquals("120", text(R.id.tv_k));
        assertEquals("560", text(R.id.tv_salt));
        // The reply echoes address 0x00 and function 0x04, then the byte count 0x10 (8 registers
        // times 2 bytes), then each register high byte first; the two CRC bytes after "02 30" are
        // not checked.
        assertTrue(text(R.id.ReadValues).startsWith("00 04 10 02 58 ff 9c 04 d2 00 41 00 2d 00 1e 00 78 02 30 "));
        // a 0x7F byte is read like any other
        CH34xUARTDriver.plug(new int[]{0x0258, 0xFF9C, 1234, 65, 45, 30, 0x7F, 560}, true);
        // Replugging changes the registers the running poll reads without reopening; K is the
        // seventh register.
        waitUntil(() -> text(R.id.tv_k).equals("127"));

        // The spy wraps the same stub, so its pending replies and open state carry over.
        CH34xUARTDriver driver = MyApp.driver = spy(MyApp.driver);
        // A little over one poll period, so at least one request reaches the spy.
        pause(1100);
        // Traced through the stub's answer(): address 0, function 0x04, start register 0 and count
        // 8, so the reply covers all eight registers; only the first seven of the eight bytes are
        // compared.
        byte[] request = {0x00, 0x04, 0x00, 0x00, 0x00, 0x08, (byte) 0xF0};
        verify(driver, atLeastOnce()).WriteData(
                argThat(frame -> Arrays.equals(request, Arrays.copyOf(frame, 7))), eq(8));
    }

    @Test
    public void closeStopsPollingAndOpenResumesIt() throws InterruptedException {
        launch(SENSOR, true, true);
        waitForReadings();
        CH34xUARTDriver driver = MyApp.driver = spy(MyApp.driver);
        // Clicking the same button while the device is open closes it.
        click(R.id.open_device);
        assertEquals("Open", text(R.id.open_device));
        assertFalse(activity.findViewById(R.id.configButton).isEnabled());
        assertFalse(activity.findViewById(R.id.WriteButton).isEnabled());
        assertFalse(MyApp.driver.isConnected());

        // nothing more is written to the closed device
        clearInvocations(driver);
        // Longer than one poll period, so a timer still running would have written at least once.
        pause(1300);
        verify(driver, never()).WriteData(any(byte[].class), anyInt());
        // Closing keeps the last readings on screen, unlike a failed poll, which blanks them.
        assertEquals("60.0", text(R.id.tv_water));

        // Reopening must restart polling, which shows as new hex text being appended.
        int received = text(R.id.ReadValues).length();
        click(R.id.open_device);
        waitUntil(() -> text(R.id.ReadValues).length() > received);
    }

    @Test
    public void aFailedPollBlanksTheReadingsAndStopsTheTimer() throws InterruptedException {
        launch(SENSOR, true, true);
        waitForReadings();
        // Unplugging makes the stub's WriteData return -1, so the next poll takes the activity's
        // failure path.
        CH34xUARTDriver.plug(null, false);
        waitUntil(() -> text(R.id.tv_water).equals("***"));
        assertEquals("写失败!", toast());
        assertEquals("***", text(R.id.tv_salt));

        CH34xUARTDriver driver = MyApp.driver = spy(MyApp.driver);
        // After a failed poll the timer must stay stopped: no write reaches the spy within 1.3 s.
        pause(1300);
        verify(driver, never()).WriteData(any(byte[].class), anyInt());
    }

    @Test
    public void serialSettingsReachTheLine() throws InterruptedException {
        launch(SENSOR, true, true);
        waitForReadings();
        CH34xUARTDriver driver = MyApp.driver = spy(MyApp.driver);
        Spinner baud = activity.findViewById(R.id.baudRateValue);
        // The default is 9600 and index 5 brings replies back, so index 6 is some other rate, at
        // which the stub's sensor ignores every request.
        baud.setSelection(6);
        pause(100);
        click(R.id.configButton);
        assertEquals("串口设置成功!", toast());

        // the sensor only listens at 9600 baud
        pause(300);
        // The 300 ms pause first lets a reply already in flight land, so this count is the settled
        // length.
        int received = text(R.id.ReadValues).length();
        pause(1500);
        assertEquals(received, text(R.id.ReadValues).length());

        // Back to 9600: the next request is answered and the text grows again.
        baud.setSelection(5);
        pause(100);
        click(R.id.configButton);
        waitUntil(() -> text(R.id.ReadValues).length() > received);

        // each 设置 restarts the one polling task: at most three requests in 2.5 s
        clearInvocations(driver);
        pause(2500);
        verify(driver, atMost(3)).WriteData(any(byte[].class), eq(8));
    }

    @Test
    public void writeButtonSendsTheHexFrameOrTheTextLine() throws InterruptedException {
        launch(SENSOR, true, true);
        // Spied before the click so the button's frame is recorded; polling writes also reach the
        // spy, which is why the frame is matched by its exact bytes.
        CH34xUARTDriver driver = MyApp.driver = spy(MyApp.driver);
        click(R.id.WriteButton);
        // The default hex text goes out as these eight bytes; traced through answer(), address 1
        // asks for 4 registers, so the reply is 5 + 2 × 4 = 13 bytes.
        verify(driver).WriteData(aryEq(new byte[]{0x01, 0x04, 0x00, 0x00, 0x00, 0x04, (byte) 0xF1, (byte) 0xC9}), eq(8));
        // its 13-byte answer arrives but is too short to be shown
        waitUntil(() -> ShadowLog.getLogsForTag("数据>>>").stream().anyMatch(log -> log.msg.startsWith("01 04 08")));
        assertFalse(text(R.id.ReadValues).contains("01 04 08"));

        // Switches the write box out of hex mode, so its text goes out as characters.
        click(R.id.hexbuton);
        ((EditText) activity.findViewById(R.id.WriteValues)).setText("AT +1");
        click(R.id.WriteButton);
        // The space is dropped and CR LF is appended: "AT +1" goes out as the 6 bytes of
        // "AT+1\r\n".
        verify(driver, atLeastOnce()).WriteData(aryEq("AT+1\r\n".getBytes()), eq(6));

        // With nothing plugged, the stub's WriteData returns -1, which shows as the write-failure
        // toast.
        CH34xUARTDriver.plug(null, false);
        click(R.id.WriteButton);
        assertEquals("写失败!", toast());
    }

    @Test
    public void clearButtonEmptiesTheReceivedText() throws InterruptedException {
        launch(SENSOR, true, true);
        waitForReadings();
        click(R.id.clearButton);
        assertEquals("", text(R.id.ReadValues));
    }

    @Test
    public void telDialsTheShownNumber() {
        // No sensor is needed; the dial intent carries whatever number the view shows.
        launch(null, false, true);
        click(R.id.tv_tel);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(Uri.parse("tel:" + text(R.id.tv_tel)), intent.getData());
    }

    @Test
    public void resumeReportsARefusedUsbPermission() {
        // Plugged but not allowed, so the stub's ResumeUsbPermission returns -2 on resume, which
        // the activity reports with this toast.
        launch(SENSOR, false, true);
        assertEquals("获取权限失败!", toast());
    }

    @Test
    public void destroyStopsPolling() throws InterruptedException {
        launch(SENSOR, true, true);
        CH34xUARTDriver driver = MyApp.driver = spy(MyApp.driver);
        controller.pause().stop().destroy();
        // Cleared so stop() does not destroy the activity a second time.
        controller = null;
        clearInvocations(driver);
        pause(1300);
        verify(driver, never()).WriteData(any(byte[].class), anyInt());
        // Destroying must also close the device, which clears the stub's open flag.
        assertFalse(driver.isConnected());
    }

    @Test
    public void shareStoresTheNextReplyAndExportsEveryRecord() throws Exception {
        // Granted before launch so the first share passes the permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        launch(SENSOR, true, true);
        waitForReadings();
        share("东区");
        // An empty description must be stored as "-", checked below.
        share("");

        // The asserts rely on rows coming back in the order they were saved.
        List<Result> results = LitePal.findAll(Result.class);
        assertEquals(2, results.size());
        assertEquals("东区", results.get(0).getDes());
        assertEquals("-", results.get(1).getDes());
        assertEquals("-10.0", results.get(0).getTemp());
        assertEquals("60.0", results.get(0).getWater());

        // The export lands in the external storage root under this fixed name and is read back
        // with POI.
        File file = new File(Environment.getExternalStorageDirectory(), "土壤保存参数.xls");
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(file))) {
            HSSFSheet sheet = wb.getSheet("soil");
            // getLastRowNum is zero-based, so 2 means one header row plus one row per saved
            // Result.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("描述", sheet.getRow(0).getCell(1).getStringCellValue());
            // Column 0 holds the database id, written as a number rather than as text.
            assertEquals(results.get(0).getId(), (long) sheet.getRow(1).getCell(0).getNumericCellValue());
            assertEquals("东区", sheet.getRow(1).getCell(1).getStringCellValue());
            // Values are exported as text with a unit appended: temperature in column 3 with ℃,
            // humidity in column 4 with %, salt in column 10 with mg/kg.
            assertEquals("-10.0℃", sheet.getRow(1).getCell(3).getStringCellValue());
            assertEquals("60.0%", sheet.getRow(1).getCell(4).getStringCellValue());
            assertEquals("560mg/kg", sheet.getRow(1).getCell(10).getStringCellValue());
            assertEquals("-", sheet.getRow(2).getCell(1).getStringCellValue());
        }
    }

    private void share(String description) throws InterruptedException {
        // Counted first so each call checks that it added exactly one row.
        int saved = LitePal.findAll(Result.class).size();
        click(R.id.btn_share);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请填写检测项目", shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText(description);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving waits for the sensor's next reply, so the helper waits for the toast instead of
        // checking right after the click.
        waitUntil(() -> "数据已保存到excel表格".equals(toast()));
        assertEquals(saved + 1, LitePal.findAll(Result.class).size());
        // Reset so the next call cannot match this call's toast.
        ShadowToast.reset();
    }

    @Test
    public void shareNeedsStoragePermissionAndAnOpenDevice() {
        // No sensor, so the device stays closed; permission is granted, so the open-device check
        // is what stops sharing.
        launch(null, false, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        click(R.id.btn_share);
        assertEquals("设备未连接", toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Denied with a rationale: the stub reports never as false, and the activity only
        // explains.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(R.id.btn_share);
        assertEquals("拒绝此权限将不能导出数据", toast());

        // Without a rationale the stub reports never as true, so the activity opens the app's
        // settings page.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        click(R.id.btn_share);
        assertEquals("被永久拒绝授权，请手动打开存储权限", toast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void checkOpensTheSavedSheet() throws Exception {
        launch(null, false, true);
        // Before any export the file is missing.
        click(R.id.btn_check);
        assertEquals("数据未保存", toast());

        File file = new File(Environment.getExternalStorageDirectory(), "土壤保存参数.xls");
        // An empty file is enough; only its existence is checked before the view intent is sent.
        assertTrue(file.createNewFile());
        click(R.id.btn_check);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
        // The same type ToolsUtil.getMIMEType gives for an .xls name.
        assertEquals("application/vnd.ms-excel", intent.getType());

        PackageInfo wps = new PackageInfo();
        wps.packageName = "cn.wps.moffice_eng";
        // Once a package with this name is installed, the intent is aimed at it.
        shadowOf(activity.getPackageManager()).installPackage(wps);
        click(R.id.btn_check);
        assertEquals("cn.wps.moffice_eng", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
