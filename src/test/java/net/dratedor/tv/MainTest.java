package net.dratedor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home, privacy policy, camera check and the WebView's permission requests, driven as the start drives Main. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    final Start app = new Start();

    @Test public void homeShowsSixButtonsAndBackFinishes() throws Exception {
        app.launch();
        String screen = app.screen();
        for (String button : new String[] {"[Poczekalnie specjalistów", "[Dołącz za pomocą kodu lub linku]",
                "[Sprawdź kamerę]", "[Umów wizytę]", "[Test dla specjalisty]", "[Polityka prywatności]"})
            assertTrue(screen, screen.contains(button));
        app.step("back");
        assertTrue(app.main.isFinishing());
    }

    @Test public void privacyPolicyOpensItsAddressOrShowsIt() throws Exception {
        app.launch();
        app.step("click Polityka prywatności");
        assertTrue(app.screen().contains("intent android.intent.action.VIEW https://clinic.example/polityka-prywatnosci"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.step("click Polityka prywatności");
        assertTrue(app.screen().endsWith("[Polityka prywatności]\nhttps://clinic.example/polityka-prywatnosci\n"));
    }

    @Test public void cameraCheckCountsCamerasAndRunsThePreview() throws Exception {
        app.launch();
        app.step("click Sprawdź kamerę");
        assertTrue(app.screen().contains("Liczba kamer widocznych w Androidzie: 0"));
        app.step("click Uruchom podgląd");
        app.step("finished");
        assertTrue(app.web().getLastLoadDataWithBaseURL().data.contains("function preview()"));
        assertEquals("preview()", app.web().getLastEvaluatedJavascript());
    }

    static class Request extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;
        Request(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    Request ask(String origin, String... resources) {
        Request request = new Request(origin, resources);
        app.web().getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    @Test public void pagePermissionsFollowTheAppsPermissions() throws Exception {
        app.launch();
        app.step("click Sprawdź kamerę");
        app.step("click Uruchom podgląd");
        String page = "https://video.dratedor.invalid/";
        String[] both = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};

        Request asked = ask(page, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertEquals(41, shadowOf(app.main).getLastRequestedPermission().requestCode);
        app.main.onRequestPermissionsResult(41, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, asked.granted[0]);
        app.launch();
        app.step("click Sprawdź kamerę");
        app.step("click Uruchom podgląd");
        asked = ask(page, both);
        assertEquals(2, shadowOf(app.main).getLastRequestedPermission().requestedPermissions.length);
        app.main.onRequestPermissionsResult(41, new String[0], new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED});
        assertTrue(asked.denied);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        assertEquals(2, ask(page, both).granted.length);
        assertTrue(ask("https://foreign.example/", both).denied);
        assertTrue(ask(page, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID).denied);
    }
}
