package fr.velvivo.sharing;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.emoji2.text.d_2;

import com.capacitorjs.plugins.app.AppPlugin;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.a_2;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.getcapacitor.d0_2;
import com.getcapacitor.e0_2;
import com.getcapacitor.f_2;
import com.getcapacitor.g0_2;
import com.getcapacitor.g_2;
import com.getcapacitor.h0_2;
import com.getcapacitor.o0_2;
import com.getcapacitor.w_2;

import java.util.ArrayList;
import java.util.Collection;

import l.s_2;

import org.json.JSONException;

import x2.r_2;

/**
 * Hosts the bridge. Plugins are registered in onCreate before initBridge runs. Each lifecycle
 * callback forwards to every plugin in bridge.v, then to the Cordova web view in bridge.m when one
 * is set. While bridge is null, every callback below does nothing, and this includes the calls to
 * super.
 */
public class MainActivity extends h.j_2 {

	public g_2 bridge;
	public int startCount;
	public final ArrayList<Class<? extends d0_2>> pluginClasses;
	public final f_2 bridgeConfig;

	public MainActivity() {
		((s_2) d.c).e("androidx:appcompat", new h.h_2(this));
		f(new h.i(this));
		startCount = 0;
		pluginClasses = new ArrayList<>();
		bridgeConfig = new f_2(this);
	}

	public final void initBridge(Bundle savedInstanceState) {
		// This is the only super.onCreate call, because onCreate delegates to this method. Do not
		// add a second call in onCreate.
		super.onCreate(savedInstanceState);
		f_2 config = this.bridgeConfig;

		config.a = savedInstanceState;

		ArrayList<Class<? extends d0_2>> localPlugins = config.b;
		getApplication().setTheme(R.style.AppTheme_NoActionBar);
		setTheme(R.style.AppTheme_NoActionBar);

		// If the bridge layout cannot be inflated, the activity shows no_webview and returns. The
		// bridge then stays null for the life of the activity.
		try {
			setContentView(R.layout.capacitor_bridge_layout_main);
		} catch (Exception e) {
			setContentView(R.layout.no_webview);
			return;
		}

		e1.i pluginLoader = new e1.i(3, getAssets());
		try {
			for (Object pluginClass : pluginLoader.s()) {
				localPlugins.add((Class<? extends d0_2>) pluginClass);
			}
		} catch (h0_2 e) {
			d_2.o("Error loading plugins.", e);
		}

		d_2.j("Starting BridgeActivity");
		for (Class<? extends d0_2> pluginClass : this.pluginClasses) {
			localPlugins.add(pluginClass);
		}

		o0_2 webViewPairBuilder = new o0_2();
		MainActivity activity = this.bridgeConfig.d;
		webViewPairBuilder.f(activity.getApplicationContext());
		x2.o_2 preferences = (x2.o_2) webViewPairBuilder.e;

		// Return value unused
		activity.getIntent().getExtras();
		// Null check on the parsed preferences
		preferences.getClass();

		MockCordovaInterfaceImpl mockCordovaInterface = new MockCordovaInterfaceImpl(activity);
		Bundle pluginState = this.bridgeConfig.a;
		if (pluginState != null) {
			mockCordovaInterface.restoreInstanceState(pluginState);
		}
		WebView webView = activity.findViewById(R.id.webview);
		MockCordovaWebViewImpl mockWebView = new MockCordovaWebViewImpl(activity.getApplicationContext());
		mockWebView.init(mockCordovaInterface, webViewPairBuilder.b, preferences, webView);

		x2.h0_2 cordovaPluginManager = mockWebView.getPluginManager();
		mockCordovaInterface.onCordovaInit(cordovaPluginManager);

		MainActivity bridgeActivity = this.bridgeConfig.d;
		f_2 currentConfig = this.bridgeConfig;
		g_2 createdBridge = new g_2(bridgeActivity, webView,
				currentConfig.b, currentConfig.c, mockCordovaInterface, cordovaPluginManager, preferences);
		if (webView instanceof CapacitorWebView) {
			((CapacitorWebView) webView).setBridge(createdBridge);
		}
		createdBridge.m = mockWebView;

		createdBridge.A = this.bridgeConfig.e;

		// This rebuilds a plugin call that was pending when the state was saved, using the four
		// keys written in onSaveInstanceState. Missing options skip the call but still restore the
		// plugin's bundle. Unparsable options are only logged.
		f_2 savedConfig = this.bridgeConfig;
		if (savedConfig.a != null) {
			Bundle capacitorState = savedConfig.a;
			String lastPluginId = capacitorState.getString("capacitorLastActivityPluginId");
			String pluginMethodName = capacitorState.getString("capacitorLastActivityPluginMethod");
			String pluginOptionsString = capacitorState.getString("capacitorLastPluginCallOptions");
			if (lastPluginId != null) {
				if (pluginOptionsString != null) {
					try {
						w_2 options = new w_2(pluginOptionsString);
						createdBridge.y = new e0_2(createdBridge.q, lastPluginId, "-1", pluginMethodName, options);
					} catch (JSONException ex) {
						d_2.o("Unable to restore plugin call, unable to parse persisted JSON object", ex);
					}
				}
				Bundle wrappedResult = capacitorState.getBundle("capacitorLastPluginCallBundle");
				g0_2 lastPlugin = (g0_2) createdBridge.v.get(lastPluginId);
				if (wrappedResult == null || lastPlugin == null) {
					d_2.n("Unable to restore last plugin call");
				} else {
					lastPlugin.e.restoreState(wrappedResult);
				}
			}
		}

		// The bridge must be assigned before onNewIntent is called. Otherwise the launching intent
		// never reaches the plugins.
		bridge = createdBridge;
		createdBridge.n.a("KeepRunning", true);
		onNewIntent(getIntent());
	}

	/**
	 * Call this before initBridge, which builds the bridge from this list.
	 */
	public final void registerPlugin(Class<? extends d0_2> plugin) {
		bridgeConfig.b.add(plugin);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		if (bridge != null) {
			g0_2 plugin = bridge.d(requestCode);
			if (plugin != null && plugin.e != null) {
				// A call restored from saved state is handed to the plugin only if the plugin has
				// none of its own. bridge.y is then cleared, so the restored call is used at most
				// once.
				if (plugin.e.getSavedCall() == null && bridge.y != null) {
					plugin.e.saveCall(bridge.y);
				}
				plugin.e.handleOnActivityResult(requestCode, resultCode, data);
				bridge.y = null;
				handled = true;
			} else {
				d_2.j("Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " + requestCode);
				// Cordova plugins get the result only when no Capacitor plugin matches the request
				// code. super is reached only if neither handles it.
				handled = bridge.l.onActivityResult(requestCode, resultCode, data);
			}
			if (!handled) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (bridge != null) {
			for (g0_2 plugin : (Collection<g0_2>) bridge.v.values()) {
				plugin.e.handleOnConfigurationChanged(newConfig);
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		registerPlugin(BackgroundTransferPlugin.class);
		registerPlugin(WebDavPlugin.class);
		registerPlugin(SafeLineChallengePlugin.class);
		registerPlugin(NotificationRelayPlugin.class);
		registerPlugin(NativeFilePickerPlugin.class);
		registerPlugin(NativeUploadPlugin.class);
		registerPlugin(NativeDownloadPlugin.class);
		registerPlugin(DeviceSetupPlugin.class);
		registerPlugin(PasskeyPlugin.class);
		registerPlugin(NavigationGuardPlugin.class);
		initBridge(savedInstanceState);
	}

	@Override
	public final void onDestroy() {
		// Plugins are destroyed first, then bridge.r is quit, then the Cordova web view.
		super.onDestroy();
		if (bridge != null) {
			for (g0_2 pluginEntry : (Collection<g0_2>) bridge.v.values()) {
				pluginEntry.e.handleOnDestroy();
			}
			bridge.r.quitSafely();
			r_2 cordovaWebView = bridge.m;
			if (cordovaWebView != null) {
				cordovaWebView.handleDestroy();
			}
			d_2.j("App destroyed");
		}
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (bridge != null) {
			WebView webView = bridge.k;
			webView.removeAllViews();
			webView.destroy();
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (bridge != null) {
			for (g0_2 pluginEntry : (Collection<g0_2>) bridge.v.values()) {
				pluginEntry.e.handleOnNewIntent(intent);
			}
			r_2 cordovaWebView = bridge.m;
			if (cordovaWebView != null) {
				cordovaWebView.onNewIntent(intent);
			}
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (bridge != null) {
			for (g0_2 pluginEntry : (Collection<g0_2>) bridge.v.values()) {
				pluginEntry.e.handlePause();
			}
			if (bridge.m != null) {
				// The Cordova web view keeps running while paused if KeepRunning is set or a
				// Cordova activity result callback is still pending.
				boolean keepRunning = bridge.n.a("KeepRunning", true) || bridge.l.getActivityResultCallback() != null;
				bridge.m.handlePause(keepRunning);
			}
			d_2.j("App paused");
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean result = false;
		if (bridge != null) {
			g0_2 plugin = bridge.d(requestCode);
			if (plugin == null) {
				d_2.j("Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " + requestCode);
				try {
					// handlePermissionResult does not declare JSONException; keeps the catch reachable
					if (false) {
						throw (JSONException) null;
					}
					result = bridge.l.handlePermissionResult(requestCode, permissions, grantResults);
				} catch (JSONException e) {
					d_2.j("Error on Cordova plugin permissions request " + e.getMessage());
				}
			} else {
				// A matched Capacitor plugin always counts as handled, so super is skipped.
				plugin.e.handleRequestPermissionsResult(requestCode, permissions, grantResults);
				result = true;
			}

			if (!result) {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public final void onRestart() {
		super.onRestart();
		if (bridge != null) {
			for (g0_2 pluginEntry : (Collection<g0_2>) bridge.v.values()) {
				pluginEntry.e.handleOnRestart();
			}
			d_2.j("App restarted");
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (bridge != null) {
			a_2 app = this.bridge.p;
			app.a = true;
			g1.a_2 appListener = (g1.a_2) app.b;
			if (appListener != null) {
				AppPlugin.c(appListener.a, true);
			}
			for (g0_2 pluginEntry : (Collection<g0_2>) bridge.v.values()) {
				pluginEntry.e.handleOnResume();
			}
			r_2 cordovaWebView = bridge.m;
			if (cordovaWebView != null) {
				cordovaWebView.handleResume(bridge.n.a("KeepRunning", true));
			}
			d_2.j("App resumed");
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (bridge != null) {
			d_2.j("Saving instance state!");
			e0_2 lastPluginCall = bridge.y;
			if (lastPluginCall != null) {
				String lastPluginId = lastPluginCall.b;
				String pluginCallMethodName = lastPluginCall.d;
				g0_2 plugin = (g0_2) bridge.v.get(lastPluginId);
				if (plugin != null) {
					Bundle bundle = plugin.e.saveInstanceState();
					if (bundle != null) {
						outState.putString("capacitorLastActivityPluginId", lastPluginId);
						outState.putString("capacitorLastActivityPluginMethod", pluginCallMethodName);
						outState.putString("capacitorLastPluginCallOptions", lastPluginCall.e.toString());
						outState.putBundle("capacitorLastPluginCallBundle", bundle);
					} else {
						d_2.n("Couldn't save last " + lastPluginId + "'s Plugin " + pluginCallMethodName + " call");
					}
				}
			}
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		startCount += 1;
		if (bridge != null) {
			for (g0_2 pluginEntry : (Collection<g0_2>) bridge.v.values()) {
				pluginEntry.e.handleOnStart();
			}
			r_2 cordovaWebView = bridge.m;
			if (cordovaWebView != null) {
				cordovaWebView.handleStart();
			}
			d_2.j("App started");
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		if (bridge != null) {
			// startCount is floored at 0. The app is marked inactive only when every start has
			// been matched by a stop, for example 2 starts and 2 stops.
			startCount = Math.max(0, startCount - 1);
			if (startCount == 0) {
				a_2 app = bridge.p;
				app.a = false;
				g1.a_2 appListener = (g1.a_2) app.b;
				if (appListener != null) {
					AppPlugin.c(appListener.a, false);
				}
			}
			for (g0_2 pluginEntry : (Collection<g0_2>) bridge.v.values()) {
				pluginEntry.e.handleOnStop();
			}
			r_2 cordovaWebView = bridge.m;
			if (cordovaWebView != null) {
				cordovaWebView.handleStop();
			}
			d_2.j("App stopped");
		}
	}
}
