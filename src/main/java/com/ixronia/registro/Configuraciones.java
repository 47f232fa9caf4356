package com.ixronia.registro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Settings screen that opens showing only the user and password fields. The stored settings and
 * the action buttons stay hidden until iniciar_sesion accepts one of two user and password pairs.
 */
public class Configuraciones extends AppCompatActivity {

    private TextView txt_empresa, text_empresa,txt_objetivo, text_objetivo,txt_idTelefono, text_idTelefono, text_clave, txt_clave, text_usuario, txt_usuario;
    private Button btn_guardarEmpresa, btn_baseLocal, btn_listaFotos, btn_iniciarsesion;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracion_activity);


        txt_empresa=(TextView) findViewById(R.id.txt_empresa);
        text_empresa=(TextView) findViewById(R.id.text_empresa);
        txt_objetivo=(TextView) findViewById(R.id.txt_objetivo);
        text_objetivo=(TextView) findViewById(R.id.text_objetivo);
        txt_idTelefono=(TextView) findViewById(R.id.txt_idTelefono);
        text_idTelefono=(TextView) findViewById(R.id.text_idTelefono);
        btn_guardarEmpresa=(Button) findViewById(R.id.btn_guardarempresa);
        btn_baseLocal=(Button) findViewById(R.id.btn_baselocal);
        btn_listaFotos=(Button) findViewById(R.id.btn_listafotos);
        text_usuario = (TextView) findViewById(R.id.texto_usuario);
        text_clave = (TextView) findViewById(R.id.texto_clave);
        txt_usuario = (TextView) findViewById(R.id.txt_usuario);
        txt_clave = (TextView) findViewById(R.id.txt_clave);
        btn_iniciarsesion = (Button) findViewById(R.id.btn_iniciar_sesion);


        View.OnClickListener cl_guardarEmpresa = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three fields are saved on every press, even the ones the user did not touch.
                // commit() writes synchronously, so each value is stored before finish() closes
                // the screen.
                guardarEmpresa(txt_empresa.getText().toString());
                guardarIdTelefono(txt_idTelefono.getText().toString());
                guardarObjetivo(txt_objetivo.getText().toString());
                finish(); //Volver al activity anterior
            }
        };

        View.OnClickListener cl_baseLocal = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseLocal();
            }
        };

        View.OnClickListener cl_listafotos = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MostrarListaFotos();
            }
        };

        View.OnClickListener cl_iniciarsesion = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String usuario = txt_usuario.getText().toString();
                String clave = txt_clave.getText().toString();
                iniciar_sesion(usuario,clave);
            }
        };

        btn_guardarEmpresa.setOnClickListener(cl_guardarEmpresa);
        btn_baseLocal.setOnClickListener(cl_baseLocal);
        btn_listaFotos.setOnClickListener(cl_listafotos);
        btn_iniciarsesion.setOnClickListener(cl_iniciarsesion);


        //LEER LISTADO DE EMPRESA Y COLOCARLO EN EL TXT EMPRESA
        txt_empresa.setText(leerEmpresa());
        // Stored values are loaded into the fields before they are hidden. After login the fields
        // already hold the current settings, so pressing save without edits writes the same values
        // back.
        text_empresa.setVisibility(View.GONE);
        txt_empresa.setVisibility(View.GONE);

        txt_objetivo.setText(leerObjetivo());
        text_objetivo.setVisibility(View.GONE);
        txt_objetivo.setVisibility(View.GONE);

        txt_idTelefono.setText(leerIdTelefono());
        text_idTelefono.setVisibility(View.GONE);
        txt_idTelefono.setVisibility(View.GONE);


        btn_guardarEmpresa.setVisibility(View.GONE);
        btn_baseLocal.setVisibility(View.GONE);
        btn_listaFotos.setVisibility(View.GONE);

        // These calls set the initial state in code, whatever visibility the layout declares.
        text_usuario.setVisibility(View.VISIBLE);
        text_clave.setVisibility(View.VISIBLE);
        btn_iniciarsesion.setVisibility(View.VISIBLE);
        txt_usuario.setVisibility(View.VISIBLE);
        txt_clave.setVisibility(View.VISIBLE);



    }

    /**
     * Metodo para guardar la variable empresa en el xml mediante sharedpreferences .
     * Asi puede estar mas tiempo la variable fuera de la instancia de la activity.
     */
    public void guardarEmpresa(String empresa){
        // The preferences file name "datos" and the keys "empresa", "objetivo" and "id_telefono"
        // must match the ones used by the leer methods. Changing one side alone makes reads fall
        // back to "".
        SharedPreferences preferences = getSharedPreferences("datos",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("empresa",empresa);
        editor.commit();
    }


    /**
     * Metodo para guardar la variable objetivo en el xml mediante sharedpreferences .
     * Asi puede estar mas tiempo la variable fuera de la instancia de la activity.
     */
    public void guardarObjetivo(String objetivo){
        SharedPreferences preferences = getSharedPreferences("datos",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("objetivo",objetivo);
        editor.commit();
    }


    /**
     * Metodo para guardar la variable id_telefono en el xml mediante sharedpreferences .
     * Asi puede estar mas tiempo la variable fuera de la instancia de la activity.
     */
    public void guardarIdTelefono(String id_telefono){
        SharedPreferences preferences = getSharedPreferences("datos",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("id_telefono",id_telefono);
        editor.commit();
    }


    /**
     * This is reachable only through btn_baseLocal, which only the first login pair makes visible.
     */
    private void BaseLocal(){
        Intent dbmanager = new Intent(getApplicationContext(),AndroidDatabaseManager.class);
        startActivity(dbmanager);
    }

    private void MostrarListaFotos(){
        Intent listaFotos = new Intent(getApplicationContext(),ListaFotos.class);
        startActivity(listaFotos);
    }



    /**
     * Con este metodo lee la empresa que esta escrita en el xml
     * y la devuelve como string (vacio si no hay ninguna guardada).
     * @return empresa guardada
     */
    public String leerEmpresa(){
        SharedPreferences prefs = getSharedPreferences("datos",Context.MODE_PRIVATE);
        return prefs.getString("empresa","");
    }


    /**
     * Con este metodo lee el objetivo que esta escrito en el xml
     * y lo devuelve como string (vacio si no hay ninguno guardado).
     * @return objetivo guardado
     */
    public String leerObjetivo(){
        SharedPreferences prefs = getSharedPreferences("datos",Context.MODE_PRIVATE);
        return prefs.getString("objetivo","");
    }


    /**
     * Con este metodo lee el Id de Telefono que esta escrito en el xml
     * y lo devuelve como string (vacio si no hay ninguno guardado).
     * @return id de telefono guardado
     */
    public String leerIdTelefono(){
        SharedPreferences prefs = getSharedPreferences("datos",Context.MODE_PRIVATE);
        return prefs.getString("id_telefono","");
    }

    public void iniciar_sesion(String usuario, String clave){

        // Both checks run as separate ifs with no else. A pair that matches neither leaves the
        // screen unchanged and shows no message. The non-short-circuit & evaluates both equals
        // calls, which gives the same result as && here.
        if((usuario.equals("soporte_usuario")) & (clave.equals("CLAVE_SOPORTE_PLACEHOLDER"))){
            text_empresa.setVisibility(View.VISIBLE);
            txt_empresa.setVisibility(View.VISIBLE);

            btn_guardarEmpresa.setVisibility(View.VISIBLE);
            btn_baseLocal.setVisibility(View.VISIBLE);
            btn_listaFotos.setVisibility(View.VISIBLE);

            txt_objetivo.setVisibility(View.VISIBLE);
            txt_idTelefono.setVisibility(View.VISIBLE);
            text_objetivo.setVisibility(View.VISIBLE);
            text_idTelefono.setVisibility(View.VISIBLE);
            text_usuario.setVisibility(View.GONE);
            text_clave.setVisibility(View.GONE);

            btn_iniciarsesion.setVisibility(View.GONE);
            txt_usuario.setVisibility(View.GONE);
            txt_clave.setVisibility(View.GONE);

        }
        // This pair shows the settings fields and the save button only. btn_baseLocal and
        // btn_listaFotos stay GONE, as onCreate left them, so only the first pair can reach the
        // database and photo screens.
        if((usuario.equals("operador_usuario")) & (clave.equals("CLAVE_OPERADOR_PLACEHOLDER"))){
            text_empresa.setVisibility(View.VISIBLE);
            txt_empresa.setVisibility(View.VISIBLE);

            btn_guardarEmpresa.setVisibility(View.VISIBLE);

            txt_objetivo.setVisibility(View.VISIBLE);
            txt_idTelefono.setVisibility(View.VISIBLE);
            text_objetivo.setVisibility(View.VISIBLE);
            text_idTelefono.setVisibility(View.VISIBLE);
            text_usuario.setVisibility(View.GONE);
            text_clave.setVisibility(View.GONE);

            btn_iniciarsesion.setVisibility(View.GONE);
            txt_usuario.setVisibility(View.GONE);
            txt_clave.setVisibility(View.GONE);

        }
    }

}
