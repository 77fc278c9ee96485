/*
 * Stand-in for the CNC machine's controller, a Bluetooth LE device that cannot be had here. It is
 * not the controller's firmware: built on Robolectric's Bluetooth shadows, it puts one named
 * peripheral in range, takes the app's 20-byte writes, checks each frame's CRC16 and MD5 header and
 * answers by notifications in the app's own packet format, running the G-code it is sent on a small
 * machine state of its own.
 */
package cnc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.landelia.cnccontroller.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class CncController {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String AXES = "XYZABC";

    public final String name;
    public final String address;
    /** The SD card's folder; null or missing means no card. */
    public File card;
    /** Every command whose checksums matched, as received, without its ';'. */
    public final List<String> received = new ArrayList<>();
    /** The decoded DATA of each GCODE command. */
    public final List<String> gcode = new ArrayList<>();

    /** Machine state: X Y Z A B C, G90/G91, W93/W94, spindle and tool. */
    public final double[] position = new double[6];
    public boolean absolute = true;
    public boolean g28Ignored;
    public boolean spindleOn;
    public int spindleSpeed;
    public int tool;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private byte[] incoming = new byte[0];
    private final Set<String> answered = new HashSet<>();
    private boolean md5Checked = true;
    private boolean drillCycle;
    private boolean toolChange;
    private List<String> program;
    private int programLine;

    public CncController(String name, String address, File card) {
        this.name = name;
        this.address = address;
        this.card = card;
    }

    /** Switches the phone's adapter on, as a phone's would be, and puts this controller in range. */
    public CncController putInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        return this;
    }

    /** The link drops, as when the machine goes out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Sends one packet (without its ';'), preceded by its CRC16 header, as the controller does. */
    public void send(String packet) {
        String text = packet + ";";
        notifyApp("CRC16,VALUE<#" + MainActivity.crc16(text.getBytes()) + ",MD5<#" + MainActivity.md5Hex(text) + ";" + text);
    }

    /** Delivers text to the app as one notification, once the app has enabled them. */
    public void notifyApp(String text) {
        byte[] config = characteristic.getDescriptor(CONFIG_DESCRIPTOR).getValue();
        if (Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            characteristic.setValue(text.getBytes());
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        // Relay posts it, so connectGatt returns to the app first.
        shadowOf(gatt).notifyConnection(address);
    }

    /** Passes every callback on to the app's, keeping a copy of each piece the app writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Android delivers this later, and not at all once the app has closed the connection.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (shadowOf(gatt).isClosed()) {
                    return;
                }
                // Each connection is a new session for the controller.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    incoming = new byte[0];
                    answered.clear();
                    md5Checked = true;
                }
                app.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
            byte[] piece = written.getValue().clone();
            app.onCharacteristicWrite(gatt, written, status);
            receive(piece);
        }
    }

    /** Joins the pieces; each frame is a header packet and a command packet, each ended by ';'. */
    private void receive(byte[] piece) {
        byte[] all = Arrays.copyOf(incoming, incoming.length + piece.length);
        System.arraycopy(piece, 0, all, incoming.length, piece.length);
        incoming = all;
        int first;
        int second;
        while ((first = indexOf(incoming, 0)) >= 0 && (second = indexOf(incoming, first + 1)) >= 0) {
            String header = new String(incoming, 0, first);
            byte[] command = Arrays.copyOfRange(incoming, first + 1, second + 1);
            incoming = Arrays.copyOfRange(incoming, second + 1, incoming.length);
            frame(items(header), command);
        }
    }

    private static int indexOf(byte[] bytes, int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == ';') {
                return i;
            }
        }
        return -1;
    }

    private void frame(Map<String, String> header, byte[] commandBytes) {
        String command = new String(commandBytes);
        if (!String.valueOf(MainActivity.crc16(commandBytes)).equals(header.get("CRC"))
                || (md5Checked && !MainActivity.md5Hex(command).equals(header.get("MD5")))) {
            send("ERROR_CRC16");
            return;
        }
        String id = header.get("ID");
        String ok = "OK,ID<#" + id;
        if (!answered.add(id)) {
            send(ok);
            return;
        }
        String text = command.substring(0, command.length() - 1);
        received.add(text);
        send("RECEIVED");
        Map<String, String> items = items(text);
        switch (text.split(",")[0]) {
            case "INIT":
                send("CNC,NAME<" + encode(name) + ",AXISNUM<#6,SPINDEL<#24000,SIZEX<#300,SIZEY<#200,SIZEZ<#80");
                send(ok);
                break;
            case "MD5OFF":
            case "MD5ON":
                md5Checked = text.equals("MD5ON");
                send(ok);
                break;
            case "GCODE": {
                String data = items.get("DATA");
                gcode.add(data);
                String[] lines = data.split("\\|");
                for (int i = 0; i < lines.length; i++) {
                    if (!run(lines[i])) {
                        send("ERROR,NUM<#" + (i + 1));
                        return;
                    }
                }
                toolChange = false;
                sendState();
                send(ok);
                break;
            }
            case "READY":
                send("READY");
                break;
            case "READDIR":
                if (card == null || !card.isDirectory()) {
                    send("SD_NO");
                    break;
                }
                send("SD_OK");
                String[] files = card.list();
                Arrays.sort(files);
                for (String file : files) {
                    send("FILE,NAME<" + encode(file));
                }
                send("DIR_END");
                send(ok);
                break;
            case "RUN":
                try {
                    program = Files.readAllLines(new File(card, items.get("FILENAME")).toPath());
                } catch (Exception e) {
                    send("ERROR");
                    break;
                }
                programLine = 0;
                send("ACCEPTED");
                runProgram();
                break;
            case "RESUME":
                send("ACCEPTED");
                runProgram();
                break;
            case "CHECKCHANGETOOL":
                send("TOOL,NUM<#" + tool);
                send(ok);
                break;
            case "RESETALARM":
                sendState();
                send(ok);
                break;
            default:
                send("ERROR");
        }
    }

    /** Runs the program's lines from where it stopped, pausing at a tool change until RESUME. */
    private void runProgram() {
        while (program != null && programLine < program.size()) {
            String line = program.get(programLine++);
            send("LINE,NUM<#" + programLine);
            if (!run(line)) {
                send("ERROR,NUM<#" + programLine);
                program = null;
                return;
            }
            if (toolChange) {
                toolChange = false;
                send("TOOL,NUM<#" + tool);
                return;
            }
        }
        if (program != null) {
            program = null;
            sendState();
            send("PROGRAM_END");
        }
    }

    /** Runs one G-code line on the machine state; false when it cannot. */
    private boolean run(String line) {
        line = line.trim().toUpperCase(Locale.ROOT);
        if (line.isEmpty()) {
            return true;
        }
        Double[] target = new Double[AXES.length()];
        boolean home = false;
        int newTool = tool;
        for (String word : line.split("\\s+")) {
            double number;
            try {
                number = Double.parseDouble(word.substring(1));
            } catch (NumberFormatException e) {
                return false;
            }
            int code = (int) number;
            char letter = word.charAt(0);
            if (letter == 'G') {
                if (code <= 3) {
                    drillCycle = false;
                } else if (code == 28) {
                    home = true;
                } else if (code == 80 || code == 81) {
                    drillCycle = code == 81;
                } else if (code == 90 || code == 91) {
                    absolute = code == 90;
                } else {
                    return false;
                }
            } else if (letter == 'M') {
                if (code == 3 || code == 5) {
                    spindleOn = code == 3;
                } else if (code == 6) {
                    toolChange = true;
                } else if (code == 200) {
                    Arrays.fill(position, 0);
                } else if (code == 210) {
                    position[2] = 0;
                } else {
                    return false;
                }
            } else if (letter == 'W') {
                if (code == 93 || code == 94) {
                    g28Ignored = code == 93;
                }
            } else if (letter == 'S') {
                spindleSpeed = code;
            } else if (letter == 'T') {
                newTool = code;
            } else if ("FIJKR".indexOf(letter) < 0) {
                int axis = AXES.indexOf(letter);
                if (axis < 0) {
                    return false;
                }
                target[axis] = number;
            }
        }
        // A drill cycle ends where it started.
        for (int axis = 0; axis < target.length && !drillCycle; axis++) {
            if (target[axis] != null) {
                position[axis] = absolute ? target[axis] : position[axis] + target[axis];
            }
        }
        if (home && !g28Ignored) {
            Arrays.fill(position, 0);
        }
        if (toolChange) {
            tool = newTool;
        }
        return true;
    }

    private void sendState() {
        StringBuilder state = new StringBuilder("STATE,TYPE<#idle");
        for (int axis = 0; axis < AXES.length(); axis++) {
            state.append(String.format(Locale.US, ",M%c<#%.3f", AXES.charAt(axis), position[axis]));
        }
        state.append(",SPEED<#").append(spindleOn ? spindleSpeed : 0).append(",ISABS<#").append(absolute ? "Y" : "N");
        send(state.toString());
    }

    /** A value as the app reads it: '#' and the text, or Base64 when the text holds , ; or &lt;. */
    private static String encode(String value) {
        if (value.matches(".*[,;<].*")) {
            return Base64.getEncoder().encodeToString(value.getBytes());
        }
        return "#" + value;
    }

    /** The KEY&lt;value items of a packet, decoded. */
    private static Map<String, String> items(String packet) {
        Map<String, String> items = new HashMap<>();
        for (String item : packet.split(",")) {
            String[] pair = item.split("<", 2);
            if (pair.length == 2) {
                items.put(pair[0], pair[1].startsWith("#") ? pair[1].substring(1)
                        : new String(Base64.getDecoder().decode(pair[1])));
            }
        }
        return items;
    }
}
