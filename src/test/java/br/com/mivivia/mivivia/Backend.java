package br.com.mivivia.mivivia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.parse.ParseConfig;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' side door to the local Parse server of stubs/parse-server (REST, master key where
 * the app has no say), and the wait for the app's background work to reach the main thread.
 */
public final class Backend {

    static final String SERVER = "http://127.0.0.1:1337/parse/";
    static final String MASTER_KEY = "mivivia-master-key";
    private static final Random RANDOM = new Random();

    private Backend() {
    }

    /** A number nobody has used: area code and phone, as PINActivity joins them. */
    public static String newPhoneNumber() {
        return "118" + (10000000 + RANDOM.nextInt(89999999));
    }

    public static JSONObject request(String method, String path, JSONObject body, String sessionToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "mivivia-local");
        if (sessionToken == null) {
            connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        } else {
            connection.setRequestProperty("X-Parse-Client-Key", "mivivia-client-key");
            connection.setRequestProperty("X-Parse-Session-Token", sessionToken);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Rows of a class, read with the master key. */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        String query = "classes/" + className + "?limit=1000&where=" + URLEncoder.encode(where.toString(), "UTF-8");
        return request("GET", query, null, null).getJSONArray("results");
    }

    public static JSONObject get(String className, String objectId) throws Exception {
        return request("GET", "classes/" + className + "/" + objectId, null, null);
    }

    /** The code sendCode keeps for the number (there is no SMS here), or null before it is stored. */
    public static String codeFor(String phoneNumber) throws Exception {
        JSONArray codes = find("LoginCode", new JSONObject().put("phoneNumber", phoneNumber));
        return codes.length() == 0 ? null : codes.getJSONObject(0).getString("code");
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /**
     * Signs a new user in through the cloud functions, as PINActivity does, and makes it current;
     * then waits for the Parse config that the app fetched at start.
     */
    public static ParseUser signIn(String phoneNumber) throws Exception {
        JSONObject number = new JSONObject().put("phoneNumber", phoneNumber);
        request("POST", "functions/sendCode", number, "");
        number.put("codeEntry", codeFor(phoneNumber));
        String token = request("POST", "functions/logIn", number, "").getString("result");
        ParseUser user = ParseUser.become(token);
        waitFor("the Parse config", () -> ParseConfig.getCurrentConfig().getNumber("referrerPayout") != null);
        return user;
    }

    public static ParseUser signIn() throws Exception {
        return signIn(newPhoneNumber());
    }

    /** Ends the signed-in user's session on the server, as an expiry or a sign-in elsewhere does. */
    public static void endSession() throws Exception {
        JSONObject session = find("_Session", new JSONObject().put("sessionToken",
                ParseUser.getCurrentUser().getSessionToken())).getJSONObject(0);
        request("DELETE", "sessions/" + session.getString("objectId"), null, null);
    }

    /** Installs an app with a launcher activity on the test device. */
    public static void installApp(String packageName) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
    }

    /** Calls a cloud function as the signed-in user. */
    public static JSONObject call(String function, JSONObject params) throws Exception {
        return request("POST", "functions/" + function, params, ParseUser.getCurrentUser().getSessionToken());
    }

    /** A UserPops row of the signed-in user, as fetchPop makes it, in the given status. */
    public static String addUserPop(String status, String androidPackage, JSONObject extra) throws Exception {
        String user = ParseUser.getCurrentUser().getObjectId();
        JSONObject acl = new JSONObject().put(user, new JSONObject().put("read", true).put("write", true));
        JSONObject row = new JSONObject().put("user", pointer("_User", user)).put("status", status)
                .put("title", "Oferta " + status).put("desc", "Descrição").put("androidPackage", androidPackage)
                .put("urlImg", "http://127.0.0.1:1337/img/jogo.png").put("urlApp", "https://play.google.com/store/apps/details?id=" + androidPackage)
                .put("payout", 2.5).put("ACL", acl);
        if (extra != null) {
            for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                row.put(key, extra.get(key));
            }
        }
        return request("POST", "classes/UserPops", row, null).getString("objectId");
    }

    public static String addTransaction(String action, double payout, Boolean paid) throws Exception {
        String user = ParseUser.getCurrentUser().getObjectId();
        JSONObject acl = new JSONObject().put(user, new JSONObject().put("read", true));
        JSONObject row = new JSONObject().put("user", pointer("_User", user)).put("action", action)
                .put("payout", payout).put("ACL", acl);
        if (paid != null) {
            row.put("paid", paid);
        }
        return request("POST", "classes/Transaction", row, null).getString("objectId");
    }

    /** The intents that started the service since the last call, as the app started them. */
    public static List<Intent> startedServices(Class<?> service) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(service.getName())) {
                found.add(started);
            }
        }
        return found;
    }

    /** Moves the test clock on, a frame (16 ms) at a time, as the app's animations need. */
    public static void advance(long millis) {
        for (long done = 0; done < millis; done += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs the main looper, a frame (16 ms of the test clock) at a time, until the condition holds,
     * while the app's network work goes on.
     */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            advance(16);
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the steps with these config params deleted on the server and fetched again, then puts them back. */
    public static void withoutConfig(Steps steps, String... names) throws Exception {
        JSONObject saved = request("GET", "config", null, null).getJSONObject("params");
        JSONObject params = new JSONObject();
        for (String name : names) {
            params.put(name, new JSONObject().put("__op", "Delete"));
        }
        request("PUT", "config", new JSONObject().put("params", params), null);
        try {
            ParseConfig.get();
            steps.run();
        } finally {
            request("PUT", "config", new JSONObject().put("params", saved), null);
        }
    }

    public interface Steps {
        void run() throws Exception;
    }
}
