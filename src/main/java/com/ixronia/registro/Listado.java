/*
 * Fills two tables from the local SQLite database "administracion" when the screen opens and lets
 * the user switch which one is visible. onCreate first calls empleados_en_planta, which reads
 * table enPlanta into the view tabla, and ultimos_registros, which reads table ultimosregistros
 * into tabla2. It then shows tabla and hides tabla2. The two buttons call empleadosenplanta and
 * ultimosregistros to swap visibility without querying again, and the third button calls volver to
 * go back.
 */
package com.ixronia.registro;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import java.util.ArrayList;

public class Listado extends AppCompatActivity{

    private Button btn_empleadosenplanta, btn_volver, btn_ultimosregistros;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado);

        btn_empleadosenplanta=(Button) findViewById(R.id.btn_empleadosenplanta);
        btn_ultimosregistros=(Button) findViewById(R.id.btn_ultimosregistros);
        btn_volver=(Button) findViewById(R.id.btn_volver);

        // Both tables are filled here, before any listener exists, so a button press only toggles
        // views that are already populated.
        empleados_en_planta();
        ultimos_registros();

        View.OnClickListener cl_empleadosenplanta = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                empleadosenplanta();
            }
        };
        View.OnClickListener cl_ultimosregistros = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ultimosregistros();
            }
        };
        View.OnClickListener cl_volver = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volver();
            }
        };
        findViewById(R.id.tabla).setVisibility(View.VISIBLE);
        findViewById(R.id.tabla2).setVisibility(View.GONE);
        btn_ultimosregistros.setOnClickListener(cl_ultimosregistros);
        btn_empleadosenplanta.setOnClickListener(cl_empleadosenplanta);
        btn_volver.setOnClickListener(cl_volver);
    }



    //funcion para volver a la pantalla anterior
    public void volver(){
        // Calls the inherited back handling directly, so it does the same as the device back key.
        super.onBackPressed();
    }

    //funcion para mostrar la tabla de ultimos registros y ocultar la de empleados en planta
    public void ultimosregistros() {
        findViewById(R.id.tabla).setVisibility(View.GONE);
        findViewById(R.id.tabla2).setVisibility(View.VISIBLE);
    }

    //funcion para mostrar la tabla de empleados en planta y ocultar la de ultimos registros
    public void empleadosenplanta(){
        findViewById(R.id.tabla2).setVisibility(View.GONE);
        findViewById(R.id.tabla).setVisibility(View.VISIBLE);
    }

    public void empleados_en_planta(){
        // A fresh list is made on each pass of the loop, so rows never share cells.
        ArrayList<String> elementos = null;

        Tabla tabla = new Tabla(this,(TableLayout)findViewById(R.id.tabla));
        tabla.agregarCabecera(R.array.cabecera_tabla,"zebra");
        // Opens the same database name and version that ultimos_registros uses; each method opens
        // and closes its own connection.
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
        SQLiteDatabase db = admin.getWritableDatabase();
        String mQuery = "select nombre,dni,fecha from enPlanta order by nombre asc";
        Cursor mCur = db.rawQuery(mQuery, new String[]{});
        mCur.moveToFirst();
        String nombre=null, dni=null, fecha=null, nombre_dni=null;
        // With an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and only the header row is added.
        while (mCur.isAfterLast() == false){
            elementos = new ArrayList<String>();

            //anotacion, se parte la linea en 2 controlando el empalme de texto con string.
            //Para partir texto se viene un char y cuando llega a ese caracter se redirecciona para seguir escribiendo.
            //----->>string.substring(0, 28) -- desde la posicion 0 hasta el caracter numero 28.
            //----->>string.substring(28)    -- desde la posicion del caracter 28 hasta el final de la cadena.
            //----> \n -- linea de nueva linea
            nombre = mCur.getString(mCur.getColumnIndex("nombre"));
            dni = mCur.getString(mCur.getColumnIndex("dni"));
            fecha = mCur.getString(mCur.getColumnIndex("fecha"));
            // Both fecha and nombre must be non-null, and fecha must have at least 11 characters
            // or substring throws. Characters 0 to 9 of fecha become the first line, the character
            // at index 10 is dropped, and the rest becomes the second line.
            if(nombre.length() > 28 ){
                // For a long name the date gets a trailing newline, so both cells have three
                // lines. A 35-character name becomes its first 28 characters, a newline, the last
                // 7 characters, a newline and then dni.
                fecha = fecha.substring(0,10) +"\n" + fecha.substring(11) + "\n";
                elementos.add(fecha);
                nombre_dni = nombre.substring(0,28) + "\n" + nombre.substring(28) + "\n" + dni;
            }else{
                fecha = fecha.substring(0,10) +"\n" + fecha.substring(11);
                elementos.add(fecha);
                nombre_dni = nombre + "\n" + dni;
            }
            elementos.add(nombre_dni);
            tabla.agregarFilaTabla(elementos);
            mCur.moveToNext();
        }
        mCur.close();
        db.close();
    }

    public void ultimos_registros(){
        // The rows use the same header array as tabla but the "default" style instead of "zebra".
        Tabla tabla = new Tabla(this,(TableLayout)findViewById(R.id.tabla2));
        tabla.agregarCabecera(R.array.cabecera_tabla,"default");
        //BASE DE DATOS LOCAL
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
        SQLiteDatabase db = admin.getWritableDatabase();
        // There is no ORDER BY here, so rows come back in whatever order SQLite returns them.
        String mQuery = "select nombre,dni,fecha,tipo from ultimosregistros";
        Cursor mCur = db.rawQuery(mQuery, new String[]{});
        mCur.moveToFirst();
        String nombre=null, dni=null, fecha=null, nombre_dni=null;
        while (mCur.isAfterLast() == false){
            ArrayList<String> elementos = new ArrayList<String>();

            nombre = mCur.getString(mCur.getColumnIndex("nombre"));
            fecha = mCur.getString(mCur.getColumnIndex("fecha"));
            dni = mCur.getString(mCur.getColumnIndex("dni"));
            if(nombre.length() > 28 ){
                fecha = fecha.substring(0,10) +"\n" + fecha.substring(11) + "\n";
                elementos.add(fecha);
                nombre_dni = nombre.substring(0,28) + "\n" + nombre.substring(28) + "\n" + dni;
            }else{
                fecha = fecha.substring(0,10) +"\n" + fecha.substring(11);
                elementos.add(fecha);
                nombre_dni = nombre + "\n" + dni;
            }
            elementos.add(nombre_dni);
            // The tipo column is added as a third element after the date and name cells, and the
            // row is added with agregarFilaTabla_color instead of agregarFilaTabla.
            elementos.add(mCur.getString(mCur.getColumnIndex("tipo")));
            tabla.agregarFilaTabla_color(elementos);
            mCur.moveToNext();
        }
        // The cursor is closed before the database that produced it.
        mCur.close();
        db.close();
    }



}
