package com.misano.robotica.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misano.robotica.ProyectosActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start. Android's host here is Robolectric: this class has it launch the app the way the
 * launcher does (ProyectosActivity, MAIN/LAUNCHER, on SDK 35), lets it resume, writes a picture of
 * the screen to target/arranque.png and prints the texts on it. The device and server stand-ins
 * are put in place first. Run with {@code mvn -q test-compile exec:exec}.
 */
public final class Arranque {

    private Arranque() {
    }

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Pantalla.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The host's run: one launch of the app. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = GattSimulado.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Pantalla {
        @Test
        public void lanzar() throws Exception {
            HubWedoSimulado.instalar();
            HubEssentialSimulado.instalar();
            HubPrimeSimulado.instalar();
            LadrilloEv3Simulado.instalar();
            ServidorLicenciasSimulado.instalar(RuntimeEnvironment.getApplication());
            Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ProyectosActivity a = Robolectric.buildActivity(ProyectosActivity.class, lanzador).setup().get();
            shadowOf(getMainLooper()).idle();
            View raiz = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
            raiz.draw(new Canvas(b));
            File png = new File("target/arranque.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== " + png);
            imprimirTextos(raiz);
        }

        private static void imprimirTextos(View v) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
                if (s != null && s.length() > 0) System.out.println(s);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) imprimirTextos(g.getChildAt(i));
            }
        }
    }
}
