package com.quadaza.mowbly.android.feature;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenlanix.bluetooth.android.iPrinter;

import java.util.Set;

/**
 * Uses the same name, "bluetoothprinter", as BluetoothPrinterFeature. Every print goes through
 * iPrinter.send.
 */
public class BasicBluetoothPrinterFeature extends BaseFeature {
    public static final String NAME = "bluetoothprinter";

    public BasicBluetoothPrinterFeature() {
        super(NAME);
    }

    /**
     * @{summary Print a message to a bluetooth connected device.
     * @{code async}
     * <div class='br'></div>
     * 
     * @{callback callback function}
     * 
     * Returns true on success
     */
    @Method(async = true, callback = true, args = {
            @Argument(name = "printerName", type = String.class),
            @Argument(name = "message", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    public Response print(String printerName, String message, JsonObject options,
               String callbackId) {
        // Two newlines are appended to the message, and a result of 0 means success.
        int result = iPrinter.send(printerName, message + "\n\n");
        Response response = new Response();
        if (result == 0) {
            response.setCode(1);
            response.setResult(true);
        } else {
            // Failure here uses code -1, whereas BluetoothPrinterFeature uses 0.
            response.setCode(-1);
            response.setError("Failed to connect");
        }
        return response;
    }

    /**
     * @{summary Returns a list of paired devices.
     * @{code async}
     * <div class='br'></div>
     * 
     * @{callback callback function}
     * 
     * Returns a JsonArray of JsonObject with 'name', 'address' and 'bondState' attributes on success
     */
    @Method(async = true, args = {
    })
    public Response getPairedDevices() {
        Response response = new Response();
        response.setCode(1);
        // Each bonded device becomes {name, address, bondState}. With none paired, the reply is an
        // empty array with code 1.
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        JsonArray pairedArray = new JsonArray();
        for (BluetoothDevice bd : pairedDevices) {
            JsonObject bdObj = new JsonObject();
            bdObj.addProperty("name", bd.getName());
            bdObj.addProperty("address", bd.getAddress());
            bdObj.addProperty("bondState", bd.getBondState());
            pairedArray.add(bdObj);
        }
        response.setResult(pairedArray);
        return response;
    }
}
