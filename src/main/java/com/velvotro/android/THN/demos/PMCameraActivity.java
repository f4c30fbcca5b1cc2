/*
 * Shows a full-screen camera preview with a red arrow drawn over it that points toward a fixed
 * target location. The layout's surface passes its lifecycle callbacks to Preview, and SampleView
 * is layered on top as a second content view. An orientation sensor listener is registered in
 * onResume and removed in onStop. On each reading it stores the values, asks PMGetBearing for the
 * target bearing and redraws the overlay, which combines the two into one rotation.
 */
package com.velvotro.android.THN.demos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.velvotro.android.THN.R;

public class PMCameraActivity extends GraphicsActivity {
	EditText quality;
	EditText height;
	EditText width;
	String fiter;
	
	Context mconContext;
    
	SurfaceHolder mHolder;
	Bitmap image;
	Preview mPreview;
	
	private final String boundary = "159492141513627";
	String boundary_marker = "--159492141513627\r\n";
	
	static String picture_path;

	private static final String TAG = "Compass";
	private  float bear=0;
	private PMGetBearing getBear;
	private float[] mValues;
	private Paint mPaint=new Paint();
	private Path   mPath = new Path();
	private boolean mAnimate;
	private long mNextTime;
	private SampleView mView;
	private SensorManager mSensorManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is added, so this runs ahead of
		// setContentView and addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Constructing PMGetBearing fills its static fields, the last known network location and
		// the target point, which testLocation reads on every sensor event; with no known location
		// the bearing stays 0.
		getBear = new PMGetBearing(this);
		
		mconContext = this;
		setContentView(R.layout.camera);

		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        
        mView = new SampleView(this);
        addContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        mPreview = new Preview(this);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = ((SurfaceView)findViewById(R.id.cameraSurface)).getHolder();
        mHolder.addCallback(mPreview);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Each reading triggers a redraw, and the fastest delay makes that happen as often as the
        // sensor allows.
        mSensorManager.registerListener(mListener, SensorManager.SENSOR_ORIENTATION, 
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        mSensorManager.unregisterListener(mListener);
        super.onStop();
    }
	
	private class SampleView extends View {
        public SampleView(Context context) {
            super(context);
            
            // Coordinates are around the arrow's pivot: the tip is at (0,-50), the tail corners at
            // (-20,60) and (20,60), and a notch at (0,50), so before rotation it points straight
            // up.
            mPath.moveTo(0, -50);
            mPath.lineTo(-20, 60);
            mPath.lineTo(0, 50);
            mPath.lineTo(20, 60);
            mPath.close();
        }

        @Override protected void onDraw(Canvas canvas) {
            Paint paint = mPaint;
            
            canvas.drawColor(Color.TRANSPARENT);
            
            paint.setAntiAlias(true);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            int cx = w / 2;
            // The pivot sits at the horizontal centre, a quarter of the way down: a 480x800 canvas
            // puts it at (240,200).
            int cy = h / 4;

            canvas.translate(cx, cy);
            
            if (mValues != null) {
                // Subtracting the azimuth keeps the arrow referenced to north as the device turns,
                // and adding bear aims it at the target; a heading of 30 with a bear of 90 rotates
                // it 60 degrees clockwise. Before the first reading it is drawn unrotated.
                canvas.rotate( -mValues[0] + bear);
            }
            canvas.drawPath(mPath, mPaint);
        }
        
        @Override
        protected void onAttachedToWindow() {
            mAnimate = true;
            super.onAttachedToWindow();
        }
        
        @Override
        protected void onDetachedFromWindow() {
            mAnimate = false;
            super.onDetachedFromWindow();
        }

    }
	
	private final SensorListener mListener = new SensorListener() {
        public void onSensorChanged(int sensor, float[] values) {
            mValues = values;
            if (mView != null) {
            	bear = PMGetBearing.testLocation(PMCameraActivity.this);
                mView.invalidate();
            }
        }
        
        public void onAccuracyChanged(int sensor, int accuracy) { }
    };
}
