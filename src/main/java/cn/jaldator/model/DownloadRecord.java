package cn.jaldator.model;

/**
 * Pairs a song with the id that DownloadManager gave its download.
 */
public class DownloadRecord {

	private long downloadId;
	private MusicItem song;

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public MusicItem getSong() {
		return song;
	}

	public void setSong(MusicItem song) {
		this.song = song;
	}
}
