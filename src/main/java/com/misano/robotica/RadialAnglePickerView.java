package com.misano.robotica;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class RadialAnglePickerView extends View {

    private Paint paintCirculo, paintManecilla, paintTexto, paintCentro, paintGuia;
    private RectF rectCirculo;
    /**
     * Angle in degrees, from -180 to 180. Positive values turn clockwise on screen because the y
     * axis points down.
     */
    private int anguloActual = 45;
    private int pasoIncremento = 45;

    public RadialAnglePickerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        paintCirculo = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCirculo.setColor(Color.parseColor("#E0E0E0"));
        paintCirculo.setStyle(Paint.Style.STROKE);
        paintCirculo.setStrokeWidth(16f);

        paintGuia = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintGuia.setColor(Color.parseColor("#9E9E9E"));
        paintGuia.setStrokeWidth(4f);
        paintGuia.setStyle(Paint.Style.STROKE);

        paintManecilla = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintManecilla.setColor(Color.parseColor("#673AB7"));
        paintManecilla.setStrokeWidth(12f);
        paintManecilla.setStrokeCap(Paint.Cap.ROUND);

        paintCentro = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCentro.setColor(Color.parseColor("#FF5722"));
        paintCentro.setStyle(Paint.Style.FILL);

        paintTexto = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTexto.setColor(Color.parseColor("#212121"));
        paintTexto.setTextSize(48f);
        paintTexto.setTextAlign(Paint.Align.CENTER);
        paintTexto.setFakeBoldText(true);

        rectCirculo = new RectF();
    }

    public void setPasoIncremento(int paso) {
        // Kept at 1 or more because onTouchEvent divides by it. The current angle is not
        // re-snapped to the new step.
        this.pasoIncremento = Math.max(1, paso);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is used for both dimensions, so the view is as tall as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The 60 px inset leaves room for the label drawn 50 px below the ring.
        float radio = Math.min(cx, cy) - 60f;

        // Dibujar el anillo base
        canvas.drawCircle(cx, cy, radio, paintCirculo);

        // DIBUJAR CRUCETA (Ejes X e Y cruzados por el origen)
        canvas.drawLine(cx - radio, cy, cx + radio, cy, paintGuia); // Eje Horizontal (0º y 180º)
        canvas.drawLine(cx, cy - radio, cx, cy + radio, paintGuia); // Eje Vertical (90º y 270º)

        // Pintar el arco proporcional al ángulo elegido
        rectCirculo.set(cx - radio, cy - radio, cx + radio, cy + radio);
        
        // Usar un color de arco llamativo (verde para giro a la derecha positivo, rojo para izquierda negativo)
        Paint paintArco = new Paint(paintManecilla);
        paintArco.setColor(anguloActual >= 0 ? Color.parseColor("#4CAF50") : Color.parseColor("#F44336"));
        paintArco.setStyle(Paint.Style.STROKE);
        paintArco.setStrokeWidth(10f);
        
        // SweepAngle en Android Canvas se mide desde el eje horizontal derecho, positivo es en el sentido de las agujas del reloj.
        // Math.atan2 en onTouchEvent ya sigue ese mismo estándar.
        canvas.drawArc(rectCirculo, 0f, anguloActual, false, paintArco);

        // Extremo de la manecilla según el ángulo actual
        double angleRad = Math.toRadians(anguloActual);
        float extremoX = cx + (float) ((radio - 20f) * Math.cos(angleRad));
        float extremoY = cy + (float) ((radio - 20f) * Math.sin(angleRad));

        canvas.drawLine(cx, cy, extremoX, extremoY, paintManecilla);
        canvas.drawCircle(cx, cy, 18f, paintCentro);

        // Zero shows without a sign; negatives already carry their own minus.
        canvas.drawText(((anguloActual > 0 ? "+" : "") + anguloActual + "°"), cx, cy + radio + 50f, paintTexto);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ux = event.getX() - cx;
        float uy = event.getY() - cy;

        double rad = Math.atan2(uy, ux);
        // The cast truncates toward zero before snapping: -22.7° becomes -22, and -22/45 then
        // rounds to 0.
        int grados = (int) Math.toDegrees(rad);

        // Snaps to the nearest multiple of the step: 100° with a step of 45 gives round(2.22) = 2,
        // so the angle becomes 90°.
        int multiplo = Math.round((float) grados / pasoIncremento);
        anguloActual = multiplo * pasoIncremento;

        invalidate();
        // Returning true keeps the move events of the same gesture coming, so dragging updates the
        // angle continuously.
        return true;
    }

    public int getAnguloActual() { return anguloActual; }

    public void setAnguloActual(int angulo) {
        anguloActual = angulo;
        invalidate();
    }
}
