/*
 * Checks two model services without any screen: AES encryption in plain and URL-safe form, and the
 * export, import and deletion of the stored preferences. The toolkit is launched because saving
 * the length unit runs on the FX thread, and the test then polls the stored value before it goes
 * on.
 */
package de.zenlara.local400.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlara.local400.Fx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApplicationTest {

    @BeforeAll
    static void start() throws Exception {
        Fx.launch();
    }

    @Test
    void aesRoundTripsPlainAndUrlSafe() throws Exception {
        // The text contains characters that Base64 or URLs treat specially, such as + / ? & =, so
        // the URL-safe form is tested on input that could break it.
        String text = "Leak at 54.3 m? Ja / oui + ?&=";
        String plain = AES.encrypt(AES.KEY, AES.INIT_VECTOR, text);
        String urlSafe = AES.encryptUrlSave(AES.KEY, AES.INIT_VECTOR, text);
        assertNotEquals(text, plain);
        // Only letters, digits, underscore, hyphen and = may appear, so the URL-safe output can be
        // put into a URL unchanged.
        assertTrue(urlSafe.matches("[A-Za-z0-9_\\-=]+"));
        assertEquals(text, AES.decrypt(AES.KEY, AES.INIT_VECTOR, plain));
        assertEquals(text, AES.decryptUrlSave(AES.KEY, AES.INIT_VECTOR, urlSafe));
    }

    @Test
    void preferencesAreExportedImportedAndDeleted() throws Exception {
        Fx.run(() -> Application.saveLengthUnit(Application.LENGTH_UNIT_IMPERIAL));
        // Polled because the save runs on the FX thread and may finish after Fx.run returns.
        Fx.waitFor(() -> ApplicationPreferences.getInstance().loadLengthUnit() == Application.LENGTH_UNIT_IMPERIAL);
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        Application.exportPreferences(exported);

        Fx.run(() -> Application.saveLengthUnit(Application.LENGTH_UNIT_METRIC));
        Fx.waitFor(() -> ApplicationPreferences.getInstance().loadLengthUnit() == Application.LENGTH_UNIT_METRIC);

        // Importing the earlier export must bring back imperial over the metric value saved since
        // then.
        Application.importPreferences(new ByteArrayInputStream(exported.toByteArray()));
        assertEquals(Application.LENGTH_UNIT_IMPERIAL, ApplicationPreferences.getInstance().loadLengthUnit());

        // After deleting, the preferences work again with their defaults.
        Application.deletePreferences();
        assertEquals(Application.LENGTH_UNIT_METRIC, ApplicationPreferences.getInstance().loadLengthUnit());
        // After deletion no port settings are stored, so loading them gives null.
        assertNull(Application.loadComPortSettings());
    }
}
