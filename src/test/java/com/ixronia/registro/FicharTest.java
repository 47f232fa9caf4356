/*
 * Drives clocking in and out through the real scanner activity. fichar taps a main-screen button,
 * builds BarcodeCaptureActivity from the requested intent, and either feeds it one synthetic frame
 * from cuadro or presses Back. It then hands the result to the main screen and advances the main
 * looper. The tests read the banner text and count rows in the local tables through Pruebas.
 * AsyncTasks run inline, so everything a clocking triggers has finished before the assertions.
 */
package com.ixronia.registro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.ixronia.registro.barcode.BarcodeCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FicharTest {

    /**
     * The fields are separated by '@'. The tests expect the name and the document number to be
     * taken from it, and the whole text to be kept in texto_leido.
     */
    private static final String DNI = "00412345678@PEREZ@JUAN CARLOS@M@23456789@A@15/03/1980@10/05/2015";

    private MainActivity main;

    @Before
    public void iniciar() {
        // The sync that follows each clocking runs at once, not beside the test's reads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built after the executor override, so tasks started during setup also run inline.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the button, scans the given text (or leaves with Back when null) and lets the app go on. */
    private void fichar(int boton, String leido) throws Exception {
        main.findViewById(boton).performClick();
        // The scanner is started for a result; its intent is captured here rather than launched.
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), pedido.intent.getComponent().getClassName());
        ActivityController<BarcodeCaptureActivity> escaner = Robolectric.buildActivity(BarcodeCaptureActivity.class, pedido.intent).setup();
        if (leido == null) {
            escaner.get().onBackPressed();
        } else {
            // The camera field is private, so it is read by reflection; under Robolectric it is a
            // shadow camera whose callback can be fired by hand.
            Camera camera = ReflectionHelpers.getField(escaner.get(), "camera");
            // Hands one frame to onPreviewFrame, which decodes it and finishes with RESULT_OK.
            shadowOf(camera).invokePreviewCallback(cuadro(leido, camera.getParameters().getPreviewSize()));
        }
        // Both Back and a successful read must finish the scanner.
        assertTrue(escaner.get().isFinishing());
        // Pausing runs onPause, which releases the camera before the next fichar opens it again.
        escaner.pause().stop().destroy();
        // Delivers the result code and data to the main screen's onActivityResult; after Back the
        // code is RESULT_CANCELED and the data is null.
        shadowOf(main).receiveResult(pedido.intent, shadowOf(escaner.get()).getResultCode(), shadowOf(escaner.get()).getResultIntent());
        // Moves the main looper's clock forward 3.7 seconds, so work the main screen posts with a
        // delay up to that long runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3700));
    }

    /** A preview frame (NV21) showing the text as a PDF417 code, as the DNI carries it. */
    private static byte[] cuadro(String texto, Camera.Size size) throws Exception {
        // The code is sized to the frame width minus 40 pixels and to half the frame height, so it
        // fits with a margin.
        BitMatrix codigo = new PDF417Writer().encode(texto, BarcodeFormat.PDF_417, size.width - 40, size.height / 2);
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes. For
        // example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] cuadro = new byte[size.width * size.height * 3 / 2];
        // A value of 128 in the chroma half means no colour; only the first width*height bytes are
        // overwritten below.
        Arrays.fill(cuadro, (byte) 128);
        // x0 and y0 centre the code; integer division rounds the offsets down.
        int x0 = (size.width - codigo.getWidth()) / 2, y0 = (size.height - codigo.getHeight()) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean negro = x >= x0 && y >= y0 && x - x0 < codigo.getWidth() && y - y0 < codigo.getHeight() && codigo.get(x - x0, y - y0);
                // Black modules become 0 and everything else 255, giving the binarizer full
                // contrast.
                cuadro[y * size.width + x] = (byte) (negro ? 0 : 255);
            }
        }
        return cuadro;
    }

    private String cartel() {
        return ((TextView) main.findViewById(R.id.txt_cartel)).getText().toString().trim();
    }

    @Test
    public void clockInStoresTheRecordsAndClockOutRemovesTheWorkerFromSite() throws Exception {
        fichar(R.id.btn_ingreso, DNI);
        assertEquals("BIENVENIDO PEREZ JUAN CARLOS", cartel());
        assertEquals(1, Pruebas.filas(main, "registros"));
        assertEquals(1, Pruebas.filas(main, "fotos"));
        SQLiteDatabase db = new AdminSQLiteOpenHelper(main, "administracion", null, 1).getReadableDatabase();
        Cursor fila = db.rawQuery("select nombre, dni, texto_leido from enPlanta", new String[]{});
        assertTrue(fila.moveToFirst());
        assertEquals("PEREZ JUAN CARLOS", fila.getString(0));
        assertEquals("23456789", fila.getString(1));
        assertEquals(DNI, fila.getString(2));
        fila = db.rawQuery("select nombre, dni, tipo from ultimosregistros", new String[]{});
        assertTrue(fila.moveToFirst());
        assertEquals("PEREZ JUAN CARLOS 23456789 0", fila.getString(0) + " " + fila.getString(1) + " " + fila.getString(2));
        fila = db.rawQuery("select foto, tipo from registros", new String[]{});
        assertTrue(fila.moveToFirst());
        // The photo path has two digits, a slash, digits and then .png.
        assertTrue(fila.getString(0).matches("\\d\\d/\\d+\\.png"));
        // Type 0 marks a clock-in.
        assertEquals("0", fila.getString(1));
        db.close();

        fichar(R.id.btn_egreso, DNI);
        assertEquals("HASTA LUEGO PEREZ JUAN CARLOS", cartel());
        // Clocking out deletes the enPlanta row but adds a row to ultimosregistros and to
        // registros, so both of those count 2.
        assertEquals(0, Pruebas.filas(main, "enPlanta"));
        assertEquals(2, Pruebas.filas(main, "ultimosregistros"));
        assertEquals(2, Pruebas.filas(main, "registros"));
    }

    @Test
    public void aCodeThatIsNotADniStoresNothing() throws Exception {
        // A text not in the expected form is rejected before anything is written.
        fichar(R.id.btn_ingreso, "CODIGO@SIN@FORMATO");
        assertEquals("DNI Invalido", cartel());
        assertEquals(0, Pruebas.filas(main, "registros"));
        assertEquals(0, Pruebas.filas(main, "enPlanta"));
    }

    @Test
    public void aScanLeftWithoutACodeSaysSo() throws Exception {
        // Back yields no result data, which the main screen reports on the banner.
        fichar(R.id.btn_ingreso, null);
        assertEquals("No se Pudo Escanear", cartel());
        assertEquals(0, Pruebas.filas(main, "registros"));
    }
}
