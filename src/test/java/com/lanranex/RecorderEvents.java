/*
 * A test listener that appends one string for each recorder callback to a public list, so tests
 * can check the exact order of events.
 */
package com.lanranex;

import effect.XMediaRecorderInterface;

import java.util.ArrayList;
import java.util.List;

/** Writes down what a recorder tells its listener, in order. */
public class RecorderEvents implements XMediaRecorderInterface.OnInfoListener<Object> {
    /**
     * Start, stop and small entries carry the path, while pause and resume entries carry nothing.
     */
    public final List<String> events = new ArrayList<>();

    @Override
    public void onStartRecorder(Object mr, String path) {
        events.add("start " + path);
    }

    @Override
    public void onStopRecorder(Object mr, String path) {
        events.add("stop " + path);
    }

    @Override
    public void onSmallBoxComplete(Object mr, String path) {
        events.add("small " + path);
    }

    @Override
    public void onPauseRecorder(Object mr) {
        events.add("pause");
    }

    @Override
    public void onResumeRecorder(Object mr) {
        events.add("resume");
    }
}
