package org.obdevik.deco.android;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zaltador.android.core.storage.StorageManager;
import com.zaltador.logging.Log;
import com.zaltador.core.util.ThreadUtil;

import java.io.IOException;
import java.util.List;

import org.obdevik.deco.android.model.ObservationData;

/**
 * Surface view that holds the camera and takes one JPEG per getObservationData call. The capture
 * blocks the calling thread while it waits for the camera callbacks.
 */
public class SensorView extends SurfaceView implements SurfaceHolder.Callback 
{        
    private static final String LOGTAG = SensorView.class.getSimpleName();
    private static final boolean DEBUG = true;

    /*
     * Stream type values as defined by the framework's AudioSystem.
     */
    public class AudioSystem {
        public static final int STREAM_VOICE_CALL = 0;
        public static final int STREAM_SYSTEM = 1;
        public static final int STREAM_RING = 2;
        public static final int STREAM_MUSIC = 3;
        public static final int STREAM_ALARM = 4;
        public static final int STREAM_NOTIFICATION = 5;
        public static final int STREAM_BLUETOOTH_SCO = 6;
        public static final int STREAM_SYSTEM_ENFORCED = 7;
        public static final int STREAM_DTMF = 8;
        public static final int STREAM_TTS = 9;
    }
    
    /**
     * Index i here matches MUTED_STREAMS[i] and savedVolumes[i], so all three must keep the same
     * length and order.
     */
    private static final int []    AUDIO_STREAM_TYPES = {
         AudioSystem.STREAM_VOICE_CALL, AudioSystem.STREAM_SYSTEM,
         AudioSystem.STREAM_RING, AudioSystem.STREAM_MUSIC,
         AudioSystem.STREAM_ALARM, AudioSystem.STREAM_NOTIFICATION,
         AudioSystem.STREAM_BLUETOOTH_SCO, AudioSystem.STREAM_SYSTEM_ENFORCED,
         AudioSystem.STREAM_DTMF, AudioSystem.STREAM_TTS
    };
    
    /**
     * True marks the streams whose volume muteAudio saves and unmuteAudio restores; index i refers
     * to AUDIO_STREAM_TYPES[i].
     */
    private static final boolean []    MUTED_STREAMS = {
        false, true, false, false, false, false, false, true, false, false
   };
    
    private AudioManager audioManager;
    private int []               savedVolumes = new int[AUDIO_STREAM_TYPES.length];
    private boolean              audioMuted = false;
    
    // Soundpool objects
    private SoundPool soundPool;    
    private int shutterSoundId;
    
    private int handsetModel = ConfigManager.getModelType(); 
    
    // Delay before taking a picture.  This may vary by handset.
    private int previewToPictureDelay = 150;
    
    private SurfaceHolder  surfaceHolder;
    private int               cameraError  = 0;
    private boolean         enomem = false;
    private boolean         surfaceCreated = false;
    private boolean         surfaceChanging = false;
    private boolean         surfaceConfigured = false;
    private byte []              cameraData   = null;

    // Camera params
    private Camera         camera;
    private Size         previewSize;
    private Size         pictureSize;
    private Camera.Parameters cameraParams;
    
    // Surface format/size
    private int                    surfaceFormat;
    private int                    surfaceWidth;
    private int                    surfaceHeight;
    
    // Observation variables
    private boolean                dataCapture = false;
    /**
     * getObservationData waits on this lock; the jpeg and error callbacks notify it to end the
     * wait early.
     */
    private Object                 dataCaptureMutex = new Object();
    private long                   sampleEndTime = 0;
    private long                   sampleStartTime = 0;
    private long                   sampleDuration= 0;
    private long                   lastStartTime = 0;

    // Shutter
    private ShutterCallback        shutterCallback = new ShutterCallback() {
        @Override
        public void onShutter()
        {
            if(DEBUG)Log.d(LOGTAG, "*** onShutter()");
        }
    };

    // Raw image
    private PictureCallback    rawCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            if(DEBUG)Log.d(LOGTAG, "*** rawCallback(): data.length=" + (data == null ? "null" : data.length));
        }
    };

    // Jpeg image
    private PictureCallback     jpegCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // The end time is taken when the JPEG arrives, so sampleDuration runs from takePicture
            // to JPEG delivery.
            sampleEndTime = System.currentTimeMillis();
            if(DEBUG)Log.d(LOGTAG, "*** jpegCallback(): data.length=" + (data == null ? "null" : data.length));
            cameraData = data;
            // Wakes the thread waiting in getObservationData so it does not sit out the full
            // timeout.
            synchronized(dataCaptureMutex) {
                dataCapture = false;
                dataCaptureMutex.notify();
            }
        }
    };

    // Camera errors
    private ErrorCallback  cameraErrorCallback = new ErrorCallback() {
        @Override
        public void onError(int error, Camera camera)
        {
            Log.e(LOGTAG, "cameraErrorCallback: error=" + error);
            synchronized(dataCaptureMutex) {
                // The error is set under the lock so the woken thread sees it. Any value above
                // zero makes getObservationData return null.
                cameraError = error;
                dataCaptureMutex.notify();
            }
        }
    };
    
    public SensorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        initialize();
        
        // Per-model delay in milliseconds between preview and capture; any model not listed gets
        // 150.
        switch(handsetModel)
        {
        case ConfigManager.MODEL_NEXUS_ONE:
        case ConfigManager.MODEL_NEXUS_S:
        case ConfigManager.MODEL_SAMSUNG_INTERCEPT:
            previewToPictureDelay = 75;
            break;
            
        case ConfigManager.MODEL_HTC_WIDLFIRE:
            previewToPictureDelay = 250;
            break;
            
        default:
            previewToPictureDelay = 150;
            break;
        }
    }

    /**
     * Releases any earlier camera, surface callback and SoundPool first, so calling this again does
     * not leave two registered. It blocks for at least one second while the sound loads.
     */
    public void initialize(){
        
        if(DEBUG)Log.d(LOGTAG, "*** initialize(): STARTING");
        
        releaseCamera();
        
        if(surfaceHolder != null)
        {
            surfaceHolder.removeCallback(this);
            surfaceHolder = null;
        }

        if(DEBUG)Log.d(LOGTAG, "init soundpool");
        audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
                
        if(soundPool != null)
        {
            soundPool.release();
        }
        // Allows one stream at a time, uses the system stream, and passes srcQuality 8.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 8);
        shutterSoundId = soundPool.load(super.getContext(), R.raw.silence, 1);
        // Wait until the sound has loaded and can be played.
        do {
            ThreadUtil.sleepQuietly(1000);
        } while (
                soundPool.play(shutterSoundId, 1, 1, 2, 0, 1) == 0
                );
        if(DEBUG)Log.d(LOGTAG, "init soundpool COMPLETED");
        
        camera = getCameraInstance();
        if(camera == null)
        {
            // No camera to configure: isReady stays false.
            return;
        }
        this.cameraParams = this.camera.getParameters();
        

        StringBuilder path = new StringBuilder(ConfigManager.getAbsoluteDataStorePath());
        path.append("/CameraParams.txt");
        
        String p = path.toString();
        
        StringBuilder cameraParamsStringBuilder = new StringBuilder();
        // flatten() yields key=value pairs separated by ';'. They are written to the file one per
        // line.
        String[] paramLines = this.cameraParams.flatten().split(";");
        
        for(String param : paramLines) {
            cameraParamsStringBuilder.append(param);
            cameraParamsStringBuilder.append("\n");
        }
        
        try {
            StorageManager.saveToExternalFile(p, cameraParamsStringBuilder.toString());
        } catch(IOException e) {
            e.printStackTrace();
        }
        
        cameraParams.setAntibanding(Parameters.ANTIBANDING_OFF);
        cameraParams.setFlashMode(Parameters.FLASH_MODE_OFF);
        cameraParams.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
        cameraParams.setJpegQuality(100);
        cameraParams.setWhiteBalance(Parameters.WHITE_BALANCE_DAYLIGHT);
        String isoValues;
        // The value is a comma-separated list and the last entry is used. For example,
        // "auto,100,400" sets "400".
        if((isoValues = cameraParams.get("iso-values")) != null) {
            String[] isoArray = isoValues.split(",");
            String isoMax = isoArray[isoArray.length-1];
            cameraParams.set("iso", isoMax);
            Log.d(LOGTAG, "isoMax=" + isoMax);
        }
        
        // Set picture size to the widest supported one
        Size currSize = cameraParams.getPictureSize();
        Size maxSize = null;
        int maxWidth = 0;
        Log.d(LOGTAG, "Current: Size.height, Size.width: " + currSize.width + "," + currSize.height);        
        List<Size> pictureSizeList = cameraParams.getSupportedPictureSizes();
        // Keeps the first size with the greatest width; a later size of equal width does not
        // replace it. An empty list leaves maxSize null.
        for(Size size : pictureSizeList) {
            Log.d(LOGTAG, "Avail: Size.height, Size.width: " + size.width + "," + size.width);
            if(size.width > maxWidth) {
                maxWidth = size.width;
                maxSize = size;
            }
        }
        Log.d(LOGTAG, "Setting: Size.height, Size.width: " + maxSize.width + "," + maxSize.width);
        cameraParams.setPictureSize(maxSize.width, maxSize.height);
        camera.setParameters(cameraParams);

        // Re-load the camera params now...
        this.cameraParams = camera.getParameters();
        
        // Allocate surface holder/callback
        surfaceHolder = getHolder();
        // Surface events from here on drive preview start and reconfiguration.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        if(DEBUG)Log.d(LOGTAG, "*** initialize(): ENDING");
    }
    
    public String getCameraSettings() {
        return this.cameraParams.flatten();
    }
    
    /**
     * Every listed stream is muted, but volumes are saved only for the streams flagged in
     * MUTED_STREAMS, each before its stream is muted (a muted stream reads as volume 0).
     */
    private void muteAudio()
    {
        for(int i = 0;i < AUDIO_STREAM_TYPES.length; i++)
        {
            if(MUTED_STREAMS[i]){
                savedVolumes[i] = audioManager.getStreamVolume(AUDIO_STREAM_TYPES[i]);
            }
            audioManager.setStreamMute(AUDIO_STREAM_TYPES[i], true);
        }
        audioMuted = true;
    }

    /**
     * Unmutes every stream and gives the flagged streams their saved volume back, if muteAudio has
     * muted them since the last unmute; otherwise it does nothing.
     */
    private void unmuteAudio()
    {
        if(!audioMuted)
        {
            return;
        }
        for(int i = 0;i < AUDIO_STREAM_TYPES.length; i++)
        {
            audioManager.setStreamMute(AUDIO_STREAM_TYPES[i], false);
            if(MUTED_STREAMS[i]){
                audioManager.setStreamVolume(AUDIO_STREAM_TYPES[i], savedVolumes[i], 0);
            }
        }
        audioMuted = false;
    }
    
    /**
     * Releases the camera and the SoundPool; initialize must run again before the next capture.
     */
    public void cleanup(){
               
        if(DEBUG)Log.d(LOGTAG, "*** cleanup():  STARTING");
        
        releaseCamera();

        if(surfaceHolder != null){
            surfaceHolder.removeCallback(this);
            surfaceHolder = null;
        }
        
        unmuteAudio();
        
        soundPool.release();
        
        if(DEBUG)Log.d(LOGTAG, "*** cleanup():  ENDING");
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(DEBUG)Log.d(LOGTAG, "*** surfaceCreated():  STARTING");
        
        // The Surface has been created, tell the camera where to draw.
        try {
            if (DEBUG) Log.d(LOGTAG, "Starting camera preview.");
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            surfaceCreated = true;
        } catch (Exception e) {
            Log.e(LOGTAG, "Error setting camera preview: " + e.getMessage());
        }
        
        if(DEBUG)Log.d(LOGTAG, "*** surfaceCreated():  ENDING");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(DEBUG)Log.d(LOGTAG, "*** surfaceChanged():  STARTING");
        
        if(DEBUG) {
            Log.d(LOGTAG, "surfaceChanged: format=" + format);
            Log.d(LOGTAG, "surfaceChanged: width=" + width);
            Log.d(LOGTAG, "surfaceChanged: height=" + height);
        }
        
        surfaceFormat = format;
        surfaceWidth = width;
        surfaceHeight = height;
        // While this is true isReady returns false. The finally block clears it on every return
        // path, including the early ones.
        surfaceChanging = true;
        surfaceConfigured = false;
        
        try {
        
            // Returning here leaves surfaceConfigured false, so isReady stays false.
            if (surfaceHolder.getSurface() == null){
                // preview surface does not exist
                return;
            }
            
            // stop preview before making changes
            try {
                if (DEBUG) Log.d(LOGTAG, "Stopping camera preview!");
                camera.stopPreview();
            } catch (Exception e) {
                Log.e(LOGTAG, "Error stopping camera preview: " + e.getMessage());
                return;
            }
    
            // read the current sizes and register the error callback
            try {
                if (DEBUG) Log.d(LOGTAG, "Setting camera parameters!");
                
                Camera.Parameters p = camera.getParameters();
                previewSize = p.getPreviewSize();
                pictureSize = p.getPictureSize();
                
                if(DEBUG) {
                    Log.d(LOGTAG, "previewSize.width=" + previewSize.width);
                    Log.d(LOGTAG, "previewSize.height=" + previewSize.height);
                    Log.d(LOGTAG, "pictureSize.width=" + pictureSize.width);
                    Log.d(LOGTAG, "pictureSize.height=" + pictureSize.height);
                }
                
                // The error callback is registered only here, so camera errors are reported only
                // after a surfaceChanged has reached this point.
                camera.setErrorCallback(cameraErrorCallback);
            } catch (Exception e) {
                Log.e(LOGTAG, "Error setting camera parameters: " + e.getMessage());
                return;
            }
            
            if(startPreview()){
                surfaceConfigured = true;
            }
            
        } finally {
            surfaceChanging = false;
            
            if(DEBUG)Log.d(LOGTAG, "*** surfaceChanged():  ENDING");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(DEBUG)Log.d(LOGTAG, "*** surfaceDestroyed():  STARTING");
        
        // Release the camera.
        releaseCamera();
        // A new surface has to be created and configured before isReady holds again.
        surfaceCreated = false;
        surfaceConfigured = false;
        
        if(DEBUG)Log.d(LOGTAG, "*** surfaceDestroyed():  ENDING");
    }

    public int getCameraError()
    {
        return cameraError;
    }

    public boolean isOutOfMemory()
    {
        return enomem;
    }

    /** A safe way to get an instance of the Camera object. */
    private Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e) {
            // Camera is not available (in use or does not exist)
            Log.e(LOGTAG, "Camera is not available (in use or does not exist): " + e.getMessage());
        }
        return c; // returns null if camera is unavailable
    }


    /** Release the camera resources. */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
        }
        
        camera = null;
    }

    /** Start camera preview. */
    private boolean startPreview() {
        boolean success = false;
        try {
            if (DEBUG) Log.d(LOGTAG, "Starting camera preview.");
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            success = true;
        } catch (Exception e) {
            Log.e(LOGTAG, "Error starting camera preview: " + e.getMessage());
            
        }
        return success;
    }

    /**
     * All four conditions must hold before getObservationData is called, because it uses camera
     * and pictureSize without checks.
     */
    public boolean isReady()
    {
        return camera != null && surfaceCreated && surfaceConfigured && !surfaceChanging;
    }
    
    
    /**
     * Blocks for previewToPictureDelay plus up to 10 s. It returns null on a camera error or when
     * no JPEG arrived; in the second case enomem is set if free heap is below the estimate.
     * Otherwise it returns the picture with its timing and camera settings.
     */
    public ObservationData getObservationData()
    {
        if(DEBUG)Log.d(LOGTAG, "*** getObservationData() STARTING");
        
        ObservationData obsData = null;
        if(DEBUG)Log.d(LOGTAG, "previewToPictureDelay=" + previewToPictureDelay);
        // Per-call state is reset so results from a previous capture are not reported again.
        enomem = false;
        cameraError = 0;
        cameraData = null;

        try {
            Thread.sleep(previewToPictureDelay);
        } catch (InterruptedException e) {
            /* Ignore */
        }
        
        muteAudio();
        // Plays the loaded sound at zero volume with priority 10, while the other streams are
        // muted.
        soundPool.play(shutterSoundId, 0, 0, 10, 0, 1);
        
        // Capture picture
        if(DEBUG)Log.d(LOGTAG, "*** takePicture STARTING");
        lastStartTime = sampleStartTime;
        sampleStartTime = System.currentTimeMillis();
        sampleEndTime = 0;
        dataCapture = true;
        camera.takePicture(shutterCallback, rawCallback, jpegCallback);

        // Wait for cameraData.
        synchronized(dataCaptureMutex) {
            try {
                // Waits until the jpeg callback clears dataCapture or the error callback sets
                // cameraError, also when one came before this wait, in steps of 100 ms up to
                // 10000 ms. If neither callback fires, cameraData stays null and cameraError
                // stays 0.
                for(int waited = 0; dataCapture && cameraError == 0 && waited < 10000; waited += 100)
                {
                    dataCaptureMutex.wait(100);
                }
            } catch (InterruptedException e) {
                /* Ignore */
            }
            dataCapture = false;
        }

        
        // After a timeout sampleEndTime is still 0, so this is negative. It is used only on the
        // branch where cameraData is non-null.
        sampleDuration = sampleEndTime - sampleStartTime;
        
        unmuteAudio();
        
        if(DEBUG)Log.d(LOGTAG, "*** takePicture ENDING; sampleDuration=" + sampleDuration);

        // takePicture stops the preview, so it is restarted here for the next capture.
        startPreview();
        
        if(cameraError > 0){
            if(DEBUG)Log.d(LOGTAG, "*** observationData(): ENDING; Camera error=" + cameraError);
        }
        else if(cameraData == null){
            // No picture arrived; check whether memory ran short.
            Runtime runtime = Runtime.getRuntime();
            long freeMem = runtime.freeMemory();
            long memNeeded = 
                (pictureSize.width * pictureSize.height * 4) / 15;
            if(DEBUG)Log.d(LOGTAG, "freeMem=" + freeMem + "; memNeeded=" + memNeeded);
            if(freeMem < memNeeded) {
                enomem = true;
            }
        }
        else
        {
            obsData = new ObservationData(sampleStartTime, sampleDuration);
            obsData.setData(cameraData);
            
            // Save the camera settings for later evaluation!!!
            String flatCameraParams = cameraParams.flatten();
            obsData.setSettings(flatCameraParams);
            
            // Drops the reference so the next call starts from null.
            cameraData = null;
            if(DEBUG)Log.d(LOGTAG, "*** observationData() ENDING");
        }

        return obsData;
    }

}
