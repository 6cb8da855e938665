/*
 * Single-method contract that assembles feedback into a returned Container.
 */
package com.jalretia.lib.operations.feedback;

import com.jalretia.lib.Container;

public interface FeedbackBuilder {
    public Container buildFeedback();
}
