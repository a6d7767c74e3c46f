/*
 * Extends MediaPlayer with three state flags: prepared, preparing and seeking. All of them are
 * read and written under the player's own monitor. prepare and prepareAsync raise the preparing
 * flag. The caller must then report completion through setPrepared(true), because start and pause
 * do nothing until it does. reset clears all three flags, so after a reset the caller has to
 * prepare and mark the player again.
 */
package com.quavetro.sdk;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

/** Enables prepared state info for a <code>MediaPlayer</code> object. */
public class ETVMediaPlayer extends MediaPlayer {
    /**
     * Becomes true only through setPrepared, and reset sets it back to false.
     */
    private boolean mPrepared = false;
    private boolean mPreparing = false;
    private boolean mSeeking = false;

    @Override
    public synchronized void prepare() throws IOException {
        this.mPreparing = true;
        super.prepare();
    }

    @Override
    public synchronized void prepareAsync() {
        this.mPreparing = true;
        super.prepareAsync();
    }

    @Override
    public synchronized void reset() {
        super.reset();
        this.mPrepared = false;
        this.mPreparing = false;
        this.mSeeking = false;
    }

    @Override
    public synchronized void release() {
        super.release();
    }

    @Override
    public synchronized void seekTo(int pPosition) {
        // Stays true until setSeeking(false) or reset; this class never clears it itself.
        this.mSeeking = true;
        super.seekTo(pPosition);
    }

    @Override
    public synchronized void setDisplay(SurfaceHolder pSurfaceHolder) {
        super.setDisplay(pSurfaceHolder);
    }

    @Override
    public synchronized void start() {
        // Calls made before setPrepared(true), or while the player is already playing, are dropped
        // without any error.
        if (this.mPrepared && !isPlaying()) {
            super.start();
        }
    }

    public synchronized boolean isPrepared() {
        return this.mPrepared;
    }

    public synchronized boolean isSeeking() {
        return this.mSeeking;
    }

    public synchronized void setPrepared(boolean pPrepared) {
        this.mPrepared = pPrepared;
        // Passing false leaves mPreparing as it was.
        if (pPrepared) {
            this.mPreparing = false;
        }
    }

    public synchronized void setSeeking(boolean pSeeking) {
        this.mSeeking = pSeeking;
    }

    public synchronized boolean isPreparing() {
        return this.mPreparing;
    }

    @Override
    public synchronized boolean isPlaying() {
        return super.isPlaying();
    }

    @Override
    public synchronized void pause() {
        if (this.mPrepared && isPlaying()) {
            super.pause();
        }
    }
}
