/*
 * Scans codes from the camera preview and returns the first decoded text. onResume opens the
 * camera, binds it to the SurfaceView and registers this activity for preview frames. onPause
 * detaches the callback and releases the camera, so every resume opens it again. Each frame is
 * decoded with ZXing, and the first success wraps the text in a Barcode, sets RESULT_OK and
 * finishes. If the preview display cannot be set, the activity finishes without setting a result.
 */
package com.ixronia.registro.barcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixronia.registro.R;

import java.io.IOException;

/**
 * Pantalla de escaneo: muestra la camara, lee cada cuadro de la vista previa con ZXing y
 * devuelve el primer codigo leido como Barcode en el extra "Barcode". Si se sale sin leer,
 * no devuelve ningun Intent.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements Camera.PreviewCallback {

    private Camera camera;
    private SurfaceView mPreview;
    private MultiFormatReader lector = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        mPreview = (SurfaceView) findViewById(R.id.preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() with no id opens the first back-facing camera.
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(mPreview.getHolder());
        } catch (IOException e) {
            finish();
            return;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopPreview and release, so no frame is delivered for
            // a camera that is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // Only luminance is used: the first width*height bytes of the frame, over the full
            // rectangle and not mirrored. The reader has no hints set, so it tries its default set
            // of formats.
            String leido = lector.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            Intent intent = new Intent();
            intent.putExtra("Barcode", new Barcode(leido));
            setResult(RESULT_OK, intent);
            finish();
        } catch (NotFoundException e) {
            // Sin codigo en este cuadro: se espera el siguiente.
        } finally {
            // Clears the reader's state after every frame, whether decoding succeeded or found
            // nothing.
            lector.reset();
        }
    }
}
