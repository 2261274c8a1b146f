/*
 * Checks that VisualizerView calls its renderers only once it holds captures, and that it passes
 * each capture along with its own bounds. The anonymous Renderer logs, for each call, the
 * capture's data length, the length of its waveformPoints or fftPoints array, and one side of the
 * bounds.
 */
package cn.jaldator.framework.library.widget.visualizer;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import cn.jaldator.framework.library.widget.visualizer.renderer.Renderer;

/** The visualizer draws each capture it is given through its renderers, in its own bounds. */
@RunWith(RobolectricTestRunner.class)
public class VisualizerViewTest {

	@Test
	public void drawsWaveformAndFftCapturesThroughItsRenderers() {
		final List<String> drawn = new ArrayList<String>();
		Renderer renderer = new Renderer() {
			@Override
			public void drawWaveform(Canvas canvas, WaveformData waveform, Rect bounds) {
				drawn.add("wave " + waveform.data.length + " " + waveformPoints.length + " " + bounds.width());
			}

			@Override
			public void drawFft(Canvas canvas, FftData fft, Rect bounds) {
				drawn.add("fft " + fft.data.length + " " + fftPoints.length + " " + bounds.height());
			}
		};
		VisualizerView view = new VisualizerView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 100, 40);
		view.addRenderer(renderer);
		view.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
		// No capture has been given yet, so drawing calls neither renderer method.
		assertTrue(drawn.isEmpty());

		view.updateVisualizer(new byte[16]);
		view.updateVisualizerFFT(new byte[8]);
		view.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
		// The 16 waveform bytes give 64 point values and the 8 FFT bytes give 32, four per byte;
		// the bounds are 100 wide and 40 high, as laid out.
		assertEquals("[wave 16 64 100, fft 8 32 40]", drawn.toString());
	}
}
