/*
 * Runs an attendance register. The entry or exit button starts a barcode scan. A scan whose text
 * has 7, 8, 14 or 16 '@' separators leads to up to three camera shots, and a successful shot
 * writes a photo row and a registro row to the local SQLite database named administracion. Each
 * new registro calls Sincronizar, which starts two AsyncTasks: one pushes pending registros to a
 * SQL Server over jTDS and deletes the ones accepted, and the other uploads pending photos by HTTP
 * POST and deletes those answered with "true". The fields Tipo_Fichada, nombrefoto_temp, sacofoto
 * and actualizacion_correcta carry state between these asynchronous steps, and the empresa
 * preference chooses both the database server and the upload address.
 */
package com.ixronia.registro;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixronia.registro.barcode.BarcodeCaptureActivity;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends AppCompatActivity {



    /**
     * Camera opened by Foto; it is released by the next Foto call or by jpegCallback once a
     * picture arrives.
     */
    Camera camera;
    /**
     * File name of the current shot, set by TomarFoto as getCode plus ".png"; jpegCallback writes
     * under it, and Foto replaces it with error.png when the preview display cannot be set.
     */
    String nombrefoto_temp;
    /**
     * Set true only when writing the picture fails, so the finally block in jpegCallback skips
     * stopPreview on the camera the catch block has already released.
     */
    Boolean cierrocam;
    private SurfaceView mPreview;
    private GridLayout grid_cartel, grid_cartelerror;
    /**
     * 0 for entry, 1 for exit; set before the scan starts and read only later, when TomarFoto's
     * delayed checks write the registro.
     */
    private Integer Tipo_Fichada;
    private ImageView addPhoto, imgLogo, imgImagen, imgLista;
    private TextView txt_fecha, txt_resultado, txt_sincronismo, txt_cartel, txt_hora, txt_cartelerror;
    private Button btn_ingreso, btn_egreso, btn_sincronismo, btn_cerrar;
    private String ruta_fotos = "/misfotos/";
    private File file = new File(ruta_fotos);
    /**
     * Set true at the start of each registro sync and cleared if any row fails to insert remotely;
     * MiTareaAsincronaRegistros saves the sync time only while it is still true.
     */
    private boolean actualizacion_correcta= false;
    /**
     * Set true inside jpegCallback when picture data arrives; TomarFoto's delayed checks read it
     * to decide between retrying and writing the registro.
     */
    private boolean sacofoto;
    /**
     * Waits between photo checks, in milliseconds: the first check runs delayentreintento3 (3000)
     * after the first shot, the second delayentreintento2 (1000) later, the last
     * delayentreintento1 (1000) after that, so a failing scan takes about 5 seconds before its
     * error appears.
     */
    private int delayentreintento1=1000;
    private int delayentreintento2=1000;
    private int delayentreintento3=3000;
    /**
     * Clock thread started in onCreate and interrupted in onDestroy.
     */
    private Thread myThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A VmPolicy built with no detections enabled replaces whatever VM policy was installed
        // before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        txt_fecha = (TextView) findViewById(R.id.txt_fecha);
        btn_ingreso = (Button) findViewById(R.id.btn_ingreso);
        btn_egreso = (Button) findViewById(R.id.btn_egreso);
        btn_sincronismo = (Button) findViewById(R.id.btn_sincronismo);
        txt_resultado = (TextView) findViewById(R.id.txt_resultado);
        txt_sincronismo = (TextView) findViewById(R.id.txt_sincronismo);
        txt_cartel = (TextView) findViewById(R.id.txt_cartel);
        txt_cartelerror = (TextView) findViewById(R.id.txt_cartelerror);
        grid_cartel = (GridLayout) findViewById(R.id.GridCartel);
        grid_cartelerror = (GridLayout) findViewById(R.id.GridCartelError);
        mPreview = (SurfaceView) findViewById(R.id.previewPrincipal);

        // Each scan button disables both buttons so a second scan cannot start during the photo
        // sequence; they come back either when a registro is written or when a banner from
        // creaCartel hides after 1500 ms.
        View.OnClickListener cl_ingreso = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_ingreso.setEnabled(false);
                btn_egreso.setEnabled(false);
                Ingreso();
            }
        };

        View.OnClickListener cl_egreso = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_ingreso.setEnabled(false);
                btn_egreso.setEnabled(false);
                Egreso();
            }
        };

        View.OnClickListener cl_sincronismo = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sincronizar();
            }
        };

        // Returning true consumes the long press, so no ordinary click is delivered after
        // Configuraciones opens.
        View.OnLongClickListener cl_imagenlogo = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent configuraciones = new Intent(getApplicationContext(), Configuraciones.class);
                startActivity(configuraciones);
                return true;
            }
        };

        View.OnClickListener cl_imgLista = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Listado.class));
            }
        };

        btn_ingreso.setOnClickListener(cl_ingreso);
        btn_egreso.setOnClickListener(cl_egreso);
        btn_sincronismo.setOnClickListener(cl_sincronismo);
        addPhoto = (ImageView) findViewById(R.id.imgPhotoUser);
        imgLogo = (ImageView) findViewById(R.id.LogoGiomon);
        imgLista = (ImageView) findViewById(R.id.imagen_lista);
        imgLogo.setLongClickable(true);
        imgLogo.setOnLongClickListener(cl_imagenlogo);
        imgLista.setOnClickListener(cl_imgLista);
        // Bound to the same view id as addPhoto.
        imgImagen = (ImageView) findViewById(R.id.imgPhotoUser);
        // Shows the stored last sync time as soon as the screen is built.
        leerUltimoSincronismo();

        // Asks for the camera permission with request code 1 only when it is not already granted;
        // this class defines no handler for the answer.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);
        }

        // FechayHora posts its work to the UI thread, so this background loop touches no views
        // itself.
        Runnable runnable = new FechayHoraRunner();
        myThread = new Thread(runnable);
        myThread.start();
        cargarLogo();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the clock loop, whether the thread is in sleep (InterruptedException)
        // or between iterations (isInterrupted).
        myThread.interrupt();
    }

    public void cargarLogo() {
        // Only the one built-in empresa key swaps in the bundled logo drawable; any other value,
        // including an unset one, leaves imgLogo unchanged.
        if (leerEmpresa().equals("giomon")) {
            imgLogo.setImageResource(R.drawable.logogiomon);
        }
    }

    public void Ingreso() {
        // Marks the coming registro as entry (0), then opens the scanner; the value is used only
        // after the scan and photo steps finish.
        Tipo_Fichada = 0;
        Escanear();
    }

    public void Egreso() {
        // Marks the coming registro as exit (1); CrearRegistro treats every non-zero tipo this
        // way.
        Tipo_Fichada = 1;
        Escanear();
    }

    public void FechayHora() {

        // Called from the clock thread, so the view updates are posted to the UI thread; the date
        // shows as dd-MM-yyyy and the time as HH:mm, and any exception is ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    txt_fecha = (TextView) findViewById(R.id.txt_fecha);
                    txt_hora = (TextView) findViewById(R.id.txt_hora);
                    SimpleDateFormat hora = new SimpleDateFormat("HH:mm");
                    SimpleDateFormat fecha = new SimpleDateFormat("dd-MM-yyyy");
                    txt_fecha.setText(fecha.format(Calendar.getInstance().getTime()));
                    txt_hora.setText(hora.format(Calendar.getInstance().getTime()));
                } catch (Exception e) {

                }
            }
        });
    }

    public void Escanear() {
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        // Request code 1 is not checked in onActivityResult, so every result returning to this
        // activity goes through the scan handling.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is ignored; only the Barcode parcelable in the "Barcode" extra matters, and a
        // missing intent or extra shows the "could not scan" banner with code 4, the default sync
        // style.
        Barcode barcode = intent == null ? null : intent.getParcelableExtra("Barcode");
        String valor;
        if (barcode == null) {
            creaCartel("No se Pudo Escanear", 4);
        } else {
            valor = barcode.displayValue;
            // The raw scan text is kept in txt_resultado, and later steps (esdni, TomarFoto's
            // registro write) read it back from this view rather than from valor.
            txt_resultado.setText(barcode.displayValue);
            if (valor != "" && valor != null) {
                // Validation only counts '@' separators; the field contents are not examined.
                if (esdni(txt_resultado.getText().toString())) {
                    Handler handler = new Handler();
                    // The photo sequence starts 150 ms later on the main thread instead of inside
                    // this callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TomarFoto();
                        }
                    }, 150);

                } else {
                    creaCartel("DNI Invalido",3);
                }
            }
        }
    }

    private String getCode() {
        // Builds an id from a yyMMddHHmmss stamp followed by a number. The number is a value 0-99
        // from a Random seeded with the current millis, plus a value 0-9999 from a second Random
        // seeded with those millis plus the first value, so it ranges 0-10098 and is appended
        // without padding. For example, 42 and 7310 give the 12-digit stamp followed by 7352.
        Random aleatorio = new Random(System.currentTimeMillis());
        int intAleatorio = aleatorio.nextInt(100);
        aleatorio = new Random(System.currentTimeMillis() + intAleatorio);
        int intAleatorio2 = aleatorio.nextInt(10000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        String date = dateFormat.format(new java.util.Date());
        intAleatorio = intAleatorio + intAleatorio2;
        String photoCode = date + intAleatorio;
        return photoCode;
    }

    private void TomarFoto() {
        // Resets the write-failure flag and picks a fresh file name before the first attempt;
        // sacofoto is cleared inside Foto.
        cierrocam = false;
        nombrefoto_temp = getCode() + ".png";
        Foto();
        Handler handler = new Handler();
        // Up to three attempts in total: after the first shot this check waits delayentreintento3.
        // If sacofoto is still false it shoots again and nests a second check, then a third.
        // Whichever check first sees sacofoto true writes the photo row and the registro; if the
        // last check still fails, only an error banner is shown and no registro is kept.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!sacofoto) {
                    Foto();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!sacofoto) {
                                    Foto();
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!sacofoto) {
                                                // Code 3 is the error style; its banner re-enables
                                                // the scan buttons when it hides after 1500 ms.
                                                creaCartel("Error al Escanear. Vuelva a abrir la aplicacion!", 3);
                                            } else {
                                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                                SimpleDateFormat solodia = new SimpleDateFormat("dd");
                                                CrearRegistroFoto(nombrefoto_temp);
                                                // The registro's foto value carries the day-of-month
                                                // folder while the photo row keeps only the file
                                                // name: on day 07 with file N.png, fotos gets N.png
                                                // and registros gets 07/N.png.
                                                CrearRegistro(simpleDateFormat.format(Calendar.getInstance().getTime()), txt_resultado.getText().toString(), solodia.format(Calendar.getInstance().getTime()) + "/" + nombrefoto_temp, Tipo_Fichada);
                                                // Buttons are re-enabled here as well as by the
                                                // banner that CrearRegistro shows.
                                                btn_ingreso.setEnabled(true);
                                                btn_egreso.setEnabled(true);
                                            }
                                        }
                                    }, delayentreintento1);
                                } else {
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                    SimpleDateFormat solodia = new SimpleDateFormat("dd");
                                    CrearRegistroFoto(nombrefoto_temp);
                                    CrearRegistro(simpleDateFormat.format(Calendar.getInstance().getTime()), txt_resultado.getText().toString(), solodia.format(Calendar.getInstance().getTime()) + "/" + nombrefoto_temp, Tipo_Fichada);
                                    btn_ingreso.setEnabled(true);
                                    btn_egreso.setEnabled(true);
                                }
                            }
                        }, delayentreintento2);
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    SimpleDateFormat solodia = new SimpleDateFormat("dd");
                    CrearRegistroFoto(nombrefoto_temp);
                    CrearRegistro(simpleDateFormat.format(Calendar.getInstance().getTime()), txt_resultado.getText().toString(), solodia.format(Calendar.getInstance().getTime()) + "/" + nombrefoto_temp, Tipo_Fichada);
                    btn_ingreso.setEnabled(true);
                    btn_egreso.setEnabled(true);
                }
            }
        }, delayentreintento3);
    }

    /**
     * Only logs; takePicture in Foto passes null for the shutter, so this callback is not used
     * there.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            Log.d("buscarregistro", "onShutter: ");
        }
    };

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        // Writes the delivered picture bytes unchanged into the app-private Imagenes directory
        // under nombrefoto_temp; HiloSincronismoFotos later finds the file there by that same
        // name.
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                FileOutputStream outStream = null;

                try {
                    // Set before the write, so the attempt counts as taken even if the write below
                    // throws.
                    sacofoto = true;
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        File directory = cw.getDir("Imagenes", Context.MODE_PRIVATE);
                        File myPath = new File(directory, nombrefoto_temp);
                        outStream = new FileOutputStream(myPath);
                        outStream.write(data);
                        outStream.close();
                } catch (Exception ex) {
                        // On a write failure the camera is released here, and cierrocam tells the
                        // finally block not to call stopPreview.
                        cierrocam = true;
                        camera.release();
                        try { outStream.close(); } catch (Exception e) { }
                }
            } finally {
                // The camera is released after every picture, so each later attempt has to open it
                // again through Foto.
                if (!cierrocam) camera.stopPreview();
                camera.release();
            }
        }
    };

    /**
     * Opens camera id 1, first releasing any camera left from an earlier attempt, shows its
     * preview on mPreview's surface and takes the picture 500 ms later. sacofoto is cleared right
     * away and again just before takePicture, so only a picture that arrives after this call marks
     * success.
     */
    private void Foto(){
        try {
            if (camera != null) camera.release();
            camera = Camera.open(1);
            if (camera != null) {
                camera.setPreviewDisplay(mPreview.getHolder());
                camera.startPreview();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sacofoto = false;
                        camera.takePicture(null, null, jpegCallback);
                    }
                }, 500);
                sacofoto = false;
            }
        } catch (IOException e1) {
            // From here on the current shot is named error.png; TomarFoto does not pick a new name
            // before its retries.
            nombrefoto_temp = "error.png";
        }
    }

    public void guardarUltimoSincronismo() {
        // Saves the current time as dd-MM-yyyy HH:mm:ss under key "sincronismo" in the "datos"
        // preferences; commit writes synchronously on the calling thread.
        SharedPreferences preferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        editor.putString("sincronismo", simpleDateFormat.format(Calendar.getInstance().getTime()));
        editor.commit();
    }

    public void leerUltimoSincronismo() {
        // Before the first successful sync the key is unset, and the label shows the prefix with
        // nothing after it.
        SharedPreferences preferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
        String sincronismo = preferences.getString("sincronismo", "");
        txt_sincronismo.setText("Ultimo Sincronismo: " + sincronismo);
    }

    public void Sincronizar() {
        // Starts both sync tasks back to back. On current platforms AsyncTask.execute runs tasks
        // one at a time on a shared background thread, so photos upload after the registro task
        // finishes.
        MiTareaAsincronaRegistros SincroRegistros = new MiTareaAsincronaRegistros();
        SincroRegistros.execute();
        MiTareaAsincronaFotos SincroFotos = new MiTareaAsincronaFotos();
        SincroFotos.execute();
    }

    /**
     * Writes the scan to registros, the queue that HiloSincronismoRegistros sends, and shows a
     * welcome or goodbye banner. For an entry it adds the person to enPlanta and to
     * ultimosregistros; for any other tipo it deletes matching enPlanta rows and adds to
     * ultimosregistros. The same getCode id is used in all three tables, and a sync is started at
     * the end.
     */
    private void CrearRegistro(String Fecha, String texto_leido, String foto, Integer tipo) {
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContentValues registro = new ContentValues();
        String codigo = getCode();
        registro.put("id_registro", codigo);
        registro.put("fecha", Fecha);
        registro.put("texto_leido", texto_leido);
        registro.put("foto", foto);
        registro.put("tipo",tipo);
        db.insert("registros", null, registro);
        db.close();
        // tipo 0 gives the entry banner style (code 0); every other tipo, including 1, uses the
        // code 1 style.
        switch (tipo){
            case 0: creaCartel("BIENVENIDO " + obtenernombre(texto_leido),tipo); break;
            default: creaCartel("HASTA LUEGO " + obtenernombre(texto_leido),tipo); break;
        }
        // Keeps only the 50 highest ids in ultimosregistros; since ids begin with the scan's
        // yyMMddHHmmss stamp, later scans sort first.
        String mQueryborrar = "delete from ultimosregistros where id_registro not in (select id_registro from ultimosregistros order by id_registro desc LIMIT 50)";
        switch (tipo) {
            case 0:
                try{
                    admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
                    db = admin.getWritableDatabase();
                    registro = new ContentValues();
                    registro.put("id_registro", codigo);
                    registro.put("nombre", obtenernombre(texto_leido));
                    registro.put("dni", obtenerdni(texto_leido));
                    registro.put("fecha", Fecha);
                    registro.put("texto_leido", texto_leido);
                    db.insert("enPlanta", null, registro);
                    // tipo is added only after the enPlanta insert, so enPlanta rows carry no tipo
                    // while the ultimosregistros insert below reuses these same values with it.
                    registro.put("tipo", tipo);
                    db.close();

                    admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
                    db = admin.getWritableDatabase();
                    db.insert("ultimosregistros", null, registro);
                    db.execSQL(mQueryborrar);
                    db.close();
                } catch (Exception e) {

                }
                break;
            default:
                try {
                    admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
                    db = admin.getWritableDatabase();
                    // Exit removes every enPlanta row with exactly the same scanned text, so
                    // repeated entries of one person all disappear together.
                    String mQuery = "delete from enPlanta where texto_leido=?";
                    db.execSQL(mQuery, new Object[]{texto_leido});
                    db.close();

                    admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
                    db = admin.getWritableDatabase();
                    registro = new ContentValues();
                    registro.put("id_registro", codigo);
                    registro.put("nombre", obtenernombre(texto_leido));
                    registro.put("dni", obtenerdni(texto_leido));
                    registro.put("fecha", Fecha);
                    registro.put("texto_leido", texto_leido);
                    registro.put("tipo", tipo);
                    db.insert("ultimosregistros", null, registro);
                    db.execSQL(mQueryborrar);
                    db.close();
                } catch (Exception ex) {

                }
                break;
        }
        // Each registro triggers a full sync of registros and photos, including rows left over
        // from earlier failed syncs.
        Sincronizar();
    }

    /**
     * Picks the name by separator count: with 7 or 8 separators fields 1 and 2, with 14 or 16
     * fields 4 and 5, joined by a space; any other count returns the text unchanged. For example,
     * "a@B@C@d@E@f@g@h" has 7 separators and yields "B C".
     */
    private String obtenernombre(String texto_leido) {
        String[] items = texto_leido.split("@");
        switch (contarPalabra(texto_leido, "@")) {
            case 7:
                texto_leido = items[1] + " " + items[2];
                break;
            case 8:
                texto_leido = items[1] + " " + items[2];
                break;
            case 14:
                texto_leido = items[4] + " " + items[5];
                break;
            case 16:
                texto_leido = items[4] + " " + items[5];
                break;
            default:
                break;
        }
        return texto_leido;
    }

    /**
     * Field 4 for 7 or 8 separators, field 1 for 14 or 16, otherwise the whole text; the example
     * above yields "E".
     */
    private String obtenerdni(String texto_leido) {
        String[] items = texto_leido.split("@");
        switch (contarPalabra(texto_leido, "@")) {
            case 7:
                texto_leido = items[4];
                break;
            case 8:
                texto_leido = items[4];
                break;
            case 14:
                texto_leido = items[1];
                break;
            case 16:
                texto_leido = items[1];
                break;
            default:
                break;
        }
        return texto_leido;
    }

    /**
     * Accepts only texts with exactly 7, 8, 14 or 16 '@' separators, the same counts that
     * obtenernombre and obtenerdni handle.
     */
    private boolean esdni(String texto_leido) {
        switch (contarPalabra(texto_leido, "@")) {
            case 7:
                break;
            case 8:
                break;
            case 14:
                break;
            case 16:
                break;
            default:
                return false;
        }
        return true;
    }

    public int contarPalabra(String texto, String palabra) {
        String sTexto = texto;
        int contador = 0;
        while (sTexto.indexOf(palabra) > -1) {
            int posicionAPartir = sTexto.indexOf(palabra) + palabra.length();
            sTexto = sTexto.substring(posicionAPartir, sTexto.length());
            contador++;
        }
        return contador;
    }

    /**
     * Queues the bare file name under a fresh getCode id; HiloSincronismoFotos resolves the name
     * against the Imagenes directory.
     */
    private void CrearRegistroFoto(String foto) {
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContentValues registro = new ContentValues();
        String codigo = getCode();
        registro.put("id_foto", codigo);
        registro.put("ruta_foto", foto);
        db.insert("fotos", null, registro);
        db.close();
    }

    /**
     * Runs on an AsyncTask thread. Each registros row is inserted into the remote FichadaAndroid
     * table together with objetivo, id_telefono and a fixed version string, opening one connection
     * per row. Ids of rows that went through are deleted locally at the end, while failed rows
     * stay for the next sync and clear actualizacion_correcta. A SincronismoAndroid row is written
     * only if there was at least one row and none failed.
     */
    private void HiloSincronismoRegistros(){
        actualizacion_correcta = true;
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
        SQLiteDatabase db = admin.getWritableDatabase();
        String fecha, lectura, foto, tipo;
        String mQuery = "select id_registro,fecha,texto_leido,foto,tipo from registros";
        Cursor mCur = db.rawQuery(mQuery,new String[]{});
        mCur.moveToFirst();
        int i = mCur.getCount();
        // Sized to the row count; slots past the number of successful inserts stay null.
        String[] array_id_registro = new String[i];
        i=0;
        String objetivo = leerObjetivo();
        String id_telefono = leerIdTelefono();
        while (mCur.isAfterLast() == false) {
            fecha = mCur.getString(mCur.getColumnIndex("fecha"));
            lectura = mCur.getString(mCur.getColumnIndex("texto_leido"));
            tipo = mCur.getString(mCur.getColumnIndex("tipo"));
            foto = mCur.getString(mCur.getColumnIndex("foto"));
            String query_temp = "insert into [dbo].[FichadaAndroid](Fecha,Lectura,Foto,InOut,Objetivo,id_telefono, version)" +
                    " values(?,?,?,?,?,?,'v4.5')";
            Connection connect = null;
            try
            {
                // If ConnectionHelper returns null, prepareStatement throws and the row counts as
                // failed.
                connect = ConexionSQLGiomon.ConnectionHelper(leerEmpresa());
                PreparedStatement st = connect.prepareStatement(query_temp);
                st.setString(1, fecha);
                // Only digits, ASCII letters, '@', '/' and space are sent: "Pérez@12-3" becomes
                // "Prez@123".
                st.setString(2, lectura.replaceAll("[^\\dA-Za-z@/ ]", ""));
                st.setString(3, foto);
                st.setString(4, tipo);
                st.setString(5, objetivo);
                st.setString(6, id_telefono);
                st.execute();
                connect.close();
                // The id is recorded only after execute returns, so only rows that went through
                // are removed locally.
                array_id_registro[i] = mCur.getString(mCur.getColumnIndex("id_registro"));
                i++;
            } catch (Exception e) {
                actualizacion_correcta = false;
                try { connect.close(); } catch (Exception ce) { }
            }
            mCur.moveToNext();
        }
        /*MANDAR Y CREAR REGISTRO DE SINCRONISMOANDROID*/
        if (array_id_registro.length > 0 && actualizacion_correcta == true) {
            Connection connect = null;
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                String query_temp="insert into SincronismoAndroid (objetivo,id_telefono,fecha)"+
                        " values(?,?,?)";
                connect = ConexionSQLGiomon.ConnectionHelper(leerEmpresa());
                PreparedStatement st = connect.prepareStatement(query_temp);
                st.setString(1, objetivo);
                st.setString(2, id_telefono);
                st.setString(3, simpleDateFormat.format(Calendar.getInstance().getTime()));
                st.execute();
                connect.close();
            } catch (Exception e) {
                // A failure here leaves actualizacion_correcta true, so the sync time is still
                // saved locally.
                try { connect.close(); } catch (Exception ce) { }
            }
        }
        mCur.close();
        // Runs even when some rows failed, deleting only the ids collected above.
        EliminarRegistro(array_id_registro);
        db.close();
    }

    /**
     * Runs on an AsyncTask thread. Each queued name is uploaded from the Imagenes directory, and
     * EliminarFotos deletes the file and the row of every upload answered with true. Afterwards
     * every file still in the directory is uploaded and deleted if accepted, which retries failed
     * photos and also covers files that have no fotos row.
     */
    private void HiloSincronismoFotos(){
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
        SQLiteDatabase db = admin.getWritableDatabase();
        String mQuery = "select id_foto, ruta_foto from fotos";
        Cursor mCur = db.rawQuery(mQuery,new String[]{});
        mCur.moveToFirst();
        int i = mCur.getCount();
        String[] array_ruta_foto = new String[i];
        i=0;
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("Imagenes", Context.MODE_PRIVATE);
        while (mCur.isAfterLast() == false) {
            String directorio_foto = directory.getAbsolutePath()+ "/"+ mCur.getString(mCur.getColumnIndex("ruta_foto"));
            try {
                // An exception for one photo is ignored so the loop goes on; its row and file stay
                // for the next sync.
                if(SubirImagen(directorio_foto, mCur.getString(mCur.getColumnIndex("ruta_foto")))) {
                    array_ruta_foto[i] = mCur.getString(mCur.getColumnIndex("ruta_foto"));
                    i++;
                }
            } catch (Exception ex) { }
            mCur.moveToNext();
        }
        mCur.close();
        EliminarFotos(array_ruta_foto);
        db.close();
        // Files removed by EliminarFotos are gone by now, so this pass only sees those not yet
        // accepted.
        File[] files = directory.listFiles();
        File file;
        for(i=0; i < files.length; i++) {
            file = files[i];
            if(SubirImagen(file.getAbsoluteFile().toString(),file.getName())) {
                File deldir = new File(directory, file.getName());
                deldir.delete();
            }
        }
    }

    /**
     * Deletes one registros row per id with a quoted id in the SQL text; the first exception stops
     * the remaining deletes without any report.
     */
    private void EliminarRegistro(String[] id_registro) {
        try{
            AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
            SQLiteDatabase db = admin.getWritableDatabase();
            for (int i=0;i<id_registro.length;i++){
                String mQuery = "delete from registros where id_registro='"+id_registro[i]+"'";
                db.execSQL(mQuery);
            }
            db.close();
        } catch (Exception e) { }
    }

    /**
     * Deletes each image file before its fotos row; an exception on one name skips only that name.
     */
    private void EliminarFotos(String[] ruta_foto) {
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "administracion", null, 1);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("Imagenes", Context.MODE_PRIVATE);
        for (int i=0;i<ruta_foto.length;i++){
            try {
                File deldir = new File(directory, ruta_foto[i]);
                deldir.delete();
                String mQuery = "delete from fotos where ruta_foto='"+ruta_foto[i]+"'";
                db.execSQL(mQuery);
            } catch (Exception ex) { }
        }
        db.close();
    }

    /**
     * Scales to exactly newWidth by newHeigth without keeping the aspect ratio: 840x600 to 420x300
     * uses scale factors 0.5 and 0.5.
     */
    public Bitmap redimensionarImagenMaximo(Bitmap mBitmap, float newWidth, float newHeigth){
        //Redimensionamos
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeigth / height;
        // CREAMOS UNA MATRIZ PARA EL PRODUCTO DE LA MATRIZ
        Matrix matrix = new Matrix();
        // REDIMENSIONAMOS LA FOTO
        matrix.postScale(scaleWidth, scaleHeight);
        // RECREAMOS LA NUEVA FOTO DE MAPA DE BITS CON LAS NUEVAS DIMENSIONES
        Bitmap resizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }

    /**
     * Decodes the file, scales it to 420x300, rotates it 270 degrees into 300x420, compresses it
     * to JPEG at quality 95 and posts the Base64 text with the name as form fields. The built-in
     * empresa key uses a fixed address; any other value is used as the host on port 8088. Returns
     * true only when the reply body is exactly "true"; any exception, including a file that fails
     * to decode, gives false.
     */
    private boolean SubirImagen(String ruta, String nombre) {
        Bitmap bm, resizedBitmap;
        boolean subido = false;
        try {
            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            String empresa = leerEmpresa();
            HttpPost httppost;
            if(empresa.equals("giomon")){
                httppost = new HttpPost("http://www.empresa.example/registro/subirdia.php");
            } else {
                httppost = new HttpPost("http://"+empresa+":8088/subirdia.php");
            }
            bm = BitmapFactory.decodeFile(ruta);
            resizedBitmap = Bitmap.createScaledBitmap(bm, 420, 300, true);
            bm = rotarBitmap(resizedBitmap, 270);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            byte[] byteArray = stream.toByteArray();
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("name", nombre));
            nameValuePairs.add(new BasicNameValuePair("photo", Base64.encodeToString(byteArray, Base64.DEFAULT)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            subido = inputStreamToString(response.getEntity().getContent()).equals("true");
        } catch (Exception e) {

        }
        return subido;
    }

    /**
     * Reads as UTF-8 and trims each line before joining, so line breaks and padding vanish: " true
     * \n" becomes "true". On a read error it logs a warning and returns what was read so far.
     */
    private String inputStreamToString(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            while ((line = br.readLine()) != null) {
                sb.append(line.trim());
            }
        } catch (Exception e) {
            Log.w("Aviso", e.toString());
        }
        return sb.toString();
    }

    /**
     * Picks server, port and login by empresa: four built-in keys have fixed settings, and any
     * other value is used directly as the host on port 1433. Then it relaxes StrictMode for the
     * calling thread, loads the jTDS driver and connects. Every failure is logged and null is
     * returned, so callers must treat null as a failed connection.
     */
    public static class ConexionSQLGiomon {
        public static Connection ConnectionHelper(String empresa) {
            String ip_server,port,base,user,clave;
            if(empresa.equals("giomon")){
                ip_server = "203.0.113.10";
                port = "14339";
                base = "SistemaControl";
                user = "usuario_app";
                clave = "CLAVE_PLACEHOLDER";
            } else if(empresa.equals("bc")){
                ip_server = "192.168.2.224";
                port = "1433";
                base = "SistemaControl";
                user = "sa";
                clave = "CLAVE_PLACEHOLDER";
            } else if(empresa.equals("adit")){
                ip_server = "192.168.1.145";
                port = "1433";
                base = "SistemaControl";
                user = "sa";
                clave = "CLAVE_PLACEHOLDER";
            } else if(empresa.equals("casa")){
                ip_server = "192.168.0.105";
                port = "1433";
                base = "SistemaControl";
                user = "sa";
                clave = "CLAVE_PLACEHOLDER";
            } else {
                ip_server = empresa;
                port = "1433";
                base = "SistemaControl";
                user = "sa";
                clave = "CLAVE_PLACEHOLDER";
            }
            // permitAll lifts StrictMode thread checks, including network access, for the thread
            // that calls this.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Connection connection = null;
            try {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                connection = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip_server + ":" + port + ";" + "databaseName=" + base + ";user=" + user + ";password=" + clave + ";");
            } catch (SQLException e) {
                Log.e("ERROR", e.getMessage());
            } catch (ClassNotFoundException e) {
                Log.e("ERROR", e.getMessage());
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage());
            }
            return connection;
        }
    }

    public String leerEmpresa() {
        // These three readers use the same "datos" preferences and return an empty string when
        // their key is unset.
        SharedPreferences preferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
        return preferences.getString("empresa", "");
    }

    public String leerObjetivo() {
        SharedPreferences preferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
        return preferences.getString("objetivo", "");
    }

    public String leerIdTelefono() {
        SharedPreferences preferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
        return preferences.getString("id_telefono", "");
    }

    /**
     * createBitmap with this matrix fits the output to the rotated bounds: a 420x300 bitmap
     * rotated 270 degrees becomes 300x420.
     */
    public Bitmap rotarBitmap(Bitmap original, float degrees) {
        Matrix matrix = new Matrix();
        matrix.preRotate(degrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    /**
     * Styles the banner by code: 0 entry, 1 main, 3 error, and any other code the sync style with
     * accent text. Code 2 also schedules cerrarApp and then falls through into case 3, which
     * applies the same error style.
     */
    public void creaCartel(String texto, int color) {
        switch (color) {
            case 0: txt_cartel.setBackground(getResources().getDrawable(R.drawable.boton_entrada));
                txt_cartel.setTextColor(getResources().getColor(R.color.colorLogo)); break;
            case 1: txt_cartel.setBackground(getResources().getDrawable(R.drawable.boton_principal));
                txt_cartel.setTextColor(getResources().getColor(R.color.colorLogo)); break;
            case 2: txt_cartel.setBackground(getResources().getDrawable(R.drawable.botonerror));
                txt_cartel.setTextColor(getResources().getColor(R.color.colorLogo));
                cerrarApp();
            case 3: txt_cartel.setBackground(getResources().getDrawable(R.drawable.botonerror));
                txt_cartel.setTextColor(getResources().getColor(R.color.colorLogo)); break;
            default: txt_cartel.setBackground(getResources().getDrawable(R.drawable.boton_sincronizar));
                txt_cartel.setTextColor(getResources().getColor(R.color.colorAccent)); break;
        }
        // The banner hides after 1500 ms and re-enables both scan buttons, which is how failed
        // scans give the buttons back.
        grid_cartel.setVisibility(View.VISIBLE);
        txt_cartel.setText("     " + texto + "     ");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                grid_cartel.setVisibility(View.GONE);
                btn_ingreso.setEnabled(true);
                btn_egreso.setEnabled(true);
            }
        }, 1500);
    }

    /**
     * Shows a separate error banner that stays until tapped; a tap closes the activity through
     * cerrarApp.
     */
    public void creaCartelError(String texto) {
        txt_cartelerror.setBackground(getResources().getDrawable(R.drawable.botonerror));
        txt_cartelerror.setTextColor(getResources().getColor(R.color.colorLogo));
        grid_cartelerror.setVisibility(View.VISIBLE);
        txt_cartelerror.setText("     " + texto + "     ");
        View.OnClickListener cl_cerrar = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerrarApp();
            }
        };
        txt_cartelerror.setOnClickListener(cl_cerrar);
    }

    public void cerrarApp() {
        // Finishes the activity 1000 ms later on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    /**
     * Refreshes the labels every 20 seconds, so the HH:mm shown can lag behind the clock by up to
     * that much; setting the interrupt flag again in the catch is what ends the loop.
     */
    class FechayHoraRunner implements Runnable {
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    FechayHora();
                    Thread.sleep(20000);
                }catch (InterruptedException e ) {
                    Thread.currentThread().interrupt();
                }catch (Exception e) { }
            }
        }
    }

    /**
     * Runs HiloSincronismoRegistros off the UI thread; onPostExecute runs on the UI thread, saves
     * the sync time only if actualizacion_correcta is still true, and refreshes the label either
     * way.
     */
    private class MiTareaAsincronaRegistros extends AsyncTask<Void,Integer,Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            HiloSincronismoRegistros();
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(actualizacion_correcta == true) {
                guardarUltimoSincronismo();
            }
            leerUltimoSincronismo();
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Runs HiloSincronismoFotos off the UI thread; its result never changes the stored sync time,
     * so onPostExecute only refreshes the label.
     */
    private class MiTareaAsincronaFotos extends AsyncTask<Void,Integer,Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            HiloSincronismoFotos();
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            leerUltimoSincronismo();
        }

        @Override
        protected void onCancelled() {

        }
    }
}
