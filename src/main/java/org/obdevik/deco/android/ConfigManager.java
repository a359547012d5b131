/*
 * Holds app-wide constants for polling, retries, timing and external storage, plus helpers that
 * build the data directory under external storage and detect the device model from system
 * properties. getModelType caches its first answer in a private static, so the property values
 * read when the class loads decide the result for the life of the process.
 */
package org.obdevik.deco.android;

import android.os.Environment;

import com.zaltador.logging.Log;

import java.io.File;

public final class ConfigManager {

  private static final String LOGTAG = ConfigManager.class.getSimpleName();

  /********
  /*   PACKAGE INFO
  /********/
  
  public static final boolean ENABLE_REMOTE_LOGGING = false;

  /********
   * DEBUG related
   ********/

  public static final boolean TEST_VERSION = true;
  
  /********
  /*   CONFIG & RESET
  /********/

  public static final boolean RESET_DATA = false;

  public static final String CONFIG_INFO_URL = "http://config.example/ota/DECO-Config.xml";

  public static final byte DEFAULT_MAX_NETWORK_ATTEMPTS = 3;
  public static final byte DEFAULT_MAX_MESSAGES = 3;

  /****
   * OTA service related
   ***/

  public static final int DEFAULT_POLLING_INTERVAL = 8 * ConfigManager.ONE_MINUTE; // 8 minutes
  /**
   * ONE_MINUTE is declared further down, but the qualified name makes the forward reference legal,
   * and as a compile-time constant it is already 60000 here, so these are 300000 ms each and the
   * polling interval above is 480000 ms.
   */
  public static final int DEFAULT_POLLING_INTERVAL_SLOP = 5 * ConfigManager.ONE_MINUTE;
  public static final int DEFAULT_RESCHEDULE_DELAY = 5 * ConfigManager.ONE_MINUTE;

  /****
   * Worker Thread related
   ****/

  public static final int DEFAULT_MAX_WORKER_THREAD_TIME_SLICE = 5 * ConfigManager.ONE_MINUTE;

  /****
   * External Storage related
   ****/

  public static final String DATA_STORAGE_BASEPATH = "/Android/data/org.obdevik.deco";

  /**
   * Joins the external storage root with DATA_STORAGE_BASEPATH; the leading slash does not make
   * the child absolute, so the path stays under that root.
   */
  public static File getBaseStorePath() {
    File externalDir = Environment.getExternalStorageDirectory();
    return new File( externalDir, DATA_STORAGE_BASEPATH );
  }

  public static String getAbsoluteDataStorePath() {
    return getBaseStorePath().getAbsolutePath();
  }
  
  /**
   * True when the directory already exists or mkdirs creates it. A plain file at that path fails,
   * since isDirectory is false and mkdirs does not replace it.
   */
  public static boolean createExternalStoragePaths() {
    File dataPath = new File( getAbsoluteDataStorePath() );
    boolean isSuccessful = true;
    
    if ( !dataPath.isDirectory() ) {
      isSuccessful = dataPath.mkdirs();
    }
    
    if ( !isSuccessful ) {
      Log.e( LOGTAG, "Could not create: " + dataPath.getAbsolutePath() );
    }
    
    return isSuccessful;
    
  }

  /****
   * Apk Constants
   ****/

  public static final int ONE_MINUTE = 60 * 1000;
  /**
   * 3600000 ms, the repeat interval of the service's hourly alarm.
   */
  public static final int ONE_HOUR = 60 * ONE_MINUTE;

  /********
  /*   Phone Related
  /********/

  public static final int MODEL_UNKNOWN = 0;
  public static final int MODEL_EMULATOR = 1;

  public static final int MODEL_G1 = 2;
  public static final int MODEL_NEXUS_ONE = 3;
  public static final int MODEL_NEXUS_S = 4;
  
  public static final int MODEL_SAMSUNG_INTERCEPT = 5;
  public static final int MODEL_HTC_WIDLFIRE = 6;

  /**
   * Read once at class initialization. Any of them may be null, and getModelType replaces null
   * with an empty string.
   */
  public static String DEVICE_OS = System.getProperty( "os.version" );
  public static String DEVICE_OS_ARCH = System.getProperty( "os.arch" );
  public static String DEVICE_USER_AGENT = System.getProperty( "http.agent" );

  /**
   * -1 means not detected yet. The first answer is stored here, MODEL_UNKNOWN included, so
   * detection runs once.
   */
  private static int DEVICE_MODEL = -1;

  public static int getModelType() {

    int modelType = MODEL_UNKNOWN;

    if ( DEVICE_MODEL >= 0 ) {

      modelType = DEVICE_MODEL;

    } else {

      if ( DEVICE_OS == null ) {
        DEVICE_OS = "";
      }

      if ( DEVICE_OS_ARCH == null ) {
        DEVICE_OS_ARCH = "";
      }

      if ( DEVICE_USER_AGENT == null ) {
        DEVICE_USER_AGENT = "";
      }

      // Checks run in this order and the first match wins, so a user agent with the emulator
      // marker counts as the emulator whatever else it contains.
      if ( DEVICE_USER_AGENT.contains( "google_sdk" ) ) {

        modelType = DEVICE_MODEL = MODEL_EMULATOR;

      } else if ( ( DEVICE_OS.startsWith( "2.6.29" ) ) || ( DEVICE_USER_AGENT.contains( "HTC Dream" ) ) ) {

        modelType = DEVICE_MODEL = MODEL_G1;

      } else if ( DEVICE_USER_AGENT.contains( "Nexus One" ) ) {

        modelType = DEVICE_MODEL = MODEL_NEXUS_ONE;

      } else if ( DEVICE_USER_AGENT.contains( "Nexus S" ) ) {

        modelType = DEVICE_MODEL = MODEL_NEXUS_S;

      } else if ( DEVICE_USER_AGENT.contains( "SPH-M910" ) ) {

        modelType = DEVICE_MODEL = MODEL_SAMSUNG_INTERCEPT;

      } else if ( DEVICE_USER_AGENT.contains( "HTC_A510c" ) ) {

        modelType = DEVICE_MODEL = MODEL_HTC_WIDLFIRE;

      } else {

        modelType = DEVICE_MODEL = MODEL_UNKNOWN;

      }

    }

    return modelType;

  }

}
