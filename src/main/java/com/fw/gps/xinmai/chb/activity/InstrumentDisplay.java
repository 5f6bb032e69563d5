/*
 * Shows live vehicle diagnostic readings: a rotating needle for vehicle speed, text for engine and
 * vehicle speed, and four circle gauges. refreshData sends a "GetOBDIndex" SOAP request for the
 * selected device, and onResult parses the JSON reply into the views. While the activity is
 * resumed, a background thread posts a message every second to refreshHandler, which counts down
 * and calls refreshData every refreshPeriod ticks. onPause interrupts that thread. accOn is set
 * from each reply and decides whether the vehicle detection screen may open.
 */
package com.fw.gps.xinmai.chb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppConfig;
import com.fw.gps.util.CircleBar;
import com.fw.gps.util.SoapCaller;
import com.fw.gps.xinmai.chb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentDisplay extends Activity implements View.OnClickListener, SoapCaller.ResultListener {

    //刷新周期
    private int refreshPeriod = 15;
    //倒计时
    private int countdown = refreshPeriod;

    private TextView timeoutText;

    ImageView dotImage;
    TextView engineSpeedText, carSpeedText;
    CircleBar batteryVoltageBar, engineLoadBar, coolantTemperatureBar, instantFuelBar;

    private TextView unitText;

    /**
     * Stays false until a reply reports acc as "1", so the detection button only shows a toast
     * before the first good reply.
     */
    private boolean accOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.instrument_display);
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_vehicle_detection).setOnClickListener(this);
        findViewById(R.id.btn_data_flow).setOnClickListener(this);

        dotImage = (ImageView)findViewById(R.id.iv_dot);

        engineSpeedText = (TextView) findViewById(R.id.tv_engine_speed);
        carSpeedText = (TextView) findViewById(R.id.tv_carSpeed);
        batteryVoltageBar = (CircleBar) findViewById(R.id.cBar_battery_voltage);
        engineLoadBar = (CircleBar) findViewById(R.id.cBar_engine_load);
        coolantTemperatureBar = (CircleBar) findViewById(R.id.cBar_coolant_temperature);
        instantFuelBar = (CircleBar) findViewById(R.id.cBar_instant_fuel);

        timeoutText = (TextView)findViewById(R.id.textView_timeout);
        unitText = (TextView)findViewById(R.id.tv_unit);

        batteryVoltageBar.setColor(0xE8, 0x85, 0x3a);//蓄电池电压
        batteryVoltageBar.setUnitA("V");
        engineLoadBar.setColor(0xb6, 0xfd, 0xef);  //发动机负荷
        engineLoadBar.setUnitA("%");
        coolantTemperatureBar.setColor(0x78, 0xa3, 0xe1); //冷却液温度
        coolantTemperatureBar.setUnitA("℃");
        instantFuelBar.setColor(0xfa, 0x66, 0x66); //瞬时油耗
        instantFuelBar.setUnitB("ML/H");

        // Sends the first request at once, without waiting for the timer that onResume starts.
        refreshData();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.button_back:
                finish();
                break;
            case R.id.btn_right:
                Intent reportIntent = new Intent(this, TravelReport.class);
                startActivity(reportIntent);
                break;
            case R.id.btn_vehicle_detection:
                // accOn holds the value from the most recent reply, so it can be stale by up to
                // one refresh period.
                if(accOn){
                    Intent carTestIntent = new Intent(this, OBD.class);
                    startActivity(carTestIntent);
                }else{
                    Toast.makeText(this, R.string.obd_carTest_note, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_data_flow:
                Intent dataFlowIntent = new Intent(this, DataFlow.class);
                startActivity(dataFlowIntent);
                break;
        }
    }

    void refreshData(){

        // The action code 1 passed here is the one onResult checks, so results carrying any other
        // code are ignored.
        SoapCaller soapCaller = new SoapCaller(this, 1, false, "GetOBDIndex");
        HashMap<String, Object> params = new HashMap<>();

        params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
        soapCaller.addListener(this);
        soapCaller.invoke(params);
    }

    /**
     * The last reading's raw strings from the reply, kept as fields and overwritten on each
     * result.
     */
    String engineSpeed, carSpeed, batteryVoltage, engineLoad, coolantTemperature, instantFuel;

    @Override
    public void onResult(String methodName, int actionCode, String resultJson) {

        if(actionCode == 1){

            try {

                // The network error marker string leaves every view showing its previous values.
                if(resultJson.equals("waring_internet_error")){
                    return;
                }
                JSONObject json = new JSONObject(resultJson);
                // A reply with a "state" key counts as no data: the needle goes to -122 degrees,
                // the same angle as speed 0, and every gauge animates to zero.
                if(json.has("state")){
                    Toast.makeText(this, R.string.no_results, Toast.LENGTH_LONG).show();
                    dotImage.animate().rotation(-122);
                    engineSpeedText.setText("0");
                    carSpeedText.setText("0");

                    batteryVoltageBar.setMaxNum(100);
                    batteryVoltageBar.animateTo(0, 1500);
                    engineLoadBar.setMaxNum(100);
                    engineLoadBar.animateTo(0, 1500);
                    coolantTemperatureBar.setMaxNum(100);
                    coolantTemperatureBar.animateTo( 0, 1500);
                    // The fuel gauge gets a maximum of 5 here, while the other gauges get 100.
                    instantFuelBar.setMaxNum(5);
                    instantFuelBar.animateTo(0, 1500);

                    return;
                }

                // 发动机转速
                engineSpeed = json.getString("fdjzs");
                // 车速
                carSpeed = json.getString("cs");
                //蓄电池电压
                batteryVoltage = json.getString("dpdy");
                //发动机负荷
                engineLoad = json.getString("fdjfh");
                //冷却液温度
                coolantTemperature = json.getString("lqywd");
                //瞬时油耗
                instantFuel = json.getString("sjyh");
                //acc
                String acc = json.getString("acc");
                // Any acc value other than "1" counts as off.
                accOn = acc.equals("1");

                //表针角度
                if(!TextUtils.isEmpty(carSpeed)) {
                    float speed = Float.valueOf(carSpeed);
                    // Speeds outside [0, 200) land here. For example, 300 gives 0.61*100 = 61
                    // degrees, anything above 400 is clamped to 122, a negative speed gives -122,
                    // and exactly 200 matches no branch and gives 0.
                    if(!(speed < 200 && speed >= 0)){
                        float angle=0;
                        if(speed>200 && speed<=400){
                            angle=(float) (0.61*(speed-200));
                        }else if(speed < 0){
                            angle = -122;
                        }else  if(speed > 400){
                            angle = 122;
                        }
                        dotImage.animate().rotation(angle);
                    }else{
                        // For example, speed 0 gives -122 degrees and 100 gives -61.
                        float angle=(float) (0.61*(200-speed)*-1);
                        dotImage.animate().rotation(angle);
                    }
                }



                engineSpeedText.setText(engineSpeed);
                carSpeedText.setText(carSpeed);

                // Each gauge's maximum is its reading plus a fixed margin, so the bar never
                // reaches full. For example, a voltage of 12.5 gives a maximum of 112.5.
                batteryVoltageBar.setMaxNum(100+Float.valueOf(batteryVoltage));
                batteryVoltageBar.animateTo(Float.valueOf(batteryVoltage), 1500);
                engineLoadBar.setMaxNum(100+Float.valueOf(engineLoad));
                engineLoadBar.animateTo(Float.valueOf(engineLoad), 1500);
                coolantTemperatureBar.setMaxNum(100+Float.valueOf(coolantTemperature));
                coolantTemperatureBar.animateTo( Float.valueOf(coolantTemperature), 1500);
                // The fuel gauge uses a margin of 10 rather than 100.
                instantFuelBar.setMaxNum(10+Float.valueOf(instantFuel));
                instantFuelBar.animateTo(Float.valueOf(instantFuel), 1500);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With countdown at 1, the message sent next decrements it to 0 and triggers a request as
        // soon as the screen resumes.
        countdown = 1;
        refreshHandler.sendEmptyMessage(0);
        // Posts one tick per second until interrupted. A new thread is created on every resume.
        refreshThread = new Thread(new Runnable(){

            @Override
            public void run() {

                try {
                    while(true){
                        refreshHandler.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();
    }

    /**
     * Created on the main thread, so handleMessage runs there, and the views can be touched even
     * though the ticks come from refreshThread.
     */
    Handler refreshHandler = new Handler(){

        @Override
        public void handleMessage(android.os.Message msg) {

            try{

                super.handleMessage(msg);

                // Each tick lowers countdown by one. When it reaches 0, a request is sent and
                // countdown is reset to refreshPeriod, so one request goes out every 15 ticks.
                countdown -- ;

                if(countdown <= 0){
                    refreshData();
                    countdown = refreshPeriod;
                }

                // The "#n" placeholder in the string resource is replaced with the seconds left.
                timeoutText.setText(getResources().getString(R.string.refresh_timeout).replace("#n",String.valueOf(countdown)));

            }catch(Exception e){
                e.printStackTrace();
            }

        }
    };

    private Thread refreshThread = null;

    @Override
    protected void onPause() {
        // The interrupt makes Thread.sleep throw, which ends the loop and the thread. onResume
        // then starts a fresh one.
        super.onPause();
        //退出activity前关闭子线程
        if (refreshThread != null)
            refreshThread.interrupt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
