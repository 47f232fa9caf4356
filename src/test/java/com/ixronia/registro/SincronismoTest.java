package com.ixronia.registro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SincronismoTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    private final List<Process> servidores = new ArrayList<Process>();

    @Before
    public void configurar() {
        // The sync tasks run as soon as they are started, so each test sees them finished.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // commit writes synchronously, so the values are stored before any MainActivity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("datos", Context.MODE_PRIVATE).edit()
                .putString("empresa", "127.0.0.1").putString("objetivo", "PLANTA1").putString("id_telefono", "TEL7").commit();
    }

    @After
    public void detener() {
        for (Process servidor : servidores) {
            servidor.destroy();
        }
    }

    /** Starts a stand-in from stubs/ and waits until it listens on its port. */
    private void iniciar(String programa, String destino, int puerto) throws Exception {
        // The script gets the destination path and the port as arguments; inheritIO sends its
        // output to the test console.
        servidores.add(new ProcessBuilder("python3", "stubs/" + programa, destino, String.valueOf(puerto)).inheritIO().start());
        // Tries up to 100 times, 100 ms apart, about ten seconds in all; the first successful
        // connection means the script is listening. If it never listens, the loop just ends and
        // the test continues.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", puerto)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    private static void registro(SQLiteDatabase db, String id, String texto, String foto, int tipo) {
        ContentValues registro = new ContentValues();
        registro.put("id_registro", id);
        // The last seconds digit is the tipo, so the type 0 record sorts before the type 1 record.
        registro.put("fecha", "18-12-2026 08:00:0" + tipo);
        registro.put("texto_leido", texto);
        registro.put("foto", foto);
        registro.put("tipo", tipo);
        db.insert("registros", null, registro);
    }

    private MainActivity sincronizar() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SQLiteDatabase db = new AdminSQLiteOpenHelper(main, "administracion", null, 1).getWritableDatabase();
        // One record of each type, with photo paths of the form day/name.
        registro(db, "1", "001@PEREZ@JUAN@M@23456789@A@01/01/1980@01/01/2015", "18/a.png", 0);
        registro(db, "2", "002@GOMEZ@ANA@F@34567890@A@01/01/1990@01/01/2016", "18/b.png", 1);
        db.close();
        main.findViewById(R.id.btn_sincronismo).performClick();
        // Runs what the sync posts back to the main thread before the checks read the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String ultimoSincronismo(MainActivity main) {
        return ((TextView) main.findViewById(R.id.txt_sincronismo)).getText().toString();
    }

    @Test
    public void syncSendsTheRecordsToSqlServerAndEmptiesTheLocalBase() throws Exception {
        File base = new File(carpeta.getRoot(), "sqlserver.db");
        // The script stores what it receives in a SQLite file, which is read back below.
        iniciar("sqlserver.py", base.getPath(), 1433);
        MainActivity main = sincronizar();

        // On success the label gets a date and time of the form dd-MM-yyyy HH:mm:ss.
        assertTrue(ultimoSincronismo(main).matches("Ultimo Sincronismo: \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // Records that were sent are deleted from the local base.
        assertEquals(0, Pruebas.filas(main, "registros"));
        SQLiteDatabase servidor = SQLiteDatabase.openDatabase(base.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor fila = servidor.rawQuery("select Fecha, Lectura, Foto, InOut, Objetivo, id_telefono, version from FichadaAndroid order by Fecha", new String[]{});
        assertEquals(2, fila.getCount());
        fila.moveToFirst();
        // Each record becomes one FichadaAndroid row with its date, text, photo path and tipo, the
        // objective and phone id from the preferences, and a version string.
        assertArrayEquals(new String[]{"18-12-2026 08:00:00", "001@PEREZ@JUAN@M@23456789@A@01/01/1980@01/01/2015", "18/a.png", "0", "PLANTA1", "TEL7", "v4.5"},
                new String[]{fila.getString(0), fila.getString(1), fila.getString(2), fila.getString(3), fila.getString(4), fila.getString(5), fila.getString(6)});
        fila.moveToNext();
        assertEquals("002@GOMEZ@ANA@F@34567890@A@01/01/1990@01/01/2016 1", fila.getString(1) + " " + fila.getString(3));
        fila = servidor.rawQuery("select objetivo, id_telefono from SincronismoAndroid", new String[]{});
        // A single SincronismoAndroid row records the sync with the objective and the phone id.
        assertEquals(1, fila.getCount());
        fila.moveToFirst();
        assertEquals("PLANTA1 TEL7", fila.getString(0) + " " + fila.getString(1));
        servidor.close();
    }

    @Test
    public void syncUploadsThePhotosAndRemovesThemFromThePhone() throws Exception {
        File fotos = carpeta.newFolder("fotos");
        // The upload script saves files under a folder named after the day of the month.
        iniciar("subirdia.py", fotos.getPath(), 8088);
        File imagen = new File(RuntimeEnvironment.getApplication().getDir("Imagenes", Context.MODE_PRIVATE), "2612180800001.png");
        // A real 64x48 PNG, so the upload sends non-empty bytes.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", imagen);
        sincronizar();
        // The expected path is the test clock's day of the month, then the same file name. For
        // example, on the 5th the file lands in 05/.
        File recibida = new File(fotos, new SimpleDateFormat("dd").format(new Date()) + "/" + imagen.getName());

        // The phone's copy is deleted after the upload.
        assertFalse(imagen.exists());
        assertTrue(recibida.length() > 0);
    }

    @Test
    public void withNoServerTheRecordsStayAndTheLastSyncIsKept() throws Exception {
        MainActivity main = sincronizar();

        assertEquals(2, Pruebas.filas(main, "registros"));
        assertEquals("Ultimo Sincronismo: ", ultimoSincronismo(main));
    }
}
