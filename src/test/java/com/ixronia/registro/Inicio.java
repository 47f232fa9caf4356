package com.ixronia.registro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example that starts the app as its launcher does: the manifest's launcher activity, in
 * Robolectric, then prints what its screen shows. Run it with
 * mvn -q test -Dtest=Inicio -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + launcher.getComponent().getClassName() + " ==");
        System.out.print(textos(activity.getWindow().getDecorView()));
    }

    /** The texts that a screen shows, a line each, in the order of its views. */
    static String textos(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder textos = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            textos.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textos.append(textos(((ViewGroup) view).getChildAt(i)));
            }
        }
        return textos.toString();
    }
}
