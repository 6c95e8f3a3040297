/*
 * A single-activity Android app whose screens are built in code as vertical lists of labels,
 * buttons and text fields; each screen() call replaces the previous one. From the home screen it
 * offers several paths: joining a video visit from the bundled room list, a pasted code or link,
 * or a host test room; a local camera preview; and a booking flow that goes specialist, service,
 * date, hour, form, then a booking request sent through fetch. A video visit loads bundled
 * call.html into a WebView and runs preflight. The page then calls the checked() bridge, which
 * runs authorize on the background pool; authorize answers the page with begin() or unavailable().
 * The generation counter is shared by the UI and background tasks, and results are dropped when it
 * has moved on. The booking flag freezes navigation while a booking request is in flight.
 */
package net.dratedor.tv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends Activity {
    /**
     * Receives the parsed body of a fetch response on the UI thread; it is called only for a 2xx
     * status whose body parsed as a JSON object.
     */
    interface Done { void accept(JSONObject json); }

    static final int mint = 0xffeaf4ef;
    static final int pine = 0xff104c44;
    static final int ink = 0xff133431;

    /**
     * fetch compares the address against this base plus "book" to tell the booking write apart
     * from plain reads.
     */
    static final String api = "https://zapisy.clinic.example/api/";
    /**
     * Base for resolving tokenised visit links and for the knock request sent when joining from
     * the room list.
     */
    static final String visits = "https://clinic.example/api/wizyta/";

    /**
     * One thread, so network calls run one at a time in submission order; onDestroy shuts it down.
     */
    ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * The container that label, btn and field append to; screen() replaces it, so these helpers
     * must run after screen() for the intended page.
     */
    LinearLayout page;
    ScrollView scroll;
    /**
     * Non-null only while a video page is shown; callbacks compare their own view against it to
     * ignore a page that has since been replaced.
     */
    WebView web;
    /**
     * At most one WebView permission request waiting for the Android runtime permission dialog;
     * onRequestPermissionsResult completes it.
     */
    PermissionRequest pending;
    /**
     * Loaded once in onCreate and used by directory, host, find and titleFor; it is an empty array
     * when the asset is missing or malformed.
     */
    JSONArray rooms;
    /**
     * Run by the Back key; it is null on the home screen, so Back there finishes the activity.
     */
    Runnable back;
    /**
     * One-shot action run when the page calls checked(); stopWeb clears it, so it never survives a
     * screen change.
     */
    Runnable onChecked;
    // Bumped on every screen change so stale background results are ignored.
    int generation;
    /**
     * True only while the booking POST is in flight; it blocks button clicks, Back, both host
     * shortcuts and any further fetch.
     */
    boolean booking;
    /**
     * Leanback devices get wider side padding and no on-screen back button, because the remote has
     * its own Back key.
     */
    boolean tv;

    /**
     * Converts dp to pixels and rounds, e.g. 18 dp at density 2.0 gives 36 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Reads the stream in 8 KB chunks until end of stream and decodes the bytes as UTF-8;
     * try-with-resources closes the stream even when reading fails.
     */
    String read(InputStream input) throws IOException {
        try (InputStream stream = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            int count;
            while ((count = stream.read(data)) != -1) out.write(data, 0, count);
            return out.toString("UTF-8");
        }
    }

    String asset(String name) throws IOException { return read(getAssets().open(name)); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        tv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        // Pads the content root by the system window insets and consumes them, so the views do not
        // sit under the system bars.
        findViewById(android.R.id.content).setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        // Any read or parse failure leaves an empty list, so the directory and host screens show
        // only their headings.
        try { rooms = new JSONArray(asset("rooms.json")); } catch (Exception e) { rooms = new JSONArray(); }
        home();
    }

    /**
     * Unloads the current page before destroying the view. It also drops the pending permission
     * request and the one-shot onChecked, so callbacks from the old page find nothing to act on.
     */
    void stopWeb() {
        if (web != null) {
            web.stopLoading();
            web.loadUrl("about:blank");
            web.destroy();
            web = null;
        }
        pending = null;
        onChecked = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void onDestroy() {
        // Moves the generation on so UI-thread blocks still queued by background tasks see a
        // mismatch and do nothing.
        generation++;
        stopWeb();
        pool.shutdownNow();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back does nothing while a booking is in flight, so the user stays until the outcome is
        // shown.
        if (booking) return;
        if (back != null) back.run(); else finish();
    }

    // Ctrl+Alt+Shift+H opens the specialist test screen.
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up events of the chord are consumed, but host opens only on the first
        // down, not on key repeat, and only when no video page or booking is active.
        if (event.getKeyCode() == KeyEvent.KEYCODE_H && event.isCtrlPressed() && event.isAltPressed() &&
                event.isShiftPressed() && !booking && web == null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) host();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(ink);
        view.setPadding(0, dp(5), 0, dp(5));
        page.addView(view);
        return view;
    }

    /**
     * Every screen change starts here: it bumps the generation, tears down any WebView, sets the
     * Back action and rebuilds the page. FLAG_SECURE is set on every screen that has a back action
     * except the room directory; home and the directory clear it. The page then gets, in order, an
     * optional back button, the site label and the title; btn relies on this order.
     */
    void screen(String title, Runnable backAction) {
        generation++;
        stopWeb();
        back = backAction;
        if (backAction != null && !title.equals("Poczekalnie")) getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        scroll = new ScrollView(this);
        scroll.setBackgroundColor(mint);
        scroll.setFillViewport(true);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(tv ? 56 : 18), dp(26), dp(tv ? 56 : 18), dp(28));
        scroll.addView(page);
        setContentView(scroll);
        if (!tv && backAction != null) btn("‹   Wróć", backAction);
        TextView site = label("Gabinet.example - Dratedor, Psychoterapeuta online", 15);
        site.setTextColor(pine);
        // A long press on the site line is a second way into the host test screen.
        site.setOnLongClickListener(view -> {
            if (!booking) host();
            return true;
        });
        label(title, 28).setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Swaps a rounded background and text colour when focus changes, so remote-control users can
     * see the selected button.
     */
    void style(TextView view, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(focused ? pine : Color.WHITE);
        shape.setCornerRadius(dp(12));
        view.setBackground(shape);
        view.setTextColor(focused ? Color.WHITE : ink);
        view.setPadding(dp(16), dp(10), dp(16), dp(10));
    }

    Button btn(String text, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setTextSize(17);
        button.setText(text);
        style(button, false);
        button.setOnFocusChangeListener((view, focused) -> style(button, focused));
        // Clicks are ignored while a booking is in flight.
        button.setOnClickListener(view -> { if (!booking) action.run(); });
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spacing.topMargin = dp(7);
        page.addView(button, spacing);
        // Focus the first button under the title or right after a plain text label.
        if (page.getChildCount() == 3 || page.getChildAt(page.getChildCount() - 2) instanceof TextView &&
                !(page.getChildAt(page.getChildCount() - 2) instanceof Button) &&
                !(page.getChildAt(page.getChildCount() - 2) instanceof EditText)) button.requestFocus();
        return button;
    }

    EditText field(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTextSize(17);
        field.setSingleLine(true);
        field.setTextColor(ink);
        page.addView(field);
        return field;
    }

    void home() {
        // A null back action makes Back finish the activity and clears FLAG_SECURE.
        screen("Wizyta online", null);
        btn("Poczekalnie specjalistów     ›", this::directory).requestFocus();
        btn("Dołącz za pomocą kodu lub linku", this::code);
        btn("Sprawdź kamerę", this::camera);
        btn("Umów wizytę", this::specialists);
        btn("Test dla specjalisty", this::host);
        btn("Polityka prywatności", () -> {
            try {
                // Opens the policy in a browser; if no app handles the intent, the address is
                // shown as a label instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://clinic.example/polityka-prywatnosci")));
            } catch (ActivityNotFoundException e) {
                label("https://clinic.example/polityka-prywatnosci", 15);
            }
        });
    }

    void directory() {
        screen("Poczekalnie", this::home);
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            // Entering from the directory means no prefilled name and the knock flow (direct is
            // false).
            btn(room.optString("name") + "     ›", () -> lobby(room, "", false));
        }
    }

    void host() {
        screen("Wybierz specjalistę do symulacji", this::home);
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            btn(room.optString("name"), () -> hostRoom(room));
        }
    }

    void hostRoom(JSONObject room) {
        // Test room codes carry a fixed prefix plus the room id, so titleFor can recognise them.
        String slug = "7e57dead-" + room.optString("roomID") +
                UUID.randomUUID().toString().substring(13);
        screen(room.optString("name") + " • test", this::host);
        label("Kod dla drugiej osoby", 16);
        label(slug, 22);
        // The test runs as a direct join with the test flag, so it uses the connection-details
        // endpoint rather than knocking.
        btn("Uruchom test", () -> join(slug, "Specjalista testowy", true, true));
        label("Tylko do testów. Każdy, kto zna kod, może dołączyć.", 15);
    }

    void code() {
        screen("Dołącz do wizyty", this::home);
        EditText input = field("Link lub kod");
        TextView error = label("", 15);
        btn("Dalej", () -> {
            String value = input.getText().toString().trim();
            // Accepts a bare UUID-shaped code, or that code under the video service's rooms path,
            // with an optional trailing slash; these join directly.
            if (value.matches("(https://meet[.]video[.]example/rooms/)?[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}" +
                    "-[a-fA-F0-9]{12}/?")) {
                // Drops the trailing slash, then everything up to the last slash, and lowercases;
                // e.g. ".../rooms/ABCD…/" becomes "abcd…".
                String token = value.replaceFirst("/$", "").replaceFirst("^.*/", "")
                        .toLowerCase(Locale.ROOT);
                lobby(obj("name", titleFor(token), "slug", token), "", true);
            } else {
                // Strips the site prefix of a short /w/ link or a wizyta/<name>?t= link. If
                // nothing matched, the whole input remains, and only a bare 32-400 character token
                // then passes the next check.
                String token = value.replaceFirst(
                        "^https://(www[.])?clinic[.]example/([a-z]{2}/)?(w/|wizyta/[a-z0-9-]+[?]t=)", "");
                if (token.matches("[a-zA-Z0-9_-]{32,400}")) {
                    // The link endpoint resolves the token to a room slug and a name; the name
                    // becomes the prefilled visitor name.
                    fetch(visits + "link?t=" + token, null,
                            json -> find(json.optString("slug"), json.optString("name"), error));
                } else if (value.matches("https://(www[.])?clinic[.]example/([a-z]{2}/)?" +
                        "wizyta/[a-z0-9-]+/?")) {
                    // A visit page without a token is resolved locally from its last path segment.
                    find(value.replaceFirst("/$", "").replaceFirst("^.*/", ""), "", error);
                } else error.setText("Sprawdź link lub kod.");
            }
        });
    }

    /**
     * Linear search of the bundled rooms by exact slug; an unknown slug only sets the error text.
     */
    void find(String slug, String prefill, TextView error) {
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (slug.equals(room.optString("slug"))) {
                lobby(room, prefill, false);
                return;
            }
        }
        error.setText("Nie znaleziono poczekalni.");
    }

    /**
     * The direct flag picks both the Back target and the intro text; the name must be 1-60
     * characters after trimming.
     */
    void lobby(JSONObject room, String prefill, boolean direct) {
        screen(room.optString("name"), direct ? this::code : this::directory);
        label(direct ? "Podaj imię widoczne w rozmowie." :
                "Po zgłoszeniu obecności specjalista otrzyma powiadomienie.", 17);
        EditText name = field("Twoje imię");
        name.setText(prefill);
        btn("Dalej • test urządzeń", () -> {
            String value = name.getText().toString().trim();
            if (value.isEmpty() || value.length() > 60) name.setError("Wpisz imię do 60 znaków");
            else join(room.optString("slug"), value, direct, false);
        });
    }

    /**
     * For each room it checks the exact slug first, then the test prefix; e.g. a slug starting
     * with the prefix, the roomID and "-" gets that room's name plus " • test". Any other slug
     * falls back to a generic test title.
     */
    String titleFor(String slug) {
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (slug.equals(room.optString("slug"))) return room.optString("name");
            if (slug.startsWith("7e57dead-" + room.optString("roomID") + "-")) return
                    room.optString("name") + " • test";
        }
        return "Wizyta testowa";
    }

    void join(String slug, String name, boolean direct, boolean test) {
        try {
            // Inlines the SDK script at the placeholder comment in call.html before loading.
            String html = asset("call.html").replace("/*SDK*/", asset("livekit.js") + "\n");
            // preflight gets the quoted title and true when the visit is a knock rather than a
            // direct join.
            video(html, "preflight(" + JSONObject.quote(titleFor(slug)) + "," + !direct + ")");
            // Assigned after video() starts loading; checked() can only arrive later on the UI
            // thread, so it sees this value.
            onChecked = () -> authorize(slug, name, direct, test);
        } catch (Exception e) {
            // If either asset cannot be read, the user goes back to home.
            home();
        }
    }

    /**
     * A direct join GETs connection details with the room and the URL-encoded name; otherwise it
     * POSTs a knock body. The result starts as unavailable(), and begin() replaces it only when
     * the server URL matches the expected media server exactly, the token is non-empty, and, for a
     * knock, the mode is "v2".
     */
    void authorize(String slug, String name, boolean direct, boolean test) {
        String endpoint = direct ? "https://meet.video.example/api/connection-details?roomName=" + slug +
                "&participantName=" + Uri.encode(name) : visits + "v2/knock";
        // Captured so that a screen change during the request discards the script.
        int open = generation;
        pool.execute(() -> {
            String result = "unavailable()";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                // Redirects are not followed.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(20000);
                if (!direct) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(obj("visitorName", name, "specialistSlug", slug).toString()
                                .getBytes("UTF-8"));
                    }
                }
                // For an error status getInputStream throws, which leaves unavailable().
                JSONObject json = new JSONObject(read(connection.getInputStream()));
                connection.disconnect();
                String token = json.optString(direct ? "participantToken" : "token");
                String server = json.optString(direct ? "serverUrl" : "wsUrl");
                if ("wss://lk.media.example".equals(server) &&
                        (direct || "v2".equals(json.optString("mode"))) && !token.isEmpty()) {
                    // For example, a direct test join yields begin("<token>",false,true).
                    result = "begin(" + JSONObject.quote(token) + "," + !direct + "," + test + ")";
                }
            } catch (Exception ignored) {}
            String script = result;
            runOnUiThread(() -> {
                // Runs only if no screen change happened and a page still exists.
                if (generation == open && web != null) web.evaluateJavascript(script, null);
            });
        });
    }

    void camera() {
        // Shows how many camera IDs Android reports, then offers a preview page that uses
        // getUserMedia in the WebView; camera access goes through onPermissionRequest.
        screen("Sprawdź kamerę", this::home);
        try {
            CameraManager cameras = (CameraManager) getSystemService(CAMERA_SERVICE);
            label("Liczba kamer widocznych w Androidzie: " + cameras.getCameraIdList().length, 18);
        } catch (Exception e) {
            label("Nie udało się odczytać listy kamer.", 17);
        }
        label("Podgląd działa lokalnie. Obraz nie jest wysyłany.", 16);
        btn("Uruchom podgląd", () -> video("<body style='background:#123431;color:white;" +
                "text-align:center;font:26px sans-serif'><p id='s'>Sprawdzam kamerę…</p><video " +
                "autoplay muted playsinline style='height:70vh'></video><script>async function preview(){" +
                "try{const v=document.querySelector('video');v.srcObject=await navigator.mediaDevices." +
                "getUserMedia({video:true});await v.play();s.textContent='Kamera działa • '+v.videoWidth" +
                "+' x '+v.videoHeight}catch(e){s.textContent='Brak obrazu. Sprawdź kamerę i uprawnienia. '" +
                "+e.name}}</script></body>", "preview()"));
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    void video(String html, String start) {
        // Moves the generation on without calling screen(), so the current page's views are
        // replaced but stopWeb does not run; Back then goes to home, which tears the WebView down.
        generation++;
        back = this::home;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebView view = new WebView(this);
        web = view;
        setContentView(view);
        view.requestFocus();
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page gets no file or content-provider access.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Lets the video autoplay without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        view.addJavascriptInterface(new Object() {
            // Exposed to the page as DratedorTV; it hops to the UI thread and fires onChecked
            // once, and only for the view that is still current.
            @JavascriptInterface public void checked() {
                runOnUiThread(() -> {
                    if (web == view && onChecked != null) {
                        Runnable ready = onChecked;
                        onChecked = null;
                        ready.run();
                    }
                });
            }
        }, "DratedorTV");
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView page, WebResourceRequest request) {
                // Every navigation is blocked, so the page stays at its base URL.
                return true;
            }
            @Override public void onPageFinished(WebView page, String url) {
                // loadDataWithBaseURL reports the base URL, so the start script runs once the
                // injected page has finished loading.
                if (web == page && url.equals("https://video.dratedor.invalid/"))
                    page.evaluateJavascript(start, null);
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            // Denies the request if the view is stale, another request is pending, or the origin
            // is not the page's base host. Camera and microphone map to Android permissions, and
            // any other resource denies the whole request. If every needed permission is already
            // granted, it grants at once; otherwise it asks the user and keeps the request under
            // code 41.
            @Override public void onPermissionRequest(PermissionRequest request) {
                if (web != view || pending != null || !"video.dratedor.invalid".equals(
                        request.getOrigin().getHost())) {
                    request.deny();
                    return;
                }
                ArrayList<String> needed = new ArrayList<>();
                for (String resource : request.getResources()) {
                    if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        needed.add(Manifest.permission.CAMERA);
                    else if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        needed.add(Manifest.permission.RECORD_AUDIO);
                    else {
                        request.deny();
                        return;
                    }
                }
                if (needed.stream().allMatch(value -> checkSelfPermission(value) ==
                        PackageManager.PERMISSION_GRANTED)) request.grant(request.getResources());
                else {
                    pending = request;
                    requestPermissions(needed.toArray(new String[0]), 41);
                }
            }

            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pending == request) pending = null;
            }
        });
        view.loadDataWithBaseURL("https://video.dratedor.invalid/", html, "text/html", "UTF-8", null);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Ignores other request codes and results that arrive after the request was cancelled or
        // dropped.
        if (code != 41 || pending == null) return;
        PermissionRequest request = pending;
        pending = null;
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                request.deny();
                return;
            }
        }
        // An empty result array means the dialog was interrupted; it is treated as a denial.
        if (results.length == 0) request.deny();
        else request.grant(request.getResources());
    }

    /**
     * Takes alternating key and value arguments; an odd count or a non-String key throws inside
     * the try and is rethrown as IllegalArgumentException.
     */
    JSONObject obj(Object... values) {
        JSONObject out = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        return out;
    }

    /**
     * Only the book address counts as a booking write. While a booking is in flight every call
     * returns at once. The generation is bumped and captured, so a later screen change discards
     * the response. A status label is added and every existing child is disabled until the answer
     * arrives.
     */
    void fetch(String address, JSONObject payload, Done done) {
        boolean write = address.equals(api + "book");
        if (booking) return;
        booking = write;
        int open = ++generation;
        TextView status = label("Łączenie…", 16);
        for (int i = 0; i < page.getChildCount(); i++) page.getChildAt(i).setEnabled(false);
        pool.execute(() -> {
            JSONObject json = null;
            int code = 0;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(25000);
                if (payload != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(payload.toString().getBytes("UTF-8"));
                    }
                }
                code = connection.getResponseCode();
                // Only a 2xx body is parsed; any other status or exception leaves json null.
                if (code / 100 == 2) json = new JSONObject(read(connection.getInputStream()));
                connection.disconnect();
            } catch (Exception ignored) {}
            JSONObject result = json;
            int statusCode = code;
            runOnUiThread(() -> {
                // A result from a screen the user has left is dropped.
                if (generation != open) return;
                booking = false;
                if (result != null) {
                    page.removeView(status);
                    for (int i = 0; i < page.getChildCount(); i++) page.getChildAt(i).setEnabled(true);
                    done.accept(result);
                } else {
                    // On failure, 409 means the slot was taken; a failed booking tells the user to
                    // check messages before retrying; any other failure points at the connection
                    // or invitation.
                    screen("Brak potwierdzenia", this::home);
                    label(statusCode == 409 ? "Termin jest już niedostępny." : write ?
                            "Przed kolejną próbą sprawdź wiadomości lub skontaktuj się z recepcją." :
                            "Sprawdź połączenie lub zaproszenie.", 17);
                    btn("Wróć", this::home);
                }
            });
        });
    }

    void specialists() {
        screen("Wybierz specjalistę", this::home);
        fetch(api + "specialists", null, json -> {
            // Each specialist becomes a button leading to that specialist's services.
            JSONArray list = json.optJSONArray("specialists");
            for (int i = 0; i < list.length(); i++) {
                JSONObject specialist = list.optJSONObject(i);
                btn(specialist.optString("name"), () -> services(specialist));
            }
        });
    }

    void services(JSONObject specialist) {
        screen(specialist.optString("name"), this::specialists);
        fetch(api + "slots?specialist=" + specialist.optString("slug"), null, json -> {
            JSONArray list = json.optJSONArray("services");
            for (int i = 0; i < list.length(); i++) {
                JSONObject service = list.optJSONObject(i);
                btn(offer(service), () -> dates(specialist, service));
            }
        });
    }

    /**
     * e.g. name "Konsultacja", 50 minutes, 200 zł gives "Konsultacja   •   50 min   •   200 zł";
     * missing numbers show as 0.
     */
    String offer(JSONObject service) {
        return service.optString("name") + "   •   " + service.optInt("durationMin") +
                " min   •   " + service.optInt("priceZl") + " zł";
    }

    void dates(JSONObject specialist, JSONObject candidate) {
        screen("Terminy online • Warszawa", () -> services(specialist));
        fetch(api + "slots?specialist=" + specialist.optString("slug") + "&service=" +
                candidate.optString("slug"), null, json -> {
            JSONObject service = json.optJSONObject("service");
            // The response must echo the requested service and specialist slugs; otherwise the
            // offer is shown as unavailable.
            if (service == null || !service.optString("slug")
                    .equals(candidate.optString("slug")) || !specialist.optString("slug").equals(
                    json.optJSONObject("specialist").optString("slug"))) {
                label("Oferta niedostępna.", 18);
                return;
            }
            label(offer(service), 16);
            JSONArray list = json.optJSONArray("slots");
            Map<String, List<JSONObject>> groups = new TreeMap<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject slot = list.optJSONObject(i);
                // Slots not marked online are skipped.
                if (!slot.optBoolean("online")) continue;
                // A TreeMap keeps the date buttons in string order of the date values.
                groups.computeIfAbsent(slot.optString("date"), key -> new ArrayList<>()).add(slot);
            }
            if (groups.isEmpty()) label("Brak wolnych terminów online.", 17);
            for (String date : groups.keySet()) btn(date, () -> hours(specialist, service, groups.get(date)));
        });
    }

    void hours(JSONObject specialist, JSONObject service, List<JSONObject> options) {
        // The title comes from the first option; the list is never empty, because dates creates a
        // group only when it adds a slot.
        screen(options.get(0).optString("date") + " • Warszawa", () -> dates(specialist, service));
        for (JSONObject option : options) {
            btn(option.optString("label"), () -> form(specialist, service, option, options));
        }
    }

    void form(JSONObject specialist, JSONObject service, JSONObject option, List<JSONObject> options) {
        screen(specialist.optString("name"), () -> hours(specialist, service, options));
        label(offer(service), 17);
        label(option.optString("date") + "   " + option.optString("label") + "   •   Warszawa", 16);
        EditText name = field("Imię i nazwisko");
        EditText phone = field("Telefon");
        EditText email = field("E-mail (opcjonalnie)");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        int price = service.optInt("priceZl");
        // A price of 0 gets free-visit wording; otherwise the button states the payment obligation
        // and amount.
        btn(price == 0 ? "Potwierdź bezpłatną wizytę" :
                "Rezerwuję z obowiązkiem zapłaty " + price + " zł", () -> {
            String patient = name.getText().toString().trim();
            String mobile = phone.getText().toString().trim();
            String mail = email.getText().toString().trim();
            // The phone must match the allowed characters and also contain at least 7 digits: "+48
            // 123-45" passes with 7 digits, while "(12) 34-56" fails with 6. The email may be
            // empty but must otherwise match the platform pattern.
            if (patient.length() < 2 || patient.length() > 120) name.setError("Sprawdź dane");
            else if (!mobile.matches("[+]?[0-9 ()-]{7,24}") ||
                    mobile.replaceAll("[^0-9]", "").length() < 7) phone.setError("Sprawdź telefon");
            else if (!mail.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(mail).matches())
                email.setError("Sprawdź e-mail");
            else fetch(api + "book", obj(
                    "specialistSlug", specialist.optString("slug"),
                    "serviceSlug", service.optString("slug"),
                    "quotedPriceZl", service.optInt("priceZl"),
                    "quotedDurationMin", service.optInt("durationMin"),
                    "date", option.optString("date"), "startMin", option.optInt("startMin"),
                    "patientName", patient, "patientPhone", mobile, "patientEmail", mail,
                    "visitType", "online", "note", "Forma wizyty: online"), json -> {
                // The booking counts as accepted only when ok is true and a booking ID is present;
                // either way the ID is shown, which is empty when absent.
                boolean accepted = json.optBoolean("ok") && !json.optString("bookingId").isEmpty();
                screen(accepted ? "Wizyta zarezerwowana" : "Sprawdź potwierdzenie w recepcji", this::home);
                label(json.optString("bookingId"), 16);
                btn("Gotowe", this::home);
            });
        });
    }
}
