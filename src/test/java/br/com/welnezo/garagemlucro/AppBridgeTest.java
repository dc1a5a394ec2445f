/*
 * Robolectric tests for the "GLApp" JavaScript interface that MainActivity puts on its WebView.
 * Each test builds a fresh activity, takes the AppBridge from the shadow WebView, and calls
 * saveFile with base64 text. It then checks the file written under the cache folder "exportados"
 * and the share chooser the call starts.
 */
package br.com.welnezo.garagemlucro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {

    private ShadowActivity activity;
    private AppBridge glApp;
    private File exportados;

    @Before
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity = shadowOf(main);
        // The cast works only if the object registered under "GLApp" is an AppBridge.
        glApp = (AppBridge) shadowOf(main.getBridge().getWebView()).getJavascriptInterface("GLApp");
        exportados = new File(main.getCacheDir(), "exportados");
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.DEFAULT);
    }

    /**
     * Chooser intents are taken newest first, so the caller must check the saves in reverse order.
     */
    private void assertChooserSends(String mime, String name) {
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Salvar ou enviar arquivo", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(mime, send.getType());
        // The expected URI is the fileprovider authority, then the "exportados" root, then the
        // saved file name.
        assertEquals(Uri.parse("content://br.com.welnezo.garagemlucro.fileprovider/exportados/" + name),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The mask tests only the read-grant bit, so any other flags on the send intent do not
        // break the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // One test for every save: FileProvider keeps its roots in a static cache, and each Robolectric
    // test gets another cache folder.
    @Test
    public void saveKeepsOnlyTheNewestExportAndOpensTheChooser() throws Exception {
        // This first save has a blank name and an empty MIME type. The second save must remove its
        // file, since one file is expected afterwards.
        glApp.saveFile("  ", "", base64("antigo"));
        glApp.saveFile("a/b:c.csv", "text/csv", base64("placa;lucro\nABC1D23;150,00\n"));

        File[] files = exportados.listFiles();
        assertEquals(1, files.length);
        // In "a/b:c.csv" the slash and the colon each become an underscore, giving "a_b_c.csv".
        assertEquals("a_b_c.csv", files[0].getName());
        assertArrayEquals("placa;lucro\nABC1D23;150,00\n".getBytes(UTF_8), Files.readAllBytes(files[0].toPath()));
        assertChooserSends("text/csv", "a_b_c.csv");
        // The first save's blank name gave "arquivo", and its empty MIME type became
        // application/octet-stream.
        assertChooserSends("application/octet-stream", "arquivo");
    }

    @Test
    public void malformedBase64ShowsToastAndThrows() {
        // "%%%" is not valid base64, so saveFile shows the toast before it throws.
        assertThrows(RuntimeException.class, () -> glApp.saveFile("x.csv", "text/csv", "%%%"));
        assertEquals("Não foi possível gerar o arquivo", ShadowToast.getTextOfLatestToast());
    }
}
