package com.velvovik.internal;

/**
 * A part of the SDK that logs under its own tag.
 */
public interface LogTagged {
    /**
     * The tag put in front of this part's log lines.
     */
    String getTag();
}
