/*
 * Runs a task once after a delay that can be paused and resumed, driven by Handler messages on one
 * Looper thread. start arms it through resume, which fixes a stop time on the elapsed-realtime
 * clock and posts a message at once. The handler then re-posts for the remaining time and runs the
 * task when none is left, holding this object's lock like the synchronized methods.
 */
package com.dravaren.basesdk.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;

public class CountDownTask {

    private static final int MSG = 1;

    /**
     * Duration in millis of the current countdown run
     */
    private long mMillisInFuture;

    /**
     * Full length given to start; pause and resume leave it alone, so timePassed counts from the
     * original start.
     */
    private long mTotalCountdown;

    /**
     * Elapsed-realtime timestamp at which the countdown expires
     */
    private long mStopTimeInFuture;

    /**
     * The task to call when time has expired
     */
    @Nullable
    private Runnable mRunnable;

    private Handler mHandler;

    /**
     * Positive while paused, or while armed but not yet resumed; isPaused is only this test, and
     * resume sets it back to zero.
     */
    private long mPauseTimeRemaining;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this constructor must run
     * on a thread that has one.
     */
    public CountDownTask() {
        mHandler = new CountdownHandler();
    }

    public CountDownTask(@Nullable Looper looper) {
        mHandler = new CountdownHandler(looper);
    }

    public synchronized void start(long millisInFuture, @Nullable Runnable task){
        reset();
        mMillisInFuture = millisInFuture;
        mTotalCountdown = millisInFuture;
        mRunnable = task;
        // A zero or negative delay runs the task now on the caller's thread; otherwise it later
        // runs on the handler's thread.
        if(mMillisInFuture <= 0 && mRunnable != null){
            mRunnable.run();
        }else{
            mPauseTimeRemaining = mMillisInFuture;
        }
        resume();
    }

    public synchronized void cancel(){
        mHandler.removeMessages(MSG);
    }

    private synchronized void reset(){
        mStopTimeInFuture = 0;
        mMillisInFuture = 0;
        mTotalCountdown = 0;
        mPauseTimeRemaining = 0;
        mHandler.removeMessages(MSG);
    }

    public synchronized void pause(){
        if(isRunning()){
            // Example: started with 5000 at time T and paused at T+2000, this stores 3000, which
            // resume turns into a new stop time.
            mPauseTimeRemaining = timeLeft();
            cancel();
        }
    }

    public synchronized void resume(){
        if(isPaused()){
            mMillisInFuture = mPauseTimeRemaining;
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
            Message msg = mHandler.obtainMessage(MSG);
            mHandler.sendMessage(msg);
            // now NOT in ready state
            mPauseTimeRemaining = 0;
        }
    }

    public boolean isPaused(){
        return mPauseTimeRemaining > 0;
    }

    public boolean isRunning(){
        return !isPaused();
    }

    public long timeLeft(){
        if(isPaused())return mPauseTimeRemaining;

        long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
        return millisLeft >= 0 ? millisLeft : 0;
    }

    public long totalCountdown(){
        return mTotalCountdown;
    }

    public long timePassed(){
        return mTotalCountdown - timeLeft();
    }

    public boolean hasBeenStarted(){
        return mPauseTimeRemaining <= mMillisInFuture;
    }

    private class CountdownHandler extends Handler {
        CountdownHandler() {
        }

        CountdownHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDownTask.this) {
                final long millisLeft = timeLeft();

                if (millisLeft <= 0) {
                    cancel();
                    if(mRunnable != null) {
                        mRunnable.run();
                    }
                } else {
                    Message newMsg = obtainMessage(MSG);
                    // Waits the whole remainder in one delay, so the next run finds zero left and
                    // fires the task.
                    sendMessageDelayed(newMsg, millisLeft);
                }
            }
        }
    }
}
