/*
 * Streams data from JavaScript into a document the user picks. The activity builds a Capacitor
 * bridge around the layout's web view and relays lifecycle, intent, activity-result and permission
 * events to the bridge's plugins and to a Cordova compatibility layer. onCreate registers the
 * app's plugin classes into bridgeConfig, then initBridge merges them with plugins found in
 * assets, wires the mock Cordova interface and web view, restores a pending plugin call from saved
 * state, and only at the end assigns bridge. onSaveInstanceState writes the four capacitorLast*
 * keys that initBridge reads back, so the two must stay in step.
 */
package fr.velvivo.sharing;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.App;
import com.getcapacitor.Bridge;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.PluginManager;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import java.util.ArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

/**
 * Hosts the bridge. Plugins are registered in onCreate before initBridge runs. Each lifecycle
 * callback forwards to every plugin in bridge.plugins, then to the Cordova web view in
 * bridge.cordovaWebView when one is set. While bridge is null, every callback below does nothing,
 * and this includes the calls to super.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Assigned only at the end of initBridge, after all wiring and state restore; it stays null if
	 * the bridge layout fails to inflate.
	 */
	public Bridge bridge;
	/**
	 * Incremented on every onStart but decremented only in onStop when bridge is set; reaching
	 * zero marks the app inactive.
	 */
	public int startCount;
	/**
	 * Extra plugin classes appended after the asset-discovered ones in initBridge; nothing in this
	 * class adds to it, so it holds only what callers put in before onCreate runs.
	 */
	public final ArrayList<Class<? extends Plugin>> pluginClasses;
	/**
	 * Builder bound to this activity; registerPlugin adds to its plugin list, and initBridge reads
	 * its plugins, pluginInstances, instanceState and webViewListeners.
	 */
	public final Bridge.Builder bridgeConfig;

	public MainActivity() {
		startCount = 0;
		pluginClasses = new ArrayList<>();
		bridgeConfig = new Bridge.Builder(this);
	}

	/**
	 * Calls super.onCreate itself because onCreate does not, so it must run exactly once, from
	 * onCreate, after all registerPlugin calls.
	 */
	public final void initBridge(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bridge.Builder config = this.bridgeConfig;

		// Kept on the builder so the Cordova interface restore and the pending-call restore below
		// read the same bundle.
		config.instanceState = savedInstanceState;

		// localPlugins is the builder's own list, so each add here lands in config.plugins, which
		// is what the Bridge constructor receives.
		ArrayList<Class<? extends Plugin>> localPlugins = config.plugins;
		// The theme is applied to both the application and the activity before setContentView so
		// the inflated layout uses it.
		getApplication().setTheme(R.style.AppTheme_NoActionBar);
		setTheme(R.style.AppTheme_NoActionBar);

		// If inflating the bridge layout throws, the fallback layout is shown and the method
		// returns with bridge still null.
		try {
			setContentView(R.layout.capacitor_bridge_layout_main);
		} catch (Exception e) {
			setContentView(R.layout.no_webview);
			return;
		}

		// Asset-declared plugin classes are appended after those from registerPlugin; a load
		// failure is only logged, so the bridge still starts with the registered ones.
		PluginManager pluginLoader = new PluginManager(getAssets());
		try {
			for (Class<? extends Plugin> pluginClass : pluginLoader.loadPluginClasses()) {
				localPlugins.add(pluginClass);
			}
		} catch (PluginLoadException e) {
			Logger.error("Error loading plugins.", e);
		}

		Logger.debug("Starting BridgeActivity");
		// The final order is registered classes, then asset classes, then pluginClasses;
		// duplicates are not filtered here.
		for (Class<? extends Plugin> pluginClass : this.pluginClasses) {
			localPlugins.add(pluginClass);
		}

		ConfigXmlParser parser = new ConfigXmlParser();
		AppCompatActivity activity = config.activity;
		parser.parse(activity.getApplicationContext());
		CordovaPreferences preferences = parser.getPreferences();

		MockCordovaInterfaceImpl mockCordovaInterface = new MockCordovaInterfaceImpl(activity);
		Bundle pluginState = config.instanceState;
		// The Cordova interface gets its saved state before the mock web view is initialised with
		// it.
		if (pluginState != null) {
			mockCordovaInterface.restoreInstanceState(pluginState);
		}
		WebView webView = activity.findViewById(R.id.webview);
		MockCordovaWebViewImpl mockWebView = new MockCordovaWebViewImpl(activity.getApplicationContext());
		mockWebView.init(mockCordovaInterface, parser.getPluginEntries(), preferences, webView);

		// The Cordova plugin manager exists only after init, and is handed back to the interface
		// so Cordova results and permissions can be routed to its plugins.
		org.apache.cordova.PluginManager cordovaPluginManager = mockWebView.getPluginManager();
		mockCordovaInterface.onCordovaInit(cordovaPluginManager);

		Bridge createdBridge = new Bridge(activity, webView,
				config.plugins, config.pluginInstances, mockCordovaInterface, cordovaPluginManager, preferences);
		// Only a CapacitorWebView receives a reference to the bridge; a plain WebView gets none.
		if (webView instanceof CapacitorWebView) {
			((CapacitorWebView) webView).setBridge(createdBridge);
		}
		createdBridge.cordovaWebView = mockWebView;

		createdBridge.webViewListeners = config.webViewListeners;

		// Rebuilds the call that was waiting on another activity, using the keys written by
		// onSaveInstanceState, with callback id "-1"; onActivityResult later hands it to the
		// plugin. The plugin's own state bundle is restored separately, so a JSON parse failure
		// drops the call but not that state.
		if (config.instanceState != null) {
			Bundle capacitorState = config.instanceState;
			String lastPluginId = capacitorState.getString("capacitorLastActivityPluginId");
			String pluginMethodName = capacitorState.getString("capacitorLastActivityPluginMethod");
			String pluginOptionsString = capacitorState.getString("capacitorLastPluginCallOptions");
			if (lastPluginId != null) {
				if (pluginOptionsString != null) {
					try {
						JSObject options = new JSObject(pluginOptionsString);
						createdBridge.pluginCallForLastActivity = new PluginCall(createdBridge.msgHandler, lastPluginId, "-1", pluginMethodName, options);
					} catch (JSONException ex) {
						Logger.error("Unable to restore plugin call, unable to parse persisted JSON object", ex);
					}
				}
				Bundle wrappedResult = capacitorState.getBundle("capacitorLastPluginCallBundle");
				PluginHandle lastPlugin = createdBridge.plugins.get(lastPluginId);
				// Restoring plugin state needs both the saved bundle and a plugin registered under
				// the saved id.
				if (wrappedResult == null || lastPlugin == null) {
					Logger.error("Unable to restore last plugin call");
				} else {
					lastPlugin.getInstance().restoreState(wrappedResult);
				}
			}
		}

		// Assigned only now, so callbacks fired during setup see null; the launch intent is then
		// delivered to plugins and Cordova as if it were new.
		bridge = createdBridge;
		onNewIntent(getIntent());
	}

	/**
	 * Called from onCreate before initBridge so the class is in config.plugins when the Bridge is
	 * constructed.
	 */
	public final void registerPlugin(Class<? extends Plugin> plugin) {
		bridgeConfig.plugins.add(plugin);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routing order: the Capacitor plugin that owns requestCode, else the Cordova interface;
		// super runs only if neither handled it.
		boolean handled = false;
		if (bridge != null) {
			PluginHandle plugin = bridge.getPluginWithRequestCode(requestCode);
			if (plugin != null && plugin.getInstance() != null) {
				// A call restored from saved state is handed to the plugin only if the plugin has
				// none of its own. bridge.pluginCallForLastActivity is then cleared, so the restored call is used at most
				// once.
				if (plugin.getInstance().getSavedCall() == null && bridge.pluginCallForLastActivity != null) {
					plugin.getInstance().saveCall(bridge.pluginCallForLastActivity);
				}
				plugin.getInstance().handleOnActivityResult(requestCode, resultCode, data);
				bridge.pluginCallForLastActivity = null;
				handled = true;
			} else {
				Logger.debug("Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " + requestCode);
				handled = bridge.cordovaInterface.onActivityResult(requestCode, resultCode, data);
			}
			if (!handled) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		// Unlike the other callbacks, super runs here whether or not bridge is set.
		super.onConfigurationChanged(newConfig);
		if (bridge != null) {
			for (PluginHandle plugin : bridge.plugins.values()) {
				plugin.getInstance().handleOnConfigurationChanged(newConfig);
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Registration order fixes the order of these classes in the bridge's plugin list.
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
		// Plugins are destroyed first, then bridge.handlerThread is quit, then the Cordova web view.
		super.onDestroy();
		if (bridge != null) {
			for (PluginHandle pluginEntry : bridge.plugins.values()) {
				pluginEntry.getInstance().handleOnDestroy();
			}
			// quitSafely lets messages already due on the handler thread run before its looper
			// stops.
			bridge.handlerThread.quitSafely();
			CordovaWebView cordovaWebView = bridge.cordovaWebView;
			if (cordovaWebView != null) {
				cordovaWebView.handleDestroy();
			}
			Logger.debug("App destroyed");
		}
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (bridge != null) {
			// Child views are removed before destroy so the web view is torn down empty once the
			// window detaches.
			WebView webView = bridge.webView;
			webView.removeAllViews();
			webView.destroy();
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (bridge != null) {
			for (PluginHandle pluginEntry : bridge.plugins.values()) {
				pluginEntry.getInstance().handleOnNewIntent(intent);
			}
			CordovaWebView cordovaWebView = bridge.cordovaWebView;
			if (cordovaWebView != null) {
				cordovaWebView.onNewIntent(intent);
			}
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (bridge != null) {
			for (PluginHandle pluginEntry : bridge.plugins.values()) {
				pluginEntry.getInstance().handlePause();
			}
			if (bridge.cordovaWebView != null) {
				// Cordova keeps running when the KeepRunning preference is true (the default) or
				// when an activity-result callback is pending, so a Cordova plugin waiting on
				// another activity's result is not paused.
				boolean keepRunning = bridge.preferences.getBoolean("KeepRunning", true) || bridge.cordovaInterface.getActivityResultCallback() != null;
				bridge.cordovaWebView.handlePause(keepRunning);
			}
			Logger.debug("App paused");
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean result = false;
		if (bridge != null) {
			// Same routing as onActivityResult; a JSONException from Cordova is only logged and
			// leaves result false, so super receives the permissions.
			PluginHandle plugin = bridge.getPluginWithRequestCode(requestCode);
			if (plugin == null) {
				Logger.debug("Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " + requestCode);
				try {
					result = bridge.cordovaInterface.handlePermissionResult(requestCode, permissions, grantResults);
				} catch (JSONException e) {
					Logger.debug("Error on Cordova plugin permissions request " + e.getMessage());
				}
			} else {
				plugin.getInstance().handleRequestPermissionsResult(requestCode, permissions, grantResults);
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
			for (PluginHandle pluginEntry : bridge.plugins.values()) {
				pluginEntry.getInstance().handleOnRestart();
			}
			Logger.debug("App restarted");
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (bridge != null) {
			App app = this.bridge.app;
			// The app is marked active and the listener notified with true before the plugins see
			// the resume.
			app.isActive = true;
			App.AppStatusChangeListener appListener = app.statusChangeListener;
			if (appListener != null) {
				appListener.onAppStatusChanged(true);
			}
			for (PluginHandle pluginEntry : bridge.plugins.values()) {
				pluginEntry.getInstance().handleOnResume();
			}
			CordovaWebView cordovaWebView = bridge.cordovaWebView;
			if (cordovaWebView != null) {
				cordovaWebView.handleResume(bridge.preferences.getBoolean("KeepRunning", true));
			}
			Logger.debug("App resumed");
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (bridge != null) {
			Logger.debug("Saving instance state!");
			// Saves state only for a call waiting on another activity, and only when its plugin
			// returns a non-null bundle; initBridge reads these keys back.
			PluginCall lastPluginCall = bridge.pluginCallForLastActivity;
			if (lastPluginCall != null) {
				String lastPluginId = lastPluginCall.getPluginId();
				String pluginCallMethodName = lastPluginCall.getMethodName();
				PluginHandle plugin = bridge.plugins.get(lastPluginId);
				if (plugin != null) {
					Bundle bundle = plugin.getInstance().saveInstanceState();
					if (bundle != null) {
						outState.putString("capacitorLastActivityPluginId", lastPluginId);
						outState.putString("capacitorLastActivityPluginMethod", pluginCallMethodName);
						// Options are stored as JSON text, which initBridge parses back with
						// JSObject.
						outState.putString("capacitorLastPluginCallOptions", lastPluginCall.getData().toString());
						outState.putBundle("capacitorLastPluginCallBundle", bundle);
					} else {
						Logger.error("Couldn't save last " + lastPluginId + "'s Plugin " + pluginCallMethodName + " call");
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
			for (PluginHandle pluginEntry : bridge.plugins.values()) {
				pluginEntry.getInstance().handleOnStart();
			}
			CordovaWebView cordovaWebView = bridge.cordovaWebView;
			if (cordovaWebView != null) {
				cordovaWebView.handleStart();
			}
			Logger.debug("App started");
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		if (bridge != null) {
			// Example: two onStart calls give 2; the first onStop leaves 1 and the app stays
			// active, the second gives 0 and reports inactive; the floor keeps extra stops from
			// going negative.
			startCount = Math.max(0, startCount - 1);
			if (startCount == 0) {
				App app = bridge.app;
				app.isActive = false;
				App.AppStatusChangeListener appListener = app.statusChangeListener;
				if (appListener != null) {
					appListener.onAppStatusChanged(false);
				}
			}
			for (PluginHandle pluginEntry : bridge.plugins.values()) {
				pluginEntry.getInstance().handleOnStop();
			}
			CordovaWebView cordovaWebView = bridge.cordovaWebView;
			if (cordovaWebView != null) {
				cordovaWebView.handleStop();
			}
			Logger.debug("App stopped");
		}
	}
}
