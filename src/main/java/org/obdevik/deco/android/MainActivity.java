/*
 * Runs the main screen of a sensor app: it starts and binds DECOService, and once the binding
 * connects it starts a worker thread that repeatedly pulls ObservationData from SensorView. The
 * worker stamps each observation with the latest location, orientation, magnetic field and
 * environment readings, then hands it to the service for analysis. Location, sensor and battery
 * callbacks fill shared fields and refresh the views. A battery rule, the lifecycle and service
 * broadcasts can each cancel acquisition. Anything that touches a view from the worker thread is
 * routed back to the main thread through the shared Handler, and online/offline status is reported
 * to the service when it changes or every five minutes.
 */
package org.obdevik.deco.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltador.android.core.util.Eula;
import com.zaltador.logging.Log;
import com.zaltador.core.util.ThreadUtil;
import com.zaltador.math.stats.DescriptiveStatistics;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.obdevik.deco.android.model.ObservationData;
import org.obdevik.deco.android.model.StatusData;

/**
 * Serves as both the Activity and the Runnable run by the worker thread, so the fields below are
 * shared by the main thread and that worker.
 */
public class MainActivity extends Activity implements Runnable {
	
	/* Logging */
	private static final String LOGTAG = MainActivity.class.getSimpleName();

	/* Debugging */
	private static final boolean DEBUG = true;
	
	// Inidcator to display when a value is not available
	private static final String VALUE_UNAVAIL_INDICATOR = "---";
	
	/**
	 * Used as a multiplier to turn minutes into milliseconds, so five minutes is 5 * 60000 =
	 * 300000.
	 */
	private static final int ONE_MINUTE = 60000; // minutes to milliseconds
	
	/**
	 * The minimum time between location updates in milliseconds (5 * 60000), paired with a minimum
	 * movement of 10 metres; both are passed to requestLocationUpdates.
	 */
	private static final long DEFAULT_MIN_TIME_LOCATION_UPDATES = 5 * ONE_MINUTE;
	private static final float DEFAULT_MIN_DISTANCE_LOCATION_UPDATES = 10;

	// Location update parameters
	private long minTimeLocationUpdates = DEFAULT_MIN_TIME_LOCATION_UPDATES;
	private float minDistanceLocationUpdates = DEFAULT_MIN_DISTANCE_LOCATION_UPDATES;
	
	// Main thread id
	private final long mainThreadId = Thread.currentThread().getId();
	
	// Handler
	private final Handler handler = new Handler();
	
	// Activity context
	private final Context activityContext = this;
	
	// Media query support
	private static final String DataloggerPackage = "org.obdevik.datalogger.android";
	private static final String[] proj = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.DISPLAY_NAME,
		MediaStore.Audio.Media.SIZE
	};
	private static final String SelectionClause = MediaStore.Audio.Media.DISPLAY_NAME+"= ?";
	private static final String[] SelectionArgs = {"camera_click.ogg"};
	
	// DECO Service - local interface to remote service
	private DECOService decoService;
	
	// Intent used to start and bind the DECO service
	private Intent decoServiceIntent;
	
	/** Whether or not the service is bound. */
	private boolean isBound;
	
	/** Whether or not activity is visible */
	private boolean isVisible;
	
	// Activity Broadcast Receiver
	private PrivateBroadcastReceiver broadcastReceiver;
	
	// Activity Intent Filter
	private PrivateIntentFilter intentFilter;
	
	// UI Views
	private TextView batteryStatusView;
	private TextView batteryDispositionView;
	private TextView latitudeView;
	private TextView longitudeView;
	private TextView altitudeView;
	private TextView bearingView;
	private TextView orientationView;
	private TextView magneticFieldView;
	private TextView deviceidView;
	private TextView statusView;
	private TextView statusDescView;
	private TextView rgbNoiseView;
	private TextView samplesView;
	private TextView candidatesView;
	private TextView eventsView;
	private TextView sampleRateView;
	private TextView candidateRateView;
	private TextView eventRateView;
	private ImageView logoView;
	private AnimationDrawable logoAnimation;
	private SensorView sensorView;
	
	private Location lastLocation = null;
	private LocationManager locationManager = null;
	
	/**
	 * Each non-null fix is shown and also saved through SettingsManager, so a later launch with no
	 * last-known fix can still show the previous position.
	 */
	private final LocationListener locationListener = new LocationListener() {
	    public void onLocationChanged(Location location) {
	    	Log.d(LOGTAG, "onLocationChanged; location="+location);
	    	if (location != null) {
		    	updateLocationView(location);
		    	// The assignment sets lastLocation before the same object is handed to
		    	// SettingsManager, so the worker attaches the newest fix to the observations that
		    	// follow.
		    	SettingsManager.setLastLocation(lastLocation = location);
	    	}
	    }

	    /* Not being used.  Just here for completeness. */
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    	Log.d(LOGTAG, "onStatusChanged; provider="+provider+"; status="+status);
	    }
	    public void onProviderEnabled(String provider) {
	    	Log.d(LOGTAG, "onProviderEnabled; provider="+provider);
	    }
	    public void onProviderDisabled(String provider) {
	    	Log.d(LOGTAG, "onProviderDisabled; provider="+provider);
	    }
	};
	
	// DECO Service Connection
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		// Binding completes asynchronously; decoService is usable only after this point, and
		// notifyServiceReady starts the worker. Each reconnect therefore starts a new worker
		// thread, unless the previous one is still running.
		public void onServiceConnected(ComponentName className, IBinder service) {
	    	decoService = ((DECOService.LocalBinder)service).getService();
	    	notifyServiceReady();
	    }
	    public void onServiceDisconnected(ComponentName className) {
	    	decoService = null;
	    }
	};
	
	private final DecimalFormat tempFormatter = new DecimalFormat("##0.0");
	private final DecimalFormat latitudeFormatter = new DecimalFormat("##0.00000");
	private final DecimalFormat longitudeFormatter = new DecimalFormat("###0.00000");
	private final DecimalFormat altitudeFormatter = new DecimalFormat("##0.00");
	private final DecimalFormat headingFormatter = new DecimalFormat("##0");
	private final DecimalFormat orientationFormatter = new DecimalFormat("##0");
	private final DecimalFormat magneticFieldFormatter = new DecimalFormat("##0");
	
	// Data Acquisition Thread flags
	private boolean dataAcquisitionEnabled, dataAcquisitionRunning;
	private Thread dataAcquisitionWorker;
	
	// Status reporting
	private static final long STATUS_UPDATE_INTERVAL = ONE_MINUTE * 5;
	private long lastStatusTime = 0;
	private boolean lastStatus = false;
	
	// numeric-only decimal formatters; declared here and preallocated to improve performance
	private final DecimalFormat msFormatter = new DecimalFormat("##0");
	private final DecimalFormat secFormatter = new DecimalFormat("##0.0");
	
	// battery thresholds
	private int batteryMinThreshold = 20;
	
	// battery info
	private int batteryStatus, batteryLevel, batteryTemp, batteryPlugged;
	
	/**
	 * The sticky ACTION_BATTERY_CHANGED broadcast arrives as soon as this receiver is registered
	 * in onResume and again on every change, so the battery rules below are checked right away.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		
		private static final String LOGTAG = "BatteryReceiver";	
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as -1, and a level of -1 falls below the threshold, so
			// acquisition is cancelled unless the device is on AC power.
			batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			batteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			
			updateBatteryStatusView();
			
			int scheduleOption = SettingsManager.getScheduleOption();
			Log.d(LOGTAG, "batteryStatus="+batteryStatus);
			Log.d(LOGTAG, "batteryLevel="+batteryLevel);
			Log.d(LOGTAG, "batteryPlugged="+batteryPlugged);
			Log.d(LOGTAG, "scheduleOption="+scheduleOption);
			// The low-battery rule takes priority over the schedule. For example, a level of 15
			// while plugged into USB pauses acquisition, but the same level on AC moves on to the
			// schedule check.
			if (batteryLevel < batteryMinThreshold && batteryPlugged != BatteryManager.BATTERY_PLUGGED_AC) {
				String reason = activityContext.getString(R.string.paused_battery_below_threshold, batteryMinThreshold);
				Log.d(LOGTAG, reason);
				notifyDataAcquisitionCanceled(reason);
			} else {
				// Schedule option 1 requires AC power and option 2 requires a charging status; any
				// other value adds no condition. This receiver only cancels acquisition and never
				// restarts it.
				switch (scheduleOption) {
					case SettingsManager.SCHEDULE_ONLY_WHEN_AC: {
						if (batteryPlugged != BatteryManager.BATTERY_PLUGGED_AC) {
							Log.d(LOGTAG, "batteryPlugged != BatteryManager.BATTERY_PLUGGED_AC");
							notifyDataAcquisitionCanceled("Device Not on AC");
						}
					} break;
					case SettingsManager.SCHEDULE_ONLY_WHEN_CHARGING: {
						if (batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
							Log.d(LOGTAG, "batteryPlugged != BATTERY_STATUS_CHARGING");
							notifyDataAcquisitionCanceled("Device Not Charging");
						}
					} break;
					default: {
					} break;
				}
			}
		}
	};
	
	// sensor values
	private float ambientPressure = 0.0f, ambientTemperature = 0.0f, 
			relativeHumidity = 0.0f;
	/**
	 * These arrays are written in place by the sensor listener and read by the worker when it
	 * fills an observation, so they are never reallocated.
	 */
	private final float[] accels = { 0.0f, 0.0f, 0.0f };
	private final float[] magField = { 0.0f, 0.0f, 0.0f };
	private final float[] orientation = { 0.0f, 0.0f, 0.0f };
	private float pitch = 0.0f, roll = 0.0f, yaw = 0.0f;
	private float magHeading = 0.0f;
	
	/** Sensor Manager - used for orientation, motion and environment values */
	private SensorManager sensorManager;
	
	// Sensor event listener - implements hardware sensor listener methods
    private final SensorEventListener sensorEventListener = new SensorEventListener() {

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) { /* do nothing */ }

            @Override
            public void onSensorChanged(SensorEvent event) {
                    // The fields are updated inside this listener's monitor. The accelerometer
                    // values are only stored, while magnetic field and orientation events also
                    // refresh their views right away.
                    Sensor sensor = event.sensor;
                    int type = sensor.getType();
                    float[] values = event.values;

                    synchronized (this) {
                            switch (type) {
                                case Sensor.TYPE_ACCELEROMETER: {
                                	accels[0] = values[0];
                                	accels[1] = values[1];
                                	accels[2] = values[2];
                                    } break;
                                case Sensor.TYPE_MAGNETIC_FIELD: {
                                	magField[0] = values[0];
                                	magField[1] = values[1];
                                	magField[2] = values[2];
                             		updateMagneticFieldView(magField[0], magField[1], magField[2]);
                                    } break;
                                case Sensor.TYPE_ORIENTATION: {
                                	orientation[0] = values[0];
                                	orientation[1] = values[1];
                                	orientation[2] = values[2];
                                	// For the orientation sensor, values[0] is azimuth, [1] is
                                	// pitch and [2] is roll. The azimuth doubles as the magnetic
                                	// heading that updateLocationView falls back on.
                                	magHeading = yaw = orientation[0];
                                	pitch = orientation[1];
                                	roll = orientation[2];
                             		updateHeadingView(magHeading);
                             		updateOrientationView(roll, pitch, yaw);
                              } break;
                                case Sensor.TYPE_PRESSURE: 
                                	ambientPressure = values[0];
                                	break;                                	
                            }
                            
                            // These types are chosen at class load by the API-level helpers at the
                            // end of the class, so they are tested outside the switch and not as
                            // constant cases.
                            if (type == RELATIVE_HUMIDITY) {
                            	relativeHumidity = values[0];
                            }
                            if (type == AMBIENT_TEMPERATURE) {
                            	ambientTemperature = values[0];
                            }
                    }
            }
    };
    
    
	/**
	 * Initialization happens in three stages. Service start and filters are set up before the
	 * layout exists, views are then looked up, and location and sensor setup runs last, because
	 * the location callback writes to views that must already be assigned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOGTAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		preUI_Initilialization();
		
		setContentView(R.layout.main);
		
        logoView = (ImageView) findViewById(R.id.logo_view);
        // The logo image is cleared and replaced by an AnimationDrawable background, which
        // onResume starts and onPause stops.
        logoView.setImageBitmap(null);
        logoView.setBackgroundResource(R.drawable.logo_anim);
        logoAnimation = (AnimationDrawable) logoView.getBackground();

        ViewGroup latlonLayout = (ViewGroup) findViewById(R.id.lat_lon_layout);
        latitudeView =  (TextView)latlonLayout.findViewById(R.id.latitude_value);
        longitudeView = (TextView)latlonLayout.findViewById(R.id.longitude_value);
        
        ViewGroup altHeadingLayout = (ViewGroup) findViewById(R.id.altitude_bearing_layout);
        altitudeView = (TextView)altHeadingLayout.findViewById(R.id.altitude_value);
        bearingView = (TextView)altHeadingLayout.findViewById(R.id.bearing_value);
        
        latitudeView.setText(VALUE_UNAVAIL_INDICATOR);
        longitudeView.setText(VALUE_UNAVAIL_INDICATOR);
        altitudeView.setText(VALUE_UNAVAIL_INDICATOR);
        bearingView.setText(VALUE_UNAVAIL_INDICATOR);
   		
        deviceidView = (TextView) findViewById(R.id.deviceid_value);
        statusView = (TextView) findViewById(R.id.status_value);
        statusDescView = (TextView) findViewById(R.id.status_desc_value);
        batteryStatusView = (TextView) findViewById(R.id.battery_status_value);
        batteryDispositionView = (TextView) findViewById(R.id.battery_disposition_value);
        rgbNoiseView = (TextView) findViewById(R.id.rgbnoise_value);
        
        ViewGroup countersLayout = (ViewGroup) findViewById(R.id.counters_layout);
        samplesView = (TextView) countersLayout.findViewById(R.id.sample_count_value);
        candidatesView = (TextView) countersLayout.findViewById(R.id.candidate_count_value);
        eventsView = (TextView) countersLayout.findViewById(R.id.event_count_value);
        
        sampleRateView = (TextView) findViewById(R.id.sample_rate_value);
        candidateRateView = (TextView) findViewById(R.id.candidate_rate_value);        
        eventRateView = (TextView) findViewById(R.id.event_rate_value);
        
        orientationView = (TextView) findViewById(R.id.orientation_value);
        magneticFieldView = (TextView) findViewById(R.id.magnetic_field_value);
        
        sensorView = (SensorView) findViewById(R.id.sensor_view);
		
        // postUI_Initialization may call updateLocationView, so it has to run after all the
        // TextViews above have been assigned.
        postUI_Initialization();
        updateSamplesCandidatesAndEventsViews();
		
        // The EULA is shown on every launch attempt; its acceptance handling lives in Eula.
        Eula.showEula(this, R.string.eula_title, R.string.eula_text, R.string.eula_accept, R.string.eula_refuse);
	}
	
	/**
	 * Runs before setContentView, so nothing here may touch a view.
	 */
	private void preUI_Initilialization() {
		Log.d(LOGTAG, "initialize(): *** STARTING");
				
		// If the datalogger package is missing, a dialog appears whose OK button finishes the
		// activity. Setup still continues below in the meantime, so the service is started either
		// way.
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(DataloggerPackage, 0);
			Log.d(LOGTAG, "info.packageName="+info.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
			alertDialog.setTitle("Missing Datalogger");
			alertDialog.setMessage("The Datalogger needs to be installed for this app to work properly.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog.show();
		}
		
		// Start service.
		decoServiceIntent = DECOService.getServiceIntent(this, this.getClass().getSimpleName());
	    // The service is started before it is bound, so it keeps running after unbind. Only the
	    // Exit menu item stops it.
	    startService(decoServiceIntent);
	    isBound = bindService(decoServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// Create Activity Intent Filter
		intentFilter = new PrivateIntentFilter();
		broadcastReceiver = new PrivateBroadcastReceiver();
        
		// Create required external storage paths
		ConfigManager.createExternalStoragePaths();
		
        // Dump System Properties
        Properties props = System.getProperties();
        // Every JVM system property is written to the debug log.
        Set<Object> keySet = props.keySet();
        Iterator<Object> itr = keySet.iterator();
        while (itr.hasNext()) {
        	String key = (String)itr.next();
        	Log.d(LOGTAG, key+": "+props.getProperty(key));
        }
	}	// preUI_Initilialization
	
	/**
	 * The preferred provider is the best enabled one with fine accuracy and no power limit.
	 * Updates arrive at most every five minutes or every 10 metres, whichever limit allows them.
	 */
	private void postUI_Initialization() {
		// location stuff
	   	locationManager = (LocationManager) activityContext.getSystemService(Context.LOCATION_SERVICE);
	   	List<String> providers = locationManager.getAllProviders();
	   	for (String provider : providers) {
	   		Log.d(LOGTAG, "provider="+provider);
	   	}
	   	
    	// setup location criteria
    	Criteria criteria = new Criteria();
    	criteria.setAccuracy(Criteria.ACCURACY_FINE);
    	criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
    	String locationProvider = locationManager.getBestProvider(criteria, true);
    	Log.d(LOGTAG, "locationProvider="+locationProvider);
    	
    	//Provider name; Minimum time interval for notifications, in milliseconds; 
    	//Minimum distance interval for notifications, in meters'
    	// With no provider enabled (null) there is none to ask, and the stored location is shown.
    	if (locationProvider != null) {
    		locationManager.requestLocationUpdates(locationProvider, 
    				minTimeLocationUpdates, minDistanceLocationUpdates, locationListener);
    	}
    	
    	// If the provider has no cached fix, the location stored by SettingsManager is used and
    	// only displayed. A real fix goes through the listener, so it is also stored again.
    	lastLocation = (locationProvider == null) ? null : locationManager.getLastKnownLocation(locationProvider);
    	if (lastLocation == null) {
    		lastLocation = SettingsManager.getLastLocation();
    		if (lastLocation != null) {
    			updateLocationView(lastLocation);
    		}
    	} else {
    		locationListener.onLocationChanged(lastLocation);
    	}
    	
		// Get the sensor manager.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	
		Log.d(LOGTAG, "initialize(): *** COMPLETED");
	}	// postUI_Initialization

	public void eventButtonOnClick(View view) {
		startActivity(new Intent(this, EventListActivity.class));
	}  
	
	/**
	 * Called from onServiceConnected on the main thread, so setting the device id view directly is
	 * fine here.
	 */
	protected void notifyServiceReady() {
		Log.d(LOGTAG, "serviceReady()");
		// Drops the first "DECO-".length() = 5 characters; for example, "DECO-A1B2" shows as
		// "A1B2". A sensor id shorter than five characters would throw here.
		deviceidView.setText(decoService.getSensorId().substring("DECO-".length()));
		// A worker that a stop cancelled while it waited (e.g. for a frame) is still running: it
		// goes on, as a second one beside it would share the flags, sensor view and service.
		if (dataAcquisitionWorker != null && dataAcquisitionWorker.isAlive()) {
			dataAcquisitionEnabled = true;
			return;
		}
    	dataAcquisitionWorker = new Thread(this, "DataAcquisitionWorker");
    	dataAcquisitionWorker.start();
	}
	
	/**
	 * A null description hides the second status line entirely (GONE) instead of leaving an empty
	 * gap.
	 */
	private void updateStatusView(int resid, String desc) {
		statusView.setText(resid);
		if (desc == null) {
			statusDescView.setText("");
			statusDescView.setVisibility(View.GONE);
		} else {
			statusDescView.setText(desc);
			statusDescView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The counters are read back from SettingsManager, not from local counts. All three rate views
	 * are reset to the unavailable marker, so a later candidate or event notification blanks any
	 * sample rate shown before.
	 */
	private void updateSamplesCandidatesAndEventsViews() { 
		samplesView.setText(String.valueOf(SettingsManager.getNumSamples()));
		eventsView.setText(String.valueOf(SettingsManager.getNumEvents()));
		candidatesView.setText(String.valueOf(SettingsManager.getNumCandidates()));
		sampleRateView.setText(VALUE_UNAVAIL_INDICATOR);
		eventRateView.setText(VALUE_UNAVAIL_INDICATOR);
		candidateRateView.setText(VALUE_UNAVAIL_INDICATOR);
	}
	
	private void updateBatteryStatusView() {
		// The battery extra is in tenths of a degree Celsius; for example, 285 gives 28.5°C, and
		// (9 * 28.5) / 5 + 32 = 83.3°F.
		float tempInC = batteryTemp / 10.0f;
		float tempInF = ((9.0f*tempInC)/5.0f) + 32.0f;
		StringBuilder sb = new StringBuilder(String.valueOf(batteryLevel));
		sb.append("% (");
		sb.append(String.valueOf(tempFormatter.format(tempInC)));
		sb.append("\u00B0C /");
		sb.append(String.valueOf(tempFormatter.format(tempInF)));
		sb.append("\u00B0F)");
		batteryStatusView.setText(sb.toString());
		// The builder is cleared and reused for the disposition line, for example "charging/AC",
		// or just "discharging" when no known plug type is reported.
		sb.delete(0, sb.length());
				
		String statusLabel = "unknown";
		switch (batteryStatus) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				statusLabel = "charging";
				break;
			
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				statusLabel = "discharging";
				break;
				
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				statusLabel = "not charging";
				break;
				
			case BatteryManager.BATTERY_STATUS_FULL:
				statusLabel = "full";
				break;
		}
		
		sb.append(statusLabel);
		String plugLabel = null;
		switch (batteryPlugged) {
			case BatteryManager.BATTERY_PLUGGED_AC:
				plugLabel = "AC";
				break;
				
			case BatteryManager.BATTERY_PLUGGED_USB:
				plugLabel = "USB";
				break;
		}
		
		if (plugLabel != null) {
			sb.append("/").append(plugLabel);
		}
		
		batteryDispositionView.setText(sb.toString());
	}
	
	/**
	 * The null check skips the update if the views have not yet been looked up. When the fix has
	 * no bearing, the last compass azimuth is shown in its place.
	 */
	private void updateLocationView(Location loc) {
		if (latitudeView != null) {
        	latitudeView.setText(latitudeFormatter.format(loc.getLatitude())+"\u00B0");
        	longitudeView.setText(longitudeFormatter.format(loc.getLongitude())+"\u00B0");
        	altitudeView.setText(altitudeFormatter.format(loc.getAltitude())+"m");
        	if (loc.hasBearing()) {
        		bearingView.setText(headingFormatter.format(loc.getBearing())+"\u00B0");
        	} else {
        		bearingView.setText(headingFormatter.format(magHeading)+"\u00B0");
        	}
		}
	}
	
	/**
	 * Writes to the same view as the location bearing, so every orientation event replaces a GPS
	 * bearing with the compass heading.
	 */
	private void updateHeadingView(float heading) {
		bearingView.setText(orientationFormatter.format(heading)+"\u00B0");
	}
	
	/**
	 * Displayed as roll / pitch / yaw in whole degrees, for example "3° / -12° / 270°".
	 */
	private void updateOrientationView(float r, float p, float y) {
		StringBuilder sb = new StringBuilder(orientationFormatter.format(r));
		sb.append("\u00B0 / ");
		sb.append(orientationFormatter.format(p));
		sb.append("\u00B0 / ");
		sb.append(orientationFormatter.format(y));
		sb.append('\u00B0');
		orientationView.setText(sb.toString());
	}
	
	private void updateMagneticFieldView(float x, float y, float z) {
		StringBuilder sb = new StringBuilder(magneticFieldFormatter.format(x));
		sb.append(" / ");
		sb.append(magneticFieldFormatter.format(y));
		sb.append(" / ");
		sb.append(magneticFieldFormatter.format(z));
		magneticFieldView.setText(sb.toString());
	}
	
	/* Lifecycle Callbacks */
	
	@Override
	public void onRestart() {
		Log.d(LOGTAG, "onRestart");
		super.onRestart();
	
	}
	
	@Override
	public void onStart() {
		Log.d(LOGTAG, "onStart");
		super.onStart();
	}
	
	/**
	 * Registration order matters: receivers, service binding and sensor listeners are all set up
	 * here and undone in onStop. Binding again makes onServiceConnected fire, which starts a fresh
	 * worker thread (or lets a still running one go on).
	 */
	@Override
	protected void onResume() { 
		Log.d(LOGTAG, "onResume");
		
		super.onResume();
		isVisible = true;
		
        // register the intent receiver to receive DECO notifications
        registerReceiver(broadcastReceiver, intentFilter);
        
        // register the battery receiver to monitor battery state
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        isBound = bindService(decoServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        
        registerSensorListeners();
        
		// The status is shown as scanning right away, even though the worker only starts once the
		// binding connects.
		logoAnimation.start();
		updateStatusView(R.string.status_scanning, null);
	}

	@Override
	public void onPause() { 
		Log.d(LOGTAG, "onPause");
		super.onPause();
		isVisible = false;
		logoAnimation.stop();
	}

	@Override
    protected void onStop() { 
		Log.d(LOGTAG, "onStop");
		super.onStop();
		// Cancelling first clears dataAcquisitionEnabled, unregisters the sensors and reports
		// offline status while the service is still bound; only then are the receivers and the
		// binding released.
		notifyDataAcquisitionCanceled("Activity Paused");
		unregisterReceiver(broadcastReceiver);
		
        // unregister battery receiver
        unregisterReceiver(batteryReceiver);
        
        // isBound is whatever the last bindService call returned, so an unbind is only attempted
        // when that bind succeeded.
        if (isBound) {
        	unbindService(serviceConnection);
        	isBound = false;
        }
        
        unregisterSensorListeners();
	}

	@Override
	public void onDestroy() { 
		Log.d(LOGTAG, "onDestroy");
		super.onDestroy();
		// The listener registered in onCreate goes, so the provider no longer holds this screen.
		locationManager.removeUpdates(locationListener);
	}
	
	@Override 
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(LOGTAG, "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState); 
	}

	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) { 
		Log.d(LOGTAG, "onSaveInstanceState()");
		super.onSaveInstanceState(savedInstanceState); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
				
			case R.id.menu_help:
				startActivity(new Intent(this, HelpActivity.class));
				break;

			// Stops the started service before finishing; otherwise the service would outlive the
			// activity because of startService.
			case R.id.menu_exit:
				stopService(decoServiceIntent);
				finish();
				break;
		}
		
		// Returns false for every item, including the ones handled above.
		return false;
	}
    
    /*
     * Redirects the camera click sound in the internal media store to a silent file
     * on the sdcard; restoreAudio() points it back to the system sound.
     */
       private void redirectAudio() //this code does not produce a null path, but instead change the path
       {
               getContentResolver().delete(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID+"=?", new String[]{"93"});
               Cursor mCursor = managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, proj, SelectionClause, SelectionArgs, null);
               for (mCursor.moveToNext(); !mCursor.isAfterLast(); mCursor.moveToNext()) 
               { 
                       long itemId = mCursor.getLong(0);
                       String itemData = mCursor.getString(1);
                       String itemName = mCursor.getString(2);
                       long itemSize = mCursor.getLong(3);

                       Log.i(LOGTAG, itemId+"|"+itemData+"|"+itemName+"|"+itemSize);
               }
               mCursor.close();

               ContentValues updateValues = new ContentValues();
               updateValues.put(MediaStore.Audio.Media.DATA, "/sdcard/tmp/silent.ogg");
               getContentResolver().update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, updateValues, SelectionClause, SelectionArgs);

               mCursor = managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, proj, SelectionClause, SelectionArgs, null);
               for (mCursor.moveToNext(); !mCursor.isAfterLast(); mCursor.moveToNext()) 
               {
                       long itemId = mCursor.getLong(0);
                       String itemData = mCursor.getString(1);
                       String itemName = mCursor.getString(2);
                       long itemSize = mCursor.getLong(3);

                       Log.i(LOGTAG, itemId+"|"+itemData+"|"+itemName+"|"+itemSize);
               }
               mCursor.close();
       }
       private void restoreAudio()
       {
               ContentValues updateValues = new ContentValues();
               updateValues.put(MediaStore.Audio.Media.DATA, "/system/media/audio/ui/camera_click.ogg");
               getContentResolver().update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, updateValues, SelectionClause, SelectionArgs);

               Cursor mCursor = managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, proj, SelectionClause, SelectionArgs, null);
               for (mCursor.moveToNext(); !mCursor.isAfterLast(); mCursor.moveToNext()) 
               {
                       long itemId = mCursor.getLong(0);
                       String itemData = mCursor.getString(1);
                       String itemName = mCursor.getString(2);
                       long itemSize = mCursor.getLong(3);

                       Log.i(LOGTAG, itemId+"|"+itemData+"|"+itemName+"|"+itemSize);
               }
               mCursor.close();
       }

	   /**
	    * Compares against the id of the thread that constructed the activity, which is the main
	    * thread. Code already on that thread runs at once; any other caller is posted to the
	    * Handler created at the same time.
	    */
	   private void runOnMainThread(Runnable r) {
		   if (mainThreadId == Thread.currentThread().getId()) {
			   r.run();
		   } else {
			   handler.post(r);
		   }
	   }
	
		/**
		 * Clearing the flag only asks the worker to stop; it exits the next time it checks the
		 * flag. Called from the battery receiver, the service's stop broadcast and onStop, all on
		 * the main thread.
		 */
		private void notifyDataAcquisitionCanceled(final String desc) {
			dataAcquisitionEnabled = false;
	    	unregisterSensorListeners();
	    	// Passing false forces a status report whenever the last reported status was online,
	    	// because updateStatusData reports on any change.
	    	updateStatusData(System.currentTimeMillis(), false);
	    	runOnMainThread(new Runnable() {
				@Override
				public void run() {
		   			updateStatusView(R.string.status_paused, desc);
				}
			});
		}
		
		private void notifyCalibrationStarted() {
	   		runOnMainThread(new Runnable() {
				@Override
				public void run() {
		   			updateStatusView(R.string.status_calibrating, null);
		   			// (-1,-1,-1) marks the noise values as unknown until calibration completes.
		   			rgbNoiseView.setText("(-1,-1,-1)");
				}
			});
		}
	
		/**
		 * Reads the redNoise, greenNoise and blueNoise extras, each defaulting to 0, and shows
		 * them as, for example, "(4,7,3)". The text is built before posting so the Runnable only
		 * needs the final string.
		 */
		private void notifyCalibrationCompleted(Intent intent) {
			int red = intent.getIntExtra("redNoise", 0);
			int green = intent.getIntExtra("greenNoise", 0);
			int blue = intent.getIntExtra("blueNoise", 0);
			StringBuilder sb = new StringBuilder("(");
			sb.append(String.valueOf(red)).append(",");
			sb.append(String.valueOf(green)).append(",");
			sb.append(String.valueOf(blue)).append(")");
			final String noiseText = sb.toString(); 
	
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
		   			updateStatusView(R.string.status_scanning, null);
		   			rgbNoiseView.setText(noiseText);
				}
			});
		}
	
		/**
		 * Candidates and events get no handling of their own; both just refresh the counters that
		 * SettingsManager keeps.
		 */
		private void notifyDiscoveredCandidate() {
			updateSamplesAndEventCounts();
		}

		private void notifyDiscoveredEvent() {
			updateSamplesAndEventCounts();
		}

		/**
		 * Refreshes the sample, candidate and event count views on the main thread.
		 */
		private void updateSamplesAndEventCounts() {
	  		runOnMainThread(new Runnable() {
				@Override
				public void run() {
					updateSamplesCandidatesAndEventsViews();
				}
			});
		}
		
		/**
		 * Body of the worker thread. It waits for SensorView, then loops one observation per cycle
		 * until dataAcquisitionEnabled is cleared, a camera error occurs or memory cannot be
		 * recovered. The finally block always cleans up SensorView and reports offline status.
		 */
		@Override
		public void run() {
			
			Log.v(LOGTAG, "*** Data Acquisition Thread STARTING; priority="+Thread.currentThread().getPriority());
			
			// Both flags are set on the worker thread itself, so a cancel that arrives before this
			// line is overwritten.
			dataAcquisitionRunning = true;
			dataAcquisitionEnabled = true;
			
			int cycleCount = 0;
			
			int enomemCount = 0;
		
			// Collects the elapsed milliseconds of each successful cycle since this thread
			// started; its mean is shown as the per-sample time.
			DescriptiveStatistics samplesPerSec = new DescriptiveStatistics();
			
			try {
			
				// Polls every 100 ms until SensorView is ready. If acquisition is cancelled
				// meanwhile, the poll breaks, camera settings are still read, and the main loop
				// below is skipped.
				while (!sensorView.isReady()) {
					Log.d(LOGTAG, "*** SensorView is not ready; sleeping");
					ThreadUtil.sleepQuietly(100);
					if (!dataAcquisitionEnabled) {
						break;
					}
				}
				
				sensorView.getCameraSettings();
				
				while (dataAcquisitionEnabled) {
					Log.d(LOGTAG, "*** Data Acquisition Cycle STARTING");

					long t0 = System.currentTimeMillis();
					// Reports online status at the start of every cycle. updateStatusData sends
					// only on a status change or once five minutes have passed, so most calls send
					// nothing.
					updateStatusData(t0, true);
					
					// Can block while the cameras produce a frame, which is why the enabled flag
					// is checked again right after.
					ObservationData od = sensorView.getObservationData();
					if (!dataAcquisitionEnabled) {
						// someone stopped data acquisition while we might have been waiting on the cameras
						return;
					}
					
					if (od != null) {
						
						// A successful frame resets the failure count, so only two null results in
						// a row count as out of memory.
						enomemCount = 0;
						
						if (!dataAcquisitionEnabled) {
							// someone stopped data acquisition while we might have been waiting on the cameras
							return;
						}

						if (od != null) {
							// Each observation receives a snapshot of whatever the location and
							// sensor callbacks last stored. These values may be up to one sensor
							// period old.
							od.setLocation(lastLocation);
							od.setMagneticHeading(magHeading);
							od.setOrientation(roll, pitch, yaw);
							od.setMagneticField(magField);
							od.setAmbientTemperature(ambientTemperature);
							od.setAmbientPressure(ambientPressure);
							od.setRelativeHumidity(relativeHumidity);
							decoService.analyzeData(od);
						}
						
						// Elapsed time covers status reporting, capture and analysis together.
						long elapsed = System.currentTimeMillis() - t0;
						samplesPerSec.addValue(elapsed);
						
						Log.d(LOGTAG, "*** Data Acquisition Cycle Ending; "+elapsed+"ms");

						cycleCount += 1;

						// The UI is refreshed only on every tenth successful cycle; for example,
						// cycles 10, 20 and 30 post an update, and cycles 1 to 9 post none.
						if (cycleCount % 10 == 0) {
							updateSamplesCount(samplesPerSec);
						}
					
					} else {
						Log.d(LOGTAG, "*** Data Acquisition Cycle FAILED!");
						// Failure handling escalates. A non-zero camera error ends the thread at
						// once. A first null result with no camera error waits for the service's
						// memory cleanup and retries. A second null in a row shows the
						// out-of-memory dialog and stops the loop.
						int cameraError = sensorView.getCameraError();
						if (cameraError != 0) {
							alertCameraError();
							return;
						} else if (enomemCount > 0) {
							alertCameraOutOfMemory();
							dataAcquisitionEnabled = false;
						} else {
							enomemCount += 1;
							boolean waitSuccess = decoService.waitForMemoryCleanup();
							if (!waitSuccess) {
								alertCameraOutOfMemory();
								return;
							}
						}
					}
				}
				
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				// Runs on every exit path, including the early returns and any Throwable. Both
				// flags are cleared and offline status is reported, which sends only if the last
				// report was online.
				sensorView.cleanup();
				dataAcquisitionRunning = false;
				dataAcquisitionEnabled = false;
				Log.v(LOGTAG, "*** Data Acquisition Thread ENDING");
				updateStatusData(System.currentTimeMillis(), false);
			}
			
		}	// run
		
		/**
		 * Sends a StatusData when the online flag differs from the last one or when at least
		 * 300000 ms have passed. With lastStatusTime starting at 0, the first call always
		 * qualifies. The time and status are advanced even when the service is not bound, in which
		 * case that report is not sent.
		 */
		private synchronized void updateStatusData(final long now, final boolean onlineStatus) {
			long elapsed = (now - lastStatusTime);
			if (lastStatus != onlineStatus || elapsed >= STATUS_UPDATE_INTERVAL) {
				if (decoService != null) {
					// The elapsed value passed along is the time since the previous report, not
					// since the cycle started.
					StatusData sd = new StatusData(now, elapsed);
					sd.setStationId(decoService.getStationId());
					sd.setSensorId(decoService.getSensorId());
					sd.setOnlineStatus(onlineStatus);
					if (lastLocation != null) {
						sd.setLocation(lastLocation);
					}
					decoService.updateStatusData(sd);
				}
				lastStatus = onlineStatus;
				lastStatusTime = now;
			} 
		}

	   	/**
	   	 * Always posts through the Handler, because it is called only from the worker thread.
	   	 */
	   	private void updateSamplesCount(final DescriptiveStatistics samplesPerSec) {
	   		handler.post(new Runnable() {
				@Override
				public void run() {
			   		samplesView.setText(String.valueOf(SettingsManager.getNumSamples()));
			   		
			   		StringBuilder sb = new StringBuilder();
			   		double samplesPerSecMean = samplesPerSec.getMean();
			   		// Means above 1000 ms are shown in seconds; for example, 1500 shows as "1.5
			   		// sec" and 250 shows as "250 ms".
			   		if (samplesPerSecMean > 1000) {
			    		samplesPerSecMean /= 1000;
			    		sb.append(secFormatter.format(samplesPerSecMean));
			    		sb.append(" sec");
			    	} else {
			    		sb.append(msFormatter.format(samplesPerSecMean));
			    		sb.append(" ms");
			    	}
			   		sampleRateView.setText(sb.toString());
				}
			});
		}

		/**
		 * Posted at the front of the queue so the dialog appears ahead of any pending view
		 * updates. Dismissing it finishes the activity.
		 */
		private void alertCameraOutOfMemory() {
	  		handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
			   		AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
			   		alertDialog.setTitle(R.string.out_of_memory_label);
			   		alertDialog.setMessage(getString(R.string.out_of_memory_text));
			   		alertDialog.setButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
			   		});
					alertDialog.show();
				}
			});
		}

		private void alertCameraError() {
	  		handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
			   		AlertDialog alertDialog = new AlertDialog.Builder(activityContext).create();
			   		alertDialog.setTitle(R.string.camera_error_label);
			   		alertDialog.setMessage(getString(R.string.camera_error_text));
			   		alertDialog.setButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
			   		});
					alertDialog.show();
				}
			});
		}

		/**
		 * Each sensor type is registered with a period of 1000 on newer APIs, and with
		 * SENSOR_DELAY_NORMAL on older ones, as chosen by getSensorDelay.
		 */
		private void registerSensorListeners() {
			sensorManager.registerListener(sensorEventListener, 
										sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), 
										getSensorDelay(1000,  SensorManager.SENSOR_DELAY_NORMAL));
			sensorManager.registerListener(sensorEventListener, 
										sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
										getSensorDelay(1000,  SensorManager.SENSOR_DELAY_NORMAL));
			sensorManager.registerListener(sensorEventListener,
										sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 
										getSensorDelay(1000,  SensorManager.SENSOR_DELAY_NORMAL));
			sensorManager.registerListener(sensorEventListener, 
										sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), 
										getSensorDelay(1000,  SensorManager.SENSOR_DELAY_NORMAL));
			sensorManager.registerListener(sensorEventListener, 
										sensorManager.getDefaultSensor(AMBIENT_TEMPERATURE), 
										getSensorDelay(1000,  SensorManager.SENSOR_DELAY_NORMAL));
			sensorManager.registerListener(sensorEventListener, 
										sensorManager.getDefaultSensor(RELATIVE_HUMIDITY), 
										getSensorDelay(1000,  SensorManager.SENSOR_DELAY_NORMAL));	
		}
		
		/**
		 * Removes this listener from every sensor at once; cancel and onStop both call it.
		 */
		private void unregisterSensorListeners() {
			sensorManager.unregisterListener(sensorEventListener);
		}
		
		// Activity intent filter
		class PrivateIntentFilter extends IntentFilter {
		    /**
		     * Matches the stop action plus the four notifications; PrivateBroadcastReceiver
		     * dispatches on all five.
		     */
		    public PrivateIntentFilter() {
				super(DECOService.NOTIFY_DATA_ACQUISITION_STOP);
				addAction(DECOService.NOTIFY_DISCOVERED_CANDIDATE);
				addAction(DECOService.NOTIFY_DISCOVERED_EVENT);
				addAction(DECOService.NOTIFY_CALIBRATION_STARTED);
				addAction(DECOService.NOTIFY_CALIBRATION_COMPLETED);
		    }
		}	// end class PrivateIntentFilter
		
		// Activity broadcast receiver
		class PrivateBroadcastReceiver extends BroadcastReceiver {
			/**
			 * DEBUG and LOGTAG here hide the outer fields of the same names, so this receiver's
			 * logging is switched separately through setDEBUG.
			 */
			private final String LOGTAG = "MainActivity.PrivateBroadcastReceiver";
			private boolean DEBUG = true;
			private String action;

			public PrivateBroadcastReceiver() {
			}
		    public PrivateBroadcastReceiver(String action) {
				this.action = action;
		    }
			
			public void setAction(String action) {
				this.action = action;
			}
			
			public void setDEBUG(boolean b) {
				this.DEBUG = b;
			}
			
			/**
			 * Dispatches on the intent action to the outer notify methods. Those that touch views
			 * post their work through runOnMainThread. An action equal to the optional custom
			 * action is matched but does nothing further.
			 */
			public void onReceive(Context context, Intent intent) {
				String a = intent.getAction();
				if (DEBUG) {
					Log.d(LOGTAG, "onReceive: action="+action);
					Log.d(LOGTAG, "onReceive: intentAction="+a);
				}

				if (a.equals(DECOService.NOTIFY_CALIBRATION_STARTED)) {
					notifyCalibrationStarted();
				} else if (a.equals(DECOService.NOTIFY_CALIBRATION_COMPLETED)) {
					notifyCalibrationCompleted(intent);
				} else if (a.equals(DECOService.NOTIFY_DISCOVERED_CANDIDATE)) {
					notifyDiscoveredCandidate();
				} else if (a.equals(DECOService.NOTIFY_DISCOVERED_EVENT)) {
					notifyDiscoveredEvent();
				} else if (a.equals(DECOService.NOTIFY_DATA_ACQUISITION_STOP)) {
					notifyDataAcquisitionCanceled(null);
				} else if (action != null && a.equals(action)) {
				}
			} // onReceive()...
			
		}	// end class PrivateBroadcastReceiver

		// Sampling period in microseconds is only accepted from API 9 on; older versions get the default delay constant
		private static int getSensorDelay(final int msecs, final int defaultDelay) {
			// On API 9 and later the argument is passed through as the sampling period, which the
			// framework reads in microseconds; on older APIs the delay constant is used instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				return msecs;
			} else {
				return defaultDelay;
			}
		}

		private static int relativeHumidityId() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				return TYPE_RELATIVE_HUMIDITY;
			}

			return TYPE_RELATIVE_HUMIDITY;
		}

		/**
		 * Below API 14 the older temperature sensor type is used; from API 14 on, the ambient
		 * temperature type is used.
		 */
		private static int ambientTempId() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				return Sensor.TYPE_TEMPERATURE;
			}

			return TYPE_AMBIENT_TEMPERATURE;
		}

		/**
		 * These are compile-time constants, so the static initializers below can read them even
		 * though they are declared later in the class.
		 */
		public static final int TYPE_AMBIENT_TEMPERATURE = 13;
		public static final int TYPE_RELATIVE_HUMIDITY = 12;

		/**
		 * Both sensor types are fixed once, at class load, from the running API level; the
		 * listener and registerSensorListeners then use them as ordinary sensor types.
		 */
		private static final int RELATIVE_HUMIDITY = relativeHumidityId();
		private static final int AMBIENT_TEMPERATURE = ambientTempId();
}
