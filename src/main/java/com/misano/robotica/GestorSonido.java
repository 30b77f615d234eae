/*
 * Plays a fixed-pitch sine beep a given number of times on a new background thread, so the caller
 * returns at once. One tone buffer is built once, loaded into a static-mode AudioTrack, then
 * replayed for each repetition, with sleeps timing the tone and the gap between tones. Any
 * exception ends playback silently.
 */
package com.misano.robotica;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

public class GestorSonido {

    private static final int SAMPLE_RATE = 44100;
    private static final double FRECUENCIA = 880.0; // Hz, tono agudo y claro

    public static void emitirBeeps(int repeticiones, int duracionMs, int pausaMs, int volumen) {
        // A zero or negative count, duration or volume plays nothing; a zero pause is allowed.
        if (repeticiones <= 0 || duracionMs <= 0 || volumen <= 0) return;

        new Thread(() -> {
            // Convertimos el volumen al rango 0.0..1.0.
            float vol = volumen / 10.0f;

            try {
                // Volume is in tenths, so 5 gives half amplitude, and anything above 10 is held at
                // full scale.
                vol = Math.min(1.0f, vol); // tope de seguridad

                // For example, 200 ms gives 44100 × 0.2 = 8820 samples.
                int muestrasPorBeep = (int) (SAMPLE_RATE * (duracionMs / 1000.0));
                short[] buffer = new short[muestrasPorBeep];
                for (int i = 0; i < muestrasPorBeep; i++) {
                    double angulo = 2 * Math.PI * i * FRECUENCIA / SAMPLE_RATE;
                    buffer[i] = (short) (Math.sin(angulo) * Short.MAX_VALUE * vol);
                }

                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                AudioFormat format = new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build();

                AudioTrack track = new AudioTrack.Builder()
                        .setAudioAttributes(attrs)
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(buffer.length * 2)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .build();

                track.write(buffer, 0, buffer.length);

                for (int i = 0; i < repeticiones; i++) {
                    // Rewinding to the start lets the same static buffer play again on each
                    // repetition.
                    track.setPlaybackHeadPosition(0);
                    track.play();
                    Thread.sleep(duracionMs);
                    track.stop();
                    // No pause follows the last beep.
                    if (i < repeticiones - 1 && pausaMs > 0) Thread.sleep(pausaMs);
                }
                track.release();
            } catch (Exception ignored) {
            }
        }).start();
    }
}
