/*
 * Tracks whether the phone appears covered, for example in a pocket, using the light sensor on
 * Samsung devices and the proximity sensor on all others. startMonitoring registers this object
 * for both sensors once. onSensorChanged then ignores the sensor not used for the device's
 * manufacturer and updates inPocket, which isInPocket reports. The flag is false until a
 * qualifying reading arrives.
 */
package com.evberel.mibefen_plugin.service.impl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.evberel.mibefen_plugin.service.PocketDetectionService;

import java.util.Locale;

public class PocketDetectionServiceImpl implements PocketDetectionService, SensorEventListener {

    public static PocketDetectionServiceImpl instance;

    /**
     * Proximity readings from -1 to 1 inclusive count as an obstacle: 0 sets inPocket, 5 clears
     * it.
     */
    private static final int SENSOR_SENSITIVITY = 1;
    private SensorManager mSensorManager;
    private boolean inPocket = false;

    public static PocketDetectionServiceImpl getInstance() {
        if (instance == null) {
            instance = new PocketDetectionServiceImpl();
        }
        return instance;
    }

    private boolean isSamsung() {
        return Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("samsung");
    }


    public boolean isInPocket() {
        return inPocket;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (isSamsung()) {
            // Both sensors deliver events to this one listener, so readings from the unused sensor
            // are dropped here.
            if (sensorEvent.sensor.getType() != Sensor.TYPE_LIGHT) return;

            if (sensorEvent.values[0] < 4) { // Low light suggests that the device is covered
                // These early returns only skip writing a state that is already set.
                if (inPocket) return;
                this.inPocket = true;
            } else {
                if (!inPocket) return;
                this.inPocket = false;
            }
        } else {
            if (sensorEvent.sensor.getType() != Sensor.TYPE_PROXIMITY) return;

            if ((sensorEvent.values[0] >= -SENSOR_SENSITIVITY && sensorEvent.values[0] <= SENSOR_SENSITIVITY)) { // Detect if an obstacle is near the proximity sensor
                if (inPocket) return;
                this.inPocket = true;
            } else {
                if (!inPocket) return;
                this.inPocket = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        return;
    }

    @Override
    public void startMonitoring(Context context) {
        // The null check makes registration happen once; later calls, even with another context,
        // do nothing.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor proximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            Sensor light = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            mSensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
}
