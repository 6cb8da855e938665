package com.jalretia.lib.operations.feedback;

import com.jalretia.lib.Container;

/**
 * Read side of operation progress: a bounded blocking wait, or the latest snapshot without
 * waiting.
 */
public interface FeedbackProvider {

    /**
     * wait feedback
     *
     * @param wait_limit max wait time in ms
     */
    public Container waitFeedback(long wait_limit);

    /**
     * Get most recent feedback
     */
    public Container getFeedback();
}
