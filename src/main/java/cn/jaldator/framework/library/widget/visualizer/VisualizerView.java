/*
 * Draws audio captures through pluggable renderers onto an offscreen bitmap that fades each frame,
 * leaving trails. The update methods keep only the latest waveform or FFT array and invalidate the
 * view. Each onDraw wraps the stored arrays and passes them to every registered Renderer, whose
 * final render methods size point buffers before calling subclass draw code. Earlier drawing
 * persists in the bitmap until it fades.
 */
package cn.jaldator.framework.library.widget.visualizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.jaldator.framework.library.widget.visualizer.renderer.Renderer;

import java.util.HashSet;
import java.util.Set;

public class VisualizerView extends View {


    Bitmap buffer;
    Canvas bufferCanvas;
	private byte[] waveform;
	private byte[] fft;
    private Rect bounds = new Rect();
    private Paint waveformPaint = new Paint();
    private Paint fadePaint = new Paint();
    /**
     * When true, the next draw washes the whole buffer with waveformPaint after the fade, then
     * resets the flag.
     */
    boolean clearPending = false;
    /**
     * A HashSet, so renderer order is undefined and adding the same instance twice draws it once.
     */
    private Set<Renderer> renderers;

    public VisualizerView(Context context, AttributeSet attrs, 
      int defaultStyle) {
        super(context, attrs);
        init();
       
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        waveform = null;
        fft = null;
        
        waveformPaint.setColor(Color.argb(122, 255, 255, 255));
        fadePaint.setColor(Color.argb(238, 255, 255, 255)); 
        // MULTIPLY with near-opaque white scales every pixel's channels and alpha by 238/255,
        // about 0.93 per frame, so after ten frames a stroke is near half strength (0.93^10 ≈
        // 0.5).
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        renderers = new HashSet<Renderer>(); 
        
    }

    public void addRenderer(Renderer renderer) {
        renderers.add(renderer);
    }

    /**
     * Takes a waveform capture (as Visualizer.OnDataCaptureListener hands it) and redraws.
     */
    public void updateVisualizer(byte[] bytes) {
        waveform = bytes;
        invalidate();
    }

    /**
     * Takes an FFT capture and redraws.
     */
    public void updateVisualizerFFT(byte[] bytes) {
        fft = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        bounds.set(0, 0, getWidth(), getHeight());
        // Allocated once, at the first draw's canvas size, and reused afterwards.
        if( buffer==null )
            buffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        if( bufferCanvas==null )
            bufferCanvas = new Canvas(buffer); 

        // The arrays are never cleared, so the last capture is drawn again on every onDraw until
        // it is replaced.
        if (waveform != null) {
            WaveformData waveformData = new WaveformData(waveform);

            for (Renderer r : renderers) {
                r.renderWaveform(bufferCanvas, waveformData, bounds);
            }   
        }

        if (fft != null) {
            FftData fftData = new FftData(fft);

            for (Renderer renderer : renderers) {
                renderer.renderFft(bufferCanvas, fftData, bounds);
            }   
        }
        // darken what was drawn before so older frames fade out
        bufferCanvas.drawPaint(fadePaint);
        if(clearPending) {
            clearPending=false;
            bufferCanvas.drawPaint(waveformPaint);
        }
        canvas.drawBitmap(buffer, new Matrix(), null);
    }
}
