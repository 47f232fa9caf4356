/*
 * Shows the file names in the app's private "Imagenes" directory as a plain list, with one row per
 * entry. Rows follow the order listFiles returns, which is not sorted. getDir creates the
 * directory when it is missing, so an empty folder gives an empty list.
 */
package com.ixronia.registro;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lista las fotos guardadas en la carpeta "Imagenes" que esperan el sincronismo.
 */
public class ListaFotos extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("Imagenes", Context.MODE_PRIVATE);
        List<String> item = new ArrayList<String>();
        for (File file : directory.listFiles()) {
            item.add(file.getName());
        }
        ListView lista = new ListView(this);
        lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, item));
        setContentView(lista);
    }
}
