/*
 * Records one device location in the user store and then stops. onCreate tries the last known GPS
 * fix, then the network fix, and uses either one at once. If neither exists, it requests updates
 * from every enabled provider, and the first callback does the work. onLocationChanged
 * reverse-geocodes the point to one address line, stores longitude, latitude and address, and
 * calls stopSelf. onDestroy then removes any update requests.
 */
package cn.jaldator.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import cn.jaldator.framework.library.data.UserDataStore;

import java.util.List;

/**
 * 定位：取手机的位置，存入 nLongitude、nLatitude、nAddress，MainActivity 上报设备信息（lastupdate、identity）时带上。
 * 取到一次即停止。
 */
public class LocationGPSService extends Service implements LocationListener {

	private LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Trying GPS first means its fix wins whenever both providers have one.
			Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last == null) {
				last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (last != null) {
				onLocationChanged(last);
				// Returning skips the update requests, because stopSelf has already been called.
				return;
			}
			for (String provider : locationManager.getProviders(true)) {
				// Updates are limited to one a minute and only after 100 m of movement. The first
				// fix still arrives as the first callback, which ends the service.
				locationManager.requestLocationUpdates(provider, 60 * 1000, 100, this);
			}
		} catch (SecurityException e) {
			// 没有定位权限
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		// Removing updates is harmless when none were requested, so this covers both the
		// cached-fix path and the permission-failure path.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stays empty when the geocoder throws, finds nothing or has no first line, so the
		// coordinates are still saved.
		String address = "";
		try {
			List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0 && addresses.get(0).getAddressLine(0) != null) {
				address = addresses.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		UserDataStore prefs = new UserDataStore(this);
		// The doubles are stored as strings by concatenation; for example, 116.4 becomes "116.4".
		prefs.putString(location.getLongitude() + "", "nLongitude");
		prefs.putString(location.getLatitude() + "", "nLatitude");
		prefs.putString(address, "nAddress");
		stopSelf();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
