/*
 * Builds the base addresses for the app's backend services, each time preferring a host from the
 * jaldator.server system property, then the test or production host.
 */
package cn.jaldator.framework.library.net;

public class ApiUrls {

	/**
	 * Public and mutable; it selects the test hosts only when the jaldator.server property is
	 * unset.
	 */
	public static boolean useTestServer = false;
	
	/**
	 * 设置了系统属性 jaldator.server（如 http://127.0.0.1:8123）时，所有地址都指向该服务器
	 */
	private static String server() {
		return System.getProperty("jaldator.server");
	}
	
	public static String getApiUrl() {
		if (server() != null) {
			return server() + "/index.php?action=";
		}
		if (useTestServer) {
			return "http://app.api.i.test-site.example/index.php?action=";
		}
		
		return "http://app.api.prod-site.example/index.php?action=";
	}

	/**
	 * With the property set, or on production, this returns the same base as getApiUrl; only the
	 * test host differs.
	 */
	public static String getShopUrl() {
		if (server() != null) {
			return server() + "/index.php?action=";
		}
		if (useTestServer) {
			return "http://api-shop.dev.test-site.example/shop/";
		}
		
		return "http://app.api.prod-site.example/index.php?action=";
	}
	
	public static String getBbsUrl() {
		if (server() != null) {
			return server() + "/bbs/index.php?action=";
		}
		if (useTestServer) {
			return "http://bbs.api.i.test-site.example/index.php?action=";
		}
		
		return "http://bbs.api.prod-site.example/index.php?action=";
	}
	
	public static String getOAuthUrl() {
		if (server() != null) {
			return server().replace("http://", "") + "/user/oauth/authorize.php?redirect=";
		}
		return "3g.prod-site.example/user/oauth/authorize.php?redirect=";
	}
	
	public static String getMuyingUrl() {
		if (server() != null) {
			return server() + "/muying/ys/";
		}
		return "http://3g.i.prod-site.example/muying/ys/";
	}
	
	public static boolean isUseTestServer() {
		return useTestServer;
	}

	
}
