package com.pelnevik.app.library.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the bonded Bluetooth devices and connects the chosen one as the box. With the extra
 * "unpair_first" set to 1 the current link to the box is dropped before the list is shown.
 */
public class BluetoothDeviceActivity extends BaseActivity {

    /**
     * Kept in the same order as the list's names, so a list position indexes this list too.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private TextView statusText;
    private boolean connecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device);
        statusText = (TextView) findViewById(R.id.device_list_status);

        CoreService service = getCoreService();
        // The link is dropped only when the service is already bound as the screen is created.
        if (getIntent().getIntExtra("unpair_first", 0) == 1 && service != null) {
            service.disconnect(1);
        }

        ArrayList<String> names = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The platform returns null when it cannot ask the Bluetooth service.
        Set<BluetoothDevice> bonded = adapter != null ? adapter.getBondedDevices() : null;
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                devices.add(device);
                // A device with no name shows its address alone.
                names.add(device.getName() != null ? device.getName() + "\n" + device.getAddress() : device.getAddress());
            }
        }
        if (devices.isEmpty()) {
            statusText.setText(R.string.bt_device_list_empty);
        }

        ListView list = (ListView) findViewById(R.id.device_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CoreService service = getCoreService();
                if (service == null) {
                    return;
                }
                // connectDevice pauses the regular connection flow, so this device is not
                // replaced by another while it connects; the pause ends when this screen does.
                connecting = true;
                statusText.setText(R.string.connection_connecting);
                service.connectDevice(devices.get(position));
            }
        });
    }

    @Override
    protected void coreStatusChanged(ConnectionStatus d) {
        // Only status that arrives after a device was picked closes the screen, so a box connected
        // before the pick does not close it at once.
        if (connecting && d.isConnected()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // This runs whether or not a device was picked; with no bound service, the pause is not
        // lifted here.
        CoreService service = getCoreService();
        if (service != null) {
            service.resumeBluetooth();
        }
        super.onDestroy();
    }
}
