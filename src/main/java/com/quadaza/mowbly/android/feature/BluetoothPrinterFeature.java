/*
 * Prints text to a Bluetooth printer and lists paired devices. print chooses a driver by printer
 * name. The exact name "T5 BT Printer" gets a new PrinterT5 on each call. Names starting with
 * "silbt-" in any case reuse a Printer cached per name. Any other name goes through iPrinter.send.
 * getPairedDevices turns the default adapter's bonded devices into a JSON array.
 */
package com.quadaza.mowbly.android.feature;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenlanix.bluetooth.android.PrinterInterface;
import com.fenlanix.bluetooth.android.Printer;
import com.fenlanix.bluetooth.android.PrinterT5;
import com.fenlanix.bluetooth.android.iPrinter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class BluetoothPrinterFeature extends BaseFeature {
    public static final String NAME = "bluetoothprinter";
    /**
     * Static, so a Printer created for one name is shared by all instances for the life of the
     * process; keys are the names exactly as passed in.
     */
    private static HashMap<String, PrinterInterface> printerMap = new HashMap<>();

    public BluetoothPrinterFeature() {
        super(NAME);
    }

    @Method(async = true, callback = true, args = {
            @Argument(name = "printerName", type = String.class),
            @Argument(name = "message", type = String.class),
            @Argument(name = "options", type = JsonObject.class)
    })
    public Response print(String printerName, String message, JsonObject options,
               String callbackId) {
        PageActivity activity = ((FeatureBinder) binder).getActivity();
        Response response = new Response();
        // Exact, case-sensitive match on the whole name.
        if (printerName.equals("T5 BT Printer")) {
            PrinterT5 printerT5 = new PrinterT5(activity, printerName);
            printerT5.print(message);
            response.setCode(1);
        } else if (printerName.toLowerCase(Locale.getDefault()).startsWith("silbt-")) {
            PrinterInterface printer = printerMap.get(printerName);
            if (printer==null) {
                printer = new Printer(activity, printerName);
                printerMap.put(printerName, printer);
            }
            printer.print(message);
            response.setCode(1);
        } else {
            // Two newlines are appended to the message; a send result of 0 gives code 1, and any
            // other value gives code 0 with "Failed to connect".
            int result = iPrinter.send(printerName, message + "\n\n");
            if (result == 0) {
                response.setCode(1);
            } else {
                response.setCode(0);
                response.setError("Failed to connect");
            }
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
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        JsonArray pairedArray = new JsonArray();
        for (BluetoothDevice bd : pairedDevices) {
            JsonObject bdObj = new JsonObject();
            bdObj.addProperty("name", bd.getName());
            bdObj.addProperty("address", bd.getAddress());
            // bondState is stored as the integer from getBondState.
            bdObj.addProperty("bondState", bd.getBondState());
            pairedArray.add(bdObj);
        }
        response.setResult(pairedArray);
        return response;
    }
}
