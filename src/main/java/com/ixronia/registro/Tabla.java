/*
 * Builds rows in a TableLayout one call at a time. Each public method ends in agregarFila, which
 * adds one TextView cell per string and appends the row. The background colour depends on the
 * method: grey for the header, alternating for zebra rows, or green or red from a trailing type
 * value. The estilo field is set only by agregarCabecera, so zebra striping needs that call first.
 */
package com.ixronia.registro;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Llena un TableLayout: una fila de cabecera desde un array de recursos y filas de texto,
 * alternando el fondo con el estilo "zebra" o coloreadas por tipo (0 ingreso, 1 egreso).
 */
public class Tabla {

    private static final int COLOR_CABECERA = Color.parseColor("#B0BEC5");
    private static final int COLOR_ZEBRA = Color.parseColor("#ECEFF1");
    private static final int COLOR_INGRESO = Color.parseColor("#C8E6C9");
    private static final int COLOR_EGRESO = Color.parseColor("#FFCDD2");

    private Activity actividad;
    private TableLayout tabla;
    /**
     * Null until agregarCabecera runs; any value other than "zebra" gives white rows.
     */
    private String estilo;
    /**
     * Counts only rows added through agregarFilaTabla, not the header. The first data row makes it
     * 1 (odd, white) and the second makes it 2 (even, zebra colour).
     */
    private int filas;

    public Tabla(Activity actividad, TableLayout tabla) {
        this.actividad = actividad;
        this.tabla = tabla;
    }

    public void agregarCabecera(int recursocabecera, String estilo) {
        this.estilo = estilo;
        TableRow fila = agregarFila(Arrays.asList(actividad.getResources().getStringArray(recursocabecera)), COLOR_CABECERA);
        for (int i = 0; i < fila.getChildCount(); i++) {
            ((TextView) fila.getChildAt(i)).setTypeface(null, Typeface.BOLD);
        }
    }

    public void agregarFilaTabla(ArrayList<String> elementos) {
        filas++;
        agregarFila(elementos, "zebra".equals(estilo) && filas % 2 == 0 ? COLOR_ZEBRA : Color.WHITE);
    }

    public void agregarFilaTabla_color(ArrayList<String> elementos) {
        // The last element is the type and is dropped from the cells. For example, ["a","b","0"]
        // gives cells a and b on green, and any other type value, null included, gives red. An
        // empty list throws, because size()-1 is -1.
        String tipo = elementos.get(elementos.size() - 1);
        agregarFila(elementos.subList(0, elementos.size() - 1), "0".equals(tipo) ? COLOR_INGRESO : COLOR_EGRESO);
    }

    private TableRow agregarFila(List<String> elementos, int color) {
        TableRow fila = new TableRow(actividad);
        fila.setBackgroundColor(color);
        for (String texto : elementos) {
            TextView celda = new TextView(actividad);
            celda.setText(texto);
            // setPadding takes pixels, not density-independent units.
            celda.setPadding(12, 8, 12, 8);
            fila.addView(celda);
        }
        tabla.addView(fila);
        return fila;
    }
}
