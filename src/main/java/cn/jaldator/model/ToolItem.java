package cn.jaldator.model;

/**
 * One tool of the tools list. The list shows its name as the title and its summary as the
 * description; the type picks the screen that opens.
 */
public class ToolItem {

	private String title;
	private String description;
	private String imageUrl;
	private int type;

	public String getTitle() {
		return title;
	}

	public void setName(String name) {
		this.title = name;
	}

	public String getDescription() {
		return description;
	}

	public void setSummary(String summary) {
		this.description = summary;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
