package cn.jaldator.framework.library.widget.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

import cn.jaldator.framework.library.widget.visualizer.FftData;
import cn.jaldator.framework.library.widget.visualizer.WaveformData;

/**
 * Base class for visualizer renderers; the final render methods size the point buffers before
 * calling the subclass draw methods.
 */
public abstract class Renderer {

     protected float[] waveformPoints;
	protected float[] fftPoints;
	/**
     * Grows the point buffer to fit the waveform when needed, then draws it
     * on top of what the canvas already holds.
     * @param canvas
     * @param waveform
     * @param bounds
     */
    public final void renderWaveform(Canvas canvas, WaveformData waveform, Rect bounds) {
        // Allows four floats per data byte, e.g. 1024 bytes need 4096 floats. The array only
        // grows, so a shorter capture reuses the larger one.
        if (waveformPoints == null || waveformPoints.length < waveform.data.length * 4) {
        	waveformPoints = new float[waveform.data.length * 4];
        }
        this.drawWaveform(canvas, waveform, bounds);
    }

    public final void renderFft(Canvas canvas, FftData fft, Rect bounds) {
        // Same sizing rule as the waveform buffer: four floats per FFT byte, and the array is
        // never shrunk.
        if (fftPoints == null || fftPoints.length < fft.data.length * 4) {
            fftPoints = new float[fft.data.length * 4];
        }

        this.drawFft(canvas, fft, bounds);
    }
    
    /**
     * Implementations may rely on waveformPoints holding at least four floats per byte of
     * waveform.data.
     */
    public abstract void drawWaveform(Canvas canvas, WaveformData waveform, Rect bounds);
    
    public abstract void drawFft(Canvas canvas, FftData fft, Rect bounds);
}
