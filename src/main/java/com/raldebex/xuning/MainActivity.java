/*
 * Opens a CH34x USB serial adapter, polls a soil sensor once a second and shows its eight
 * readings. Requests are written from a Timer thread, and a background read thread turns each
 * chunk of received bytes into a String and posts it to a main-thread Handler. That Handler parses
 * replies of at least 19 bytes into the views. The isOpen flag is shared by the open/close toggle,
 * the polling task and the read loop, and md_switch chooses between hex mode (fixed hex requests,
 * parsed replies) and text mode (typed text sent, raw text shown). When a save has been armed
 * through the share dialog, the next parsed reply is stored with LitePal and every stored record
 * is exported to an .xls file with Apache POI.
 */
package com.raldebex.xuning;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.blankj.utilcode.util.SPUtils;
import com.csnprintersdk.csnio.CSNPOS;
import com.csnprintersdk.csnio.csnbase.CSNIOCallBack;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import java.io.File;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.litepal.LitePal;

/**
 * Implements the printer SDK callback interface with empty bodies. The printer object itself is
 * only created in initBtPrint.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements CSNIOCallBack {

    public static final String TAG = "cn.wch.wchusbdriver";
    /**
     * Passed to the driver constructor as its USB permission action.
     */
    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";
    /**
     * The record built for a save request; it is replaced on every save.
     */
    private Result result;
    /**
     * The serial settings from here to flowControl are given defaults in initUI, changed by the
     * spinner listeners, and only take effect on the next SetConfig call.
     */
    public int baudRate;
    public byte baudRate_byte;
    public byte stopBit;
    public byte dataBit;
    public byte parity;
    public byte flowControl;


    private EditText readText;

    private Button openButton;
    private Button writeButton;
    private Button configButton;
    private Button clearButton;
    /**
     * Its checked state drives md_switch: checked means hex mode and unchecked means text mode.
     */
    ToggleButton HexandSting;
    private Button btnSave;
    private Button btnShare;
    private Button btnPrint;
    private Button btnCheck;
    private EditText writeText;
    /**
     * Created in initHandler with the no-argument constructor, so it runs on the thread that
     * called onCreate. This is what lets the read thread's messages update views.
     */
    private Handler handler;
    private int retval;
    public readThread handlerThread;


    private Spinner baudSpinner;
    private Spinner stopSpinner;
    private Spinner dataSpinner;
    private Spinner paritySpinner;
    private Spinner flowSpinner;
    private TextView tvTel;
    private TextView tvBt;


    protected final Object ThreadLock = new Object();

    public int numBytes;
    public int actualNumBytes;

    public byte count;
    public byte writeIndex = 0;
    public byte readIndex = 0;

    public boolean isConfiged = false;

    public boolean READ_ENABLE = false;
    public byte[] writeBuffer;
    public byte[] readBuffer;
    public int totalrecv;
    public int status;

    /**
     * True only between a successful UartInit and the next close. The read loop exits as soon as
     * it sees false, and initSerialPort uses it to pick open or close.
     */
    private boolean isOpen;

    public SharedPreferences sharePrefSettings;
    public String act_string;

    /**
     * 1 sends the fixed hex request and shows replies as spaced hex. 0 sends writeText with CR LF
     * appended and shows replies as text. The value is read on every timer tick and on every
     * received chunk.
     */
    int md_switch = 1;
    /**
     * A one-shot flag set by the share dialog's confirm and cleared by the first reply that gets
     * parsed after it.
     */
    private boolean is_save = false;
    private boolean isCheckVersion = true;

    /**
     * The polling timer. It is replaced by getTemperaturePerSecond, and cancelled and nulled on
     * close, on destroy and on a failed write.
     */
    private Timer timer;
    private TextView tv_temp;
    private TextView tv_water;
    private TextView tv_elect;
    private TextView tv_ph;
    private TextView tv_n;
    private TextView tv_p;
    private TextView tv_k;
    private TextView tv_salt;
    private TextView tv_version;
    private MainActivity activity;
    private boolean isOurDevice = false;
    private Calendar cal;
    private int num = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_vertical);


        // Kept in MyApp.driver; every serial call in this class goes through that instance.
        MyApp.driver = new CH34xUARTDriver(
                (UsbManager) getSystemService(Context.USB_SERVICE), this,
                ACTION_USB_PERMISSION);

        initUI();


        // show() does not block, so onCreate keeps running behind the dialog. The dialog's only
        // button ends the process, and touching outside it does not dismiss it.
        if (!MyApp.driver.UsbFeatureSupported())
        {
            Dialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle("提示")
                    .setMessage("您的手机不支持USB HOST，请更换其他手机再试！")
                    .setPositiveButton(
                            "确认",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    System.exit(0);
                                }
                            }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        // Keeps the screen on while readings stream in.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        writeBuffer = new byte[512];
        readBuffer = new byte[512];

        isOpen = false;
        // Config and Write stay disabled until initSerialPort opens the device.
        configButton.setEnabled(false);
        writeButton.setEnabled(false);
        activity = MainActivity.this;
        // initHandler must run before initSerialPort: a successful open starts the read thread,
        // which posts every received chunk to handler.
        initHandler();
        // Tries to open the device at startup; with isOpen still false this takes the open branch.
        initSerialPort();
        initBtPrint();




        // The open button reuses initSerialPort, which opens or closes depending on isOpen.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {

                initSerialPort();

            }
        };

        openButton.setOnClickListener(listener);



        configButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // On success this restarts the polling task on a new timer.
                if (MyApp.driver.SetConfig(baudRate, dataBit, stopBit, parity,
                        flowControl)) {
                    Toast.makeText(MainActivity.this, "串口设置成功!",
                            Toast.LENGTH_SHORT).show();
                    getTemperaturePerSecond();
                } else {
                    Toast.makeText(MainActivity.this, "串口设置失败!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        HexandSting = findViewById(R.id.hexbuton);
        HexandSting.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("toggle_flash开关", "开关点击");
                if (isChecked) {
                    md_switch = 1;
                } else {
                    md_switch = 0;

                }
            }
        });
        writeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Sends a single request outside the timer. Hex mode writes a fixed 8-byte frame,
                // while text mode writes the typed text with spaces removed and CR LF appended. A
                // negative return from WriteData counts as a failed write.
                if (md_switch == 1) {
                    byte[] aa = toByteArray("01 04 00 00 00 04 F1 C9");
                    if (MyApp.driver.WriteData(aa, aa.length) < 0) {
                        Toast.makeText(MainActivity.this, "写失败!",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    byte[] aa = toByteArray2(writeText.getText().toString());
                    if (MyApp.driver.WriteData(aa, aa.length) < 0) {
                        Toast.makeText(MainActivity.this, "写失败!",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

            }
        });
    }

    private CSNPOS mPos;
    private ExecutorService mEs;

    private void initBtPrint() {
        // Creates a scheduled pool with 30 core threads and a printer object, kept in mEs and
        // mPos.
        mEs = Executors.newScheduledThreadPool(30);
        mPos = new CSNPOS();
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // In hex mode msg.obj is the spaced hex text built by toHexString, so toByteArray
                // turns it back into the received bytes, for example "01 04 10" becomes {0x01,
                // 0x04, 0x10}.
                byte[] bytes = toByteArray((String) msg.obj);
                Log.e("数据>>>", "" + msg.obj.toString());

                // parseData reads up to index 18, so any chunk shorter than 19 bytes is logged and
                // then dropped.
                if (bytes.length < 19) {
                    return;
                }

                parseData(msg, bytes, isOurDevice);


            }
        };
    }

    /**
     * Parses one reply into the eight readings. Each value is a big-endian pair of bytes at fixed
     * offsets: humidity 3-4, temperature 5-6, conductivity 7-8, pH 9-10, N 11-12, P 13-14, K
     * 15-16, salt 17-18. The caller guarantees at least 19 bytes.
     */
    private void parseData(Message msg, byte[] bytes, boolean id) {
        // temperature is a signed 16-bit value in tenths of a degree
        double value = 0;
        // A high byte of 128 or more means the value is negative. For example, FF 9C gives
        // 255*256+156 = 65436, and 65436 - 65536 = -100, which is shown as -10.0.
        if (byteToInt(bytes[5]) < 128) {
            value = byteToInt(bytes[5]) * 256 + byteToInt(bytes[6]);
        } else {
            value = byteToInt(bytes[5]) * 256 + byteToInt(bytes[6]) - 0xFFFF - 1;
        }

        value = value / 10;
        // "0.0" always shows exactly one decimal, so -10 displays as -10.0.
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        Log.e("温度>>>", "" + value);

        tv_temp.setText("" + decimalFormat.format(value));
        // Humidity is unsigned and also in tenths: 01 F4 gives 500, which is shown as 50.0.
        double water = byteToInt(bytes[3]) * 256 + byteToInt(bytes[4]);
        water = water / 10;
        DecimalFormat decimalFormat2 = new DecimalFormat("0.0");
        Log.e("湿度>>>", "" + water);
        tv_water.setText("" + decimalFormat2.format(water));

        // Shown as a whole number but kept as a double, so the saved text looks like "350.0".
        final double electric = byteToInt(bytes[7]) * 256 + byteToInt(bytes[8]);
        tv_elect.setText("" + (int) electric);

        // pH is in tenths and printed without a format, so 00 41 gives 65, which becomes 6.5.
        final double rawPh = byteToInt(bytes[9]) * 256 + byteToInt(bytes[10]);
        double ph = rawPh / 10.0;
        tv_ph.setText("" + ph);

        // Nitrogen, phosphorus, potassium and salt are plain unsigned 16-bit integers with no
        // scaling.
        final int nitrogen = byteToInt(bytes[11]) * 256 + byteToInt(bytes[12]);
        tv_n.setText("" + nitrogen);
        final int phosphorus = byteToInt(bytes[13]) * 256 + byteToInt(bytes[14]);
        tv_p.setText("" + phosphorus);
        final int potassium = byteToInt(bytes[15]) * 256 + byteToInt(bytes[16]);
        tv_k.setText("" + potassium);
        final int salt = byteToInt(bytes[17]) * 256 + byteToInt(bytes[18]);
        tv_salt.setText("" + salt);

        // Only the first reply parsed after a save is armed gets recorded. Clearing is_save here
        // stops later replies from adding more rows, and outputData then rewrites the whole
        // spreadsheet from every stored record.
        if (is_save == true) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            String date = sdf.format(new java.util.Date());
            Log.e("msg", date);
            result = new Result();
            result.setTime(date);
            result.setElect(electric + "");
            result.setSalt(salt + "");
            result.setPh(ph + "");
            result.setN(nitrogen + "");
            result.setP(phosphorus + "");
            result.setK(potassium + "");
            result.setTemp(value + "");
            result.setWater(water + "");
            // An empty description is stored as "-", so the Excel column is never blank.
            result.setDes(TextUtils.isEmpty(desString) ? "-" : desString);
            result.save();
            is_save = false;
            Toast.makeText(this, "已记录本次数据", Toast.LENGTH_SHORT).show();
            outputData();
        }

        // The raw text is appended to the log box after parsing, whether or not anything was
        // saved.
        readText.append((String) msg.obj);
    }

    /**
     * Returns two uppercase hex digits from 00 to FF. For example, nextInt giving 10 yields "a",
     * which is padded to "0a" and returned as "0A".
     */
    public String generateRandomHex() {

        String hexValue = Integer.toHexString(new Random().nextInt(256));
        if (hexValue.length() == 1) {
            hexValue = "0" + hexValue;
        }
        return hexValue.toUpperCase();
    }

    /**
     * Sends a request every second. Every call cancels the previous timer and schedules the task
     * on a new one, so only one request goes out per second.
     */
    private void getTemperaturePerSecond() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The mode is read on each tick, so flipping the toggle changes the next second's
                // request.
                if (md_switch == 1) {

                    // Seven fixed bytes followed by a random eighth byte from generateRandomHex,
                    // parsed into an 8-byte array.
                    byte[] aa = toByteArray("00 04 00 00 00 08 F0 " + generateRandomHex());


                    // The task runs on the Timer thread, so the view reset is posted with
                    // runOnUiThread. The timer then cancels itself, and polling stays off until
                    // the device is reopened or Config succeeds.
                    if (MyApp.driver.WriteData(aa, aa.length) < 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "写失败!",
                                        Toast.LENGTH_SHORT).show();
                                tv_temp.setText("***");
                                tv_water.setText("***");
                                tv_elect.setText("***");
                                tv_ph.setText("***");
                                tv_n.setText("***");
                                tv_p.setText("***");
                                tv_k.setText("***");
                                tv_salt.setText("***");
                            }
                        });
                        timer.cancel();
                        timer = null;
                        return;
                    }
                } else {
                    // Text mode resends the current contents of writeText every second, read from
                    // the Timer thread.
                    byte[] aa = toByteArray2(writeText.getText().toString());
                    if (MyApp.driver.WriteData(aa, aa.length) < 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "写失败!",
                                        Toast.LENGTH_SHORT).show();
                                tv_temp.setText("***");
                                tv_water.setText("***");
                                tv_elect.setText("***");
                                tv_ph.setText("***");
                                tv_n.setText("***");
                                tv_k.setText("***");
                                tv_p.setText("***");
                                tv_salt.setText("***");
                            }
                        });
                        timer.cancel();
                        timer = null;
                        return;
                    }
                }

            }
        };

        // Runs at once and then every 1000 ms; Timer.schedule spaces each run from when the
        // previous one actually ran.
        timer.schedule(timerTask, 0, 1 * 1000);

    }

    public int hex16To10(String hex) {
        // Parses the text as base 16, and intValue keeps only the low 32 bits, so "1F" gives 31.
        // Text that is not hex throws NumberFormatException.
        BigInteger a = new BigInteger(hex, 16);

        return a.intValue();
    }


    private void initSerialPort() {
        if (!isOpen) {
            // A result of -1 means failure and closes the device, 0 means a device is ready, and
            // any other value shows a dialog whose positive button ends the process and whose
            // negative button only closes the dialog.
            retval = MyApp.driver.ResumeUsbList();

            if (retval == -1)
            {
                Toast.makeText(MainActivity.this, "打开设备失败!",
                        Toast.LENGTH_SHORT).show();
                MyApp.driver.CloseDevice();
            } else if (retval == 0) {
                // UartInit has to succeed before SetConfig. On failure the method returns with
                // isOpen still false, so the next press tries to open again.
                if (!MyApp.driver.UartInit()) {
                    Toast.makeText(MainActivity.this, "设备初始化失败!",
                            Toast.LENGTH_SHORT).show();
                    Toast.makeText(MainActivity.this, "打开设备失败!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(MainActivity.this, "打开设备成功!",
                        Toast.LENGTH_SHORT).show();
                // isOpen is set before the read thread starts, because the loop quits on its first
                // pass if the flag is false.
                isOpen = true;
                openButton.setText("Close");
                configButton.setEnabled(true);
                writeButton.setEnabled(true);

                // Uses the current spinner values. Polling starts only if the configuration
                // succeeds, but the read thread below starts either way.
                if (MyApp.driver.SetConfig(baudRate, dataBit, stopBit, parity,
                        flowControl))
                {
                    getTemperaturePerSecond();
                } else {
                    Toast.makeText(MainActivity.this, "串口设置失败!",
                            Toast.LENGTH_SHORT).show();
                }

                // Each successful open starts a new reader, and it ends on its own once isOpen is
                // false.
                readThread handlerThread = new readThread();
                handlerThread.start();
            } else {


                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(R.drawable.icon);
                builder.setTitle("未授权限");
                builder.setMessage("确认退出吗？");
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                System.exit(0);
                            }
                        });
                builder.setNegativeButton("返回",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });

                builder.show();
            }
        } else {

            // isOpen is cleared and polling cancelled first and the sleep follows, so the read loop
            // can see the flag and stop before CloseDevice runs.
            openButton.setText("Open");
            configButton.setEnabled(false);
            writeButton.setEnabled(false);
            isOpen = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            try {
                // Sleeps on the calling thread, which is the UI thread when this is triggered by
                // the button or by onDestroy.
                Thread.sleep(200);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            MyApp.driver.CloseDevice();

            // The receive counter starts from zero for the next session.
            totalrecv = 0;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {

        super.onResume();
        // When no device is connected, permission is requested again on every resume. A result of
        // -2 shows a failure toast, and 0 does nothing.
        if (!MyApp.driver.isConnected()) {
            int retval = MyApp.driver.ResumeUsbPermission();

            if (retval == 0) {
            } else if (retval == -2) {

                Toast.makeText(MainActivity.this, "获取权限失败!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isInstall(Context context, String packageName) {
        // Scans every installed package and compares names case-insensitively, returning at the
        // first match.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            if (packageInfos.get(i).packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("DefaultLocale")
    private Intent getWordFileIntent(String mFile) {

        File file = new File(mFile);
        // FLAG_ACTIVITY_NEW_TASK lets the viewer start as its own task.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(file);
        String type = ToolsUtil.getMIMEType(file);
        // office documents open in WPS when it is installed
        if (type.contains("pdf") || type.contains("vnd.ms-powerpoint")
                || type.contains("vnd.ms-word") || type.contains("vnd.ms-excel")
                || type.contains("text/plain") || type.contains("text/html")) {
            // Targets an explicit activity and sets only the data Uri, then returns without a MIME
            // type or category.
            if (isInstall(this, "cn.wps.moffice_eng")) {
                intent.setClassName("cn.wps.moffice_eng", "cn.wps.moffice.documentmanager.PreStartActivity2");
                intent.setData(uri);
                return intent;
            } else {
                // Otherwise this is an implicit VIEW with the file's MIME type, so the system
                // picks the handler.
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(uri, type);
            }
        } else {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(uri, type);
        }
        return intent;
    }

    private void initUI() {

        readText = findViewById(R.id.ReadValues);
        tv_temp = findViewById(R.id.tv_temp);
        tv_water = findViewById(R.id.tv_water);
        tv_elect = findViewById(R.id.tv_elect);
        tv_ph = findViewById(R.id.tv_ph);
        tv_n = findViewById(R.id.tv_n);
        tv_p = findViewById(R.id.tv_p);
        tv_k = findViewById(R.id.tv_k);
        tv_salt = findViewById(R.id.tv_salt);
        tv_version = findViewById(R.id.tv_version);




        writeText = findViewById(R.id.WriteValues);
        configButton = findViewById(R.id.configButton);
        writeButton = findViewById(R.id.WriteButton);
        openButton = findViewById(R.id.open_device);
        clearButton = findViewById(R.id.clearButton);
        btnSave = findViewById(R.id.btn_save);
        btnShare = findViewById(R.id.btn_share);
        btnPrint = findViewById(R.id.btn_print);
        btnCheck = findViewById(R.id.btn_check);
        tvTel = findViewById(R.id.tv_tel);
        // Stores the readings exactly as displayed, so after a failed write the "***" placeholders
        // are stored too, and then opens PrintEditActivity.
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPUtils.getInstance().put("trwd", tv_temp.getText().toString());
                SPUtils.getInstance().put("trsd", tv_water.getText().toString());
                SPUtils.getInstance().put("trec", tv_elect.getText().toString());
                SPUtils.getInstance().put("trn", tv_n.getText().toString());
                SPUtils.getInstance().put("trp", tv_p.getText().toString());
                SPUtils.getInstance().put("trk", tv_k.getText().toString());
                SPUtils.getInstance().put("trsjd", tv_ph.getText().toString());

                Intent intent = new Intent(MainActivity.this, PrintEditActivity.class);
                startActivity(intent);
            }
        });
        // Opens the spreadsheet at the fixed path that outputData writes; if that file is absent,
        // only a toast is shown.
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File file = new File(Environment.getExternalStorageDirectory(), "土壤保存参数.xls");
                if (file.exists()) {
                    Intent intent = getWordFileIntent(file.getPath());
                    startActivity(intent);
                } else {

                    Toast.makeText(MainActivity.this, "数据未保存", Toast.LENGTH_SHORT).show();
                }
            }
        });


        baudSpinner = findViewById(R.id.baudRateValue);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
                this, R.array.baud_rate, R.layout.my_spinner_textview);
        adapter1.setDropDownViewResource(R.layout.my_spinner_textview);
        baudSpinner.setAdapter(adapter1);
        baudSpinner.setGravity(Gravity.CENTER_VERTICAL);
        // The spinner is set to position 5 while baudRate is set to 9600 directly. Once the
        // listeners below are attached, the spinner's selection callback sets these fields from
        // the parsed labels.
        baudSpinner.setSelection(5);
        baudRate = 9600;
        tv_version.setText("   v"+ToolsUtil.getAppVersion(getApplicationContext()));

        stopSpinner = findViewById(R.id.stopBitValue);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
                this, R.array.stop_bits, R.layout.my_spinner_textview);
        adapter2.setDropDownViewResource(R.layout.my_spinner_textview);
        stopSpinner.setAdapter(adapter2);
        stopSpinner.setGravity(Gravity.CENTER_HORIZONTAL);
        // The stop-bit spinner keeps its first entry, and its listener sets stopBit from that
        // label.
        stopBit = 1;

        dataSpinner = findViewById(R.id.dataBitValue);
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(
                this, R.array.data_bits, R.layout.my_spinner_textview);
        adapter3.setDropDownViewResource(R.layout.my_spinner_textview);
        dataSpinner.setAdapter(adapter3);
        dataSpinner.setGravity(Gravity.CENTER);
        dataSpinner.setSelection(3);
        dataBit = 8;

        paritySpinner = findViewById(R.id.parityValue);
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(
                this, R.array.parity, R.layout.my_spinner_textview);
        adapter4.setDropDownViewResource(R.layout.my_spinner_textview);
        paritySpinner.setAdapter(adapter4);
        paritySpinner.setGravity(Gravity.CENTER);
        parity = 0;

        flowSpinner = findViewById(R.id.flowControlValue);
        ArrayAdapter<CharSequence> adapter5 = ArrayAdapter.createFromResource(
                this, R.array.flow_control, R.layout.my_spinner_textview);
        adapter5.setDropDownViewResource(R.layout.my_spinner_textview);
        flowSpinner.setAdapter(adapter5);
        flowSpinner.setGravity(Gravity.CENTER);

        flowControl = 0;

        baudSpinner.setOnItemSelectedListener(new MyOnBaudSelectedListener());

        stopSpinner.setOnItemSelectedListener(new MyOnStopSelectedListener());

        dataSpinner.setOnItemSelectedListener(new MyOnDataSelectedListener());

        paritySpinner
                .setOnItemSelectedListener(new MyOnParitySelectedListener());

        flowSpinner.setOnItemSelectedListener(new MyOnFlowSelectedListener());

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is needed because outputData writes to the root of external
                // storage. Confirming the input dialog only arms is_save and keeps the text; the
                // record and the export happen when the next reply is parsed.
                XXPermissions.with(MainActivity.this)
                        .permission(Permission.Group.STORAGE)
                        .request(new OnPermissionCallback() {

                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                if (isOpen) {
                                    new XPopup.Builder(MainActivity.this)
                                            .asInputConfirm("请填写检测项目", "", new OnInputConfirmListener() {
                                                @Override
                                                public void onConfirm(String text) {
                                                    is_save = true;
                                                    desString = text;


                                                }
                                            })
                                            .show();
                                } else {
                                    Toast.makeText(MainActivity.this, "设备未连接", Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                // If the permission was permanently denied, the app's permission
                                // settings page is opened so the user can grant it manually.
                                if (never) {
                                    Toast.makeText(getApplicationContext(), "被永久拒绝授权，请手动打开存储权限", Toast.LENGTH_SHORT).show();
                                    XXPermissions.startPermissionActivity(MainActivity.this, permissions);
                                } else {
                                    Toast.makeText(getApplicationContext(), "拒绝此权限将不能导出数据", Toast.LENGTH_SHORT).show();
                                }
                            }

                        });

            }
        });


        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the receive counter and clears the log box.
                totalrecv = 0;
                readText.setText("");
            }
        });

        tvTel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tvPhonr = tvTel.getText().toString().trim();
                // ACTION_DIAL only fills in the number from tvTel; the user still has to place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + tvPhonr);
                intent.setData(data);
                startActivity(intent);
            }
        });

    }


    /**
     * The description typed in the share dialog; it is replaced on each confirm and read when the
     * next record is built.
     */
    private String desString;

    private void outputData() {
        is_save = false;
        // The workbook is rebuilt from every stored Result each time, so the file always holds the
        // full history and the work grows with the number of rows.
        List<Result> results = LitePal.findAll(Result.class);
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("soil");

        createExcelHead(sheet);

        for (Result result : results) {
            createCell(result, sheet);
        }
        File file = new File(Environment.getExternalStorageDirectory(), "土壤保存参数.xls");
        try {
            // The file at this fixed path is overwritten on each export. Any exception is shown in
            // a toast instead of being thrown.
            if (!file.exists()) {
                file.createNewFile();
            }
            wb.write(file);
            wb.close();
            Toast.makeText(getApplicationContext(), "数据已保存到excel表格", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Writes 11 headers in columns 0 to 10; createCell fills the columns in the same order, with
     * salt going in column 10.
     */
    private void createExcelHead(HSSFSheet sheet) {
        HSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue("序号");
        row.createCell(1).setCellValue("描述");
        row.createCell(2).setCellValue("时间");
        row.createCell(3).setCellValue("温度");
        row.createCell(4).setCellValue("水分");
        row.createCell(5).setCellValue("电导率");
        row.createCell(6).setCellValue("酸碱度");
        row.createCell(7).setCellValue("氮");
        row.createCell(8).setCellValue("磷");
        row.createCell(9).setCellValue("钾");
        row.createCell(10).setCellValue("肥力");

    }

    private static void createCell(Result result, HSSFSheet sheet) {
        // Each record goes below the last row. The header is row 0, so the first record lands in
        // row 1.
        HSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
        row.createCell(0).setCellValue(result.getId());
        row.createCell(1).setCellValue(result.getDes());
        row.createCell(2).setCellValue(result.getTime());
        // Units are added as text, so every value cell holds a string rather than a number.
        row.createCell(3).setCellValue(result.getTemp() + "℃");
        row.createCell(4).setCellValue(result.getWater() + "%");
        row.createCell(5).setCellValue(result.getElect() + "us/cm");
        row.createCell(6).setCellValue(result.getPh());
        row.createCell(7).setCellValue(result.getN() + "mg/kg");
        row.createCell(8).setCellValue(result.getP() + "mg/kg");
        row.createCell(9).setCellValue(result.getK() + "mg/kg");
        row.createCell(10).setCellValue(result.getSalt() + "mg/kg");
    }

    /**
     * Reads in a loop until isOpen is false, reusing one 128-byte buffer. Each chunk is turned
     * into a new String before posting, so later reads cannot change a message that is already
     * queued.
     */
    private class readThread extends Thread {

        public void run() {
            byte[] buffer = new byte[128];
            while (true) {
                Message msg = Message.obtain();
                if (!isOpen) {
                    break;
                }

                // Asks for at most 128 bytes; a result of zero or less sends nothing.
                int length = MyApp.driver.ReadData(buffer, 128);
                if (length > 0) {
                    if (md_switch == 1) {
                        msg.obj = toHexString(buffer, length);
                    } else {
                        // Text mode decodes the bytes with the platform default charset.
                        msg.obj = new String(buffer, 0, length);
                    }


                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Writes each byte as two lowercase hex digits followed by a space, adding 256 to negative
     * bytes first. For example, -15 becomes 241, which is written as "f1 ". A null array gives "",
     * and non-empty output ends with a space.
     */
    private String toHexString(byte[] arg, int length) {
        String result = "";
        if (arg != null) {
            for (int i = 0; i < length; i++) {
                result = result
                        + (Integer.toHexString(
                        arg[i] < 0 ? arg[i] + 256 : arg[i]).length() == 1 ? "0"
                        + Integer.toHexString(arg[i] < 0 ? arg[i] + 256
                        : arg[i])
                        : Integer.toHexString(arg[i] < 0 ? arg[i] + 256
                        : arg[i])) + " ";
            }
            return result;
        }
        return "";
    }

    /**
     * Spaces are removed and the remaining hex digits are paired into bytes; lowercase input is
     * accepted, so toHexString output parses back. The input must have at most 1000 non-space
     * characters to fit chBuff.
     */
    private byte[] toByteArray(String buff) {

        if (buff == null)
            return new byte[0];
        char[] chBuff = new char[1000];
        char[] srcBuff = buff.toCharArray();
        int index = 0;
        int len = 0;
        for (int i = 0; i < srcBuff.length; i++) {
            if (srcBuff[i] != ' ') {
                chBuff[index] = srcBuff[i];
                index++;
            }
        }

        // An odd digit count is padded with a zero nibble, so "ABC" is read as A, B, C, 0 and
        // gives {0xAB, 0xC0}.
        if (index % 2 == 0)
            len = index;
        else
            len = index + 1;

        if (len == 0)
            return new byte[len];

        int[] iBuff = new int[len];
        iBuff[len - 1] = 0;

        // Characters that are not hex digits leave their slot at 0, so they count as the digit 0.
        for (int i = 0; i < index; i++) {
            if ((chBuff[i] >= '0') && (chBuff[i] <= '9'))
                iBuff[i] = chBuff[i] - '0';
            else if ((chBuff[i] >= 'a') && (chBuff[i] <= 'f'))
                iBuff[i] = chBuff[i] - 'a' + 10;
            else if ((chBuff[i] >= 'A') && (chBuff[i] <= 'F')) {
                iBuff[i] = chBuff[i] - 'A' + 10;
            }
        }
        len /= 2;
        byte[] sendBuffer = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each byte is high nibble times 16 plus low nibble: "F1" gives 15*16+1 = 241, which
            // is stored as (byte) -15.
            sendBuffer[i] = (byte) (iBuff[i * 2] * 16 + iBuff[i * 2 + 1]);
        }

        return sendBuffer;
    }

    /**
     * Removes every space, including those inside the text, so "a b" is sent as "ab". Each char is
     * cast to a byte, which keeps only its low 8 bits. Empty input sends just CR LF, and the input
     * must leave room for those two bytes within 1000 slots.
     */
    private byte[] toByteArray2(String buff) {
        if (buff == null)
            return new byte[0];
        char[] chBuff = new char[1000];
        char[] srcBuff = buff.toCharArray();
        int index = 0;
        for (int i = 0; i < srcBuff.length; i++) {
            if (srcBuff[i] != ' ') {
                chBuff[index] = srcBuff[i];
                index++;
            }
        }

        // append CR LF
        chBuff[index] = 13;
        chBuff[index + 1] = 10;
        index = index + 2;

        byte[] buffer = new byte[index];
        for (int i = 0; i < index; i++) {
            buffer[i] = (byte) (chBuff[i]);
        }

        return buffer;
    }


    // unsigned byte value
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Maps the parity labels None, Odd, Even, Mark and Space to 0 through 4; any other label
     * leaves parity unchanged.
     */
    public class MyOnParitySelectedListener implements OnItemSelectedListener {


        public void onItemSelected(AdapterView<?> adapterView, View view,
                                   int position, long id) {
            String label = adapterView.getItemAtPosition(position).toString();
            if (label.compareTo("None") == 0) {
                parity = 0;
            }
            if (label.compareTo("Odd") == 0) {
                parity = 1;
            }
            if (label.compareTo("Even") == 0) {
                parity = 2;
            }
            if (label.compareTo("Mark") == 0) {
                parity = 3;
            }
            if (label.compareTo("Space") == 0) {
                parity = 4;
            }

        }

        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    public class MyOnDataSelectedListener implements OnItemSelectedListener {


        public void onItemSelected(AdapterView<?> adapterView, View view,
                                   int position, long id) {
            // The label is parsed as an int and cast to a byte; a label that is not a number
            // throws NumberFormatException.
            dataBit = (byte) Integer.parseInt(adapterView.getItemAtPosition(position).toString());
        }


        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    public class MyOnStopSelectedListener implements OnItemSelectedListener {


        public void onItemSelected(AdapterView<?> adapterView, View view,
                                   int position, long id) {
            // Same as for data bits: the numeric label becomes stopBit, which is used on the next
            // SetConfig.
            stopBit = (byte) Integer.parseInt(adapterView.getItemAtPosition(position).toString());
        }


        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    public class MyOnBaudSelectedListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view,
                                   int position, long id) {
            // The label is parsed into baudRate. Only a later Config press or a reopen sends it to
            // the device.
            baudRate = Integer.parseInt(adapterView.getItemAtPosition(position).toString());
        }


        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    public class MyOnFlowSelectedListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view,
                                   int position, long id) {
            // None maps to 0 and CTS/RTS to 1; any other label leaves flowControl unchanged.
            String label = adapterView.getItemAtPosition(position).toString();
            if (label.compareTo("None") == 0) {
                flowControl = 0;
            }
            if (label.compareTo("CTS/RTS") == 0) {
                flowControl = 1;
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    /**
     * The timer is cancelled so that no ticks write to the driver after the activity is gone, and
     * an open device is closed, which also ends the read thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (isOpen) {
            // With isOpen true, initSerialPort takes its close branch, which clears the flag and
            // closes the device.
            initSerialPort();
        }
    }

    /**
     * The printer SDK's open, open-failed and close callbacks have empty bodies here.
     */
    @Override
    public void OnOpen() {

    }

    @Override
    public void OnOpenFailed() {

    }

    @Override
    public void OnClose() {

    }
}
