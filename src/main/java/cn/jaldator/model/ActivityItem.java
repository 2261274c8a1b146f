package cn.jaldator.model;

<<<<<<< HEAD
=======
/**
 * An activity or article of the activities list (its type says which screen opens it), and the
 * detail of one activity. Filled by ApiClient.
 */
>>>>>>> h-net
public class ActivityItem {

	private String id;
	private String title;
<<<<<<< HEAD
	private String address;
	private String time;
	private String type;
	private String content;
	private String isAddress;
	private String from;
=======
	private String type;
	private String address;
	private String time;
	private String content;
	private String from;
	private String isAddress;
>>>>>>> h-net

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

<<<<<<< HEAD
=======
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

>>>>>>> h-net
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

<<<<<<< HEAD
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

=======
>>>>>>> h-net
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

<<<<<<< HEAD
	public String getIsAddress() {
		return isAddress;
	}

	public void setIsAddress(String isAddress) {
		this.isAddress = isAddress;
	}

=======
>>>>>>> h-net
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}
<<<<<<< HEAD
=======

	public String getIsAddress() {
		return isAddress;
	}

	public void setIsAddress(String isAddress) {
		this.isAddress = isAddress;
	}
>>>>>>> h-net
}
