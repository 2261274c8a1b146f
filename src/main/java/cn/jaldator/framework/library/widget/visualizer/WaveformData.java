/*
 * Wraps one waveform capture's byte array for renderers to draw.
 */
package cn.jaldator.framework.library.widget.visualizer;

public class WaveformData {
	
	
	public byte[] data;

	public WaveformData(byte[] bytes ) {
        super();
        
        data = bytes;
    }
}
