/*
 * Wraps one FFT capture's byte array for renderers to draw.
 */
package cn.jaldator.framework.library.widget.visualizer;

public class FftData {
	
	public  byte[] data;

	public FftData(byte[] mFFTBytes ) {
        super();
        
        data = mFFTBytes;
        
    }
}
