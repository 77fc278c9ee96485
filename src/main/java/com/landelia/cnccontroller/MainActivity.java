/*
 * Drives a CNC controller over Bluetooth Low Energy from one Android screen: it scans for the
 * device and connects, queues text commands built from buttons, fields and shape generators, and
 * shows the machine state the device reports back. Commands wait in commandQueue. A background
 * StatusPoller posts a tick every 500 ms to the main-thread handler, which frames the head command
 * with a checksum, an MD5 and an id, splits the frame into 20-byte chunks and writes one chunk for
 * each completed write. GATT callbacks only forward events and received bytes to the same handler,
 * so the queues and flags change only on the main thread. Incoming text is split into
 * ';'-terminated packets, and each packet must follow a CRC16 header whose checksum and MD5 it
 * matches before it updates the screen or releases the head command. Settings are restored from
 * shared preferences in onCreate and saved in onDestroy.
 */
package com.landelia.cnccontroller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.devices.DeviceAdapter;
import app.devices.DeviceEntry;
import app.devices.DeviceInfo;

import com.google.android.material.tabs.TabLayout;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Acts as its own listener for tab changes, for every button registered in onCreate and for the
 * G28 and MOP checkboxes, so onTabSelected, onClick and onCheckedChanged receive all user input.
 * Bluetooth events arrive through gattCallback, scanCallback and stateReceiver, and each becomes a
 * message for handler.
 */
@SuppressLint("NonConstantResourceId")
public class MainActivity extends AppCompatActivity implements
        TabLayout.OnTabSelectedListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    public BluetoothAdapter bluetoothAdapter;//Bluetooth адаптер телефона
    /**
     * Adapter of the device list. Each press of the connect button creates a new one over the same
     * devices list, which scanCallback fills.
     */
    public DeviceAdapter deviceAdapter;
    /**
     * Devices found by the scan, shared with deviceAdapter. The type is List<Object>, but
     * scanCallback adds DeviceInfo entries and reads them back through an unchecked cast, so an
     * element of another type in this list would raise ClassCastException there.
     */
    public List<Object> devices = new ArrayList<>();
    public BluetoothLeScanner leScanner;//какой-то объект сканирования, чертовщина

    /**
     * Opened in onCreate from the saved address. Case 3 of handler reads its services, the tick
     * writes through it, and the disconnect button and onDestroy close it.
     */
    public BluetoothGatt gatt = null;//подключение к устройству
    /**
     * Name and address of the device in use. Its address is saved as MACADDR in onDestroy and
     * compared with the bonded devices in case 3.
     */
    public DeviceInfo connectedDevice = null;

    private final static UUID uuid = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    /**
     * Service and characteristic that carry the command link in both directions. Case 3 looks both
     * up by UUID string, commands are written to the characteristic, and onCharacteristicChanged
     * forwards only the notifications that come from it.
     */
    public static UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static UUID characteristicUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Set in case 3 when the characteristic is found. The tick writes every chunk through it, so
     * no chunk can be written before the service setup has run.
     */
    public BluetoothGattCharacteristic writeCharacteristic = null;

    /**
     * Tick thread of the current session. Null means no session, which the connect button uses to
     * choose between connecting and disconnecting; case 3 starts a poller only when none is
     * running.
     */
    public StatusPoller statusPoller=null;

    /**
     * Counts ticks while an unsent head command waits; it goes back to 0 each time it reaches
     * sendLimit.
     */
    public int ackCounter = 0;
    /**
     * Set once the service setup in case 3 has run for this connection, so later state messages
     * skip that setup. The disconnect message clears it.
     */
    public boolean servicesReady = false;
    /**
     * Jog distance for X, Y and Z; stepRotary is the jog distance for A, B and C. updateLayout
     * highlights a step button only when the value equals exactly what one of the step buttons
     * assigns.
     */
    public double stepLinear = 1.0f;
    public double stepRotary = 1.0f;


    /**
     * Direction for the rectangle, circle and fill generators: true picks the clockwise move order
     * and G02 arcs, false picks the other order and G03 arcs.
     */
    public boolean clockwise = true;
    /**
     * Index of the visible page, taken from TabLayout positions 0 to 5. Any other value makes
     * updateLayout leave the visibility of every page unchanged.
     */
    public int selectedTab = 0;

    public String incomingBuffer = "";//буфер приема скоммандой на получение данных с контроллера
    public String logHtml = "";//буфера истории обмена данными

    /**
     * Only the head at index 0 is in flight. It is removed by popCommand after OK or ACCEPTED, or
     * with the rest when the whole queue is cleared.
     */
    public ArrayList<GcodeCommand> commandQueue = new ArrayList<>();//очередь отправки команд на станок

    /**
     * Set true by the setup and by the OK, ACCEPTED, READY, ERROR and ALARM packets. The tick
     * sends an unsent head only while this is true.
     */
    public boolean canSend = false;//можно ли отправлять очередную команду через текущий канал bluetooth
    /**
     * The value -1 means the next packet must be a CRC16 header. Any other value is the checksum
     * the next packet must have. It goes back to -1 after every packet, so each header covers
     * exactly one packet.
     */
    public long expectedCrc = -1;//контрольная сумма при приеме текущей команды
    /**
     * MD5 hex from the last CRC16 header, or empty when that header had no MD5 item.
     */
    public String expectedMd5="";

    /**
     * Opened in onCreate under the name settings. The keys read there are written back in
     * onDestroy.
     */
    public SharedPreferences prefs;//настройки приложения

    /**
     * With 1, ackCounter reaches the limit on the first tick, so an unsent head goes out on the
     * tick it is seen while canSend holds. A CNC packet sets the value back to 1.
     */
    public long sendLimit = 1; //число тактов таймера перед отправкой следующей команды

    /**
     * Results of the cutting calculator. Only the two Set buttons copy them into the property
     * fields.
     */
    public double spindleRpmMill = 4000.0;//обороты шпинделя для фрезы
    public double spindleRpmDrill = 4000.0;//обороты шпинделя для сверла
    public double feedMill = 40.0;//подача для фрезы

    /**
     * Parses the work-feed field on every call, so an edit applies to the next generated command.
     * Empty or non-integer text gives 50; that includes a decimal such as 50.5, which
     * Long.parseLong rejects.
     */
    public final long readWorkFeed() {
        try {
            return Long.parseLong(((EditText)findViewById(R.id.editTextPropertieWorkFeed)).getText().toString());
        }
        catch (Exception e) {return 50;}
    }
    /**
     * Same parsing for the drilling feed that the drill cycle uses; it falls back to 20.
     */
    public final long readWorkFeedDrill() {
        try {
            return Long.parseLong(((EditText)findViewById(R.id.editTextPropertieWorkFeedDrill)).getText().toString());
        }
        catch (Exception e) {return 20;}
    }
    /**
     * Spindle speed used by M03 and saved in onDestroy. It falls back to 4000 when the field does
     * not hold an integer.
     */
    public final long readSpindelSpeed() {
        try {
            return Long.parseLong(((EditText)findViewById(R.id.editTextPropertieSpindelSpeed)).getText().toString());
        }
        catch (Exception e) {return 4000;}
    }

    /**
     * Source of command ids. Each GcodeCommand takes the next value, and case 3 resets the counter
     * to 0, so INIT; gets id 1 on each new connection.
     */
    public int commandIdCounter = 0;
    /**
     * Cleared when a chunk is written and set again by the write callback (message 50), so at most
     * one chunk write is pending at a time.
     */
    public boolean writeReady = false;//признак готовности отправки данных в текущий момент
    /**
     * Frames split into pieces of at most 20 bytes, written oldest first, at most one per tick.
     * The tick adds a new frame only when this list is empty.
     */
    public ArrayList<byte[]> chunkQueue = new ArrayList<>();//пакеты отправки данных
    /**
     * Bound to the main looper, so Bluetooth callbacks from binder threads and ticks from
     * StatusPoller are all acted on here, one message at a time, on the UI thread that owns the
     * views and queues.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        @SuppressLint("MissingPermission")
        public void handleMessage(Message msg) {
            // Message what 1 carries connection events and data, chosen by arg1; what 100 is the
            // StatusPoller tick.
            switch (msg.what) {
                case 1: {
                    switch (msg.arg1) {
                        // Connection established. gattCallback has already requested service
                        // discovery before posting this message.
                        case 1: {
                            // подключиться
                            ((TextView) findViewById(R.id.cncInterface)).setText("ПОДКЛЮЧЕН");
                            break;
                        }
                        case 2: {
                            // отключиться
                            ((TextView) findViewById(R.id.cncInterface)).setText("ОТКЛЮЧЕН");
                            // The next connection is set up anew in case 3.
                            servicesReady = false;
                            break;
                        }
                        // Runs the setup once per connection. It is posted after service discovery
                        // succeeds and also for intermediate connection states, and it is skipped
                        // once servicesReady is set.
                        case 3: {
                            // сервисы обнаружены или иное состояние подключения
                            if (servicesReady) {
                                break;
                            }
                            //ищем в существующих подключениях
                            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                            if(bondedDevices.size()>0) {
                                //returns the set of devices which are paired
                                //with the local Bluetooth adapter
                                for(BluetoothDevice dv : bondedDevices) {
                                    if (dv.getAddress().equals(connectedDevice.address)) {
                                        Toast.makeText(MainActivity.this,
                                                "FOUND AS CONN", Toast.LENGTH_LONG).show();
                                        // A bonded device is set up below like any other.
                                        // connectedDevice must be set before this case runs.
                                        break;
                                    }
                                }
                            }

                            // Service and characteristic are matched by comparing UUID strings.
                            // Both sides come from UUID.toString, which writes lower-case hex, so
                            // equal UUIDs always give equal text.
                            for (BluetoothGattService service: gatt.getServices()) {
                                if (service.getUuid().toString().equals(MainActivity.serviceUuid.toString())) {
                                    for (BluetoothGattCharacteristic characteristic: service.getCharacteristics()) {
                                        int properties = characteristic.getProperties();

                                        if (characteristic.getUuid().toString().equals(MainActivity.characteristicUuid.toString())) {
                                            writeCharacteristic = characteristic;
                                            // Inside the setup servicesReady is still false, so
                                            // the start-up commands are queued each time the setup
                                            // runs: INIT;, then MD5OFF; when that box is checked,
                                            // then one GCODE command with the G28 and MOP
                                            // settings, the fixed W97|W96 and any extra init text,
                                            // then READY;.
                                            if (!servicesReady) {
                                                //если только что открыли
                                                commandIdCounter = 0;
                                                commandQueue.add(new GcodeCommand("INIT;"));
                                                if (((CheckBox) findViewById(R.id.checkBoxPropertieMD5off)).isChecked()) {
                                                    commandQueue.add(new GcodeCommand("MD5OFF;"));
                                                }
                                                // Example: G28 ignore checked, MOP unchecked and no
                                                // extra text give W93|W91|W97|W96, which makeCommand
                                                // sends raw as GCODE,DATA<#W93|W91|W97|W96;. Extra
                                                // text such as G21, G90 brings in a comma, so the
                                                // whole string is sent Base64 encoded.
                                                String command = "";
                                                if (((CheckBox) findViewById(R.id.checkBoxPropertieG28ignore)).isChecked()) {
                                                    command+="W93";
                                                }
                                                else {
                                                    command+="W94";
                                                }
                                                if (((CheckBox) findViewById(R.id.checkBoxPropertieMOPstate)).isChecked()) {
                                                    command+="|W90";
                                                }
                                                else {
                                                    command+="|W91";
                                                }
                                                command+="|W97|W96";
                                                if (((CheckBox) findViewById(R.id.checkBoxPropertieInitCommands)).isChecked()) {
                                                    // Trimmed, so blank extra text adds nothing and no
                                                    // empty '|' segment is appended.
                                                    String initCommands = ((EditText) findViewById(R.id.editTextPropertieInitCommands)).getText().toString().trim();
                                                    if (initCommands.length()>0) {
                                                        command+="|"+initCommands;
                                                    }
                                                }
                                                commandQueue.add(makeCommand(command));
                                                commandQueue.add(new GcodeCommand("READY;"));
                                            }

                                            // Notifications are enabled locally with
                                            // setCharacteristicNotification and on the device by
                                            // writing the standard client characteristic
                                            // configuration descriptor (0x2902). Indication is
                                            // chosen when the characteristic offers it, and
                                            // notification otherwise.
                                            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                                gatt.setCharacteristicNotification(writeCharacteristic, true);
                                            }
                                            // Writes without response, so the device sends no
                                            // write acknowledgement. Pacing relies on the local
                                            // write callback and on the RECEIVED and OK packets.
                                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                            gatt.setCharacteristicNotification(characteristic, true);

                                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                            // When the characteristic offers neither indication
                                            // nor notification, the descriptor is written back
                                            // with the value it already holds.
                                            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                            }
                                            else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            }
                                            gatt.writeDescriptor(descriptor);
                                            // Redraws the panels so the pages and step highlights
                                            // match the current fields.
                                            updateLayout();
                                        }
                                    }
                                }
                            }
                            // These flags open the link for sending: from now on the tick may
                            // write chunks and send the head command.
                            servicesReady = true;
                            canSend = true;
                            writeReady = true;

                            ((TextView) findViewById(R.id.CNCname)).setText("Получение данных...");
                            // One poller per session. A poller left from before an automatic
                            // reconnect is reused, so a reconnect does not add a second tick
                            // thread.
                            if (statusPoller==null) {
                                statusPoller = new StatusPoller();
                                new Thread(statusPoller).start();
                            }
                            ((Button)findViewById(R.id.buttonConnectDisconnect)).setText("ОТКЛЮЧИТЬ");
                            break;
                        }
                        // Bytes from onCharacteristicChanged. CR and LF are dropped and the text
                        // collects in incomingBuffer until a ';' ends a packet, so one packet may
                        // span several notifications and one notification may hold several
                        // packets.
                        case 48: { //пришли данные
                            byte[] data = (byte[]) msg.obj;

                            // An empty notification clears the log view instead of being parsed.
                            if (data.length > 0) {
                                String received = new String(data).replace("\r", "").replace("\n", "");
                                incomingBuffer = incomingBuffer+received;

                                // Example: the buffer STATE,TYPE<#idle;CRC yields the packet
                                // STATE,TYPE<#idle and keeps CRC for the next notification.
                                int index = incomingBuffer.indexOf(";");
                                while (index > -1) {
                                    String packetText = incomingBuffer.substring(0, index);

                                    // Keeps only the last 4000 characters before appending, so the
                                    // log that the tick renders stays bounded.
                                    if (logHtml.length() > 4000) {
                                        logHtml = logHtml.substring(logHtml.length() - 4000);
                                    }
                                    // Escaped because the tick renders logHtml with Html.fromHtml,
                                    // so received text cannot add markup.
                                    logHtml += Html.escapeHtml(packetText) + "<br>" + "\n";

                                    incomingBuffer = (index < incomingBuffer.length() - 1) ?
                                            incomingBuffer.substring(index + 1) : "";

                                    // Empty packets, as from ';;', are logged but not parsed.
                                    if (packetText.length() != 0) {
                                        DataPacket dataPacket = new DataPacket("");

                                        // Packet grammar: items are separated by ',', the first
                                        // item without '<' is the type, and the other items are
                                        // KEY<VALUE pairs. A value that starts with '#' is taken
                                        // as it is; any other value is decoded from Base64.
                                        // Example: STATE,TYPE<#idle,MX<#1.5 gives type STATE with
                                        // TYPE=idle and MX=1.5.
                                        String[] items = packetText.split(",");
                                        boolean first = true;
                                        for (String item : items) {
                                            // split drops trailing empty strings, so KEY< yields
                                            // one part, while a value that holds another '<'
                                            // yields more than two parts. After the type, an item
                                            // is added only when it has exactly two parts.
                                            String[] parts = item.split("\\<");
                                            // Only an item with no '<' can become dataPacket.type. If
                                            // the first item contains '<', first stays true, and a
                                            // later item without '<' becomes the type instead.
                                            if (first&&(parts.length==1)) {
                                                first = false;
                                                dataPacket.type = parts[0];
                                            }
                                            else {
                                                if (parts.length == 2) {
                                                    String value = "";
                                                    if (parts[1].length()!=0) {
                                                        if (parts[1].substring(0,1).equals("#")) {
                                                            value = parts[1].substring(1);
                                                        }
                                                        else {
                                                            try {
                                                                value = new String(Base64.decode(parts[1], Base64.NO_WRAP));
                                                            } catch (Exception e) {
                                                                //если не удалось расшифровать
                                                                value = "";
                                                            }
                                                        }
                                                    }
                                                    dataPacket.items.add(new DeviceEntry(parts[0], value));
                                                }
                                            }
                                        }

                                        // cancel marks that expectedCrc must return to -1 once
                                        // this packet is handled.
                                        boolean cancel = false;
                                        // Header stage: a CRC16 packet arms the check for the next
                                        // packet. Any other packet that arrives here is logged but
                                        // not acted on.
                                        if (expectedCrc == -1) {
                                            //если ожидаем получить контрольную сумму
                                            if (dataPacket.type.equals("CRC16")) {
                                                expectedCrc = dataPacket.getLong("VALUE");
                                                expectedMd5 = dataPacket.item("MD5") == null ? "" : dataPacket.item("MD5").value;
                                            }
                                            else {
                                                cancel = true;
                                            }
                                        }
                                        else {
                                            // Checks the packet text plus its ';' against both the
                                            // CRC16 and the MD5 of the header. A mismatch drops
                                            // the packet, and in either case the next packet must
                                            // again be a header. Example: a packet OK needs a
                                            // header VALUE of 426, since crc16 of OK; is
                                            // 158+150+118.
                                            if ((expectedCrc ==
                                                    crc16((packetText + ";").getBytes())) &&
                                            expectedMd5.equals(md5Hex(packetText + ";"))){
                                                //ошибок не обнаружено, выбираем что нужно сделать дальше с переданными данными

                                                if (dataPacket.type.equals("STATE")) {
                                                    boolean ok = false;
                                                    // The reset-alarm button is disabled by idle and
                                                    // enabled by axisalarm.
                                                    if ((dataPacket.item("TYPE")==null?"":dataPacket.item("TYPE").value).equals("idle")) {
                                                        // простой
                                                        ((TextView) findViewById(R.id.CNCstatus)).setText("Ожидание команд");
                                                        ((Button) findViewById(R.id.buttonResetAlarm)).setEnabled(false);
                                                        ok = true;
                                                    } else
                                                    if ((dataPacket.item("TYPE")==null?"":dataPacket.item("TYPE").value).equals("run")) {
                                                        // перемещение
                                                        ((TextView) findViewById(R.id.CNCstatus)).setText("Перемещение");
                                                        ok = true;
                                                    } else
                                                    if ((dataPacket.item("TYPE")==null?"":dataPacket.item("TYPE").value).equals("cncalarm")) {
                                                        ((TextView) findViewById(R.id.CNCstatus)).setText("Авария на станке");
                                                    } else
                                                    if ((dataPacket.item("TYPE")==null?"":dataPacket.item("TYPE").value).equals("axisalarm")) {
                                                        // AXISNUM 0 to 5 maps to X, Y, Z, A, B and C, and
                                                        // ALARMNUM 1 to 6 maps to a message; any other value
                                                        // is shown as received. Example: AXISNUM 2 with
                                                        // ALARMNUM 1 names axis Z with the start-reached
                                                        // message.
                                                        String axisNum = dataPacket.item("AXISNUM")==null?"":dataPacket.item("AXISNUM").value;
                                                        String alarmNum = dataPacket.item("ALARMNUM")==null?"":dataPacket.item("ALARMNUM").value;
                                                        if (axisNum.equals("0")) {
                                                            axisNum="X";
                                                        } else
                                                        if (axisNum.equals("1")) {
                                                            axisNum="Y";
                                                        } else
                                                        if (axisNum.equals("2")) {
                                                            axisNum="Z";
                                                        } else
                                                        if (axisNum.equals("3")) {
                                                            axisNum="A";
                                                        } else
                                                        if (axisNum.equals("4")) {
                                                            axisNum="B";
                                                        } else
                                                        if (axisNum.equals("5")) {
                                                            axisNum="C";
                                                        }
                                                        if (alarmNum.equals("1")) {
                                                            alarmNum="Достигнуто начало оси";
                                                        } else
                                                        if (alarmNum.equals("2")) {
                                                            alarmNum="Достигнут конец оси";
                                                        } else
                                                        if (alarmNum.equals("3")) {
                                                            alarmNum="Неисправность начального концевого выключателя";
                                                        } else
                                                        if (alarmNum.equals("4")) {
                                                            alarmNum="Неисправность конечного концевого выключателя";
                                                        } else
                                                        if (alarmNum.equals("5")) {
                                                            alarmNum="Нарушена граница начала поля";
                                                        } else
                                                        if (alarmNum.equals("6")) {
                                                            alarmNum="Нарушена граница конца поля";
                                                        }
                                                        ((TextView) findViewById(R.id.CNCstatus)).setText("Авария на оси "+axisNum+": "+alarmNum);
                                                        ((Button) findViewById(R.id.buttonResetAlarm)).setEnabled(true);
                                                    } else
                                                    if ((dataPacket.item("TYPE")==null?"":dataPacket.item("TYPE").value).equals("hold")) {
                                                        ((TextView) findViewById(R.id.CNCstatus)).setText("Приостановка выполнения");
                                                    } else
                                                    if ((dataPacket.item("TYPE")==null?"":dataPacket.item("TYPE").value).equals("check")) {
                                                        ((TextView) findViewById(R.id.CNCstatus)).setText("Тест");
                                                    }

                                                    // Coordinates MX to MC are shown with three decimals
                                                    // under Locale.US, so the decimal separator is
                                                    // always a point.
                                                    if (ok) {
                                                        ((TextView)findViewById(R.id.curCordsX)).setText(String.format(Locale.US,"%.3f", dataPacket.getDouble("MX")));
                                                        ((TextView)findViewById(R.id.curCordsY)).setText(String.format(Locale.US,"%.3f", dataPacket.getDouble("MY")));
                                                        ((TextView)findViewById(R.id.curCordsZ)).setText(String.format(Locale.US,"%.3f", dataPacket.getDouble("MZ")));
                                                        ((TextView)findViewById(R.id.curCordsA)).setText(String.format(Locale.US,"%.3f", dataPacket.getDouble("MA")));
                                                        ((TextView)findViewById(R.id.curCordsB)).setText(String.format(Locale.US,"%.3f", dataPacket.getDouble("MB")));
                                                        ((TextView)findViewById(R.id.curCordsC)).setText(String.format(Locale.US,"%.3f", dataPacket.getDouble("MC")));
                                                        ((TextView)findViewById(R.id.spindelSpeed)).setText(dataPacket.item("SPEED")==null?"":dataPacket.item("SPEED").value);
                                                        // ISABS Y shows the absolute badge on red, N shows
                                                        // the relative badge on navy, and any other value
                                                        // leaves the badge as it was.
                                                        if ((dataPacket.item("ISABS")==null?"":dataPacket.item("ISABS").value).equals("Y")) {
                                                            ((TextView)findViewById(R.id.textViewCurrentCordinatesSystem)).setText("АБС");
                                                            ((TextView)findViewById(R.id.textViewCurrentCordinatesSystem)).setBackgroundColor(Color.parseColor("#ff0000"));
                                                            ((TextView)findViewById(R.id.textViewCurrentCordinatesSystem)).setTextColor(Color.parseColor("#ffff00"));
                                                        }
                                                        else
                                                        if ((dataPacket.item("ISABS")==null?"":dataPacket.item("ISABS").value).equals("N")) {
                                                            ((TextView)findViewById(R.id.textViewCurrentCordinatesSystem)).setText("ОТН");
                                                            ((TextView)findViewById(R.id.textViewCurrentCordinatesSystem)).setBackgroundColor(Color.parseColor("#000080"));
                                                            ((TextView)findViewById(R.id.textViewCurrentCordinatesSystem)).setTextColor(Color.parseColor("#ffff00"));
                                                        }
                                                    }
                                                }
                                                else
                                                if (dataPacket.type.equals("SD_NO")) {
                                                    // A missing card closes the file dialog and drops
                                                    // every queued command, including the head that was
                                                    // waiting for the answer.
                                                    commandQueue.clear();
                                                    fileDialog.dialog.cancel();
                                                    Toast.makeText(MainActivity.this,
                                                            "Не обнаружена карта SD", Toast.LENGTH_LONG).show();
                                                }
                                                else
                                                if (dataPacket.type.equals("SD_OK")) {
                                                    // SD_OK is acted on only when FS is NO. Otherwise
                                                    // the listing continues through FILE and DIR_END
                                                    // packets.
                                                    if ((dataPacket.item("FS")==null?"":dataPacket.item("FS").value).equals("NO")) {
                                                        commandQueue.clear();
                                                        fileDialog.dialog.cancel();
                                                        Toast.makeText(MainActivity.this,
                                                                "На SD-карте не обнаружена файловая система FAT16/32", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                                else
                                                if (dataPacket.type.equals("FILE")) {
                                                    // Each FILE packet appends one name to the list that
                                                    // the dialog adapter shares, then redraws the list.
                                                    fileDialog.fileNames.add(dataPacket.item("NAME")==null?"":dataPacket.item("NAME").value);
                                                    fileDialog.adapter.notifyDataSetChanged();
                                                }
                                                else
                                                if (dataPacket.type.equals("DIR_END")) {
                                                    // End of the listing: hides the spinner and marks
                                                    // the names as complete.
                                                    fileDialog.progressBar.setVisibility(View.GONE);
                                                    fileDialog.loaded = true;
                                                }
                                                else
                                                if (dataPacket.type.equals("TOOL")) {
                                                    ((Button)findViewById(R.id.buttonFileResume)).setVisibility(View.VISIBLE);
                                                    // TOOL shows the change-tool dialog with the tool
                                                    // number and reveals the resume button. The dialog's
                                                    // buttonChangeTool then sends RESUME for
                                                    // selectedFile.
                                                    toolDialog.toolNumberView.setText(dataPacket.item("NUM")==null?"":dataPacket.item("NUM").value);
                                                    toolDialog.dialog.show();
                                                }
                                                else
                                                if (dataPacket.type.equals("PROGRAM_END")) {
                                                    ((Button)findViewById(R.id.buttonFilename)).setEnabled(true);
                                                    ((Button)findViewById(R.id.buttonFileStart)).setEnabled(true);
                                                    ((Button)findViewById(R.id.buttonFileResume)).setVisibility(View.GONE);
                                                }
                                                else
                                                if (dataPacket.type.equals("LINE")) {
                                                    ((TextView)findViewById(R.id.textViewState)).setText("Выполняется строка: "+(dataPacket.item("NUM")==null?"":dataPacket.item("NUM").value));
                                                }
                                                else
                                                if (dataPacket.type.equals("SENS")) {

                                                }
                                                else
                                                if (dataPacket.type.equals("CNC")) {
                                                    ((TextView) findViewById(R.id.CNCname)).setText((dataPacket.item("NAME")==null?"":dataPacket.item("NAME").value)+
                                                            " (осей: "+(dataPacket.item("AXISNUM")==null?"":dataPacket.item("AXISNUM").value)+")");


                                                    ((TextView) findViewById(R.id.CNCspindel)).setText(dataPacket.item("SPINDEL")==null?"":dataPacket.item("SPINDEL").value);

                                                    // CNC reports the machine name, axis count, spindle
                                                    // and travel sizes. A size of 0 is left out of the
                                                    // text, except X, which is always shown. Example:
                                                    // SIZEX 300 and SIZEY 200 with the rest 0 show x:300
                                                    // y:200.
                                                    long x = dataPacket.getLong("SIZEX");
                                                    long y = dataPacket.getLong("SIZEY");
                                                    long z = dataPacket.getLong("SIZEZ");
                                                    long a = dataPacket.getLong("SIZEA");
                                                    long b = dataPacket.getLong("SIZEB");
                                                    long c = dataPacket.getLong("SIZEC");
                                                    ((TextView) findViewById(R.id.CNCsize)).setText(
                                                            "x:"+x+
                                                            (y==0?"":" y:"+y)+
                                                            (z==0?"":" z:"+z)+
                                                            (a==0?"":" a:"+a)+
                                                            (b==0?"":" b:"+b)+
                                                            (c==0?"":" c:"+c)
                                                    );

                                                    // Sets the send pacing back to one tick.
                                                    sendLimit = 1;

                                                }
                                                else
                                                if (dataPacket.type.equals("RECEIVED")) {
                                                    //команда принята станком, ждем завершения
                                                    if (commandQueue.size()>0) {
                                                        // RECEIVED moves the head to state 2, so the tick
                                                        // stops counting retries and waits for OK without
                                                        // resending.
                                                        commandQueue.get(0).state = 2;
                                                    }
                                                }
                                                else
                                                if (dataPacket.type.equals("OK")) {
                                                    //ответ на нашу команду ok, можно убивать эту команду
                                                    long id = dataPacket.getLong("ID");
                                                    // OK carries the id of the command being finished.
                                                    // An id below the head's id is ignored, while an
                                                    // equal or higher id removes the head. Example: with
                                                    // head id 7, OK ID 5 changes nothing and OK ID 7
                                                    // pops it.
                                                    if (commandQueue.size() > 0) {
                                                        if (commandQueue.get(0).id>id) {

                                                        }
                                                        else {
                                                            popCommand();
                                                            canSend = true;
                                                        }
                                                    }
                                                    ((TextView) findViewById(R.id.textViewState)).setText("" );
                                                }
                                                else
                                                if (dataPacket.type.equals("READY")) {
                                                    //станок сообщает о готовности к работе
                                                    deviceReady = true;
                                                    // READY also lets rejectIfBusy accept user commands,
                                                    // through deviceReady.
                                                    canSend = true;
                                                    ((TextView) findViewById(R.id.textViewState)).setText("" );
                                                    commandQueue.clear();//раз станок готов к работе, все ожидающие команды больше не нужны
                                                }
                                                else
                                                if (dataPacket.type.equals("ERROR")) {
                                                    //ошибка при выполнении кода
                                                    commandQueue.clear();
                                                    // ERROR and ALARM both drop every queued command and
                                                    // reopen sending, so the rest of a generated shape
                                                    // is not sent.
                                                    canSend = true;
                                                    Toast.makeText(MainActivity.this,
                                                            "Ошибка при выполнении G-кода: " + (dataPacket.item("NUM") != null ? dataPacket.item("NUM").value : ""),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                                else
                                                if (dataPacket.type.equals("ALARM")) {
                                                    //авария на станке
                                                    commandQueue.clear();
                                                    canSend = true;
                                                    Toast.makeText(MainActivity.this,
                                                            "Авария при выполнении G-кода: " + (dataPacket.item("NUM") != null ? dataPacket.item("NUM").value : ""),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                                else
                                                if (dataPacket.type.equals("ECHO")) {

                                                }
                                                else
                                                if (dataPacket.type.equals("ACCEPTED")) {
                                                    //закрываем текущую команду
                                                    if (commandQueue.size()>0) {
                                                        // ACCEPTED removes the head without comparing ids,
                                                        // unlike OK.
                                                        popCommand();
                                                        canSend = true;
                                                    }
                                                }
                                                else
                                                if (dataPacket.type.equals("JOTO")) {
                                                    Toast.makeText(MainActivity.this,
                                                            "JOTO!!!", Toast.LENGTH_LONG).show();
                                                }
                                                else
                                                if (dataPacket.type.equals("ERROR_CRC16")) {
                                                    //ошибка с CRC
                                                }
                                            }
                                            else {
                                                //в пришедшей команде ошибка
                                                expectedCrc = -1;
                                            }
                                            //контрольная сумма действует только на один пакет
                                            cancel = true;
                                        }
                                        if (cancel) {
                                            expectedCrc = -1;
                                        }
                                    }

                                    // Looks for the next complete packet still in the buffer.
                                    index = incomingBuffer.indexOf(";");
                                }//while
                            }
                            else {
                                ((TextView)findViewById(R.id.commandsLog)).setText("");
                            }
                            break;
                        }
                        case 50:
                            //теоретически может приходить как результат write
                            writeReady = true;
                            break;
                    }
                    break;
                }
                case 2:
                    String text = msg.obj.toString();
                    break;
                case 100:
                    //таймер
                    //выводим журнал обмена
                    ((TextView)findViewById(R.id.commandsLog)).setText(Html.fromHtml(logHtml));
                    //если очередь не нулевая и готова к отправке — шлем
                    if (writeReady) {
                        // A chunk is written only after the previous write has completed.
                        // chunkQueue is locked while a chunk is taken, with the same lock used
                        // when it is filled.
                        synchronized (chunkQueue) {
                            if (!chunkQueue.isEmpty()) {
                                writeReady = false;
                                // remove(0) takes the oldest chunk, so a frame goes out in order.
                                writeCharacteristic.setValue(chunkQueue.remove(0));
                                gatt.writeCharacteristic(writeCharacteristic);
                            }
                        }
                    }

                    //если есть команды на отправку
                    if (commandQueue.size()!=0) {
                        // Pacing of the head: state 0 waits sendLimit ticks and canSend, state 1
                        // counts retries down and sends again when they run out, and state 2 waits
                        // for OK without resending.
                        boolean send = false;
                        GcodeCommand command = commandQueue.get(0);
                        if (command.state==0) {
                            //команда еще не отправлялась
                            ackCounter++;
                            if (ackCounter>=sendLimit){
                                ackCounter = 0;
                                if (canSend) {
                                    send = true;
                                }
                            }
                        }
                        else
                        if (command.state==1) {
                            //ожидаем подтверждения приема
                            command.retries--;
                            // Retries are set to 4 on each send and ticks come every 500 ms, so
                            // with no RECEIVED or OK the fourth tick after a send repeats it,
                            // about 2 s later. The repeat keeps the same id and text.
                            if (command.retries<=0) {
                                //продублировать команду
                                send = true;
                            }
                        }
                        else {
                            //ожидаем завершения исполнения
                        }

                        ((TextView)findViewById(R.id.textViewState)).setText(""+ackCounter+", "+command.retries+", "+command.state+", "+command.command);

                        if (send) {
                            if (commandQueue.size()!=0) {
                                // A new frame is built only when the previous frame has fully left
                                // chunkQueue, so chunks of two frames never mix.
                                if (chunkQueue.size()<=0){
                                    //отправляем команду
                                    command = commandQueue.get(0);
                                    // Frame: a header with the CRC16, MD5 and id of the command
                                    // text, a ';', then the command text itself. Example: INIT;
                                    // with id 1 gives CRC,CRC<#734,MD5<# followed by 32 hex
                                    // digits, then ,ID<#1;INIT;.
                                    String data = "CRC,CRC<#"+crc16(command.command.getBytes())+",MD5<#"+md5Hex(command.command)+",ID<#"+command.id+";"+command.command;
                                    if (data.length()==0) {
                                        //пустая команда
                                        commandQueue.remove(0);
                                    }
                                    else {
                                        //отправляем
                                        //разбиваем команду или ответ на блоки по 20 байт
                                        byte[] bytes = data.getBytes();
                                        synchronized (chunkQueue) {
                                            int bytesLength = bytes.length;
                                            // A frame of up to 20 bytes goes as one chunk.
                                            // Example: a 45-byte frame becomes chunks of 20, 20
                                            // and 5 bytes, which take at least three ticks to
                                            // write.
                                            if (bytesLength>20) {
                                                int byteOffset = 0;
                                                while (byteOffset*20<bytesLength) {
                                                    int end = byteOffset*20+20;
                                                    if (end>bytesLength) {
                                                        end = bytesLength;
                                                    }
                                                    chunkQueue.add(Arrays.copyOfRange(bytes, byteOffset*20, end));
                                                    byteOffset++;
                                                }
                                            }
                                            else {
                                                chunkQueue.add(bytes);
                                            }
                                        }
                                        // Retries start again at 4 and the head waits for RECEIVED
                                        // or OK. The log gets the first 30 characters of the frame
                                        // and of the display text, in green.
                                        command.retries = 4;
                                        command.state = 1;//ожидание ack
                                        String frameStart = data.length()>30?data.substring(0,30):data;
                                        String displayStart = command.displayText.length()>30?command.displayText.substring(0,30):command.displayText;
                                        logHtml+= "<font color=\"#00C000\">"+Html.escapeHtml(frameStart)+"(id: "+command.id+", "+displayStart+")</font><br>" + "\n";
                                    }
                                }
                            }
                        }
                    }
                    else {
                        ((TextView)findViewById(R.id.textViewState)).setText("");
                    }
                    break;
            }
        }
    };

    /**
     * Hex MD5 of the text's bytes in the platform default charset: 32 lower-case digits, each byte
     * padded to two. Returns an empty string if the digest cannot be made. Frame building and
     * packet checking both call it, so both sides of a comparison are hashed the same way.
     */
    public static final String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update( message.getBytes() );
            byte[] d = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i=0;i<d.length;i++) {
                String hex = Integer.toHexString(0xFF & d[i]);
                while (hex.length()<2) hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Additive 16-bit checksum. Each byte, sign-extended to int and shifted left one bit, is XORed
     * with bits 8 to 15 of that shifted value moved down, then added to the sum, which is kept to
     * 16 bits. For bytes 0 to 127 the XOR term is 0, so the result is the sum of the doubled
     * bytes: INIT; gives 146+156+146+168+118 = 734. An empty array gives 0.
     */
    public static long crc16(final byte[] buffer) {
        long crc = 0;
        for (int i = 0; i < buffer.length; ++i)
            crc = (crc + ((buffer[i] << 1) ^ ((buffer[i] << 1) & 0xFF00) >> 8)) & 0x00FFFF;
        return crc;
    }

    /**
     * Removes the head if there is one; an empty queue is left as it is.
     */
    public void popCommand() {
        synchronized (commandQueue) {
            if (commandQueue.size() == 0) {
                return;
            }
            commandQueue.remove(0);
        }
    }

    /**
     * Sets visibility from showDevicePanel, selectedTab and the two step sizes. It only reads
     * these fields, so it is called again after any of them changes.
     */
    public final void updateLayout() {
        if (showDevicePanel) {
            ((ConstraintLayout) findViewById(R.id.clDevices)).setVisibility(View.VISIBLE);
            ((ConstraintLayout) findViewById(R.id.clManager)).setVisibility(View.GONE);
        } else {
            ((ConstraintLayout) findViewById(R.id.clDevices)).setVisibility(View.GONE);
            ((ConstraintLayout) findViewById(R.id.clManager)).setVisibility(View.VISIBLE);
        }
        // Each tab index shows exactly one of the six pages and hides the other five.
        if (selectedTab==0) {
            ((ScrollView) findViewById(R.id.scPageManager)).setVisibility(View.VISIBLE);
            ((ScrollView) findViewById(R.id.scPageFunctions)).setVisibility(View.GONE);
            ((ConstraintLayout) findViewById(R.id.clPageProgram)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageProperties)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageLogs)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageCalc)).setVisibility(View.GONE);
        }
        if (selectedTab==1) {
            ((ScrollView) findViewById(R.id.scPageManager)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageFunctions)).setVisibility(View.VISIBLE);
            ((ConstraintLayout) findViewById(R.id.clPageProgram)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageProperties)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageLogs)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageCalc)).setVisibility(View.GONE);
        }
        if (selectedTab==2) {
            ((ScrollView) findViewById(R.id.scPageManager)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageFunctions)).setVisibility(View.GONE);
            ((ConstraintLayout) findViewById(R.id.clPageProgram)).setVisibility(View.VISIBLE);
            ((ScrollView) findViewById(R.id.scPageProperties)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageLogs)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageCalc)).setVisibility(View.GONE);
        }
        if (selectedTab==3) {
            ((ScrollView) findViewById(R.id.scPageManager)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageFunctions)).setVisibility(View.GONE);
            ((ConstraintLayout) findViewById(R.id.clPageProgram)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageProperties)).setVisibility(View.VISIBLE);
            ((ScrollView) findViewById(R.id.scPageLogs)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageCalc)).setVisibility(View.GONE);
        }
        if (selectedTab==4) {
            ((ScrollView) findViewById(R.id.scPageManager)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageFunctions)).setVisibility(View.GONE);
            ((ConstraintLayout) findViewById(R.id.clPageProgram)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageProperties)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageLogs)).setVisibility(View.VISIBLE);
            ((ScrollView) findViewById(R.id.scPageCalc)).setVisibility(View.GONE);
        }
        if (selectedTab==5) {
            ((ScrollView) findViewById(R.id.scPageManager)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageFunctions)).setVisibility(View.GONE);
            ((ConstraintLayout) findViewById(R.id.clPageProgram)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageProperties)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageLogs)).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.scPageCalc)).setVisibility(View.VISIBLE);
        }

        // Exact double compares work because the step buttons assign 0.1, 1.0 and 10.0 directly,
        // and the float literals 1.0F and 10.0F convert exactly. Any other value keeps the
        // previous colours.
        if (stepLinear == 0.1)
        {
            ((Button)findViewById(R.id.buttonStep100)).setBackgroundColor(Color.parseColor("#00ff00"));
            ((Button)findViewById(R.id.buttonStep1000)).setBackgroundColor(Color.parseColor("#a0a0a0"));
            ((Button)findViewById(R.id.buttonStep10000)).setBackgroundColor(Color.parseColor("#a0a0a0"));
        }
        else if (stepLinear == 1.0)
        {
            ((Button)findViewById(R.id.buttonStep100)).setBackgroundColor(Color.parseColor("#a0a0a0"));
            ((Button)findViewById(R.id.buttonStep1000)).setBackgroundColor(Color.parseColor("#00ff00"));
            ((Button)findViewById(R.id.buttonStep10000)).setBackgroundColor(Color.parseColor("#a0a0a0"));
        }
        else if (stepLinear == 10.0)
        {
            ((Button)findViewById(R.id.buttonStep100)).setBackgroundColor(Color.parseColor("#a0a0a0"));
            ((Button)findViewById(R.id.buttonStep1000)).setBackgroundColor(Color.parseColor("#a0a0a0"));
            ((Button)findViewById(R.id.buttonStep10000)).setBackgroundColor(Color.parseColor("#00ff00"));
        }

        // Same scheme for the rotary step: 45, 10 or 1 highlights one of the three buttons.
        if (stepRotary == 45.0)
        {
            ((Button)findViewById(R.id.buttonStepABC45)).setBackgroundColor(Color.parseColor("#00ff00"));
            ((Button)findViewById(R.id.buttonStepABC10)).setBackgroundColor(Color.parseColor("#a0a0a0"));
            ((Button)findViewById(R.id.buttonStepABC1)).setBackgroundColor(Color.parseColor("#a0a0a0"));
        }
        else if (stepRotary == 10.0)
        {
            ((Button)findViewById(R.id.buttonStepABC45)).setBackgroundColor(Color.parseColor("#a0a0a0"));
            ((Button)findViewById(R.id.buttonStepABC10)).setBackgroundColor(Color.parseColor("#00ff00"));
            ((Button)findViewById(R.id.buttonStepABC1)).setBackgroundColor(Color.parseColor("#a0a0a0"));
        }
        else if (stepRotary == 1.0)
        {
            ((Button)findViewById(R.id.buttonStepABC45)).setBackgroundColor(Color.parseColor("#a0a0a0"));
            ((Button)findViewById(R.id.buttonStepABC10)).setBackgroundColor(Color.parseColor("#a0a0a0"));
            ((Button)findViewById(R.id.buttonStepABC1)).setBackgroundColor(Color.parseColor("#00ff00"));
        }

    }

    /**
     * Runs when either the G28 or the MOP checkbox changes, and sends both settings again. Each
     * add(front, ...) goes to the front, so the MOP command ends up first and the G28 command
     * second, both ahead of anything not yet sent. A head already sent stays first, so that its OK
     * still finds it. The MD5 command is appended at the end. Only these two checkboxes have this
     * listener, so the MD5 state is sent only from here and at connect.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Example: queue [X sent, Y unsent] with the G28 box checked and the MOP box unchecked.
        // front is 1, so W93 goes to index 1, then W91 goes to index 1 ahead of it, and MD5OFF; or
        // MD5ON; goes at the end, giving [X, W91, W93, Y, MD5].
        int front = (commandQueue.size()>0 && commandQueue.get(0).state!=0) ? 1 : 0;
        if (((CheckBox) findViewById(R.id.checkBoxPropertieG28ignore)).isChecked()) {
            //make g28 code ignored
            commandQueue.add(front, makeCommand("W93"));
        }
        else {
            //make g28 code not ignored
            commandQueue.add(front, makeCommand("W94"));
        }

        if (((CheckBox) findViewById(R.id.checkBoxPropertieMOPstate)).isChecked()) {
            //mop on
            commandQueue.add(front, makeCommand("W90"));
        }
        else {
            //mop off
            commandQueue.add(front, makeCommand("W91"));
        }

        if (((CheckBox) findViewById(R.id.checkBoxPropertieMD5off)).isChecked()) {
            //md5 mode off
            commandQueue.add(new GcodeCommand("MD5OFF;"));
        }
        else {
            //md5 enabled
            commandQueue.add(new GcodeCommand("MD5ON;"));
        }
    }

    /**
     * One queued command. state 0 means not sent, 1 sent and awaiting RECEIVED or OK, 2 received
     * and awaiting OK; retries counts ticks before a resend. As an inner class it takes ids from
     * the activity's commandIdCounter, so ids rise in order of creation, not queue order.
     */
    public class GcodeCommand {
        public int state = 0;
        public int retries = 4;
        public String displayText;
        public String command;
        public int id;

        /**
         * This form logs the command text itself. It is used for fixed protocol packets such as
         * INIT; that need no wrapping.
         */
        public GcodeCommand(String message) {
            //id - идентификатор команды, присваивается на нашем устройстве
            this.displayText = message;
            this.command = message;
            this.id = ++commandIdCounter;
        }

        /**
         * displayText is what the log shows next to the frame; makeCommand passes the original
         * text here, not the wrapped or encoded form.
         */
        public GcodeCommand(String message, String display) {
            this.displayText = display;
            this.command = message;
            this.id = ++commandIdCounter;
        }
    }

    /**
     * Wraps text in a GCODE packet with the framing the receive path also parses. Text with ';',
     * ',' or '<' after its first character is Base64 encoded, because those characters end
     * packets, separate items and split values. Any other text is sent as it is after '#'.
     * Example: G28|W95 becomes GCODE,DATA<#G28|W95;.
     */
    public GcodeCommand makeCommand(String data) {
        if ((data.indexOf(';')>0)||(data.indexOf(',')>0)||(data.indexOf('<')>0)) {
            //плохое содержание, шифруем
            return new GcodeCommand("GCODE,DATA<"+Base64.encodeToString(data.getBytes(), Base64.NO_WRAP)+";", data);
        }
        else {
            //нормальное содержание
            return new GcodeCommand("GCODE,DATA<#"+data+";", data);
        }
    }

    /**
     * Makes updateLayout show the device list instead of the main panels. The connect button sets
     * it true.
     */
    public boolean showDevicePanel = false;

    /**
     * Returns true, after a toast, when a user command must not be queued: no adapter, adapter
     * off, a command still queued, or no READY received yet. The checks run in that order, so only
     * the first reason is shown. Returns false when the command may be added.
     */
    public final boolean rejectIfBusy() {
        String msg = "";
        if (bluetoothAdapter==null) {
            msg = "На устройстве нет Bluetooth адаптера";
        }
        else
        if (!bluetoothAdapter.isEnabled()) {
            msg = "На устройстве не включен Bluetooth адаптер";
        }
        else
        if (commandQueue.size()>0) {
            //идет выполнение команды
            msg = "Невозможно принять новую команду, пока выполняется текущая";
        }
        else
        if (!deviceReady) {
            msg = "Ожидайте завершения инициализации станка";
        }
        if (msg.length()>0) {
            Toast.makeText(this,
                    msg, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab position decides which page updateLayout shows.
        selectedTab = tab.getPosition();
        updateLayout();
    }
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onCreate(Bundle savedInstanceState) {
        // setContentView runs before the created check, so the views always exist. The rest sets
        // up Bluetooth, restores settings, builds the dialogs and registers the listeners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (created) {
            return;
        }
        // A missing or disabled adapter is only reported. onCreate carries on, and later Bluetooth
        // actions check the adapter again.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(MainActivity.this,
                    "На устройстве нет Bluetooth адаптера", Toast.LENGTH_LONG).show();
        }
        else
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(MainActivity.this,
                    "На устройстве не включен Bluetooth адаптер", Toast.LENGTH_LONG).show();
        }

        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        checkPermissions();

        // Each setting is restored only when its key exists, so on the first start the fields keep
        // their layout values.
        if (prefs.contains("LASTCMD")) {
            ((EditText)findViewById(R.id.editTextCommand)).setText(prefs.getString("LASTCMD", ""));
        }
        if (prefs.contains("G28_IGNORE")) {
            ((CheckBox)findViewById(R.id.checkBoxPropertieG28ignore)).setChecked(prefs.getBoolean("G28_IGNORE", true));
        }
        if (prefs.contains("INIT_COMMANDS")) {
            ((CheckBox)findViewById(R.id.checkBoxPropertieInitCommands)).setChecked(prefs.getBoolean("INIT_COMMANDS", true));
        }
        if (prefs.contains("APP_PREFERENCES_T_INIT_COMMANDS")) {
            ((EditText)findViewById(R.id.editTextPropertieInitCommands)).setText(prefs.getString("APP_PREFERENCES_T_INIT_COMMANDS", ""));
        }
        if (prefs.contains("MD5_OFF")) {
            ((CheckBox)findViewById(R.id.checkBoxPropertieMD5off)).setChecked(prefs.getBoolean("MD5_OFF", true));
        }
        if (prefs.contains("MOPSTATE")) {
            ((CheckBox)findViewById(R.id.checkBoxPropertieMOPstate)).setChecked(prefs.getBoolean("MOPSTATE", true));
        }
        if (prefs.contains("LTHICKNESS")) {
            ((EditText)findViewById(R.id.editTextPropertieLThickness)).setText(""+prefs.getFloat("LTHICKNESS", 0.20F));
        }
        if (prefs.contains("WORKFEED")) {
            ((EditText)findViewById(R.id.editTextPropertieWorkFeed)).setText(""+prefs.getLong("WORKFEED", 200));
        }
        if (prefs.contains("WORKFEEDDRILL")) {
            ((EditText)findViewById(R.id.editTextPropertieWorkFeedDrill)).setText(""+prefs.getLong("WORKFEEDDRILL", 200));
        }
        if (prefs.contains("SPINDELSPEED")) {
            ((EditText)findViewById(R.id.editTextPropertieSpindelSpeed)).setText(""+prefs.getLong("SPINDELSPEED", 4000));
        }
        if (prefs.contains("PACKETSIZE")) {
            ((EditText)findViewById(R.id.editTextPropertieGcodePacketLength)).setText(""+prefs.getLong("PACKETSIZE", 0));
        }

        // With a saved address the app reconnects at start. connectGatt with autoConnect true lets
        // the system connect once the device is in range, and the callbacks then run the setup.
        if (bluetoothAdapter!=null) {
            if (prefs.contains("MACADDR")) {
                String mac = prefs.getString("MACADDR", "");
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
                connectedDevice = new DeviceInfo(
                        bluetoothDevice.getName(),
                        bluetoothDevice.getAddress()
                );
                gatt = bluetoothDevice.connectGatt(this,true, gattCallback);
            }
        }
        // The file and tool dialogs are built once and reused. Their views stay referenced in
        // fileDialog and toolDialog for the packet handlers.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_file, null);
        // Дополнительные действия с диалогом
        fileDialog.builder = new AlertDialog.Builder(MainActivity.this);
        fileDialog.builder.setView(view);
        fileDialog.fileList = view.findViewById(R.id.rvFiles);
        fileDialog.fileList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        fileDialog.progressBar = view.findViewById(R.id.progressBar);
        // The adapter holds the same list object as fileDialog.fileNames, so names added by FILE
        // packets appear after notifyDataSetChanged.
        fileDialog.adapter = new FileListAdapter(MainActivity.this,0L,fileDialog.fileNames);
        fileDialog.fileList.setAdapter(fileDialog.adapter);

        fileDialog.builder.setCancelable(true);
        fileDialog.dialog = fileDialog.builder.create();

        View toolView = LayoutInflater.from(this).inflate(R.layout.dialog_change_tool, null);
        // Дополнительные действия с диалогом
        toolDialog.builder = new AlertDialog.Builder(MainActivity.this);
        toolDialog.builder.setView(toolView);
        toolDialog.toolNumberView = toolView.findViewById(R.id.textViewToolNumber);

        toolDialog.changeToolButton = toolView.findViewById(R.id.buttonChangeTool);
        // The change-tool button in the dialog reaches onClick with the id buttonChangeTool.
        toolDialog.changeToolButton.setOnClickListener(this);

        toolDialog.builder.setCancelable(true);
        toolDialog.dialog = toolDialog.builder.create();

        updateLayout();
        // The receiver is registered for adapter state changes and unregistered in onDestroy.
        final IntentFilter gattUpdateIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, gattUpdateIntentFilter);



        // Создаем обработчик результата выбора документа
        ActivityResultCallback<ActivityResult> callback =
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult activityResult) {
                        // A picked document's path is shown in the fileName view; any failure
                        // while reading it is ignored.
                        if (activityResult.getResultCode() == RESULT_OK){
                            // Данные результата, полученные из дополнительного интента
                            Intent data = activityResult.getData();
                            if (data == null)
                                Toast.makeText(MainActivity.this,"null",Toast.LENGTH_LONG).show();
                            else {
                                try {
                                    Uri mediaUri = data.getData();
                                    ((TextView)findViewById(R.id.fileName)).setText(mediaUri.getPath());
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                };

        ActivityResultContracts.StartActivityForResult contract =
                new ActivityResultContracts.StartActivityForResult();

        registerForActivityResult(contract, callback);

        TabLayout tabLayout = findViewById(R.id.tlMain);
        tabLayout.addOnTabSelectedListener(this);

        ((Button)findViewById(R.id.buttonSpindelOn)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonSpindelOff)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonXadd)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonXsub)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonYadd)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonYsub)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonZadd)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonZsub)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonAadd)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonAsub)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonBadd)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonBsub)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonCadd)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonCsub)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonStep100)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonStep1000)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonStep10000)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonStepABC45)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonStepABC10)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonStepABC1)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonFilename)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonFileStart)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonFileResume)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonSendCommand)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonCheckChangeTool)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonResetCommandStack)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonFuncResetZCord)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonFuncResetCords)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonFuncRectangle)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonFuncCircle)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonFuncDrill)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonFuncFR)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonFuncFillRectangle)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonFuncHome)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonConnectDisconnect)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonResetAlarm)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonCalc)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonCalcSet)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonCalcD)).setOnClickListener(this);
        ((Button)findViewById(R.id.buttonCalcSetD)).setOnClickListener(this);

        ((CheckBox)findViewById(R.id.checkBoxPropertieG28ignore)).setOnCheckedChangeListener(this);
        ((CheckBox)findViewById(R.id.checkBoxPropertieMOPstate)).setOnCheckedChangeListener(this);

        created = true;
    }

    /**
     * Holds a dialog's builder and the dialog created from it.
     */
    public static class DialogHolder {
        public AlertDialog.Builder builder = null;//построитель диалога
        public AlertDialog dialog = null;//сформированный диалог
    }
    /**
     * The SD-card file picker: list view, spinner shown while loading, adapter, a loaded flag set
     * by DIR_END, and the names received so far.
     */
    public static class FileDialog extends DialogHolder {
        public RecyclerView fileList;
        public ProgressBar progressBar;
        public FileListAdapter adapter;
        public boolean loaded = false;
        public ArrayList<String> fileNames = new ArrayList<>();
    }
    /**
     * The change-tool prompt: the tool number text and the button that resumes the program.
     */
    public static class ToolDialog extends DialogHolder {
        public TextView toolNumberView;
        public Button changeToolButton;
    }
    public FileDialog fileDialog = new FileDialog();
    public ToolDialog toolDialog = new ToolDialog();
    /**
     * File name sent by RUN and RESUME. The start button does nothing while it is empty.
     */
    public String selectedFile = "";

    /**
     * Dispatches on the view id. Buttons that drive the machine pass rejectIfBusy first, so each
     * command goes into an empty queue; the step and calculator buttons only change fields or
     * text.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonSpindelOn) {
            if (rejectIfBusy()) {
                return;
            }
            // Example: a spindle speed field of 12000 gives M03 S12000|W95, sent raw because it
            // has no ';', ',' or '<'.
            commandQueue.add(makeCommand("M03 S" + readSpindelSpeed() + "|W95"));
        }
        else if (id == R.id.buttonSpindelOff) {
            if (rejectIfBusy()) {
                return;
            }
            commandQueue.add(makeCommand("M05|W95"));
        }
        else if (id == R.id.buttonXadd) {
            if (rejectIfBusy()) {return;}
            // Jog moves are wrapped as W70|G91|G00 ...|W71, with G91 making the move relative.
            // Locale.US keeps a point in the distance, so no comma forces Base64. Example: step
            // 1.0 gives W70|G91|G00 X1.000|W71.
            commandQueue.add(makeCommand("W70|G91|G00 X"+String.format(Locale.US,"%.3f", stepLinear)+"|W71"));
        }
        else if (id == R.id.buttonXsub) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(makeCommand("W70|G91|G00 X-"+String.format(Locale.US,"%.3f", stepLinear)+"|W71"));
        }
        else if (id == R.id.buttonYadd) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(makeCommand("W70|G91|G00 Y"+String.format(Locale.US,"%.3f", stepLinear)+"|W71"));
        }
        else if (id == R.id.buttonYsub) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(makeCommand("W70|G91|G00 Y-"+String.format(Locale.US,"%.3f", stepLinear)+"|W71"));
        }
        else if (id == R.id.buttonZadd) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(makeCommand("W70|G91|G00 Z"+String.format(Locale.US,"%.3f", stepLinear)+"|W71"));
        }
        else if (id == R.id.buttonZsub) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(makeCommand("W70|G91|G00 Z-"+String.format(Locale.US,"%.3f", stepLinear)+"|W71"));
        }
        else if (id == R.id.buttonAadd) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(makeCommand("W70|G91|G00 A"+String.format(Locale.US,"%.3f", stepRotary)+"|W71"));
        }
        else if (id == R.id.buttonAsub) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(makeCommand("W70|G91|G00 A-"+String.format(Locale.US,"%.3f", stepRotary)+"|W71"));
        }
        else if (id == R.id.buttonBadd) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(makeCommand("W70|G91|G00 B"+String.format(Locale.US,"%.3f", stepRotary)+"|W71"));
        }
        else if (id == R.id.buttonBsub) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(makeCommand("W70|G91|G00 B-"+String.format(Locale.US,"%.3f", stepRotary)+"|W71"));
        }
        else if (id == R.id.buttonCadd) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(makeCommand("W70|G91|G00 C"+String.format(Locale.US,"%.3f", stepRotary)+"|W71"));
        }
        else if (id == R.id.buttonCsub) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(makeCommand("W70|G91|G00 C-"+String.format(Locale.US,"%.3f", stepRotary)+"|W71"));
        }
        else if (id == R.id.buttonStep100) {
            // The step buttons only change the jog size and redraw the highlights.
            stepLinear = 0.1;
            updateLayout();
            return;
        }
        else if (id == R.id.buttonStep1000) {
            stepLinear = 1.0F;
            updateLayout();
            return;
        }
        else if (id == R.id.buttonStep10000) {
            stepLinear = 10.0F;
            updateLayout();
        }
        else if (id == R.id.buttonStepABC45) {
            stepRotary = 45.0F;
            updateLayout();
        }
        else if (id == R.id.buttonStepABC10) {
            stepRotary = 10.0F;
            updateLayout();
        }
        else if (id == R.id.buttonStepABC1) {
            stepRotary = 1.0F;
            updateLayout();
        }
        else
        if (id == R.id.buttonFilename) {
            if (rejectIfBusy()) {return;}
            // Starts a fresh listing: clears the shown names, queues READDIR; and shows the
            // spinner until DIR_END arrives.
            fileDialog.fileNames.clear();
            commandQueue.add(new GcodeCommand("READDIR;"));
            fileDialog.adapter.notifyDataSetChanged();
            fileDialog.progressBar.setVisibility(View.VISIBLE);
            fileDialog.loaded = false;
            fileDialog.dialog.show();
        }
        else
        if (id == R.id.buttonFileStart) {
            // Start needs a selected file. It disables the file buttons until PROGRAM_END enables
            // them again.
            if (selectedFile.length()==0) {return;}
            if (rejectIfBusy()) {return;}
            ((Button)findViewById(R.id.buttonFilename)).setEnabled(false);
            ((Button)findViewById(R.id.buttonFileStart)).setEnabled(false);
            ((Button)findViewById(R.id.buttonFileResume)).setVisibility(View.GONE);
            // The file name is sent after '#' as it is, without makeCommand.
            commandQueue.add(new GcodeCommand("RUN,FILENAME<#"+selectedFile+";"));
        }
        else
        if (id == R.id.buttonFileResume) {
            if (rejectIfBusy()) {return;}
            ((Button)findViewById(R.id.buttonFileResume)).setVisibility(View.GONE);
            // Resume hides its own button; a later TOOL packet shows it again.
            commandQueue.add(new GcodeCommand("RESUME,FILENAME<#"+selectedFile+";"));
        }
        else
        if (id == R.id.buttonCheckChangeTool) {
            if (rejectIfBusy()) {return;}
            commandQueue.add(new GcodeCommand("CHECKCHANGETOOL;"));
        }
        else if (id == R.id.buttonSendCommand) {
            String commandText;
            if (rejectIfBusy()) {return;}
            // The text is trimmed, and empty input is ignored without a toast.
            commandText = ((EditText)findViewById(R.id.editTextCommand)).getText().toString().trim();
            if (commandText.length()==0) {
                return;
            }
            else {
                commandQueue.add(makeCommand(commandText));
            }
            Toast.makeText(MainActivity.this,
                    "Отправлена"+" ("+commandText.length()+")", Toast.LENGTH_LONG).show();
            return;
        }
        else if (id == R.id.buttonResetCommandStack) {
            // Runs without rejectIfBusy, so the queue can be emptied while a command is still
            // pending.
            commandQueue.clear();

            Toast.makeText(MainActivity.this,
                    "Весь стек команд очищен", Toast.LENGTH_LONG).show();
            return;
        }
        else if (id == R.id.buttonFuncResetZCord) {
            if (rejectIfBusy()) {return;}
            // Also clears the exchange log before queueing the reset command.
            commandQueue.clear();
            logHtml = "";
            commandQueue.add(makeCommand("M210|W95"));
        }
        else if (id == R.id.buttonFuncResetCords) {
            if (rejectIfBusy()) {return;}
            commandQueue.clear();
            logHtml = "";
            commandQueue.add(makeCommand("M200|W95"));
        }
        else
        if (id == R.id.buttonFuncRectangle) {
            if (rejectIfBusy()) {return;}
            commandQueue.clear();
            double sizeX;
            double sizeY;
            double sizeKZ;
            double layerThickness;
            try {
                sizeX = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncRectangleX)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан размер X", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                sizeY = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncRectangleY)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан размер Y", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                sizeKZ = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncRectangleL)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана глубина реза", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                layerThickness = Double.parseDouble(((EditText)findViewById(R.id.editTextPropertieLThickness)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана толщина слоя", Toast.LENGTH_LONG).show();
                return;
            }
            // Thickness under 0.001 is refused, so each layer removes at least 0.001 of the depth.
            if (layerThickness<0.001) {
                Toast.makeText(MainActivity.this,
                        "Толщина слоя не может быть менее 1 микрона", Toast.LENGTH_LONG).show();
                return;
            }
            long packetLength;
            try {
                packetLength = Long.parseLong(((EditText)findViewById(R.id.editTextPropertieGcodePacketLength)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана длина пакета G-кода", Toast.LENGTH_LONG).show();
                return;
            }


            // Example: X 10, Y 5, depth 1.0, layer 0.25, feed 50, clockwise. That is four layers:
            // the first is G01 Z-0.25 F50|G01 Y5.0 F50|X10.0|Y-5.0|X-10.0 (46 characters), the
            // others the same without F words (38). With packet length 100, G91 and layers one and
            // two form one command and layers three and four another.
            boolean firstLayer = true;

            String packet = "G91";
            while (true) {
                String layerAddon;
                // Each layer cuts the smaller of the thickness and the remaining depth, and the
                // loop ends after the layer that uses up the depth. With a depth of 0 or less
                // there is a single pass with no Z move.
                if (sizeKZ > 0) {
                    if (layerThickness > sizeKZ) {
                        layerThickness = sizeKZ;
                    }
                    // The F word is added only on the first layer, since feed is modal in G-code.
                    // Doubles are written with Double.toString, which is not locale-dependent, for
                    // example 5.0.
                    layerAddon = "G01 Z-"+layerThickness+(firstLayer ? " F"+readWorkFeed() : "");
                    sizeKZ -= layerThickness;
                }
                else {
                    layerAddon = "";
                }
                String generatedCode = layerAddon+(layerAddon.length()==0?"":"|");

                // Clockwise goes along Y first and counter-clockwise along X first. Each order
                // ends at the starting corner, so the layers stack.
                if (clockwise) {
                    //по часовой
                    layerAddon = "G01 Y"+sizeY+(firstLayer ? " F"+readWorkFeed() : "");
                    generatedCode+=layerAddon+"|";
                    layerAddon = "X"+sizeX;
                    generatedCode+=layerAddon+"|";
                    layerAddon = "Y-"+sizeY;
                    generatedCode+=layerAddon+"|";
                    layerAddon = "X-"+sizeX;
                    generatedCode+=layerAddon;
                }
                else {
                    //против часовой
                    layerAddon = "G01 X"+sizeX+(firstLayer ? " F"+readWorkFeed() : "");
                    generatedCode+=layerAddon+"|";
                    layerAddon = "Y"+sizeY;
                    generatedCode+=layerAddon+"|";
                    layerAddon = "X-"+sizeX;
                    generatedCode+=layerAddon+"|";
                    layerAddon = "Y-"+sizeY;
                    generatedCode+=layerAddon;
                }

                //если превысили длину пакета, отсылаем накопленный пакет
                // If adding this layer would make the packet longer than the packet-length
                // setting, the packet so far is queued and a new one starts with this layer. With
                // a setting of 0, "G91" is queued alone and every layer becomes its own command. A
                // single layer longer than the limit is still queued whole.
                if (packet.length()+generatedCode.length()>packetLength) {
                    commandQueue.add(makeCommand(packet));
                    packet = generatedCode;
                }
                else {
                    packet = packet+(packet.length()==0?"":"|") + generatedCode;
                }
                if (!(sizeKZ > 0)) {
                    break;
                }
                firstLayer = false;
            }
            // Queues the last partial packet.
            if (packet.length()>0) {
                commandQueue.add(makeCommand(packet));
            }
        }
        else
        if (id == R.id.buttonFuncCircle) {
            if (rejectIfBusy()) {return;}
            commandQueue.clear();
            double sizeX;
            try {
                sizeX = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncCircleR)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан размер X", Toast.LENGTH_LONG).show();
                return;
            }
            String depthWord = "";
            try {
                double depth = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncCircleL)).getText().toString());
                if (depth>0) {
                    // A positive depth adds a K word to both arcs; zero or a negative depth leaves
                    // it out.
                    depthWord = " K"+depth;
                }
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана глубина реза", Toast.LENGTH_LONG).show();
                return;
            }

            // Example: radius 5, feed 50, clockwise, no depth: G91|G01 X-5.0 F50|G02 X10.0 Y0 I5.0
            // J0|G02 X-10.0 Y0 I-5.0 J0|G00 X5.0. This moves to the left edge, cuts two half
            // circles around the start point and returns to it.
            String generatedCode = "";
            if (clockwise) {
                //по часовой
                generatedCode = "G91|G01 X-" + sizeX + " F" + readWorkFeed();
                generatedCode = generatedCode + "|" + "G02 X" + (2 * sizeX) + " Y0 I" + (sizeX) + " J0" + depthWord;
                generatedCode = generatedCode + "|" + "G02 X-" + (2 * sizeX) + " Y0 I-" + (sizeX) + " J0" + depthWord + "|G00 X" + sizeX;
            }
            else {
                //против часовой
                generatedCode = "G91|G01 X-" + sizeX + " F" + readWorkFeed();
                generatedCode = generatedCode + "|" + "G03 X" + (2 * sizeX) + " Y0 I" + (sizeX) + " J0" + depthWord;
                generatedCode = generatedCode + "|" + "G03 X-" + (2 * sizeX) + " Y0 I-" + (sizeX) + " J0" + depthWord + "|G00 X" + sizeX;
            }

            commandQueue.add(makeCommand(generatedCode));
        }
        else
        if (id == R.id.buttonFuncDrill) {
            if (rejectIfBusy()) {return;}
            double sizeKZ;
            try {
                sizeKZ = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncDrillL)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан размер X", Toast.LENGTH_LONG).show();
                return;
            }
            String generatedCode = "";
            // Example: depth 3 and drill feed 20 give G91|G81 X0 Y0 Z-3.0 R0 F20|G80, a G81
            // drilling cycle at the current point that G80 then cancels.
            generatedCode = "G91|"+"G81 X0 Y0 Z-"+sizeKZ+" R0 F"+readWorkFeedDrill();
            generatedCode = generatedCode+"|"+"G80";

            commandQueue.add(makeCommand(generatedCode));
        }
        else
        if (id == R.id.buttonFuncFR) {
            if (rejectIfBusy()) {return;}
            double sizeX;
            double sizeY;
            double sizeZ;
            try {
                sizeX = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncFRX)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан размер X", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                sizeY = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncFRY)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан размер Y", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                sizeZ = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncFRZ)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан размер Z", Toast.LENGTH_LONG).show();
                return;
            }
            // All three offsets zero would move nothing, so nothing is queued.
            if (sizeX==0&&sizeY==0&&sizeZ==0) {
                return;
            }

            double sizeKZ;
            try {
                sizeKZ = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncFRL)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана глубина паза", Toast.LENGTH_LONG).show();
                return;
            }
            double layerThickness;
            try {
                layerThickness = Double.parseDouble(((EditText)findViewById(R.id.editTextPropertieLThickness)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана толщина слоя", Toast.LENGTH_LONG).show();
                return;
            }

            if (layerThickness<0.001) {
                Toast.makeText(MainActivity.this,
                        "Толщина слоя не может быть менее 1 микрона", Toast.LENGTH_LONG).show();
                return;
            }
            // Limits the run to 1000 layers. Example: depth 5 with layer 0.001 would need 5000
            // layers and is refused.
            if (Math.abs(sizeKZ/layerThickness)>1000) {
                Toast.makeText(MainActivity.this,
                        "Слишком много слоёв фрезерования", Toast.LENGTH_LONG).show();
                return;
            }
            long packetLength;
            try {
                packetLength = Long.parseLong(((EditText)findViewById(R.id.editTextPropertieGcodePacketLength)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана длина пакета G-кода", Toast.LENGTH_LONG).show();
                return;
            }

            boolean firstLayer = true;

            String packet = "G91";
            // G91 is queued on its own here and also starts the first packet.
            commandQueue.add(makeCommand("G91"));
            while (true) {
                String layerAddon;
                if (sizeKZ > 0) {
                    if (layerThickness > sizeKZ) {
                        layerThickness = sizeKZ;
                    }
                    layerAddon = "G01 Z-"+layerThickness+(firstLayer ? " F"+readWorkFeed() : "");
                    sizeKZ -= layerThickness;
                }
                else {
                    layerAddon = "";
                }
                String generatedCode = layerAddon+(layerAddon.length()==0?"":"|");

                // For each layer: a G01 to the X, Y and Z offsets that are not zero, then a G00
                // straight back by the same amounts. Example: X 20 and the others 0, first layer,
                // feed 50, no depth: G01 X20.0 F50|G00 X-20.0.
                layerAddon = "G01"+
                        (sizeX==0?"":" X"+sizeX)+
                        (sizeY==0?"":" Y"+sizeY)+
                        (sizeZ==0?"":" Z"+sizeZ)+
                        (firstLayer ? " F"+readWorkFeed() : "");
                generatedCode+=layerAddon+"|G00"+
                        (sizeX==0?"":" X-"+sizeX)+
                        (sizeY==0?"":" Y-"+sizeY)+
                        (sizeZ==0?"":" Z-"+sizeZ);


                //если превысили длину пакета, отсылаем накопленный пакет
                if (packet.length()+generatedCode.length()>packetLength) {
                    commandQueue.add(makeCommand(packet));
                    packet = generatedCode;
                }
                else {
                    packet = packet+(packet.length()==0?"":"|") + generatedCode;
                }
                if (!(sizeKZ > 0)) {
                    break;
                }
                firstLayer = false;
            }
            if (packet.length()>0) {
                commandQueue.add(makeCommand(packet));
            }
        }
        else
        if (id == R.id.buttonFuncFillRectangle) {
            if (rejectIfBusy()) {return;}
            commandQueue.clear();
            double sizeX;
            double sizeY;
            double sizeD;
            boolean insideOnly;
            try {
                sizeX = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncFillRectangleX)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан размер X", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                sizeY = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncFillRectangleY)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан размер Y", Toast.LENGTH_LONG).show();
                return;
            }
            //размер фрезы
            try {
                sizeD = Double.parseDouble(((EditText)findViewById(R.id.editTextFuncFillRectangleD)).getText().toString());
                if (sizeD<=0.01) {
                    Toast.makeText(MainActivity.this,
                            "Неверно задан рабочий диаметр фрезы", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан рабочий диаметр фрезы", Toast.LENGTH_LONG).show();
                return;
            }
            commandQueue.add(makeCommand("G91"));
            insideOnly = ((CheckBox)findViewById(R.id.checkBoxFuncFillRectangleInsideOnly)).isChecked();

            // Without inside-only, the first move shifts half a cutter diameter out in X and Y,
            // with the feed word, and both sizes grow by one diameter, so the path runs half a
            // diameter outside the given size. The feed is then already set, so firstCommand turns
            // false.
            boolean firstCommand = true;
            if (!insideOnly) {
                firstCommand = false;
                commandQueue.add(makeCommand("G01 X-"+sizeD/2+" Y-"+sizeD/2+" F"+readWorkFeed()));
                sizeX += sizeD;
                sizeY += sizeD;
            }
            // Each pass cuts one perimeter, one command per move, then shrinks both sizes by one
            // diameter; a size smaller than the diameter becomes 0, which ends the loop. Example:
            // inside only, X 10, Y 6, D 4 gives passes of 10 by 6 and 6 by 2, then Y drops to 0:
            // nine commands with G91.
            while ((sizeX>0)&&(sizeY>0)) {
                if (clockwise) {
                    //по часовой
                    commandQueue.add(makeCommand("G01 Y"+sizeY+(firstCommand ? " F"+readWorkFeed() : "")));
                    commandQueue.add(makeCommand("X"+sizeX));
                    commandQueue.add(makeCommand("Y-"+sizeY));
                    commandQueue.add(makeCommand("X-"+sizeX));
                }
                else {
                    //против часовой
                    commandQueue.add(makeCommand("G01 X"+sizeX+(firstCommand ? " F"+readWorkFeed() : "")));
                    commandQueue.add(makeCommand("Y"+sizeY));
                    commandQueue.add(makeCommand("X-"+sizeX));
                    commandQueue.add(makeCommand("Y-"+sizeY));
                }
                if (sizeX>=sizeD) {sizeX-=sizeD;} else {sizeX=0;}
                if (sizeY>=sizeD) {sizeY-=sizeD;} else {sizeY=0;}
                firstCommand = false;
            }
        }
        else if (id == R.id.buttonFuncHome) {
            if (rejectIfBusy()) {return;}
            commandQueue.clear();
            // Home sends G28 followed by W95 as one command.
            commandQueue.add(makeCommand("G28|W95"));
        }
        else
        if (id == R.id.buttonConnectDisconnect) {
            //дополнительно проверяет доступность и включенность адаптера
            if (bluetoothAdapter==null) {
                Toast.makeText(MainActivity.this,
                        "На устройстве нет Bluetooth адаптера", Toast.LENGTH_LONG).show();
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                Toast.makeText(MainActivity.this,
                        "На устройстве не включен Bluetooth адаптер", Toast.LENGTH_LONG).show();
                return;
            }

            // A null poller means no session is running: show the device list and start a BLE
            // scan. Otherwise the poller is stopped, which stops the timer and with it all
            // sending, and the connection is closed.
            if (statusPoller==null) {
                showDevicePanel = true;
                updateLayout();
                ((TabLayout)findViewById(R.id.tlMain)).addOnTabSelectedListener(this);
                //подключиться, то есть вывести список устройств

                RecyclerView recyclerView = findViewById(R.id.recyclerViewDevice);
                // Each press sets a new adapter over the shared devices list, and the scan then
                // adds devices to that list as it finds them.
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                deviceAdapter = new DeviceAdapter(MainActivity.this, devices);
                recyclerView.setAdapter(deviceAdapter);

                //поиск устройств
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                leScanner.startScan(scanCallback);
            }else {
                statusPoller.stop();
                statusPoller = null;
                //отключиться
                // close() posts no callback, so the disconnected state is posted here.
                gatt.disconnect();
                gatt.close();
                handler.obtainMessage(1, 2, -1).sendToTarget();
                ((Button)findViewById(R.id.buttonConnectDisconnect)).setText("ПОДКЛЮЧИТЬ");
            }
        }
        else
        if (id == R.id.buttonResetAlarm) {
            // Asks the machine to clear an axis alarm; an axisalarm state is what enables this
            // button.
            if (rejectIfBusy()) {return;}
            commandQueue.add(new GcodeCommand("RESETALARM;"));
        }
        else
        if (id == R.id.buttonCalc) {
            //вводим диаметр, расчитываем обороты по формуле 1000V/D/Pi
            double d;
            double v;
            double s;//число зубьев
            double chpz;//подача на зуб мм

            try {
                d = Double.parseDouble(((EditText)findViewById(R.id.editTextCalcD)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан диаметр фрезы", Toast.LENGTH_LONG).show();
                return;
            }
            if (d<=0) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан диаметр фрезы", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                v = Double.parseDouble(((EditText)findViewById(R.id.editTextCalcV)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана скорость резания", Toast.LENGTH_LONG).show();
                return;
            }
            if (v<=0) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана скорость резания", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                chpz = Double.parseDouble(((EditText)findViewById(R.id.editTextCalcP)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана подача на зуб", Toast.LENGTH_LONG).show();
                return;
            }
            if (chpz<=0) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана подача на зуб", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                s = Double.parseDouble(((EditText)findViewById(R.id.editTextCalcN)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задано число зубьев", Toast.LENGTH_LONG).show();
                return;
            }
            if ((s<=0)||(s>1000)) {
                Toast.makeText(MainActivity.this,
                        "Неверно задано число зубьев", Toast.LENGTH_LONG).show();
                return;
            }
            //подача на минуту
            spindleRpmMill = v*1000.0/d/Math.PI;
            // Spindle speed is 1000·V / (π·D), and feed is speed × feed per tooth × teeth.
            // Example: V 100, D 6, 0.02 per tooth and 2 teeth give 5305.16 and 212.2, shown
            // truncated as 5305 and 212.
            feedMill = spindleRpmMill*chpz*s;
            ((TextView)findViewById(R.id.textViewCalcS)).setText("" + (long) spindleRpmMill);
            ((TextView)findViewById(R.id.textViewCalcPP)).setText("" + (long) feedMill);

        }
        else
        if (id == R.id.buttonCalcD) {
            //вводим диаметр, расчитываем обороты по формуле 1000V/D/Pi
            double d;
            double v;

            try {
                d = Double.parseDouble(((EditText)findViewById(R.id.editTextCalcDD)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан диаметр фрезы", Toast.LENGTH_LONG).show();
                return;
            }
            if (d<=0) {
                Toast.makeText(MainActivity.this,
                        "Неверно задан диаметр фрезы", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                v = Double.parseDouble(((EditText)findViewById(R.id.editTextCalcVD)).getText().toString());
            }
            catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана скорость резания", Toast.LENGTH_LONG).show();
                return;
            }
            if (v<=0) {
                Toast.makeText(MainActivity.this,
                        "Неверно задана скорость резания", Toast.LENGTH_LONG).show();
                return;
            }

            // Example: V 30 and D 8 give 1193.66, shown as 1193.
            spindleRpmDrill = v*1000.0/d/Math.PI;
            ((TextView)findViewById(R.id.textViewCalcSD)).setText("" + (long) spindleRpmDrill);
        }
        else
        if (id == R.id.buttonCalcSet) {
            ((EditText)findViewById(R.id.editTextPropertieSpindelSpeed)).setText("" + (long) spindleRpmMill);
            ((EditText)findViewById(R.id.editTextPropertieWorkFeed)).setText("" + (long) feedMill);
            Toast.makeText(MainActivity.this,
                    "Настройки скорости вращения шпинделя и подача обновлены", Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.buttonCalcSetD) {
            ((EditText)findViewById(R.id.editTextPropertieSpindelSpeed)).setText("" + (long) spindleRpmDrill);
            Toast.makeText(MainActivity.this,
                    "Настройки скорости вращения шпинделя и подача обновлены", Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.buttonChangeTool) {
            if (rejectIfBusy()) {return;}
            // Closes the tool prompt and resumes the same file.
            toolDialog.dialog.cancel();
            commandQueue.add(new GcodeCommand("RESUME,FILENAME<#"+selectedFile+";"));
        }
    }

    /**
     * Shows the shared file-name list as rows. Each bound row gets a FileClickListener that
     * carries this adapter and the row position. selectionId is kept as given to the constructor.
     */
    public static class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        public long selectionId;
        public LayoutInflater inflater;
        public ArrayList<String> fileNames;

        public FileListAdapter(Context context, long selectionID, ArrayList<String> fileNames) {
            this.selectionId = selectionID;
            inflater = LayoutInflater.from(context);
            this.fileNames = fileNames;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view, which defines the UI of the list item
            View view = inflater.inflate(R.layout.recycleelement_files, parent, false);
            view.setOnClickListener(this);
            return new FileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;

            String file = fileNames.get(position);

            // The listener is made on every bind, so a recycled row gets the position it shows
            // now.
            fileViewHolder.rowLayout.setOnClickListener(new FileClickListener(this, position));

            fileViewHolder.nameView.setText(file);
        }

        public class FileViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public ConstraintLayout rowLayout;

            public FileViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.name);
                rowLayout = itemView.findViewById(R.id.row);
            }
        }

        @Override
        public int getItemCount() {
            return fileNames.size();
        }

        @Override
        public void onClick(View view) {
        }
    }


    /**
     * Tick source for a session: posts message 100 to the main handler every 500 ms until stopped.
     * running is volatile, so a stop set on the main thread is seen by the loop. The thread ends
     * after its current sleep, so one more tick can still arrive.
     */
    public class StatusPoller implements Runnable {
        public volatile boolean running = true;

        public void stop() {
            running = false;
        }

        @Override
        public void run() {
            // Код, выполняемый в отдельном потоке: такт таймера для главного потока
            while (running) {
                handler.obtainMessage(100, -1, -1).sendToTarget();

                try {
                    // An interruption is ignored; only running ends the loop.
                    Thread.sleep(500);
                } catch (Exception ignored) {}
            }
        }
    }

    protected static final int REQUEST_PERMISSIONS = 1;
    /**
     * Requests the first missing permission of fine location, BLUETOOTH and BLUETOOTH_ADMIN, one
     * per call, all under the same request code.
     */
    public void checkPermissions() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
        }
        else
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH},
                    REQUEST_PERMISSIONS);
        } else
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                        REQUEST_PERMISSIONS);
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result, as when the request is interrupted, or a denial of the single requested
        // permission asks again, unless the user has denied it for good.
        if (requestCode == REQUEST_PERMISSIONS) {
            // A grant does not trigger another check here, so any permission still missing waits
            // for the next checkPermissions call.
            if (grantResults.length == 0) {
                checkPermissions();
            }
            else
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                checkPermissions();
            }
        }
    }



    /**
     * Set by a READY packet; until then rejectIfBusy refuses user commands.
     */
    public boolean deviceReady = false;//готово ли устройство к работе

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the panels on each return to the screen.
        updateLayout();
    }
    public boolean created = false;

    /**
     * Stops the scan, the connection, the tick thread and the receiver, each in its own try, so a
     * part that never started, such as a null field or an unregistered receiver, does not stop the
     * rest. Then saves the settings that onCreate restores.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onDestroy() {
        //отсоединиться

        try {
            leScanner.stopScan(scanCallback);
        }
        catch (Exception e) {

        }
        try {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        catch (Exception e) {

        }
        try {
            // Stops the tick loop directly; the thread ends after its current sleep.
            statusPoller.running = false;
        }
        catch (Exception e) {

        }
        try {
            unregisterReceiver(stateReceiver);
        }
        catch (Exception e) {

        }


        SharedPreferences.Editor editor = prefs.edit();
        if (connectedDevice!=null) {
            editor.putString("MACADDR", connectedDevice.address);
        }
        editor.putString("LASTCMD", ((EditText)findViewById(R.id.editTextCommand)).getText().toString());
        editor.putBoolean("G28_IGNORE", ((CheckBox)findViewById(R.id.checkBoxPropertieG28ignore)).isChecked());
        editor.putBoolean("INIT_COMMANDS", ((CheckBox)findViewById(R.id.checkBoxPropertieInitCommands)).isChecked());
        editor.putString("APP_PREFERENCES_T_INIT_COMMANDS", ((EditText)findViewById(R.id.editTextPropertieInitCommands)).getText().toString());
        editor.putBoolean("MD5_OFF", ((CheckBox)findViewById(R.id.checkBoxPropertieMD5off)).isChecked());
        editor.putBoolean("MOPSTATE", ((CheckBox)findViewById(R.id.checkBoxPropertieMOPstate)).isChecked());


        // Fields that do not parse are saved as the reader defaults 50, 20 and 4000. The thickness
        // falls back to 0.21 and the packet size to 0.
        editor.putLong("WORKFEED", readWorkFeed());
        editor.putLong("WORKFEEDDRILL", readWorkFeedDrill());
        editor.putLong("SPINDELSPEED", readSpindelSpeed());

        float layerThickness = 0.21F;
        try {
            layerThickness = Float.parseFloat(((EditText)findViewById(R.id.editTextPropertieLThickness)).getText().toString());
        }
        catch (Exception e) {
        }
        editor.putFloat("LTHICKNESS", layerThickness);

        long packetSize;
        try {
            packetSize = Long.parseLong(((EditText)findViewById(R.id.editTextPropertieGcodePacketLength)).getText().toString());
        }
        catch (Exception e) {
            packetSize = 0;
        }
        editor.putLong("PACKETSIZE", packetSize);
        // apply writes the preferences without blocking the UI thread.
        editor.apply();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //обработчик событий сканирования
    public ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Adds each named device once, matched by address, and skips devices with no name.
            // Each addition redraws deviceAdapter.
            BluetoothDevice device = result.getDevice();
            DeviceInfo deviceInfo = new DeviceInfo(device.getName(), device.getAddress());
            if (device.getName() != null) {
                //если устройства еще нет в списке
                boolean inList = false;
                // The raw cast lets the DeviceInfo address be read from the Object list.
                for (DeviceInfo devInfo : (List<DeviceInfo>) (List) devices) {
                    if (devInfo.address.equals(deviceInfo.address)) {
                        inList = true;
                        break;
                    }
                }
                if (!inList) {
                    //обновляем список устройств
                    devices.add(deviceInfo);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    // Various callback methods defined by the BLE API.
    public final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                // GATT callbacks run off the main thread, so each only forwards an event or data
                // to handler. Connected starts service discovery; disconnected reports the state
                // and calls connect() to reconnect on the same object; other states are posted as
                // message 3.
                @SuppressLint("MissingPermission")
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                        handler.obtainMessage(1, 1, -1).sendToTarget();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        handler.obtainMessage(1, 2, -1).sendToTarget();
                        //try to reconnect
                        gatt.connect();
                    }
                    else {
                        handler.obtainMessage(1, 3, -1).sendToTarget();
                    }
                }
                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                }
                // A successful read is broadcast along with the characteristic; a failed read
                // posts message 7.
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    // Чтение одной характеристики
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                    }
                    else {
                        handler.obtainMessage(1, 7, -1).sendToTarget();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Successful discovery starts the setup through message 3; a failed discovery
                    // posts nothing.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

                        handler.obtainMessage(1, 3, -1).sendToTarget();
                    }
                }
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // Only the command characteristic's value goes to the packet parser, as
                    // message 48.
                    if (characteristicUuid.equals(characteristic.getUuid())) {
                        handler.obtainMessage(1, 48, -1, characteristic.getValue()).sendToTarget();
                    }
                }
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    // Posts message 50 whatever the status, which lets the tick write the next
                    // chunk.
                    handler.obtainMessage(1, 50, -1, characteristic.getValue()).sendToTarget();
                }
            };

    /**
     * Intent action names used by broadcastUpdate and matched by stateReceiver.
     */
    final public static String ACTION_GATT_CONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    final public static String ACTION_GATT_DISCONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    final public static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    final public static String ACTION_DATA_AVAILABLE =
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    final public static String EXTRA_DATA =
            "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * Maps each known action to message 1 with arg1 30 to 33, and any other action, such as the
     * adapter state change it is registered for, to 34.
     */
    public final BroadcastReceiver stateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (ACTION_GATT_CONNECTED.equals(action)) {
                        handler.obtainMessage(1, 30, -1).sendToTarget();
                    }
                    else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                        handler.obtainMessage(1, 31, -1).sendToTarget();
                    }
                    else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                        handler.obtainMessage(1, 32, -1).sendToTarget();
                    }
                    else if (ACTION_DATA_AVAILABLE.equals(action)) {
                        handler.obtainMessage(1, 33, -1).sendToTarget();
                    }
                    else {
                        handler.obtainMessage(1, 34, -1).sendToTarget();
                    }
                }
            };

    /**
     * Sends an intent that carries only the action.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // For characteristics other than the command one, EXTRA_DATA holds the value as text, a
        // line break, then each byte as two hex digits and a space. Example: bytes 41 42 give AB,
        // a newline, then 41 42 with a trailing space.
        if (!characteristicUuid.equals(characteristic.getUuid())) {
            // For all other profiles, writes the data formatted in HEX.
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(EXTRA_DATA, new String(data) + "\n" +
                        stringBuilder.toString());
            }
        }
        // Also posts the characteristic itself to handler as message 6.
        handler.obtainMessage(1, 6, -1, characteristic).sendToTarget();
        sendBroadcast(intent);
    }
}
