package net.dratedor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The room directory, the lobby, joining a visit, codes and links and the host test, driven as the
 * start drives Main, against the stub server (stubs/run).
 */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {
    final Start app = new Start();

    @Test public void directoryLeadsToTheLobbyWhoseNameRuleAndBackHold() throws Exception {
        app.launch();
        String screen = app.steps("click Poczekalnie");
        assertTrue(screen, screen.contains("# Poczekalnie\n[Anna Nowak     ›]\n[Piotr Wiśniewski     ›]\n"));
        screen = app.steps("click Piotr", "click Dalej");
        assertTrue(screen, screen.contains("# Piotr Wiśniewski\nPo zgłoszeniu obecności"));
        assertTrue(screen, screen.contains("field Twoje imię:   ! Wpisz imię do 60 znaków"));
        screen = app.steps("type Twoje imię=" + "x".repeat(61), "click Dalej");
        assertTrue(screen, screen.contains("! Wpisz imię do 60 znaków"));
        assertTrue(app.steps("back").contains("# Poczekalnie"));

        app.steps("click Wróć", "click Dołącz", "type Link lub kod=https://meet.video.example/rooms/"
                + "0123ABCD-0000-4000-8000-00000000abcd/", "click Dalej");
        assertTrue(app.screen().contains("# Wizyta testowa\nPodaj imię widoczne w rozmowie."));
        assertTrue(app.steps("back").contains("# Dołącz do wizyty"));
    }

    @Test public void joinLoadsTheCallPageWithTheSdkAndRunsPreflight() throws Exception {
        app.launch();
        app.steps("click Poczekalnie", "click Anna", "type Twoje imię=  Ola  ", "click Dalej", "finished");
        String html = app.web().getLastLoadDataWithBaseURL().data;
        assertEquals("https://video.dratedor.invalid/", app.web().getLastLoadDataWithBaseURL().baseUrl);
        assertFalse(html.contains("/*SDK*/"));
        assertTrue(html.contains("LivekitClient={}") && html.contains("function preflight("));
        assertEquals("preflight(\"Anna Nowak\",true)", app.web().getLastEvaluatedJavascript());

        app.steps("back", "click Dołącz", "type Link lub kod=0123abcd-0000-4000-8000-00000000abcd", "click Dalej",
                "type Twoje imię=Ola", "click Dalej", "finished");
        assertEquals("preflight(\"Wizyta testowa\",false)", app.web().getLastEvaluatedJavascript());
    }

    @Test public void hostTestOpensThreeWaysButNotDuringAVisit() throws Exception {
        app.launch();
        assertTrue(app.steps("chord").contains("# Wybierz specjalistę do symulacji\n[Anna Nowak]\n"));
        assertTrue(app.steps("back", "longpress").contains("# Wybierz specjalistę do symulacji"));
        String screen = app.steps("back", "click Test dla specjalisty", "click Piotr");
        assertTrue(screen, screen.contains("# Piotr Wiśniewski • test\nKod dla drugiej osoby\n"));
        String code = screen.replaceAll("(?s).*Kod dla drugiej osoby\n([^\n]*)\n.*", "$1");
        assertTrue(code, code.matches("7e57dead-9b3e-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));

        app.steps("click Uruchom test", "chord");
        assertTrue(app.main.web != null);
        app.steps("back", "click Dołącz", "type Link lub kod=" + code, "click Dalej");
        assertTrue(app.screen().contains("# Piotr Wiśniewski • test\n"));
    }

    String code(String value) throws Exception {
        app.launch();
        return app.steps("click Dołącz", "type Link lub kod=" + value, "click Dalej", "wait");
    }

    String link(String slug) throws Exception {
        return new String(new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/Clinic.java", "link", slug, "Ola").start().getInputStream().readAllBytes()).trim();
    }

    @Test public void codesAndLinksFindTheirRooms() throws Exception {
        String link = link("anna-nowak");
        assertTrue(code(link).contains("# Anna Nowak\nPo zgłoszeniu obecności"));
        assertTrue(app.screen().contains("field Twoje imię: Ola\n"));
        String forged = link.replaceFirst("..$", "AA");
        assertTrue(code(forged).contains("# Brak potwierdzenia\nSprawdź połączenie lub zaproszenie."));
        assertTrue(code("https://clinic.example/wizyta/piotr-wisniewski/").contains("# Piotr Wiśniewski\n"));
        assertTrue(code("https://clinic.example/wizyta/nikt").contains("\nNie znaleziono poczekalni.\n"));
        assertTrue(code(link("nikt")).contains("\nNie znaleziono poczekalni.\n[Dalej]\n"));
        assertTrue(code("clinic.example/w/abc").contains("\nSprawdź link lub kod.\n"));
    }

    String join(String... steps) throws Exception {
        app.launch();
        return app.steps(steps) + app.steps("type Twoje imię=Ola", "click Dalej", "finished", "checked", "wait");
    }

    @Test public void joinsAnswerThePageWithATokenOrUnavailable() throws Exception {
        String jwt = "\"[\\w-]+[.][\\w-]+[.][\\w-]+\"";
        String screen = join("click Dołącz", "type Link lub kod=0123abcd-0000-4000-8000-00000000abcd",
                "click Dalej");
        assertTrue(screen, screen.matches("(?s).*\nscript begin\\(" + jwt + ",false,false\\)\n.*"));
        screen = join("click Poczekalnie", "click Anna");
        assertTrue(screen, screen.matches("(?s).*\nscript begin\\(" + jwt + ",true,false\\)\n.*"));
        screen = app.steps("back", "back", "back", "click Test dla specjalisty", "click Piotr",
                "click Uruchom test", "finished", "checked", "wait");
        assertTrue(screen, screen.matches("(?s).*\nscript begin\\(" + jwt + ",false,true\\)\n.*"));

        // A server that can't be reached safely: nothing is trusted.
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext none = SSLContext.getInstance("TLS");
        none.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        try {
            join("click Poczekalnie", "click Anna");
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }
        assertEquals("unavailable()", app.web().getLastEvaluatedJavascript());
    }
}
