package org.obdevik.deco.android;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zaltador.logging.Log;

import org.obdevik.deco.android.model.ObservationData;

/**
 * Surface view variant that opens the camera in initialize and surfaceCreated, and returns one
 * JPEG per getObservationData call.
 */
public class SensorViewOld extends SurfaceView implements SurfaceHolder.Callback {
    
    private static final String LOGTAG = SensorViewOld.class.getSimpleName();
    private static final boolean DEBUG = true;

    private SurfaceHolder  surfaceHolder;
    private Camera         camera;
    private int            cameraError = 0;
 
    private boolean        initialized = false;
    private int            surfaceFormat;
    private int            surfaceWidth;
    private int            surfaceHeight;
    private byte []        cameraData;
    private AudioManager   audioManager;

    private long           sampleEndTime = 0;
    private long           sampleStartTime = 0;
    private long           sampleDuration= 0;
    private long           lastStartTime = 0;

    private int handsetModel = ConfigManager.getModelType(); 
    
    // Delay before taking a picture.
    // This may vary by handset.
    private int previewToPictureDelay = 150;
    
    // Raw image
    private PictureCallback     rawCallback = new PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera)
        {
            if(DEBUG)Log.d(LOGTAG, "*** rawCallback(): data.length=" + (data == null ? "null" : data.length));
        }
    };
    
    // Jpeg image
    private PictureCallback     jpegCallback = new PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera)
        {
            sampleEndTime = System.currentTimeMillis();

            if(DEBUG)Log.d(LOGTAG, "*** jpegCallback(): data.length=" + (data == null ? "null" : data.length));   

            cameraData = data;

            synchronized(mutex) {
                mutex.notify();
            }
        }
    };
    
    // Camera errors
    private ErrorCallback  cameraErrorCallback = new ErrorCallback() {
        public void onError(int error, Camera camera)
        {
            Log.e(LOGTAG, "cameraErrorCallback: error=" + error);

            synchronized(mutex) {
                cameraError = error;
                mutex.notify();
            }
        }
    };

    /**
     * Although declared after the callbacks, this field is set at construction. The callbacks only
     * read it later, when they run.
     */
    private Object mutex = new Object();
    private boolean        dataCapture = false;

    public SensorViewOld(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        
        this.surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        switch(handsetModel)
        {
        case ConfigManager.MODEL_NEXUS_ONE:
        case ConfigManager.MODEL_NEXUS_S:
        case ConfigManager.MODEL_SAMSUNG_INTERCEPT:
            previewToPictureDelay = 75;
            break;
            
        default:
            previewToPictureDelay = 150;
            break;
        }
    }

    /**
     * Returns false if the camera cannot be opened; on success the result is whatever configCamera
     * returns.
     */
    public boolean initialize()
    {
        if(DEBUG)Log.d(LOGTAG, "*** Camera initialization STARTING.");
        
        releaseCamera();
        
        try
        {
            camera = Camera.open();
        }
        catch(Throwable t)
        {
            Log.e(LOGTAG, "Error initializing camera.", t);
            t.printStackTrace();
            releaseCamera();
            return false;
        }

        return configCamera();
    }

    private boolean configCamera()
    {
        if(camera == null)
        {
            Log.e(LOGTAG, "Error initializing camera; camera==null");
            return false;
        }
        
        // The system stream stays muted while the camera is configured; uninitialize unmutes it.
        // It is muted once: not again when surfaceChanged configures the camera after initialize,
        // and a failed first configuration unmutes it below.
        if(!initialized)
        {
            this.audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        }
        
        try
        {
            if(DEBUG)Log.d(LOGTAG, "surfaceHolder.isCreating()=" + surfaceHolder.isCreating());

            Camera.Parameters p = camera.getParameters();
            Size previewSize = p.getPreviewSize();
            Size pictureSize = p.getPictureSize();
        
            if(DEBUG) {
                Log.d(LOGTAG, "previewSize.width=" + previewSize.width);
                Log.d(LOGTAG, "previewSize.height=" + previewSize.height);
                Log.d(LOGTAG, "pictureSize.width=" + pictureSize.width);
                Log.d(LOGTAG, "pictureSize.height=" + pictureSize.height);
            }
            /*
              antibanding = off
              jpeg-quality = 100
              nightshot-mode = 1
              rotation = 0
              picture-format = jpeg
             */
            p.set("antibanding", "off");
            // Raw parameter keys are passed as strings; setParameters below throws if the device
            // rejects them, and the camera is then released.
            p.set("jpeg-quality", 100);
            p.set("nightshot-mode", 1);
            p.set("rotation", 0);
            p.setPictureFormat(ImageFormat.JPEG);
        
            camera.setParameters(p);
        
            camera.setPreviewDisplay(surfaceHolder);
            camera.setErrorCallback(cameraErrorCallback);
            camera.startPreview();
        }
        catch(Throwable t)
        {
            Log.e(LOGTAG, "Error setting camera parameters.", t);
            t.printStackTrace();
            releaseCamera();
            if(!initialized)
            {
                this.audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            }
            return false;
        }

        
        if(DEBUG)Log.d(LOGTAG, "*** Camera initialization COMPLETED.");
        
        // Set only after the preview has started without error.
        initialized = true;

        return true;
    }


    public void uninitialize()
    {
        releaseCamera();
        this.audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        cameraError = 0;
        initialized = false;
    }
    
    public boolean isInitialized()
    {
        return initialized;
    }
    
    private void releaseCamera()
    {
        if(camera != null)
        {
            camera.release();
        }
        
        camera = null;
    }
    
    
    public ObservationData getObservationData()
    {
        if(DEBUG)Log.d(LOGTAG, "*** getObservationData() STARTING");
        
        ObservationData obsData = null;
        
        // Very important, as surface may not be ready when this method is called!!!
        synchronized(surfaceHolder) {
            if(!surfaceInitialized){
                if(DEBUG)Log.d(LOGTAG, "surfaceInitialized=" + surfaceInitialized);
                try {
                    surfaceHolder.wait();
                } catch(InterruptedException e) {
                    /* Ignore */
                }
                if(DEBUG)Log.d(LOGTAG, "surfaceInitialized=" + surfaceInitialized);
            }
        }
        
        try
        {
            if(DEBUG)Log.d(LOGTAG, "*** camera.startPreview()");
            camera.startPreview();
        }
        catch(Throwable t)
        {
            Log.e(LOGTAG, "camera.startPreview() FAILED", t);
            uninitialize();
            return null;
        }
            
        // Delay before taking the picture
        if(DEBUG)Log.d(LOGTAG, "previewToPictureDelay=" + previewToPictureDelay);
        try {
            Thread.sleep(previewToPictureDelay);
        } catch (InterruptedException e) {
            /* Ignore */
        }
        
        // Capture picture
        if(DEBUG)Log.d(LOGTAG, "*** takePicture STARTING");
        lastStartTime = sampleStartTime;
        sampleStartTime = System.currentTimeMillis();
        
        try
        {
            camera.takePicture(null, rawCallback, jpegCallback);
        }
        catch(Throwable t)
        {
            Log.e(LOGTAG, "camera.takePicture() FAILED", t);
            uninitialize();
            return null;
        }

        // Wait for cameraData.
        synchronized(mutex) {
            dataCapture = true;
            try {
                // Waits up to 1000 ms for the JPEG or error callback.
                mutex.wait(1000);
            } catch (InterruptedException e) {
                /* Ignore */
            }
            dataCapture = false;
        }

        if(DEBUG)Log.d(LOGTAG, "*** takePicture ENDING");
        
        if(cameraError > 0)
        {
            if(DEBUG)Log.d(LOGTAG, "*** observationData(): ENDING; Camera error=" + cameraError);
            // A camera error releases the camera, so initialize must succeed again before the next
            // capture.
            uninitialize();
            return null;
        }
        else if(cameraData == null)
        {
            return null;
        }
        
        // Duration runs from just before takePicture to JPEG delivery.
        obsData = new ObservationData(sampleStartTime, sampleEndTime-sampleStartTime);
        obsData.setData(cameraData);
        
        cameraData = null;
        
        if(DEBUG)Log.d(LOGTAG, "*** observationData() ENDING");
        
        return obsData;
    }

    /**
     * Guarded by the surfaceHolder lock; set in surfaceChanged, cleared in surfaceDestroyed and read
     * in getObservationData.
     */
    private boolean surfaceInitialized = false;
    
    public void surfaceCreated(SurfaceHolder holder) {
        if(DEBUG)Log.d(LOGTAG, "*** surfaceCreated():  STARTING");
        // The Surface has been created, acquire the camera and tell it where to draw.
        try {
                // initialize may hold the camera already; a second open would fail.
                releaseCamera();
                camera = Camera.open();
                
                if (camera == null) {
                    throw new RuntimeException("Can't open Camera; camera == null");
                }

                camera.setPreviewDisplay(holder);
        } catch (Throwable t) {
            t.printStackTrace();
            if(camera != null)
            {
                camera.release();
                camera = null;
            }
        }
        
        if(DEBUG)Log.d(LOGTAG, "*** surfaceCreated():  ENDING");
    }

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
        
        // The result is ignored; waiting capture threads are released even if configuration
        // failed.
        configCamera();
        
        synchronized(surfaceHolder) {
            surfaceInitialized = true;
            surfaceHolder.notify();
        }
        
        if(DEBUG)Log.d(LOGTAG, "*** surfaceChanged():  ENDING");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if(DEBUG)Log.d(LOGTAG, "*** surfaceDestroyed():  STARTING");
        
        // Stop the preview and release the camera.
        if (camera != null) {
            // The preview is stopped before release, and camera is cleared so later calls see no
            // camera.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // The next capture waits for the new surface, which opens the camera again.
        synchronized(surfaceHolder) {
            surfaceInitialized = false;
        }
        if(DEBUG)Log.d(LOGTAG, "*** surfaceDestroyed():  ENDING");
    }

    
}
