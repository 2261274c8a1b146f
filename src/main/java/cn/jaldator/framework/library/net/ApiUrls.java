package cn.jaldator.framework.library.net;

public class ApiUrls {

	public static boolean useTestServer = false;
	
	public static String getApiUrl() {
		if (useTestServer) {
			return "http://app.api.i.test-site.example/index.php?action=";
		}
		
		return "http://app.api.prod-site.example/index.php?action=";
	}

	public static String getShopUrl() {
		if (useTestServer) {
			return "http://api-shop.dev.test-site.example/shop/";
		}
		
		return "http://app.api.prod-site.example/index.php?action=";
	}
	
	public static String getBbsUrl() {
		if (useTestServer) {
			return "http://bbs.api.i.test-site.example/index.php?action=";
		}
		
		return "http://bbs.api.prod-site.example/index.php?action=";
	}
	
	public static String getOAuthUrl() {
		return "3g.prod-site.example/user/oauth/authorize.php?redirect=";
	}
	
	public static String getMuyingUrl() {
		return "http://3g.i.prod-site.example/muying/ys/";
	}
	
	public static boolean isUseTestServer() {
		return useTestServer;
	}

	
}
