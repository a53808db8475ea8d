/*
 * Exposes network queries to page JavaScript as the "network" feature: connection state, active
 * network type, host reachability and a download-based speed measurement. getNetworkSpeed resets
 * the shared bandwidth singletons, registers this object as their listener and starts a
 * CalculateNetworkSpeed task that downloads the URL while the sampler runs. On success the task
 * repeats itself until the retry count hits ten, then reports the accumulated rate. Every speed
 * report goes through updateResult, whose isDone flag lets only the first report per measurement
 * reach the page. The nested socket factory wraps the default SSL factory and narrows each socket
 * to TLS 1.1 and 1.2.
 */
package com.quadaza.mowbly.android.feature;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.http.Request;
import com.quadaza.mowbly.android.network.ConnectionClassManager;
import com.quadaza.mowbly.android.network.ConnectionQuality;
import com.quadaza.mowbly.android.network.DeviceBandwidthSampler;
import com.quadaza.mowbly.android.service.NetworkService;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.util.MowblySSLCertificateException;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class NetworkFeature extends BaseFeature implements ConnectionClassManager.ConnectionClassStateChangeListener {
    public static final String NAME = "network";
    public static final String TAG = "Mowbly-Network-Feature";
    /**
     * getActiveNetwork returns these as response codes; the speed report reuses NETWORK_NONE for a
     * failed download and NETWORK_WIFI for a finished measurement.
     */
    public static final int NETWORK_NONE = 0, NETWORK_WIFI = 1, NETWORK_CELLULAR = 2;
    private ConnectionClassManager mConnectionClassManager;
    private DeviceBandwidthSampler mDeviceBandwidthSampler;
    private ConnectionQuality mConnectionClass;
    /**
     * Counts repeat downloads: checked at 0 through 9 it repeats, so one measurement makes up to
     * 11 downloads before the final report.
     */
    private int mTries = 0;
    /**
     * Kept so each repeat download hits the same URL that getNetworkSpeed received.
     */
    private String mURL = "";
    /**
     * Set by getNetworkSpeed and cleared by the first report posted to the UI thread, so later
     * listener callbacks or the final tally are dropped until the next measurement.
     */
    private boolean isDone;

    public class MowblySSLSocketFactory extends SSLSocketFactory {
        SSLSocketFactory sslsf;

        public MowblySSLSocketFactory() {
            // Every create call delegates to this platform default factory and only the enabled
            // protocols are changed afterwards.
            sslsf = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }

        public String[] getDefaultCipherSuites() {
            return sslsf.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return sslsf.getSupportedCipherSuites();
        }

        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTLSOnSocket(sslsf.createSocket(s, host, port, autoClose));
        }

        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return enableTLSOnSocket(sslsf.createSocket(host, port));
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return enableTLSOnSocket(sslsf.createSocket(host, port, localHost, localPort));
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTLSOnSocket(sslsf.createSocket(host, port));
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTLSOnSocket(sslsf.createSocket(address, port, localAddress, localPort));
        }

        // Restricts SSL sockets to TLS 1.1 and 1.2
        private Socket enableTLSOnSocket(Socket socket) {
            // Sockets that are not SSLSocket instances, or null, pass through unchanged.
            if (socket != null && (socket instanceof SSLSocket)) {
                ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }
            return socket;
        }
    }

    @Override
    public void onBandwidthStateChange(ConnectionQuality bandwidthState, final double speed) {
        // Listener callbacks always report code 1, together with the manager's speed and the
        // quality's name.
        updateResult(1, speed, bandwidthState.toString());
    }

    /**
     * Builds a {status, speed, code} JSON object and posts its delivery to the UI thread; with no
     * page activity nothing is sent and isDone stays set.
     */
    private void updateResult(final int code, final double speed, final String status) {

        final PageActivity activity = Mowbly.getPageActivity();
        final JsonObject speedJson = new JsonObject();
        speedJson.addProperty("status", status);
        speedJson.addProperty("speed", speed);
        speedJson.addProperty("code", code);
        if (activity != null) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checking and clearing the flag on the UI thread serialises competing
                        // reports, so only the first posted one runs the JavaScript.
                        if (isDone) {
                            isDone = false;
                            // Gson's toString yields JSON, e.g.
                            // onNetworkSpeedchange({"status":"...","speed":120.5,"code":1}).
                            activity.getActiveFragment().getPageView().loadJavascript("__mowbly__.Network.onNetworkSpeedchange(" + speedJson + ")");
                        }
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Performs one timed download per instance; onPreExecute and onPostExecute run on the UI
     * thread and bracket the sampling window around the background download.
     */
    private class CalculateNetworkSpeed extends AsyncTask<String, String, String> {
        public CalculateNetworkSpeed() {

        }

        @Override
        protected void onPreExecute() {
            // Sampling must start before the download so the sampler counts its bytes.
            mDeviceBandwidthSampler.startSampling();
        }

        @Override
        protected String doInBackground(String... args) {
            String uri = args[0];
            try {
                // Uses a 30-second timeout; any exception turns into a null result, which ends the
                // whole measurement.
                Request request = Request.fromUrl(uri).setTimeout(30000);
                int statusCode = request.execute().getStatusCode();
                return "done";
            } catch (Exception e) {
                Log.e("", "Error while downloading image.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Sampling stops before the repeat decision, so each download gets its own sampling
            // window.
            mDeviceBandwidthSampler.stopSampling();
            if (result == null) {
                // A single failed download reports code 0 with UNKNOWN quality, with no further
                // retries.
                updateResult(NETWORK_NONE, 0, ConnectionQuality.UNKNOWN.toString());
            } else {
                // Repeat the download to collect more bandwidth samples before reporting
                if (mTries < 10) {
                    mTries++;
                    new CalculateNetworkSpeed().execute(mURL);
                } else {
                    // After ten repeats the manager's accumulated kbit/s rate and quality are
                    // reported.
                    updateResult(NETWORK_WIFI,
                            mConnectionClassManager.getDownloadKBitsPerSecond(),
                            mConnectionClassManager.getCurrentBandwidthQuality().toString());
                }
            }
        }
    }


    public NetworkFeature() {
        super(NAME);
    }

    @Method(args = {
            @Argument(name = "timeout", type = int.class),
            @Argument(name = "url", type = String.class)
    }, async = false)
    public Response isConnected(int timeout, String url) {
        NetworkService networkService = Mowbly.getNetworkService();
        Response response = new Response();
        // The result is the network service's current connected flag.
        response.setResult(networkService.isConnected());
        return response;
    }

    @Method(args = @Argument(name = "url", type = String.class), async = true)
    public Response getNetworkSpeed(String url) {
        Response response = new Response();
        // A null or empty URL returns code -1 without measuring; otherwise code 1 returns at once
        // and the speed arrives later through the JavaScript callback.
        if (url == null || TextUtils.isEmpty(url)) {
            response.setCode(-1);
        } else {
            response.setCode(1);
            isDone = true;
            // Registering and resetting the manager before the first download keeps samples from a
            // previous measurement out of this one.
            mConnectionClassManager = ConnectionClassManager.getInstance();
            mDeviceBandwidthSampler = DeviceBandwidthSampler.getInstance();
            mConnectionClassManager.register(this);
            mConnectionClass = ConnectionQuality.UNKNOWN;
            mTries = 0;
            mConnectionClassManager.reset();
            mURL = url;
            new CalculateNetworkSpeed().execute(url);
        }
        return response;
    }

    @Method(args = {}, async = true)
    public Response getActiveNetwork() {
        NetworkService networkService = Mowbly.getNetworkService();
        String result = null;
        int code = 0;
        // A value not matched by any case leaves the result null and the code 0, the same code
        // NONE gets.
        switch (networkService.getActiveNetwork()) {
            case NetworkService.WIFI:
                result = "WIFI";
                code = NETWORK_WIFI;
                break;
            case NetworkService.MOBILE_2G:
                result = "2G";
                code = NETWORK_CELLULAR;
                break;
            case NetworkService.MOBILE_3G:
                result = "3G";
                code = NETWORK_CELLULAR;
                break;
            case NetworkService.NONE:
                result = "NONE";
                break;
        }
        Response response = new Response();
        response.setCode(code);
        response.setResult(result);
        return response;
    }

    @Method(args = {
            @Argument(name = "hostname", type = String.class),
            @Argument(name = "timeout", type = int.class)
    }, async = true)
    public Response isHostReachable(String hostname, int timeout) throws Exception {
        NetworkService networkService = Mowbly.getNetworkService();
        Response response = new Response();
        if (!networkService.isConnected()) {
            response.setResult(Boolean.FALSE);
            response.setError("No network");
        } else {
            try {
                if (!hostname.startsWith("http://") && !hostname.startsWith("https://")) {
                    hostname = "http://" + hostname;
                }
                // Any status code counts as reachable and is returned as the code; exceptions
                // other than the certificate one propagate to the caller.
                int code = Request.fromUrl(hostname).setTimeout(timeout).execute().getStatusCode();
                response.setCode(code);
                response.setResult(true);
            } catch (MowblySSLCertificateException ex) {
                // A certificate failure reports code -401 with a false result.
                response.setCode(-401);
                response.setResult(false);
                Log.e(TAG, "Could not authorize connection to server. " + ex.getLocalizedMessage());
                response.setError("Could not authorized " + hostname, ex.getMessage());
            }
        }
        return response;
    }
}
