/*
 * Checks the stub servers directly through the app's own clients, after the app and the servers
 * start. The enterprise server must answer authentication with code 103 and the user's data for
 * the right password, and with 104 otherwise. A pack download for an unknown id must throw
 * AuthenticationException with code 105. Device registration, delivery tracking and app logs sent
 * to the servers are each stored in a .jsonl file that AppRun.received reads back.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lanrera.reliancemf.AppRun;
import com.lanrera.reliancemf.services.NetworkClient;
import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.pack.Pack;
import com.torvaria.android.v1.Torvaria;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StubServersTest {

    private StubServers servers;

    @Before
    public void start() throws Exception {
        AppRun.start();
        servers = AppRun.startServers();
    }

    @After
    public void stop() {
        servers.stop();
    }

    @Test
    public void theEnterpriseServerChecksThePassword() throws Exception {
        ApiService api = EnterpriseMowbly.getApiService();
        JsonObject accepted = api.authenticate("asha", "secret-1");
        assertEquals(103, accepted.get("code").getAsInt());
        assertEquals("Asha", accepted.getAsJsonObject("data").getAsJsonObject("users").get("fname").getAsString());
        assertEquals(104, api.authenticate("asha", "wrong").get("code").getAsInt());
    }

    @Test
    public void anUnknownPackIsAnError() throws Exception {
        Pack pack = new Pack();
        pack.setPackId(99);
        try {
            // Signs in inline and asks for pack 99, which the server does not list; the
            // AssertionError after the call fails the test if no exception is thrown.
            EnterpriseMowbly.getApiService().downloadAccountPack(AppRun.signIn("asha", "secret-1"), pack, new ByteArrayOutputStream());
            throw new AssertionError("expected an error");
        } catch (AuthenticationException e) {
            assertEquals(105, e.getCode());
        }
    }

    @Test
    public void torvariaAndTheLogServerKeepWhatTheyAreSent() throws Exception {
        Torvaria.getInstance().registerDevice("token-1", "asha", null, RuntimeEnvironment.getApplication());
        // notifyReceive with message id 26 must be written to the tracking file.
        Torvaria.getInstance().notifyReceive(26, "d-9");
        assertTrue(AppRun.received(servers, "torvaria-registrations.jsonl").get(0).contains("\"registrationToken\":\"token-1\""));
        assertTrue(AppRun.received(servers, "torvaria-tracking.jsonl").get(0).contains("\"messageId\":26"));

        // The log client must get HTTP 200, and the server must keep the posted data.
        assertEquals(200, NetworkClient.create().sendLogs("Investor App", "Notification Registration", "line").execute().code());
        assertTrue(AppRun.received(servers, "app-logs.jsonl").get(0).contains("\"data\":\"line\""));
    }
}
