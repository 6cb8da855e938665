/*
 * Millisecond stopwatch that adds each span from startChrono to the next stopChrono into one
 * total, printed as minutes, seconds and milliseconds. Calls must alternate start, then stop;
 * restartChrono clears the total before starting.
 */
package com.jalretia.utils.benchmark;

import java.util.concurrent.TimeUnit;

class Chronometer {

    private long mTimeLapse;
    private long mStartRecordTime;
    private long mStopRecordTime;

    void restartChrono() {
        mTimeLapse = 0;
        startChrono();
    }

    void startChrono() {
        mStartRecordTime = System.currentTimeMillis();
        return;
    }

    void stopChrono() {
        mStopRecordTime = System.currentTimeMillis();

        // A start time of zero means not started, since every stop resets it; calling stop twice
        // in a row therefore zeroes the total.
        if (mStartRecordTime != 0) {
            mTimeLapse += mStopRecordTime - mStartRecordTime;
        } else {
            System.out.println("Error on clocking time: stop chrono but never started. Chrono reset.");
            mTimeLapse = 0;
        }

        mStartRecordTime = 0;
        return;
    }

    void printTimeLapse() {
        final long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(mTimeLapse);
        final long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(mTimeLapse) - (elapsedMinutes * 60);
        // E.g. 125034 ms gives 2 minutes, 125 − 120 = 5 seconds and 34 ms, printed as "02:05:034
        // time passed(min:sec:msec).".
        final long elapsedMilli = mTimeLapse - (elapsedMinutes * 60000) - (elapsedSeconds * 1000);

        String timeLapseString = elapsedMilli + " time passed(min:sec:msec).";
        // Pads milliseconds to three digits and seconds and minutes to two; minutes above 99 print
        // in full.
        if (elapsedMilli < 10) timeLapseString = "00" + timeLapseString;
        else if (elapsedMilli < 100) timeLapseString = "0" + timeLapseString;
        timeLapseString = (elapsedSeconds) + ":" + timeLapseString;
        if (elapsedSeconds < 10) timeLapseString = "0" + timeLapseString;
        timeLapseString = (elapsedMinutes) + ":" + timeLapseString;
        if (elapsedMinutes < 10) timeLapseString = "0" + timeLapseString;

        System.out.println(timeLapseString);
        return;
    }
}
