// Stands in for outside code the map screens call: Google Play services' availability check, the Maps renderer
// (MapView, GoogleMap's delegate and its Projection) and the platform geocoder; used as Robolectric shadows by the map tests.
package com.evremex.maintenance.fragment;

import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for Google Play services and the Maps renderer, which are absent here: Play services report
 * SUCCESS, a MapView hands the app a real GoogleMap whose internal delegate records the markers,
 * polylines, camera moves and listeners the app's code gives it, and projects the camera onto a 320 x 470 px
 * map as the renderer would; a Geocoder answers from the places a test gives.
 */
final class MapSupport
{
	private MapSupport() {}

	/** The map handed out last. */
	static Recorder map;

	/** Forgets the places of earlier tests (the shadow's statics outlive a test). */
	static void setUp()
	{
		ShadowPlaces.places.clear();
	}

	/** A test place: any address text containing part geocodes to (lat, lng), and (lat, lng) back to line. */
	static void place(String part, double lat, double lng, String line)
	{
		Address a = new Address(Locale.US);
		a.setLatitude(lat);
		a.setLongitude(lng);
		a.setFeatureName(part);
		a.setAddressLine(0, line);
		a.setAddressLine(1, "");
		ShadowPlaces.places.put(part, a);
	}

	@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
	public static class ShadowPlay
	{
		@Implementation
		protected int isGooglePlayServicesAvailable(Context c) { return ConnectionResult.SUCCESS; }

		@Implementation
		protected int isGooglePlayServicesAvailable(Context c, int v) { return ConnectionResult.SUCCESS; }
	}

	@Implements(value = MapsInitializer.class, isInAndroidSdk = false)
	public static class ShadowInit
	{
		@Implementation
		protected static int initialize(Context c) { factories(); return 0; }
	}

	@Implements(value = MapView.class, isInAndroidSdk = false)
	public static class ShadowMap extends org.robolectric.shadows.ShadowViewGroup
	{
		@Implementation
		protected void getMapAsync(final OnMapReadyCallback callback)
		{
			factories();
			final Recorder r = new Recorder();
			map = r;
			new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap(r.delegate)));
		}

		@Implementation protected void onCreate(Bundle b) {}
		@Implementation protected void onResume() {}
		@Implementation protected void onPause() {}
		@Implementation protected void onDestroy() {}
		@Implementation protected void onLowMemory() {}
		@Implementation protected void onSaveInstanceState(Bundle b) {}
	}

	@Implements(Geocoder.class)
	public static class ShadowPlaces
	{
		static final Map<String, Address> places = new LinkedHashMap<String, Address>();

		@Implementation
		protected static boolean isPresent() { return true; }

		@Implementation
		protected List<Address> getFromLocationName(String name, int max)
		{
			List<Address> found = new ArrayList<Address>();
			for(Map.Entry<String, Address> e : places.entrySet())
				if(name.contains(e.getKey()) && found.size() < max)
					found.add(e.getValue());
			return found;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max)
		{
			List<Address> found = new ArrayList<Address>();
			for(Address a : places.values())
				if(a.getLatitude() == lat && a.getLongitude() == lng && found.size() < max)
					found.add(a);
			return found;
		}
	}

	/** A marker or polyline the app drew: its options and what the app set on it since. */
	static final class Drawn
	{
		final Map<String, Object> state = new HashMap<String, Object>();
		Object proxy;

		String title() { return (String) state.get("Title"); }
		String snippet() { return (String) state.get("Snippet"); }
		LatLng position() { return (LatLng) state.get("Position"); }
		boolean visible() { return (Boolean) state.get("Visible"); }
		@SuppressWarnings("unchecked") List<LatLng> points() { return (List<LatLng>) state.get("Points"); }
	}

	/** The map's delegate: what the app drew and the listeners it set. */
	static final class Recorder
	{
		final List<Drawn> markers = new ArrayList<Drawn>(), polylines = new ArrayList<Drawn>();
		final List<String> moves = new ArrayList<String>();
		final Map<String, Object> listeners = new HashMap<String, Object>();
		CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
		final IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, this::call);

		Drawn marker(String title)
		{
			for(Drawn d : markers)
				if(title.equals(d.title()))
					return d;
			return null;
		}

		/** Delivers what the map delivers to the listener the app set with setter (a tap on a marker, the camera settling). */
		Object fire(String setter, Object... args) throws Exception
		{
			Object l = listeners.get(setter);
			for(Method m : IGoogleMapDelegate.class.getMethods())
				if(m.getName().equals(setter))
					for(Method on : m.getParameterTypes()[0].getDeclaredMethods())
						if(on.getParameterTypes().length == args.length)
							return on.invoke(l, args);
			throw new AssertionError(setter);
		}

		/** The app's own listener behind what it set with setter. */
		<T> T listener(String setter, Class<T> type) throws Exception
		{
			Object l = listeners.get(setter);
			for(Class<?> c = l.getClass(); c != null; c = c.getSuperclass())
				for(java.lang.reflect.Field f : c.getDeclaredFields())
				{
					f.setAccessible(true);
					if(type.isInstance(f.get(l)))
						return type.cast(f.get(l));
				}
			throw new AssertionError(setter);
		}

		Object tap(Drawn marker) throws Exception { return fire("setOnMarkerClickListener", marker.proxy); }

		private Object call(Method m, Object[] a)
		{
			String n = m.getName();
			if(n.equals("addMarker") || n.equals("addPolyline"))
			{
				boolean isMarker = n.equals("addMarker");
				Drawn d = new Drawn();
				if(isMarker)
				{
					MarkerOptions o = (MarkerOptions) a[0];
					d.state.put("Title", o.getTitle());
					d.state.put("Snippet", o.getSnippet());
					d.state.put("Position", o.getPosition());
					d.state.put("Visible", o.isVisible());
				}
				else
				{
					d.state.put("Points", ((PolylineOptions) a[0]).getPoints());
					d.state.put("Visible", ((PolylineOptions) a[0]).isVisible());
				}
				d.state.put("Id", (isMarker ? "m" : "pl") + (isMarker ? markers : polylines).size());
				(isMarker ? markers : polylines).add(d);
				d.proxy = proxy(m.getReturnType(), (im, ia) -> item(d, im, ia));
				return d.proxy;
			}
			if(n.equals("clear"))
			{
				markers.clear();
				polylines.clear();
			}
			else if(n.equals("getCameraPosition"))
				return camera;
			else if(n.equals("getProjection"))
				return proxy(IProjectionDelegate.class, this::project);
			else if(n.startsWith("moveCamera") || n.startsWith("animateCamera"))
				move(ObjectWrapper.unwrap((IObjectWrapper) a[0]));
			else if(n.startsWith("setOn") || n.equals("setInfoWindowAdapter"))
				listeners.put(n, a[0]);
			else if(m.getReturnType().isInterface())
				return proxy(m.getReturnType(), (im, ia) -> none(im));
			return none(m);
		}

		private void move(Object[] update)
		{
			String n = (String) update[0];
			Object[] a = (Object[]) update[1];
			moves.add(n);
			if(n.equals("newCameraPosition"))
				camera = (CameraPosition) a[0];
			else if(n.startsWith("newLatLng"))
				camera = new CameraPosition(a[0] instanceof LatLngBounds ? ((LatLngBounds) a[0]).getCenter() : (LatLng) a[0],
					n.equals("newLatLngZoom") ? (Float) a[1] : camera.zoom, camera.tilt, camera.bearing);
		}

		/** Web Mercator on 256 px tiles around the camera, as the clustering library's render thread reads the view. */
		private Object project(Method m, Object[] a)
		{
			double world = 256 * Math.pow(2, camera.zoom), cx = x(camera.target, world) - W / 2.0, cy = y(camera.target, world) - H / 2.0;
			if(m.getName().equals("toScreenLocation"))
				return ObjectWrapper.wrap(new Point((int) Math.round(x((LatLng) a[0], world) - cx), (int) Math.round(y((LatLng) a[0], world) - cy)));
			if(m.getName().equals("fromScreenLocation"))
			{
				Point p = (Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
				return at(p.x + cx, p.y + cy, world);
			}
			LatLng nearLeft = at(cx, cy + H, world), nearRight = at(cx + W, cy + H, world), farLeft = at(cx, cy, world), farRight = at(cx + W, cy, world);
			return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
		}

		private static final int W = 320, H = 470;

		private static double x(LatLng l, double world) { return (l.longitude + 180) / 360 * world; }

		private static double y(LatLng l, double world)
		{
			double sin = Math.sin(Math.toRadians(l.latitude));
			return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
		}

		private static LatLng at(double x, double y, double world)
		{
			return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))), x / world * 360 - 180);
		}

		private static Object item(Drawn d, Method m, Object[] a)
		{
			String n = m.getName();
			if(n.startsWith("set") && a.length == 1)
				d.state.put(n.substring(3), a[0]);
			else if(n.startsWith("get") || n.startsWith("is"))
				return d.state.containsKey(n.substring(n.startsWith("is") ? 2 : 3)) ? d.state.get(n.substring(n.startsWith("is") ? 2 : 3)) : none(m);
			else if(a != null && a.length == 1 && m.getParameterTypes()[0].isInstance(d.proxy))
				return a[0] == d.proxy;
			else if(m.getReturnType() == int.class)
				return System.identityHashCode(d);
			return none(m);
		}
	}

	private interface Call
	{
		Object call(Method m, Object[] a) throws Throwable;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Call c)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) ->
			m.getDeclaringClass() == Object.class ? (m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode")
				? System.identityHashCode(p) : type.getSimpleName()) : c.call(m, a == null ? new Object[0] : a));
	}

	private static Object none(Method m)
	{
		Class<?> t = m.getReturnType();
		Object[][] zero = {{boolean.class, false}, {int.class, 0}, {float.class, 0f}, {double.class, 0d}, {long.class, 0L}};
		for(Object[] z : zero)
			if(z[0] == t)
				return z[1];
		return null;
	}

	/** Camera updates and icons are kept as what the app asked for. */
	private static void factories()
	{
		Call wrap = (m, a) -> ObjectWrapper.wrap(new Object[] {m.getName(), a});
		CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, wrap));
		BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zze.class, wrap));
	}
}
