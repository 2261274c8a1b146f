package cn.jaldator.model;

/**
 * A song of the player's lists: its id (also the name of its local file), name, size, the file
 * path on the server, the play address fetched for it, and the state shown in the list screens.
 */
public class MusicItem {

	private String id;
	private String name;
	private String musicSize;
	private String file;
	private String url;
	private String cover;
	private boolean downloaded;
	private boolean selected;
	private int downloadId;// FileDownloader的下载id

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMusicSize() {
		return musicSize;
	}

	public void setMusicSize(String musicSize) {
		this.musicSize = musicSize;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(int downloadId) {
		this.downloadId = downloadId;
	}
}
