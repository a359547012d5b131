/*
 * Runs image analysis as an Android service: once started, it binds a separate datalogger service,
 * starts one worker thread and schedules an hourly wake-up alarm. Frames given to analyzeData pass
 * through a two-slot blocking queue to the worker. The worker calibrates the fast filter for five
 * minutes, then filters each frame, counting samples, candidates and events and saving events plus
 * every 150th frame. Saved frames and status data reach the datalogger only while the main thread
 * holds its connection. Broadcasts announce calibration and discoveries, and onDestroy undoes what
 * initialize set up.
 */
package org.obdevik.deco.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.Toast;

import com.zaltador.logging.Log;
import com.zaltador.core.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

import org.obdevik.datalogger.android.remote.DataloggerService;
import org.obdevik.deco.android.model.DataUtil;
import org.obdevik.deco.android.model.FastImageFilter;
import org.obdevik.deco.android.model.FilterParams;
import org.obdevik.deco.android.model.ObservationData;
import org.obdevik.deco.android.model.SlowImageFilter;
import org.obdevik.deco.android.model.StatusData;

/**
 * Clients bind through LocalBinder and call analyzeData, updateStatusData and the id getters
 * directly; the filtering runs on the worker thread.
 */
public class DECOService
  extends Service {

  private static final String LOGTAG = "DECOService";
  private static final boolean DEBUG = true;

  public static final String DECO_STATION_ID = "DECO-Android-1.0";
  /**
   * Set from the device UUID when initialize runs and null before that; every saved observation
   * copies it.
   */
  public static String DECO_SENSOR_ID;

  /**
   * Actions of the broadcasts this service sends; they are public so receivers can filter on them.
   */
  public static final String NOTIFY_CALIBRATION_STARTED = "org.obdevik.deco.android.NOTIFY_CALIBRATION_STARTED";
  public static final String NOTIFY_CALIBRATION_ABORTED = "org.obdevik.deco.android.NOTIFY_CALIBRATION_ABORTED";
  public static final String NOTIFY_CALIBRATION_COMPLETED = "org.obdevik.deco.android.NOTIFY_CALIBRATION_COMPLETED";
  public static final String NOTIFY_DATA_ACQUISITION_STOP = "org.obdevik.deco.android.NOTIFY_DATA_ACQUISITION_STOP";
  public static final String NOTIFY_DISCOVERED_CANDIDATE = "org.obdevik.deco.android.NOTIFY_DISCOVERED_CANDIDATE";
  public static final String NOTIFY_DISCOVERED_EVENT = "org.obdevik.deco.android.NOTIFY_DISCOVERED_EVENT";
  public static final String NOTIFY_HOURLY_ALARM_EVENT = "org.obdevik.deco.android.NOTIFY_HOURLY_ALARM_EVENT";
  
  // DataloggerService stuff
  private static final String DATALOGGER_SERVICE_INTENT = "org.obdevik.DATALOGGER_SERVICE";

  private static long waitTimeAfterStart = ConfigManager.ONE_MINUTE;
  private static long waitTimeAfterPlugged = 2000L;

  private NotificationManager notificationManager;
  private AlarmManager alarmManager;

  /**
   * onStart is called for every startService, but initialize must run only once per service
   * instance.
   */
  private boolean initialized = false;
  private boolean isClientBound = false;
  private final IBinder binder = new LocalBinder();

  private long serviceStartTime = 0;

  /**
   * Set to true by alarmReceiver on each hourly broadcast; nothing in this class resets it.
   */
  public boolean hourlyAlarm = false;

  /**
   * Builds the explicit intent for starting or binding this service; onStart reads the client
   * extra back.
   */
  public static Intent getServiceIntent( Context context, String client ) {
    Intent intent = new Intent( context, DECOService.class );
    intent.putExtra( "client", client );
    return intent;
  }

  ///////////////////////////////////////////////////
  // START DataloggerService stuff
  ///////////////////////////////////////////////////
  private DataloggerService dataloggerService;
  /**
   * Result of bindService in initialize. onDestroy unbinds only when it is true, since unbinding a
   * connection that was never bound throws.
   */
  private boolean isBound;
  
  /**
   * Callbacks arrive on the main thread. dataloggerService is non-null only between connect and
   * disconnect, so its readers take one local copy per use.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    public void onServiceConnected( ComponentName className, IBinder service ) {

      // Stub.asInterface wraps the raw binder in the generated AIDL proxy, or returns the local
      // object if the service is in this process.
      dataloggerService = DataloggerService.Stub.asInterface( service );
      notifyServiceReady();
    }

    public void onServiceDisconnected( ComponentName className ) {

      // With the field cleared, saveAndLog and updateStatusData skip the datalogger until the
      // BIND_AUTO_CREATE binding connects again.
      dataloggerService = null;

      Toast.makeText( DECOService.this, R.string.service_disconnected, Toast.LENGTH_SHORT )
        .show();
    }

  };

  protected void notifyServiceReady() {

    if ( DEBUG ) {
      Log.d( LOGTAG, "serviceReady()" );
    }

  }

  ///////////////////////////////////////////////////
  // END DataloggerService stuff
  ///////////////////////////////////////////////////

  // alarm receiver for when the hourly alarm goes off
  private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

    private static final String LOGTAG = "AlarmReceiver";

    // Runs on the main thread for each HOURLY_ALARM broadcast and only records the fact in
    // hourlyAlarm.
    @Override
    public void onReceive( Context context, Intent intent ) {

      String intentAction = intent.getAction();

      if ( DEBUG ) {
        Log.d( LOGTAG, "onReceive: intentAction=" + intentAction );
      }

      // remember that the hourly alarm went off
      hourlyAlarm = true;
    }
  };

  @Override
  public void onCreate() {

    super.onCreate();

    if ( DEBUG ) {
      Log.d( LOGTAG, "*** onCreate(): STARTING" );
    }

    if ( DEBUG ) {
      Log.d( LOGTAG, "*** onCreate(): ENDING" );
    }

  }

  /**
   * A null intent, as on a restart after the process was killed, leaves client null.
   */
  @Override
  public void onStart( Intent intent, int startId ) {

    if ( DEBUG ) {
      Log.d( LOGTAG, "*** onStart(): STARTING; inited=" + initialized );
    }

    super.onStart( intent, startId );

    if ( !initialized ) {
      
      String client = null;

      if ( intent != null ) {
        client = intent.getStringExtra( "client" );
      }

      // The flag is set only after initialize returns, so if initialize throws, the next start
      // tries again.
      initialize( client );
      initialized = true;
      Toast.makeText( this, R.string.service_started, Toast.LENGTH_SHORT ).show();

      if ( DEBUG ) {
        Log.d( LOGTAG, "*** onStart(): ENDING" );
      }

    }

  }

  /**
   * Sets up everything onDestroy tears down: the sensor id, the datalogger start and binding, the
   * worker thread, and the repeating alarm with its receiver.
   */
  private void initialize( String client ) {

    serviceStartTime = System.currentTimeMillis();
    
    // Set before the worker starts, because saved observations copy DECO_SENSOR_ID.
    DECO_SENSOR_ID = getUID();
    
    //////////////////////////////////////////////////////////
    // BEGIN DataloggerService stuff
    //////////////////////////////////////////////////////////
    Intent datalogger = new Intent( DATALOGGER_SERVICE_INTENT );
    // Starting the datalogger as well as binding to it keeps it running after this service
    // unbinds; with BIND_AUTO_CREATE alone, its life would follow the binding.
    startService( datalogger );
    isBound = bindService( datalogger, serviceConnection, Context.BIND_AUTO_CREATE );
    //////////////////////////////////////////////////////////
    // END DataloggerService stuff
    //////////////////////////////////////////////////////////

    dataAnalyserWorker = new DataAnalyserWorker();
    dataAnalyserWorkerThread = new Thread( dataAnalyserWorker );
    // Priority 6, one step above normal threads, for the frame processing.
    dataAnalyserWorkerThread.setPriority( Thread.NORM_PRIORITY + 1 );
    dataAnalyserWorkerThread.start();

    // schedule hourly alarm
    String alarmIntentAction = "HOURLY_ALARM";
    Intent alarmIntent = new Intent( alarmIntentAction );
    // Request code 0 and flags 0. onDestroy builds an equal PendingIntent (same action, same code)
    // to cancel this alarm.
    PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast( this, 0, alarmIntent, 0 );
    AlarmManager alarmManager = (AlarmManager) getSystemService( ALARM_SERVICE );

    // Removes any alarm already registered with an equal PendingIntent before the new one is set.
    alarmManager.cancel( pendingAlarmIntent );

    // The first trigger is now and the next ones come about hourly; ELAPSED_REALTIME_WAKEUP wakes
    // the device, and inexact repeating lets the system shift deliveries.
    alarmManager
      .setInexactRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), ConfigManager.ONE_HOUR,
        pendingAlarmIntent );

    // register alarm receiver
    IntentFilter filter = new IntentFilter( alarmIntent.getAction() );
    // The filter matches the same HOURLY_ALARM action that the alarm broadcasts.
    registerReceiver( alarmReceiver, filter );

  }

  @Override
  public void onDestroy() {

    super.onDestroy();

    if ( DEBUG ) {
      Log.d( LOGTAG, "*** onDestroy()" );
    }

    // Cancels by the same id that showNotification posts with.
    if ( notificationManager != null ) {
      notificationManager.cancel( R.string.service_started );
    }

    unregisterReceiver( alarmReceiver );
    // The same PendingIntent as in initialize; with its receiver gone the alarm would wake the
    // device for nothing.
    ( (AlarmManager) getSystemService( ALARM_SERVICE ) )
      .cancel( PendingIntent.getBroadcast( this, 0, new Intent( "HOURLY_ALARM" ), 0 ) );

    // The worker ends: the flag stops its loop, and the interrupt ends its wait on an empty queue.
    dataAnalyserWorker.terminate();
    dataAnalyserWorkerThread.interrupt();
    
    if ( isBound ) {
      unbindService( serviceConnection );
      isBound = false;
    }
    
    // Tell the user we stopped.
    Toast.makeText( this, R.string.service_stopped, Toast.LENGTH_SHORT ).show();
  }

  /**
   * Every client gets the same LocalBinder, whose getService returns this service.
   */
  @Override
  public IBinder onBind( Intent intent ) {

    if ( DEBUG ) {
      Log.d( LOGTAG, "*** onBind()" );
      Log.d( LOGTAG, "*** onBind(): action=" + intent.getAction() );
      Log.d( LOGTAG, "*** onBind(): toString=" + intent.toString() );
    }

    isClientBound = true;

    return binder;
  }

  @Override
  public boolean onUnbind( Intent intent ) {

    if ( DEBUG ) {
      Log.d( LOGTAG, "*** onUnbind(): action=" + intent.getAction() );
      Log.d( LOGTAG, "*** onUnbind(): toString=" + intent.toString() );
    }

    isClientBound = false;
    
    // Returning true makes the platform call onRebind, not onBind, when a client binds again.
    return true;
  }

  @Override
  public void onRebind( Intent intent ) {

    if ( DEBUG ) {
      Log.d( LOGTAG, "*** onRebind()" );
    }

    super.onRebind( intent );

    if ( DEBUG ) {
      Log.d( LOGTAG, "*** onUnbind(): action=" + intent.getAction() );
      Log.d( LOGTAG, "*** onUnbind(): toString=" + intent.toString() );
    }
  }

  @Override
  public void onConfigurationChanged( Configuration newConfig ) {

    if ( DEBUG ) {
      Log.d( LOGTAG, "*** onConfigurationChanged()" );
    }

  }

  @Override
  public void onLowMemory() {

    if ( DEBUG ) {
      Log.d( LOGTAG, "*** onLowMemory()" );
    }

    super.onLowMemory();
  }

  /**
   * Posts a notification under the id R.string.service_started that opens MainActivity when
   * selected; notificationManager must be set before this is called.
   */
  private void showNotification() {

    // Use the same text for the ticker and the expanded notification
    CharSequence text = getText( R.string.service_started );

    // Set the icon, scrolling text and timestamp
    Notification notification = new Notification( R.drawable.app_icon, text, System.currentTimeMillis() );

    // The PendingIntent to launch our activity if the user selects this notification
    PendingIntent contentIntent = PendingIntent.getActivity( this, 0,
      new Intent( this, MainActivity.class ), 0 );

    // Set the info for the views that show in the notification panel.
    notification.setLatestEventInfo( this, getText( R.string.app_name ), text, contentIntent );

    // Send the notification; the same id is used later to cancel it.
    notificationManager.notify( R.string.service_started, notification );
  }

  // these public methods are unique to this service

  /** class for client binder. Because we know we are the same process as the caller, this is local */
  public class LocalBinder
    extends Binder {

    public DECOService getService() {
      return DECOService.this;
    }

  }

  /**
   * Both are created in initialize; the Runnable and its thread are kept so onDestroy can flag the
   * loop and interrupt the thread.
   */
  private DataAnalyserWorker dataAnalyserWorker;
  private Thread dataAnalyserWorkerThread;

  /**
   * Runs on the caller's thread. put blocks while both queue slots are full, so a slow worker
   * holds up the caller instead of losing frames. A null frame is logged and dropped.
   */
  public void analyzeData( ObservationData observationData ) {

    if ( DEBUG ) {
      Log.d( LOGTAG, "*** analyzeData()" );
    }

    if ( observationData == null ) {
      // oops
      Log.d( LOGTAG, "observationData == null" );
    } else {

      // add data to worker
      boolean added = dataAnalyserWorker.add( observationData );

      if ( !added ) {
        Log.e( LOGTAG, "Failed to add capture data.  Queue full?" );
      }

    }

  }

  /**
   * Waits up to about five minutes for the worker to take every queued frame, then asks the VM for
   * a collection. An empty queue does not mean the last frame has finished processing.
   */
  public boolean waitForMemoryCleanup() {
    
    boolean drained = dataAnalyserWorker.drainQueue();
    
    if ( drained ) {
      Log.i( LOGTAG, "*** QUEUE DRAINED ***" );
    }
    
    // System.gc is only a request, and the VM may ignore it.
    System.gc();
    
    return drained;
  }
  
  // A class for analyzing received data
  class DataAnalyserWorker
    implements Runnable {

    private final String LOGTAG = DataAnalyserWorker.class.getSimpleName();
    private final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * 300000 ms, measured from calibrationStartTime and not from the first frame.
     */
    private final int CALIBRATING_TIME_LIMIT = 5 * ConfigManager.ONE_MINUTE;

    // every n-th sample is taken as a minimum bias sample
    private int preScaleFactor = 150;

    /**
     * Totals loaded from SettingsManager when run starts and written back after each increment, so
     * they continue from the stored values.
     */
    private int sampleCount = 0;
    private int candidateCount = 0;
    private int eventCount = 0;

    /**
     * Wall-clock milliseconds. calibrationEndTime is the worker arrival time of the frame that
     * ended calibration.
     */
    private long calibrationStartTime = 0;
    private long calibrationEndTime = 0;
    private long calibrationDuration = 0;

    /**
     * Used only on the worker thread. The slow filter gets its noise values from the fast filter
     * when calibration ends.
     */
    private final FastImageFilter fastFilter = new FastImageFilter();
    private final SlowImageFilter slowFilter = new SlowImageFilter();

    private ArrayBlockingQueue<ObservationData> queue = new ArrayBlockingQueue<ObservationData>( 2 );

    /**
     * Written by terminate on the main thread and read by run on the worker. isRunning is true
     * from the start of run until its finally block.
     */
    private boolean isEnabled;
    private boolean isRunning;

    private long waitTime = 100;
    /**
     * 5 * 60000 / 100 = 3000 polls, so drainQueue gives up after roughly 300 seconds.
     */
    private long maxAttempts = (CALIBRATING_TIME_LIMIT / waitTime);

    boolean add( ObservationData observationData ) {

      boolean isAdded = false;

      try {
        // put waits until a slot frees. Only an interrupt of the calling thread ends it early, and
        // then isAdded stays false.
        queue.put( observationData );
        isAdded = true;
      } catch ( InterruptedException e ) {
        e.printStackTrace();
      }

      return isAdded;
    }

    /**
     * Polls every waitTime ms, since only the worker removes frames. Returns false once
     * attemptCount exceeds maxAttempts, which is after 3001 sleeps.
     */
    boolean drainQueue() {

      boolean isDrained = false;

      int attemptCount = 0;

      if ( DEBUG ) {
        Log.d( LOGTAG, "DRAINing queue; size = " + queue.size() );
      }

      while ( !queue.isEmpty() ) {

        ThreadUtil.sleepQuietly( waitTime );

        if ( DEBUG ) {
          Log.d( LOGTAG, "DRAINing queue; size = " + queue.size() );
        }

        ++attemptCount;

        if ( attemptCount > maxAttempts ) {

          Log.e( LOGTAG, "DRAINing queue FAILED; size = " + queue.size() );

          return isDrained;
        }

      }
      // while

      isDrained = true;

      return isDrained;
    }

    boolean isRunning() {
      return this.isRunning;
    }

    /**
     * Only clears the flag; a worker blocked in take keeps waiting until a frame arrives or the
     * thread is interrupted.
     */
    void terminate() {
      this.isEnabled = false;
    }

    /**
     * SimpleDateFormat holds mutable state, and this instance is used only from the worker thread,
     * through formatEventId.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy.MM.dd-HHmmss.SS" );

    /**
     * Takes frames one at a time. Each frame goes to calibration until five minutes have passed
     * since the worker started; only frames after that are counted and filtered.
     */
    public void run() {

      isRunning = true;
      isEnabled = true;
      boolean isCalibrating = true;

      ObservationData observationData;
      byte[] imageData;

      long acquisitionTime;
      
      boolean passesFastFilter = false;
      boolean passesSlowFilter = false;
      boolean isMinimumBiasSample = false;

      if ( DEBUG ) {
        Log.d( LOGTAG, "*** STARTING; priority=" + Thread.currentThread().getPriority() );
      }

      // Counters resume from the stored totals, so sequence ids keep rising from one run to the
      // next.
      sampleCount = SettingsManager.getNumSamples();
      candidateCount = SettingsManager.getNumCandidates();
      eventCount = SettingsManager.getNumEvents();

      // Counts only frames after calibration in this run; every 150th one (150, 300, ...) becomes
      // a minimum-bias sample.
      int minBiasSampleCount = 0;
      
      // The clock starts at thread start, so time spent waiting for the first frame counts toward
      // the five minutes.
      calibrationStartTime = System.currentTimeMillis();

      notifyCalibrationStarted( calibrationStartTime );

      try {

        while ( isEnabled ) {
          
          // Blocks while the queue is empty; each take frees a slot for a blocked add.
          observationData = queue.take();

          // A frame that fails (a filter, the store or the datalogger throws) is dropped and the
          // next one is taken; the loop ends on terminate, or on an interrupt while it waits.
          try {

            // Arrival time at the worker, used for calibration timing. Event ids use the
            // observation's own acquisition time instead.
            acquisitionTime = System.currentTimeMillis();

            imageData = observationData.getData();

            // CALIBRATION PROCESSING
            if ( isCalibrating ) {

              // The frame that finishes calibration is used up by it and is not counted as a
              // sample.
              isCalibrating = doCalibration( acquisitionTime, imageData );
            
            } else {

              // data processing begins
            
              ++sampleCount;
              SettingsManager.setNumSamples( sampleCount );
            
              // The sequence id equals the stored sample total, e.g. 1001 when 1000 samples were
              // recorded before.
              observationData.setSequenceId( sampleCount );
            
              ++minBiasSampleCount;
            
              // With preScaleFactor 150, a count of 150 sets the flag and counts 151 to 299 do
              // not. The flag stays set until the sample is saved below.
              if ( (minBiasSampleCount % preScaleFactor) == 0 ) {
                isMinimumBiasSample = true;
              }
            
              // The fast filter runs on every frame, flagged or not, so a minimum-bias sample
              // records whether it would have passed.
              passesFastFilter = fastFilter.fastFilter( imageData );

              if ( passesFastFilter || isMinimumBiasSample ) {
              
                // Minimum-bias frames are not counted as candidates, even when the fast filter
                // passes.
                if ( !isMinimumBiasSample ) {
                
                  ++candidateCount;
                  SettingsManager.setNumCandidates( candidateCount );
                  sendBroadcast( new Intent( NOTIFY_DISCOVERED_CANDIDATE ) );
                }

                // Both candidates and minimum-bias frames reach the slow filter; a minimum-bias
                // frame goes on whatever the result.
                passesSlowFilter = slowFilter.filter( imageData );

                if ( passesSlowFilter || isMinimumBiasSample ) {
                
                  if ( isMinimumBiasSample ) {
                  
                    if ( DEBUG ) {
                      Log.v( LOGTAG, "***** Minimum Bias Sample" );
                    }
                  
                    // For example, a 150th frame that fails both filters is still saved, with
                    // setMinBiasData(false, false) recording the outcome.
                    processMinBiasSample( observationData, passesFastFilter, passesSlowFilter );
                    saveAndLog( observationData, imageData );
                  
                    // Cleared only after saveAndLog returns. If saveAndLog throws, the flag stays
                    // set and the next frame is treated as the minimum-bias sample.
                    isMinimumBiasSample = false;
                  
                  } else {

                    // we have an event
                    ++eventCount;
                    SettingsManager.setNumEvents( eventCount );
                  
                    sendBroadcast( new Intent( NOTIFY_DISCOVERED_EVENT ) );
                  
                    // Same metadata as processMinBiasSample sets, without the min-bias flags. Two
                    // events in the same millisecond get equal ids.
                    observationData.setEventId( formatEventId( observationData.getAcquisitionTime() ) );
  
                    observationData.setFilter1Params( fastFilter.getFilterParams() );
                    observationData.setFilter2Params( slowFilter.getFilterParams() );
  
                    observationData.setStationId( DECO_STATION_ID );
                    observationData.setSensorId( DECO_SENSOR_ID );
  
                    saveAndLog( observationData, imageData );                 
                  
                  }
                
                }
                // if slow filter            
              }
              // if fast filter
            }
            // if iscalibrating else

          } catch ( Throwable t ) {

            // The failed frame is dropped; counters already raised for it stay raised.
            t.printStackTrace();

          }

        }
        // while

      } catch ( Throwable t ) {

        // Reached on an interrupt in take or on a throw outside the per-frame try; the worker is
        // not restarted.
        t.printStackTrace();

        if ( DEBUG ) {
          Log.d( LOGTAG, "queue.size()=" + queue.size() );
        }

      } finally {
        isRunning = false;
      }

      if ( DEBUG ) {
        Log.d( LOGTAG, "*** ENDING" );
      }

    } // run()
    
    /**
     * Feeds each frame to the fast filter's calibration and returns whether calibration goes on.
     * For example, a frame arriving 299999 ms after the start returns true, and one at 300000 ms
     * finalizes and returns false.
     */
    private boolean doCalibration( long acquisitionTime, byte[] imageData ) {
      
      boolean isCalibrating = true;
      
      fastFilter.calibrate( imageData );

      calibrationDuration = acquisitionTime - calibrationStartTime;

      if ( calibrationDuration < CALIBRATING_TIME_LIMIT ) {
        // keep calibrating
        isCalibrating = true;

      } else {
        // we are done
        isCalibrating = false;

        // make final noise values
        calibrationEndTime = acquisitionTime;

        // do calibration wrap-up
        fastFilter.finalizeCalibration();
        // finalizeCalibration runs first, so the slow filter and the broadcast both get the params
        // after wrap-up.
        slowFilter.setNoiseValues( fastFilter.getFilterParams() );

        notifyCalibrationCompleted( fastFilter.getFilterParams(), calibrationEndTime, calibrationDuration );
        
      } // if time is up

      return isCalibrating;
    }

    /**
     * Stamps the same metadata as an event, plus the two filter outcomes through setMinBiasData.
     */
    private void processMinBiasSample( ObservationData observationData, boolean passesFastFilter, boolean passesSlowFilter ) {
      
      observationData.setEventId( formatEventId( observationData.getAcquisitionTime() ) );

      observationData.setFilter1Params( fastFilter.getFilterParams() );
      observationData.setFilter2Params( slowFilter.getFilterParams() );

      observationData.setStationId( DECO_STATION_ID );
      observationData.setSensorId( DECO_SENSOR_ID );

      observationData.setMinBiasData( passesFastFilter, passesSlowFilter );
    }

    /**
     * The local store gets the observation first; only after that is the image moved to temporary
     * storage for the datalogger.
     */
    private void saveAndLog( ObservationData observationData, byte[] imageData ) throws RemoteException {
      
      // save data; send datum to DataloggerService
      DataUtil.save( observationData );
      
      // Read once: a disconnect on the main thread may null the field meanwhile.
      DataloggerService datalogger = dataloggerService;
      if ( datalogger != null ) {
        String uri = org.obdevik.android.util.DataUtil.saveTempData( imageData );
        // With no uri, no datum is sent at all.
        if ( uri != null ) { 
          // Cleared before getDatum is called, so the image goes to the datalogger only as the
          // temporary-data uri.
          observationData.setData( null );
          datalogger.putHasExternalData( observationData.getDatum(), uri );
        }
      }
      
    }
    
    // Formats: date + time + msec
    private String formatEventId( long acquisitionTime ) {

      return dateFormat.format( new Date( acquisitionTime ) );
    }

  } // DataAnalyserWorker

  /******************************************************************************************
      BEGIN status data related
   *******************************************************************************************/
  
  public void updateStatusData( StatusData statusData ) {
    
    // Status is sent only while connected to the datalogger. A RemoteException is printed and
    // otherwise ignored.
    // Read once, as in saveAndLog: the screen's worker calls this while a disconnect may null it.
    DataloggerService datalogger = dataloggerService;
    if ( datalogger != null ) {
      try {
        datalogger.put( statusData.getDatum() );
      } catch ( RemoteException e ) {
        e.printStackTrace();
      }
    }
  }
  
  /******************************************************************************************
    END status data related
   *******************************************************************************************/

  public String getStationId() {
    return DECO_STATION_ID;
  }
  
  public String getSensorId() {
    // Null until initialize has run.
    return DECO_SENSOR_ID;
  }

  /**
   * The local AppManager inherits getDeviceUUID from its superclass.
   */
  private String getUID() {
    return "DECO-" + AppManager.getDeviceUUID();
  }
  
  /******************************************************************************************
    BEGIN notifications
  *******************************************************************************************/
  
  private void notifyCalibrationStarted( long startTime ) {
    
    // startTime is the worker's calibrationStartTime in epoch milliseconds.
    Intent notification = new Intent( NOTIFY_CALIBRATION_STARTED );
    notification.putExtra( "startTime", startTime );
    sendBroadcast( notification );
    
  }
  
  /**
   * Sends the three noise fields of the finalized params, plus end time and duration in ms; the
   * duration is at least CALIBRATING_TIME_LIMIT here.
   */
  private void notifyCalibrationCompleted( FilterParams filterParams, long endTime, long duration ) {
    
    Intent notification = new Intent( NOTIFY_CALIBRATION_COMPLETED );
    
    notification.putExtra( "redNoise", filterParams.redNoise );
    notification.putExtra( "greenNoise", filterParams.greenNoise );
    notification.putExtra( "blueNoise", filterParams.blueNoise );
    
    notification.putExtra( "endTime", endTime );
    notification.putExtra( "duration", duration );
    
    sendBroadcast( notification );
    
  }

  /******************************************************************************************
    END notifications
  *******************************************************************************************/
  
}
