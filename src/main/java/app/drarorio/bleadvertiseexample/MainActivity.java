/*
 * Builds a BLE advertisement from two hex strings typed by the user and toggles broadcasting it
 * with one button. On creation the views are bound and Bluetooth is checked; if it is off, the
 * system enable dialog is shown, and onActivityResult either resumes setup or closes the screen.
 * Setup fetches the advertiser and fixed settings. Each button press either stops the current
 * broadcast, or parses the address and payload hex, packs them with BLEUtil into one byte array
 * and starts advertising it as manufacturer data. The advertising flag is shared by the click
 * handler, the start callback and onDestroy, and tracks whether a stop is due.
 */
package app.drarorio.bleadvertiseexample;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.nirjon.bledemo4_advertising.util.BLEUtil;

public class MainActivity extends Activity implements View.OnClickListener{

    // objects for ble communication
    private BluetoothManager myManager;
    private BluetoothAdapter myAdapter;
    /**
     * Stays null until BT_Adv_init runs, and that only happens once Bluetooth is on.
     */
    private BluetoothLeAdvertiser myAdvertiser;

    // advertisement parameters
    private  AdvertiseData myAdvertiseData;
    /**
     * Built only when multiple advertisement is supported; otherwise the button is disabled, so
     * onClick never uses it unset.
     */
    private AdvertiseSettings myAdvertiseSettings;

    // objects for central setting
    private TextView text;
    private EditText addressInput, payloadInput;
    private Button operateBtn;

    // flag
    private boolean advertising;

    // predefined value
    private static final String HEX = "0123456789abcdef";
    /**
     * Request code that onActivityResult matches to recognise the answer to the enable-Bluetooth
     * dialog.
     */
    private static final int ENABLE_BLUETOOTH = 1234;
    private static final int BLE_PAYLOAD_LENGTH = 11;

    // callback indicating successful or failing to start advertising
    AdvertiseCallback myAdvertiseCallback= new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect){
            super.onStartSuccess(settingsInEffect);
            Log.v("TAG","Advertise start succeeds: "+settingsInEffect.toString());
        }
        @Override
        public void onStartFailure(int errorCode){
            super.onStartFailure(errorCode);
            Log.v("Tag","Advertise start failed: "+errorCode);
            // Nothing is broadcast, so the callback is released and the button offers sending again.
            myAdvertiser.stopAdvertising(this);
            advertising = false;
            operateBtn.setText("发送");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_layout);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends the broadcast it started.
        if (advertising) myAdvertiser.stopAdvertising(myAdvertiseCallback);
    }

    public void init(){
        text = findViewById(R.id.info);
        addressInput = findViewById(R.id.input_address);
        payloadInput = findViewById(R.id.input_payload);
        operateBtn = findViewById(R.id.operate);
        operateBtn.setOnClickListener(this);

        checkBluetoothState();
    }


    /**
     * Bluetooth must be on before the advertiser is fetched, so setup moves to onActivityResult
     * when the user first has to enable it.
     */
    private void checkBluetoothState(){
        BluetoothAdapter BA = BluetoothAdapter.getDefaultAdapter();
        if(!BA.isEnabled()){
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, ENABLE_BLUETOOTH);
        }
        else{
            BT_Adv_init();
        }
    }

    /**
     * Settings are low latency, high power and connectable, with a timeout of 0, which the Android
     * API treats as no time limit, so the broadcast lasts until it is stopped.
     */
    private void BT_Adv_init(){
        myManager  = (BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE);
        myAdapter  = myManager.getAdapter();
        myAdvertiser = myAdapter.getBluetoothLeAdvertiser();
        if (!myAdapter.isMultipleAdvertisementSupported()){
            findViewById(R.id.operate).setEnabled(false);
            text.setText("Device does not support BLE advertisement.");
        }
        else{
            // building advertise settings
            myAdvertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true)
                    .setTimeout(0)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
        }
    }

    @Override
    public void onClick(View v){
        if(v.getId() == R.id.operate){
            // A second press stops the broadcast started by the first, using the same callback
            // object that identifies it to the advertiser.
            if(advertising){
                myAdvertiser.stopAdvertising(myAdvertiseCallback);
                advertising = false;
                operateBtn.setText("发送");
            }
            else{
                String address = addressInput.getText().toString().replace(" ", "").toLowerCase();  // in this way, the input of hex doesn't need to be separated by space
                // Six to ten hex digits give 3 to 5 bytes; the length is halved rounding down, so
                // 7 digits also yield 3 bytes.
                if (address.length() < 6 || address.length() > 10){
                    Toast.makeText(this, "Please input address with length between 3 and 5 bytes", Toast.LENGTH_SHORT).show();
                    return;
                }
                else{
                    byte[] address_arr = new byte[address.length() / 2];
                    for (int i=0; i<address_arr.length; i++){
                        // Each pair of characters becomes one byte, e.g. "a1b2c3" gives 0xa1,
                        // 0xb2, 0xc3.
                        address_arr[i] = strToByte(address.substring(i*2, (i+1)*2));
                    }
                    // Lower-casing matters because strToByte looks digits up in the lower-case HEX
                    // table.
                    String payload = payloadInput.getText().toString().replace(" ", "").toLowerCase();
                    if (payload.length() < 2) {
                        Toast.makeText(this, "The payload is at least 1 byte", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    byte[] payload_arr = new byte[payload.length()/2];

                    for (int i=0; i<payload_arr.length; i++)
                        payload_arr[i] = strToByte(payload.substring(i*2, (i+1)*2));

                    // Sized as address plus payload plus five more bytes, so a 3-byte address and
                    // a 2-byte payload give 10; BLEUtil.get_rf_payload is handed this array as its
                    // output.
                    byte[] rf_payload = new byte[address_arr.length + payload_arr.length + 5];
                    BLEUtil.get_rf_payload(
                            address_arr, address_arr.length,
                            payload_arr, payload_arr.length,
                            rf_payload);

                    // building advertise data
                    myAdvertiseData = new AdvertiseData.Builder()
                            .addManufacturerData(0xfff0, rf_payload)
                            .build();

                    // start advertising
                    myAdvertiser.startAdvertising(myAdvertiseSettings, myAdvertiseData, myAdvertiseCallback);
                    // The packed bytes are shown as spaced hex, e.g. {0x0a, 0xff} displays as "0a
                    // ff ".
                    text.setText(bytesToStr(rf_payload, rf_payload.length));
                    // Set before the start callback reports; onStartFailure clears it again if the
                    // start fails.
                    advertising = true;
                    operateBtn.setText("停止");
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the enable-Bluetooth request is handled; a refusal closes the screen, since nothing
        // can be advertised.
        if(requestCode==ENABLE_BLUETOOTH){
            if(resultCode!=Activity.RESULT_OK){
                Toast.makeText(this, "需开启蓝牙", Toast.LENGTH_SHORT).show();
                finish();
            }
            else{
                Toast.makeText(this, "蓝牙已开启",  Toast.LENGTH_SHORT).show();
                BT_Adv_init();
            }
        }
    }

    /**
     * Turns one or two hex digits into a byte: "a3" gives (10 << 4) | 3 = 0xa3, stored as -93, and
     * a single digit such as "7" gives 7.
     */
    private byte strToByte(String hex) {
        if (hex.length()==1)
            return (byte)(HEX.indexOf(hex)&(0xff));

        return (byte)((charToByte(hex.charAt(0)) << 4 | charToByte(hex.charAt(1))) );
    }
    private byte charToByte(char c)
    {
        return (byte)HEX.indexOf(c);
    }

    /**
     * Writes len bytes as two lower-case hex digits plus a space each; masking with 0xf after the
     * shift undoes sign extension, so (byte)0xab prints "ab" and not a negative value.
     */
    private String bytesToStr(byte[] arr_byte, int len){
        StringBuilder sb = new StringBuilder("");
        for (int i=0; i!=len; i++){
            // A zero high nibble is padded with a leading "0", e.g. 0x05 becomes "05".
            if ( (arr_byte[i] & 0xf0) == 0 ){
                sb.append("0").append(HEX.charAt(arr_byte[i]&0xf));
            }
            else{
                sb.append(HEX.charAt((arr_byte[i] >> 4)&0xf)).append(HEX.charAt(arr_byte[i]&0xf));
            }
            sb.append(" ");
        }
        return sb.toString();
    }

    static String byteArrToString(byte[] ba){
        char[] ret = new char[ba.length];
        for (int i=0; i<ba.length; i++){
            ret[i] = (char)ba[i];
        }
        return new String(ret);
    }
}
