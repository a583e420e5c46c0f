/*
 * Detects shakes from the default accelerometer and calls the assigned ShakeListener. It samples
 * at most once every 50 ms, turns the change in acceleration between samples into a speed score,
 * and fires when that score reaches the threshold.
 */
package app.book.db;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
public Context context;
public SensorManager sensorManager;
public Sensor accelerometer;
public int threshold = 1000 ;
public ShakeListener listener;

    public ShakeDetector(Context context) {
        this.context = context;
        // Registration happens inside the constructor. If the device has no sensor service or no
        // accelerometer, no events ever arrive.
        this.register();
    }

    public void register() {
		sensorManager = (SensorManager) context.
			    getSystemService(context.SENSOR_SERVICE);

        if (sensorManager != null) {
            // 获取加速度传感器
            accelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public float lastX, lastY, lastZ;
    public long lastTime;

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        // lastTime starts at 0, so the first sample gives a huge diff and a score near zero, and
        // it only seeds the last values.
        long diff = currentTime - lastTime;
        if (diff < 50) {
            return;
        }
        lastTime = currentTime;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // The score is the size of the change divided by the elapsed milliseconds, times 10000.
        // For example, a change of 5 over 50 ms gives 5 / 50 * 10000 = 1000, which reaches the
        // default threshold.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
                * deltaZ) / diff * 10000;
        if (speed >= threshold) {
            listener.onShake();

        }
    }

    public interface ShakeListener {
        void onShake();
    }
}
