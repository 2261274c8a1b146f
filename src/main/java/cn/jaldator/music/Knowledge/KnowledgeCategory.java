/*
 * A plain holder for one knowledge category's id, title, description and icon drawable name, each
 * a string set and read with no checks; the icon name is kept as given and not resolved to a
 * drawable here.
 */
package cn.jaldator.music.Knowledge;

/**
 * 知识分类: one entry of the knowledge index (id, title, description, icon drawable name).
 */
public class KnowledgeCategory {

	private String id;
	private String title;
	private String description;
	private String iconName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
}
