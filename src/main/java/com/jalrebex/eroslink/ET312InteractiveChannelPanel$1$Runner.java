package com.jalrebex.eroslink;

/**
 * Enables or disables one slider when run. It is used to queue enabled-state changes onto the
 * event dispatch thread.
 */
class ET312InteractiveChannelPanel$1$Runner implements Runnable {

    ET312InteractiveChannelPanel$1$Runner(InteractiveSliderPanel slider, boolean enabled) {
        this.slider = slider;
        this.enabled = enabled;
    }

    public void run() {
        slider.setEnabled(enabled);
    }

    private boolean enabled;
    private InteractiveSliderPanel slider;

}
