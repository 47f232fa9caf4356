/*
 * Checks the settings screen that a long press on the main logo opens. abrir drives the login, and
 * visibles turns the visibility of a fixed list of views into a string of V and -. The tests
 * compare those strings for each user and password pair. They also check that saving writes the
 * "datos" preferences the main screen reads, and that the support view opens the database viewer
 * and the photo list.
 */
package com.ixronia.registro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionesTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own freshly set-up
     * main screen.
     */
    private MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Opens the settings as the main screen does, with a long press on the logo, and logs in. */
    private Configuraciones abrir(String usuario, String clave) {
        main.findViewById(R.id.LogoGiomon).performLongClick();
        // The long press only records the intent; Robolectric does not start it, so the settings
        // activity is built from that intent by hand.
        Configuraciones configuraciones = Robolectric.buildActivity(Configuraciones.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) configuraciones.findViewById(R.id.txt_usuario)).setText(usuario);
        ((TextView) configuraciones.findViewById(R.id.txt_clave)).setText(clave);
        // Returns after the click whether or not the login matched; callers judge the result by
        // which views are visible.
        configuraciones.findViewById(R.id.btn_iniciar_sesion).performClick();
        return configuraciones;
    }

    private static String visibles(View vista, int... ids) {
        StringBuilder visibles = new StringBuilder();
        for (int id : ids) {
            // Adds one character per id in the given order: "V" for visible, "-" for invisible or
            // gone.
            visibles.append(vista.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "-");
        }
        return visibles.toString();
    }

    /**
     * The three login views come first, then the three setting fields, the save button and the two
     * support buttons, so "VVV------" means only the login form shows.
     */
    private static int[] PANTALLA = {R.id.txt_usuario, R.id.txt_clave, R.id.btn_iniciar_sesion, R.id.txt_empresa,
            R.id.txt_objetivo, R.id.txt_idTelefono, R.id.btn_guardarempresa, R.id.btn_baselocal, R.id.btn_listafotos};

    @Test
    public void eachLoginPairShowsItsPartOfTheScreen() {
        // A wrong password leaves only the login form. The support pair shows all six setting
        // views and buttons. The operator pair shows the fields and the save button but not the
        // two support buttons.
        assertEquals("VVV------", visibles(abrir("soporte_usuario", "otra").getWindow().getDecorView(), PANTALLA));
        assertEquals("---VVVVVV", visibles(abrir("soporte_usuario", "CLAVE_SOPORTE_PLACEHOLDER").getWindow().getDecorView(), PANTALLA));
        assertEquals("---VVVV--", visibles(abrir("operador_usuario", "CLAVE_OPERADOR_PLACEHOLDER").getWindow().getDecorView(), PANTALLA));
    }

    @Test
    public void saveStoresTheSettingsForTheMainScreen() {
        Configuraciones configuraciones = abrir("operador_usuario", "CLAVE_OPERADOR_PLACEHOLDER");
        ((TextView) configuraciones.findViewById(R.id.txt_empresa)).setText("giomon");
        ((TextView) configuraciones.findViewById(R.id.txt_objetivo)).setText("PLANTA2");
        ((TextView) configuraciones.findViewById(R.id.txt_idTelefono)).setText("TEL9");
        configuraciones.findViewById(R.id.btn_guardarempresa).performClick();

        // Saving closes the settings screen.
        assertTrue(configuraciones.isFinishing());
        SharedPreferences datos = main.getSharedPreferences("datos", Context.MODE_PRIVATE);
        // The three keys are joined with spaces so one assertion checks all of them.
        assertEquals("giomon PLANTA2 TEL9", datos.getString("empresa", "") + " " + datos.getString("objetivo", "") + " " + datos.getString("id_telefono", ""));
        // Reopening shows the saved objective again, so the screen fills its fields from the
        // preferences.
        configuraciones = abrir("operador_usuario", "CLAVE_OPERADOR_PLACEHOLDER");
        assertEquals("PLANTA2", ((TextView) configuraciones.findViewById(R.id.txt_objetivo)).getText().toString());
        // A main screen created after the save reads the stored values; its logo must come from
        // the expected drawable resource.
        MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView logo = otra.findViewById(R.id.LogoGiomon);
        assertEquals(R.drawable.logogiomon, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void supportOpensTheLocalBaseAndThePhotoList() throws Exception {
        // Seeds one record through the same helper and database name the app uses, so the viewer
        // has a known row to show.
        new AdminSQLiteOpenHelper(main, "administracion", null, 1).getWritableDatabase()
                .execSQL("insert into registros(id_registro, fecha, texto_leido, foto, tipo) values('77', '18-12-2026 09:00:00', 'A@B', '18/f.png', 0)");
        // Creates an empty file; ListaFotos lists only names, so the content does not matter.
        assertTrue(new File(main.getDir("Imagenes", Context.MODE_PRIVATE), "2612180900001.png").createNewFile());
        Configuraciones configuraciones = abrir("soporte_usuario", "CLAVE_SOPORTE_PLACEHOLDER");

        configuraciones.findViewById(R.id.btn_baselocal).performClick();
        AndroidDatabaseManager base = Robolectric.buildActivity(AndroidDatabaseManager.class, shadowOf(configuraciones).getNextStartedActivity()).setup().get();
        // textos joins the visible texts in view order, so the table title, column names and row
        // values appear as consecutive lines.
        assertTrue(Inicio.textos(base.getWindow().getDecorView()).contains("registros\nid_registro\nfecha\ntexto_leido\nfoto\ntipo\n77\n18-12-2026 09:00:00\nA@B\n18/f.png\n0\n"));

        configuraciones.findViewById(R.id.btn_listafotos).performClick();
        ListaFotos lista = Robolectric.buildActivity(ListaFotos.class, shadowOf(configuraciones).getNextStartedActivity()).setup().get();
        // ListaFotos sets a bare ListView as its content view, so the list is the first child of
        // android.R.id.content.
        ListView fotos = (ListView) ((ViewGroup) lista.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, fotos.getAdapter().getCount());
        assertEquals("2612180900001.png", fotos.getAdapter().getItem(0));
    }
}
