/*
 * A plain holder for one wish's id, title and address, each a string set and read through its
 * accessors with no checks or defaults, so unset fields stay null.
 */
package cn.jaldator.model;

/**
 * One wish of the wish wall. Filled by ApiClient.
 */
public class WishItem {

	private String id;
	private String title;
	private String address;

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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
