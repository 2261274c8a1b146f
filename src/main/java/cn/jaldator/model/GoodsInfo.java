package cn.jaldator.model;

/**
 * One goods item of the shop lists. Read by Gson from the goods_info arrays, so the field names are the JSON keys.
 */
public class GoodsInfo {

	private String itemId;
	private String name;
	private String imageUrl;
	private String newPrice;
	private String oldPrice;
	private String salesNum;

	public String getItemId() {
		return itemId;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getNewPrice() {
		return newPrice;
	}

	public String getOldPrice() {
		return oldPrice;
	}

	public String getSalesNum() {
		return salesNum;
	}
}
