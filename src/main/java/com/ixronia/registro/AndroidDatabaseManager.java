/*
 * Renders every table of the local base as a titled grid inside one vertical scrolling list. It
 * reads the table names from sqlite_master in alphabetical order. For each table it runs select *
 * and hands Tabla first the column names, then each row as strings, and Tabla adds one TableRow
 * per call. All of this runs synchronously in onCreate, and the database is closed when onCreate
 * returns.
 */
package com.ixronia.registro;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Muestra la base local "administracion": cada tabla con sus columnas y sus filas.
 */
public class AndroidDatabaseManager extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout contenido = new LinearLayout(this);
        contenido.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(contenido);
        setContentView(scroll);

        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
        SQLiteDatabase db = admin.getWritableDatabase();
        Cursor tablas = db.rawQuery("select name from sqlite_master where type='table' order by name", new String[]{});
        while (tablas.moveToNext()) {
            TextView titulo = new TextView(this);
            titulo.setText(tablas.getString(0));
            contenido.addView(titulo);
            TableLayout tableLayout = new TableLayout(this);
            contenido.addView(tableLayout);
            // No header resource is set here, so estilo stays null and agregarFilaTabla paints
            // every row white, including the column-name row.
            Tabla tabla = new Tabla(this, tableLayout);
            // The name is wrapped in double quotes so SQLite reads it as an identifier.
            Cursor mCur = db.rawQuery("select * from \"" + tablas.getString(0) + "\"", new String[]{});
            // The column names go in first, so they appear right after the table title, as the
            // settings test expects.
            tabla.agregarFilaTabla(new ArrayList<String>(Arrays.asList(mCur.getColumnNames())));
            while (mCur.moveToNext()) {
                ArrayList<String> elementos = new ArrayList<String>();
                for (int i = 0; i < mCur.getColumnCount(); i++) {
                    elementos.add(mCur.getString(i));
                }
                tabla.agregarFilaTabla(elementos);
            }
            mCur.close();
        }
        tablas.close();
        db.close();
    }
}
