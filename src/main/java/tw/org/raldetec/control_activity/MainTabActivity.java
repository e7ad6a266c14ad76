/*
 * Shows the connected Wi-Fi sensor devices in a full-screen tabbed pager. The Main page lists one
 * row per device with a start button and a battery button. Each further tab is built from that
 * device's sensor type. Button presses send requests on background threads through
 * WiFiControlActivity.sendRequest. Readings come back through the static updateSensorData, which
 * builds display strings and posts them to uiHandler, where the text views change. Device index
 * i-1 in WiFiControlActivity.list_connect_mac and ClientRegistry.sensorList keys rows, tabs,
 * button ids and the static arrays, while a one-second timer keeps time strings current and a
 * two-minute task raises calibration values; onDestroy stops both and clears the static state.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.org.raldetec.base.ExitConfirmActivity;
import tw.org.raldetec.datatransform.ClientRegistry;
import tw.org.raldetec.datatransform.DataTransform;
import tw.org.raldetec.morsensor_split_co2.R;
import tw.org.raldetec.protocol.ProtocolStatus;

public class MainTabActivity extends ExitConfirmActivity {

    private Context context;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Set in onCreate and nulled in onDestroy.
     */
    public static Activity activity=null;

    /**
     * Index-aligned with pager positions: slot 0 is Main and slot k is device k-1. tabTitles is
     * filled in onCreate and tabViews by getPageTitle, and instantiateItem reads tabViews by
     * position.
     */
    public static List<String> tabTitles=null;
    public static List<View> tabViews=null;
    public static ViewGroup container;
    /**
     * Number of pager pages, one per connected device plus the Main page; for example, three MAC
     * entries give four tabs.
     */
    private static int tabCount;

    public static ImageButton upButton,downButton;

    ImageView mainImage;
    LinearLayout deviceContainer;

    /**
     * Sensor type of the page that getPageTitle built most recently; 0 selects the Main page
     * layout.
     */
    public static int pageSensorType=0;

    /**
     * Static entry point that finishes whichever instance is live through the activity field; with
     * no instance it only logs.
     */
    public static void requestExit(){
        Log.e("MainTabActivity", "mMainTabActivity.finish()");
        if(activity!=null) {
            activity.finish();
        }
    }

    /**
     * Appends a title at the next tab position; getPageTitle reads tabTitles by position for
     * positions 0 to tabCount-1.
     */
    public static void addTabView(String title){
        Log.e("MainTabActivity", "addTabView:" + title);
        tabTitles.add(title);
    }

    /**
     * One slot per device index, 0 to 4, each holding that device page's text views, so device
     * indexes must stay below 5. Only co2TextLists is filled (by getPageTitle) and read (by
     * showTemperature).
     */
    static List[] sensorTextLists=new ArrayList[5];
    static List[] batteryTextLists=new ArrayList[5];
    static List[] co2TextLists=new ArrayList[5];
    static List[] humidityTextLists=new ArrayList[5];
    static List[] pressureTextLists=new ArrayList[5];
    static List[] lightTextLists=new ArrayList[5];
    static List[] noiseTextLists=new ArrayList[5];
    static List[] tvocTextLists=new ArrayList[5];
    static List[] ch2oTextLists=new ArrayList[5];
    static List[] pm25TextLists=new ArrayList[5];

    static List<TextView> allTextViews=new ArrayList<TextView>();

    // update for views
    static FrameLayout[] pageFrames=new FrameLayout[5];

    /**
     * Row views from addListView in device order, so index n is device n; uiHandler uses msg.arg1
     * as that index, and onDestroy clears both lists.
     */
    public static ArrayList<TextView> powerTextViews= new ArrayList<>();
    public static ArrayList<TextView> dataTextViews = new ArrayList<>();

    /**
     * Builds one row per connected device in deviceContainer, which getPageTitle assigns first.
     * Each row shows the last eight characters of the MAC, a battery/charge text, a data text and
     * two buttons. The row index i-1 is the device number used by the button ids, the static
     * text-view lists and the DataTransform sensor flags.
     */
    public void addListView() {
        Log.d("MainTabActivity", "addListView:");

        // Removes rows from an earlier build so the container holds only this pass's rows.
        deviceContainer.removeAllViews();

        // Starts at 1 because tab 0 is Main; i-1 runs from 0 to the device count minus one.
        for (int i = 1; i < tabCount; i++) {
            /*動態新增 view*/

            Log.e("MainTabActivity", "MAC:" + WiFiControlActivity.list_connect_mac.get(i - 1) + " sensor:" + ClientRegistry.getSensorName(ClientRegistry.sensorList.get(i - 1)));

            HashMap deviceMap = new HashMap();

            View deviceInfo = LayoutInflater.from(this).inflate(R.layout.tab_host, null);
            LinearLayout deviceLayout = (LinearLayout) deviceInfo.findViewById(R.id.layout_device);
            TextView tv_device_address = (TextView) deviceLayout.findViewById(R.id.tv_device_address);
            // Keeps the last eight characters, the same text used as this device's tab title;
            // substring throws if the MAC string is shorter than eight.
            tv_device_address.setText("" + WiFiControlActivity.list_connect_mac.get(i - 1).substring(WiFiControlActivity.list_connect_mac.get(i - 1).length() - 8));

            TextView tv_device_power = (TextView) deviceLayout.findViewById(R.id.tv_device_power);
            tv_device_power.setText("電池電量\n充電狀態");
            TextView tv_device_data = (TextView) deviceLayout.findViewById(R.id.tv_device_data);
            tv_device_data.setText("data");
            Button btn_sensor1 = (Button) deviceLayout.findViewById(R.id.btn_sensor1);
            btn_sensor1.setText(ClientRegistry.getSensorName(ClientRegistry.sensorList.get(i - 1)));
            btn_sensor1.setOnClickListener(clickListener);
            // Replaces the layout id with the device number, which clickListener reads back; ids 0
            // to 9 mean start buttons.
            btn_sensor1.setId(i - 1);

            Button btn_sensor2 = (Button) deviceLayout.findViewById(R.id.btn_sensor2);
            btn_sensor2.setText("0xAA\nBattery");
            btn_sensor2.setOnClickListener(clickListener);
            // Battery buttons get the device number plus 10, e.g. device 2 gets id 12.
            // clickListener tells the two kinds apart by id < 10 and recovers the device with id %
            // 10, which holds only for device numbers below 10.
            btn_sensor2.setId(i - 1 + 10);

            // Sets the per-device DataTransform flag that matches the sensor type; other types
            // leave the flags as they are.
            if (ClientRegistry.getSensorType(ClientRegistry.sensorList.get(i - 1)) == sensor_type_WiFi_alcohol) {
                DataTransform.isAlcoholSensor[i - 1] = true;
            } else if (ClientRegistry.getSensorType(ClientRegistry.sensorList.get(i - 1)) == sensor_type_WiFi_co2) {
                DataTransform.isCo2Sensor[i - 1] = true;
            } else if (ClientRegistry.getSensorType(ClientRegistry.sensorList.get(i - 1)) == sensor_type_WiFi_lux) {
                DataTransform.isIriSensor[i - 1] = true;
            }

            // Added in device order, so the list index equals the device number used by
            // updateSensorData.
            powerTextViews.add(tv_device_power); //電池電量\n充電狀態
            dataTextViews.add(tv_device_data);

            // Keys are the MAC string and the text form of element 1 of the sensor entry; one map
            // per device is appended to deviceMaps.
            deviceMap.put(WiFiControlActivity.list_connect_mac.get(i - 1), tv_device_address);
            deviceMap.put("" + ClientRegistry.sensorList.get(i - 1)[1], btn_sensor1);

            deviceMaps.add(deviceMap);

            deviceContainer.addView(deviceInfo);
        }
    }

    /**
     * One map per device row from addListView, in device order; cleared in onDestroy.
     */
    ArrayList<HashMap> deviceMaps = new ArrayList<HashMap>();
    /**
     * Shared by both buttons of every row; the view id carries both the device number and the
     * button kind.
     */
    private View.OnClickListener clickListener = new View.OnClickListener(){
        public void onClick(View v) {
            // id % 10 gives the device number for both kinds, e.g. id 12 and id 2 both read device
            // 2's sensor entry.
            short sensorType = ClientRegistry.getSensorType(ClientRegistry.sensorList.get(v.getId() % 10));

            Log.e("MainTabActivity", "clickHandler:" + v.getId() + " Sensor:" + sensorType);
            if (v.getId() < 10) {

                Log.d("MainTabActivity", "clickHandler:" + v.getId() + " Start! device_start:" + deviceStarted[v.getId()]);
                // A start request goes out only on the first press per device. deviceStarted stays
                // true until onDestroy resets it, so later presses do nothing.
                if (!deviceStarted[(v.getId())]) {
                    deviceStarted[v.getId()] = true;  // only done once at first time user hit the button.
                    dataTextViews.get(v.getId()).setText("Start!");
                    // The request runs on a new thread so the click handler returns at once; the
                    // thread re-reads the sensor type by the same id.
                    Thread wifi = new Thread(
                            new Runnable() {
                                public void run() {
                                    short sensorType = ClientRegistry.getSensorType(ClientRegistry.sensorList.get(v.getId()));
                                    WiFiControlActivity.sendRequest(v.getId(), 0, sensorType);   //start device- destination,index_receviceCount,sensor
                                }
                            }
                    );
                    wifi.start();

                }
            } else {
                Log.d("MainTabActivity", "clickHandler:" + v.getId() + " receviceDelayStatus[" + (v.getId()%10) + "]:" + ProtocolStatus.receiveDelayStatus[(v.getId() % 10)]);
                // no battery request for a started -96 or -56 sensor
                if ((sensorType != -96 && sensorType != sensor_type_WiFi_lux) || !deviceStarted[(v.getId() % 10)]) {
                    // A set receiveDelayStatus for this device skips one battery request. It is
                    // cleared after the check either way, so the next press sends again.
                    Thread wifi = new Thread(new Runnable() {
                        public void run() {
                            if (!ProtocolStatus.receiveDelayStatus[(v.getId() % 10)])
                                WiFiControlActivity.sendRequest(v.getId() % 10, 0, (short) sensor_type_WiFi_battery);   //mac,index_receviceCount,sensor
                            ProtocolStatus.receiveDelayStatus[(v.getId() % 10)] = false;
                        }
                    });
                    wifi.start();
                }
            }

        }
    };

    /**
     * Indexed by device number and sized by ClientRegistry.maxDevices; static, so it outlives the
     * activity until onDestroy resets it.
     */
    public static boolean[] deviceStarted = new boolean[ClientRegistry.maxDevices]; // 存放 0xAA是否開始的數值

    /**
     * Scheduled in onCreate and cancelled in onDestroy; a cancelled Timer cannot schedule again,
     * so each instance uses its own.
     */
    Timer timer=new Timer();
    /**
     * Only posts a message, so the string updates in timeHandler run on that handler's thread
     * rather than on the timer thread.
     */
    private TimerTask timerTask=new TimerTask(){
        public void run(){
            Message message=new Message();
            message.what=0;
            timeHandler.sendMessage(message);
        }
    };


    /*時間與日期變數*/
    static String ampm;
    static String timeText;
    static String weekdayText;
    static String dateText;
    Calendar calendar= new GregorianCalendar();

    /**
     * On each tick, rebuilds timeText, ampm, weekdayText and dateText from the current clock; it
     * only stores them in static fields and touches no view.
     */
    private Handler timeHandler=new Handler(){
        public void handleMessage(Message message){
            super.handleMessage(message);
            // hh is the 12-hour clock, so at 14:05:30 this gives "02:05:30", whose first five
            // characters are "02:05"; ampm comes from the 24-hour field below.
            String timeString=DateFormat.format("hh:mm:ss",new Date().getTime()).toString();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Both branches take the same substring and only ampm differs, e.g. HOUR_OF_DAY 11
            // gives AM and 12 gives PM.
            if (calendar.get(Calendar.HOUR_OF_DAY)<12) {
                ampm="AM";
                timeText=timeString.substring(0,5);
            }
            else {
                ampm="PM";
                timeText=timeString.substring(0,5);
            }

            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    weekdayText="SUNDAY";
                    break;
                case Calendar.MONDAY:
                    weekdayText="MONDAY";
                    break;
                case Calendar.TUESDAY:
                    weekdayText="TUESDAY";
                    break;
                case Calendar.WEDNESDAY:
                    weekdayText="WEDNESDAY";
                    break;
                case Calendar.THURSDAY:
                    weekdayText="THURSDAY";
                    break;
                case Calendar.FRIDAY:
                    weekdayText="FRIDAY";
                    break;
                case Calendar.SATURDAY:
                    weekdayText="SATURDAY";
                    break;
            }

            // MONTH is zero-based and matched by the Calendar constants, e.g. the seventh of March
            // gives "March 7".
            switch (calendar.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    dateText="January "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.FEBRUARY:
                    dateText="February "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.MARCH:
                    dateText="March "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.APRIL:
                    dateText="April "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.MAY:
                    dateText="May "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.JUNE:
                    dateText="June "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.JULY:
                    dateText="July "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.AUGUST:
                    dateText="August "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.SEPTEMBER:
                    dateText="September "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.OCTOBER:
                    dateText="October "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.NOVEMBER:
                    dateText="November "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.DECEMBER:
                    dateText="December "+calendar.get(Calendar.DAY_OF_MONTH);
                    break;
            }
        }
    };

    static View currentView;

    /**
     * Per-device parts of the data text: firstLine and secondLine are joined for the two-part
     * sensor types, and combinedText holds what is sent to the UI.
     */
    private static String[] combinedText = new String[ClientRegistry.maxDevices];
    private static String[] firstLine = new String[ClientRegistry.maxDevices];
    private static String[] secondLine = new String[ClientRegistry.maxDevices];

    /**
     * Per-device battery line and charging line, joined with a newline into powerCombinedText.
     */
    private static String[] powerCombinedText = new String[ClientRegistry.maxDevices];
    private static String[] powerLine=new String[ClientRegistry.maxDevices];
    private static String[] dataLine = new String[ClientRegistry.maxDevices];

    /**
     * Applies text updates posted by updateSensorData: what 1 writes a device's data text and what
     * 2 its power text. arg1 is the device number and must index dataTextViews or powerTextViews.
     */
    private static Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: /*case ui*/
                    dataTextViews.get(msg.arg1).setText("" + msg.obj);
                    // For these sensor types the text also goes to showTemperature, where only the
                    // CO2 type changes a view.
                    if ((msg.arg2 == -128) ||
                            (msg.arg2 == sensor_type_WiFi_pressure) ||
                            (msg.arg2 == sensor_type_WiFi_lux) ||
                            (msg.arg2 == -96) ||
                            (msg.arg2 == sensor_type_WiFi_alcohol) ||
                            (msg.arg2 == 82) ||
                            (msg.arg2 == sensor_type_WiFi_temperature_sensor) ||
                            (msg.arg2 == sensor_type_WiFi_co2) ||
                            (msg.arg2 == sensor_type_WiFi_pm25) ||
                            (msg.arg2 == sensor_type_WiFi_instant_pm25) ||
                            (msg.arg2 == sensor_type_WiFi_temperature3) ||
                            (msg.arg2 == sensor_type_WiFi_sound) ||
                            (msg.arg2 == sensor_type_WiFi_pir2)) {
                        showTemperature(msg.arg2, msg.arg1, msg.obj.toString());
                    }
                    break;
                case 2: /*power ui*/
                    powerTextViews.get(msg.arg1).setText("" + msg.obj);
                    break;
            }
        }
    };

    static String[] values;
    static String temperatureText; //room temperature, 溫度顯示
    /**
     * Latest extra values per device, for device numbers 0 to 4; updateSensorData replaces a whole
     * row with the caller's array, so a row's length follows the caller.
     */
    static float[][] sensorReadings = new float[5][20];

    /**
     * Entry point for decoded readings: battery and charge types update the power text, and every
     * other type updates the data text. It builds the strings here and sends them to uiHandler
     * with arg1 as device number and arg2 as sensor type, leaving view changes to the handler.
     */
    public static void updateSensorData(short sensorType,int device_num,String showString,float[] textExtra){
        if (sensorType == sensor_type_WiFi_battery || sensorType == sensor_type_WiFi_charge) {
            if (sensorType == sensor_type_WiFi_battery) {
                powerLine[device_num] = showString;
                // A battery reading that arrives before any charge reading gets a default charging
                // text as its second line.
                if (dataLine[device_num] == null) {
                    dataLine[device_num] = "未充電";
                }
                powerCombinedText[device_num] = powerLine[device_num] + "\n" + dataLine[device_num];
            } else if (sensorType == sensor_type_WiFi_charge) {
                dataLine[device_num] = showString;
                // A charge reading that arrives first leaves the battery line empty, so the
                // combined text starts with a newline.
                if (powerLine[device_num] == null) {
                    powerLine[device_num] = "";
                }
                powerCombinedText[device_num] = powerLine[device_num] + "\n" + dataLine[device_num];
            }

            uiHandler.sendMessage(uiHandler.obtainMessage(2 /*power go update ui*/, device_num, sensorType, powerCombinedText[device_num]));
        } else {
            // data
            if (sensorType == -128)   //0x80 = -128
            {
                // The -128 type fills the first part and the pressure type the second; each update
                // rejoins both with no separator, so the display keeps the latest of each.
                firstLine[device_num] = showString;
                combinedText[device_num] = firstLine[device_num] + secondLine[device_num];
            } else if (sensorType == sensor_type_WiFi_pressure)   //0xC0 = -64
            {
                secondLine[device_num] = showString;
                combinedText[device_num] = firstLine[device_num] + secondLine[device_num];
            } else {
                // Any other type replaces the whole data text.
                combinedText[device_num] = showString;
            }
            sensorReadings[device_num] = textExtra;

            uiHandler.sendMessage(uiHandler.obtainMessage(1 /*case ui*/, device_num, sensorType, combinedText[device_num]));
        }
    }

    /**
     * Splits the text into lines. For the CO2 type, the second line is read as a number and its
     * whole part is shown in that device's CO2 page view, e.g. "800\n25.7" shows "25".
     */
    private static void showTemperature(int textSensorType, int device_num, String display_text) {
        values = display_text.split("\n");

        if (textSensorType == sensor_type_WiFi_co2) { //co2 溫度(1)

            try {
                // A missing or non-numeric second line is ignored, and temperatureText keeps its
                // earlier value, which all devices share.
                temperatureText = "" + (int) Float.parseFloat(values[1]);
            }catch (Exception e) {
            }
        }

        switch (textSensorType) { //temperatureText: 溫度

            // Needs co2TextLists[device_num], which is set when getPageTitle builds that device's
            // CO2 page.
            case sensor_type_WiFi_co2:
                ((TextView) co2TextLists[device_num].get(0)).setText(temperatureText);
                break;
        }
    }

    /**
     * Sets up the window and pager, starts the clock timer and schedules the first calibration
     * round two minutes ahead. WiFiControlActivity.list_connect_mac must already be filled, since
     * the tab count and titles come from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main_tab);
        markActivityFinished(3);

        Log.e("MainTabActivity", "-- onCreate MainTabActivity --");

        context = this;
        activity = this;
        tabCount = WiFiControlActivity.list_connect_mac.size() + 1;

        mainImage= (ImageView) findViewById(R.id.imgMain);
        tabLayout = (TabLayout) findViewById(R.id.pager_tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        tabTitles=new ArrayList<>();
        tabViews=new ArrayList<>();

        // Title 0 is the Main page, so device titles start at position 1.
        tabTitles.add("Main");

        Log.d("MainTabActivity", "list_connect_mac.size:" + WiFiControlActivity.list_connect_mac.size());
            for(int i=0;i<WiFiControlActivity.list_connect_mac.size();i++) {
                addTabView(WiFiControlActivity.list_connect_mac.get(i).substring(WiFiControlActivity.list_connect_mac.get(i).length() - 8));
            }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Tab labels come from getPageTitle, which also inflates each page and appends it to
        // tabViews, so those views exist once the tabs are filled.
        tabLayout.setupWithViewPager(viewPager);

        // First tick at once, then every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
        checkCount = 0;
        calibrationHandler.postDelayed(calibrationTask, 120000);
    }

    /**
     * Stops the timer and the calibration task and resets the static lists, flags and view
     * references so a new instance rebuilds them; ends by swapping in an empty layout.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("MainTabActivity", "MainTabActivity onDestroy");

        // clean up
        activity=null;
        tabViews.clear();
        tabViews=null;

        tabTitles.clear();
        tabTitles=null;

        viewPager.removeAllViews();
        viewPager=null;
        tabLayout.removeAllViews();
        tabLayout=null;

        currentView=null;

        timer.cancel();

        // Device start flags are static, so clearing them lets the next instance send start
        // requests again.
        Arrays.fill(deviceStarted,false);
        dataTextViews.clear();
        powerTextViews.clear();

        deviceMaps.clear();
        allTextViews.clear();

        // clear views
        Arrays.fill(co2TextLists, null);

        Arrays.fill(pageFrames, null);

        deviceContainer.removeAllViews();

        upButton=null;
        downButton=null;

        // Drops a pending calibration round so none runs after this instance ends.
        calibrationHandler.removeCallbacks(calibrationTask);

        setContentView(R.layout.activity_null);
    }

    /**
     * Pages are built in getPageTitle and kept in tabViews; this adapter only places them in the
     * pager container and never removes them.
     */
    class TabPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the View objects themselves, since instantiateItem returns the child view.
            return object==view;
        }

        /**
         * Besides returning the title, inflates the page for this position by sensor type and
         * appends it to tabViews. tabViews therefore gets one entry per call, in call order, and
         * instantiateItem expects entry n to be page n.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Log.e("MainTabActivity", "getPageTitle position:" + position);

            View v = null;
            // Position n above 0 maps to device n-1 in sensorList.
            if (position != 0) {
                pageSensorType = ClientRegistry.getSensorType(ClientRegistry.sensorList.get(position-1));
            } else { //position == 0
                pageSensorType =0;

            }

            Log.e("MainTabActivity", "getPageTitle position:" + position + " pageSensorType:" + pageSensorType);
            switch(pageSensorType) {
                case 0:
                    v = getLayoutInflater().inflate(R.layout.my_pager_items, container, false);
                    // The Main page owns deviceContainer, which addListView fills.
                    deviceContainer = (LinearLayout) v.findViewById(R.id.linear_main);
                    addListView();
                    break;
                case sensor_type_WiFi_co2:
                    // CO2 page: its text view list is stored at the device index for
                    // showTemperature.
                    v = getLayoutInflater().inflate(R.layout.activity_co2_view_3, container, false);
                    ImageView im = (ImageView) v.findViewById(R.id.imgMain);
                    DataTransform.setViewImage(context, im, R.drawable.wifi_co2_main);

                    List<TextView> tmpTextList=new ArrayList<TextView>();
                    tmpTextList.add((TextView) v.findViewById(R.id.tv_co2_wifi));
                    co2TextLists[position-1]=tmpTextList;
                    break;
                default:
                    // Other sensor types get an empty page, since the pager cannot show a null one.
                    v = getLayoutInflater().inflate(R.layout.my_pager_items, container, false);
                    break;
            }


            tabViews.add(v);
            return tabTitles.get(position);
        }

        /**
         * Pads the container with placeholder pages until it has as many children as tabViews,
         * then swaps the real page into slot position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.e("MainTabActivity", "instantiateItem position:" + position + " id:" + container.getId());

            // Runs tabViews.size() minus the current child count times. For example, 0 children
            // and 3 pages give i = -1, 0, 1, which adds three placeholders; with enough children
            // it does not run.
            for (int i = container.getChildCount() - 1;  i < (tabViews.size()- 1); i++) {
                View v = getLayoutInflater().inflate(R.layout.my_pager_items, container, false);
                container.addView(v);
            }

            // Replaces whatever sits at this index so the child index matches the page position.
            container.removeViewAt(position);

            container.addView(tabViews.get(position), position);
            return container.getChildAt(position);
        }

        /**
         * Does nothing, so pages stay in the container once placed.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.e("MainTabActivity", "destroyItem position:"+position);
        }

        @Override
        public float getPageWidth(int position) {

            Log.d("MainTabActivity", "getPageWidth position:" + position);
            return super.getPageWidth(position) ;
        }

    }

    /**
     * Sensor type codes in signed byte form, compared with the short from
     * ClientRegistry.getSensorType; the battery and charge types route readings to the power text.
     */
    static final int sensor_type_WiFi_battery = 44;
    private static final int sensor_type_WiFi_temperature_sensor = -124;
    private static final int sensor_type_WiFi_co2 = -122; //room temperature,co2
    private static final int sensor_type_WiFi_temperature3 = -120;
    private static final int sensor_type_WiFi_pm25 = -60;
    private static final int sensor_type_WiFi_instant_pm25 = -58;
    private static final int sensor_type_WiFi_lux = -56;
    private static final int sensor_type_WiFi_alcohol = -94;
    private static final int sensor_type_WiFi_pir2 = -92;
    private static final int sensor_type_WiFi_pressure = -64;
    private static final int sensor_type_WiFi_sound = -48;
    private static final int sensor_type_WiFi_charge = 20;

    /**
     * Counts calibration rounds since onCreate reset it.
     */
    private static int checkCount=0;
    /**
     * Per-device offset, indexed like ClientRegistry.checkTemperature; it is static and onDestroy
     * leaves it as is, so values carry into the next instance.
     */
    public static float temperatureCalibration[]=new float[ClientRegistry.maxDevices];
    // every two minutes, raises the temperature calibration of each device still flagged in ClientRegistry.checkTemperature
    public static Handler calibrationHandler=new Handler();
    final static Runnable calibrationTask =new Runnable(){
        public void run(){
            for (int i = 0; i < ClientRegistry.checkTemperature.length; i++) {
                if ( ClientRegistry.checkTemperature[i] )
                {
                    // Twelve rounds at 0.5 each add at most 6.0 per device, with the last round
                    // about 24 minutes after onCreate.
                    temperatureCalibration[i] += 0.5f;
                    Log.e("MainTabActivity", "runable_thu_wifi_check_tempture[" + i + "]:" + ClientRegistry.checkTemperature[i] + " temptureCalibration:" + temperatureCalibration[i] + " checkTemptureCount:" + checkCount);
                }
            }
            // onCreate resets checkCount before it posts the task, so each start runs 12 rounds.
            checkCount++;
            if (checkCount < 12) // up to 12 rounds, two minutes apart
            {
                calibrationHandler.postDelayed(this, 120000);
            }
        }
    };
}
