package net.dratedor.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Booking against the stub server (stubs/run), driven as the start drives Main. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
    /** Opens the form of the first online hour of a service of Anna Nowak. */
    static String form(Start app, String service) throws Exception {
        String screen = app.steps("click Umów", "wait");
        assertTrue(screen, screen.contains("[‹   Wróć]\n") && screen.contains("[Anna Nowak]"));
        screen = app.steps("click Anna", "wait", "click " + service, "wait");
        screen = app.steps("click " + screen.replaceAll("(?s).*?\\[(\\d{4}-\\d\\d-\\d\\d)].*", "$1"));
        // Anna's hours from 12:20 are at the office, not online.
        assertFalse(screen, screen.matches("(?s).*\\[(1[3-9]|12:[2-5]).*"));
        return app.steps("click " + screen.replaceAll("(?s).*?\\[(\\d\\d:\\d\\d)].*", "$1"));
    }

    @Test public void aSlotIsBookedOnceWithinTheFormsRules() throws Exception {
        Start first = new Start(), second = new Start();
        first.launch();
        second.launch();
        String screen = form(first, "Psycho");
        form(second, "Psycho");
        screen = first.steps("click Rezerwuję z obowiązkiem zapłaty 200 zł");
        assertTrue(screen, screen.contains("field Imię i nazwisko:   ! Sprawdź dane"));
        screen = first.steps("type Imię=Ola Kowalska", "type Telefon=(12) 34-56", "click Rezerwuję");
        assertTrue(screen, screen.contains("field Telefon: (12) 34-56  ! Sprawdź telefon"));
        screen = first.steps("type Telefon=+48 123-45", "type E-mail=ola@", "click Rezerwuję");
        assertTrue(screen, screen.contains("field E-mail (opcjonalnie): ola@  ! Sprawdź e-mail"));

        // Back is ignored while the booking is in flight.
        screen = first.steps("type E-mail=", "click Rezerwuję", "back", "wait");
        assertTrue(screen, screen.matches("(?s).*# Wizyta zarezerwowana\nDR-\\d{8}-\\d{4}\n.*"));
        screen = second.steps("type Imię=Jan Nowak", "type Telefon=600 700 800", "click Rezerwuję", "wait");
        assertTrue(screen, screen.contains("# Brak potwierdzenia\nTermin jest już niedostępny."));

        first.steps("click Gotowe");
        assertTrue(form(first, "Konsultacja").contains("[Potwierdź bezpłatną wizytę]"));
    }
}
