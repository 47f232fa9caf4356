/*
 * Defines the local SQLite schema that the screens and tests open as "administracion" at version
 * 1. onCreate builds four tables with no primary keys or constraints, so rows with the same id are
 * stored side by side. onUpgrade does nothing, so raising the version keeps the old tables as they
 * are.
 */
package com.ixronia.registro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base local "administracion": los registros y fotos que esperan el sincronismo, los empleados
 * en planta y los ultimos registros.
 */
public class AdminSQLiteOpenHelper extends SQLiteOpenHelper {

    public AdminSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL("create table registros(id_registro text, fecha text, texto_leido text, foto text, tipo integer)");
        db.execSQL("create table fotos(id_foto text, ruta_foto text)");
        db.execSQL("create table enPlanta(id_registro text, nombre text, dni text, fecha text, texto_leido text)");
        db.execSQL("create table ultimosregistros(id_registro text, nombre text, dni text, fecha text, texto_leido text, tipo integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
