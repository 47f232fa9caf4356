/*
 * Checks Listado, which the main screen opens from its list image. tabla shows the workers on site
 * and tabla2 the last records. Rows are inserted straight into enPlanta and ultimosregistros with
 * fila. The tests then read cell texts and background colours from the TableLayouts and switch
 * between the two tables with the screen's buttons. With an empty base, each table must still show
 * its header row.
 */
package com.ixronia.registro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListadoTest {

    /**
     * Long enough that the screen breaks it across lines inside the cell.
     */
    private static final String LARGO = "FERNANDEZ DE LA SERNA MARIA JOSEFINA";

    /**
     * Every row gets the same date, so the order seen in tabla comes from the names. tipo is left
     * out for enPlanta, which has no such column.
     */
    private static void fila(SQLiteDatabase db, String tabla, String nombre, String dni, Integer tipo) {
        ContentValues registro = new ContentValues();
        registro.put("id_registro", dni);
        registro.put("nombre", nombre);
        registro.put("dni", dni);
        registro.put("fecha", "18-12-2026 08:15:00");
        registro.put("texto_leido", "@" + nombre + "@");
        if (tipo != null) {
            registro.put("tipo", tipo);
        }
        db.insert(tabla, null, registro);
    }

    /** Opens Listado as the main screen does, with a tap on imagen_lista. */
    private static Listado abrir() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imagen_lista).performClick();
        // The click only records the intent; Listado is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Listado.class, intent).setup().get();
    }

    private static String celda(TableLayout tabla, int fila, int columna) {
        // Both indices start at 0, and row 0 is the header.
        return ((TextView) ((TableRow) tabla.getChildAt(fila)).getChildAt(columna)).getText().toString();
    }

    private static int color(TableLayout tabla, int fila) {
        // The background is expected to be a plain ColorDrawable, as setBackgroundColor produces.
        return ((ColorDrawable) tabla.getChildAt(fila).getBackground()).getColor();
    }

    @Test
    public void listsWorkersOnSiteByNameAndTheLastRecordsByType() {
        SQLiteDatabase db = new AdminSQLiteOpenHelper(RuntimeEnvironment.getApplication(), "administracion", null, 1).getWritableDatabase();
        fila(db, "enPlanta", "PEREZ JUAN", "23456789", null);
        fila(db, "enPlanta", LARGO, "34567890", null);
        fila(db, "ultimosregistros", "PEREZ JUAN", "23456789", 0);
        fila(db, "ultimosregistros", "GOMEZ ANA", "45678901", 1);
        db.close();
        Listado listado = abrir();
        TableLayout tabla = listado.findViewById(R.id.tabla);
        TableLayout tabla2 = listado.findViewById(R.id.tabla2);

        // A header plus the two workers, with the long name first although it was inserted second.
        assertEquals(3, tabla.getChildCount());
        assertEquals("Fecha", celda(tabla, 0, 0));
        assertEquals("Nombre / DNI", celda(tabla, 0, 1));
        // Date and time go on separate lines. The first data row ends with an extra line break and
        // the second does not, as the expected strings show.
        assertEquals("18-12-2026\n08:15:00\n", celda(tabla, 1, 0));
        // The break comes after the first 28 characters, "FERNANDEZ DE LA SERNA MARIA " with its
        // trailing space, and the document number follows on its own line.
        assertEquals("FERNANDEZ DE LA SERNA MARIA \nJOSEFINA\n34567890", celda(tabla, 1, 1));
        assertEquals("18-12-2026\n08:15:00", celda(tabla, 2, 0));
        assertEquals("PEREZ JUAN\n23456789", celda(tabla, 2, 1));
        // Adjacent worker rows must differ in colour.
        assertNotEquals(color(tabla, 1), color(tabla, 2));

        assertEquals(3, tabla2.getChildCount());
        // tipo is not shown as a cell; a record row has only two cells.
        assertEquals(2, ((TableRow) tabla2.getChildAt(1)).getChildCount());
        assertEquals("PEREZ JUAN\n23456789", celda(tabla2, 1, 1));
        assertEquals("GOMEZ ANA\n45678901", celda(tabla2, 2, 1));
        // Types 0 and 1 must give different row colours.
        assertNotEquals(color(tabla2, 1), color(tabla2, 2));

        // tabla shows first and tabla2 starts hidden; each button shows its table and hides the
        // other.
        assertEquals(View.VISIBLE, tabla.getVisibility());
        assertEquals(View.GONE, tabla2.getVisibility());
        listado.findViewById(R.id.btn_ultimosregistros).performClick();
        assertEquals(View.GONE, tabla.getVisibility());
        assertEquals(View.VISIBLE, tabla2.getVisibility());
        listado.findViewById(R.id.btn_empleadosenplanta).performClick();
        assertEquals(View.VISIBLE, tabla.getVisibility());
        // btn_volver closes the screen.
        listado.findViewById(R.id.btn_volver).performClick();
        assertTrue(listado.isFinishing());
    }

    @Test
    public void withNoRowsOnlyTheHeadsShow() {
        Listado listado = abrir();
        // With no rows, each table holds only its header row.
        assertEquals(1, ((TableLayout) listado.findViewById(R.id.tabla)).getChildCount());
        assertEquals(1, ((TableLayout) listado.findViewById(R.id.tabla2)).getChildCount());
    }
}
