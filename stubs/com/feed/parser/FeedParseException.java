package com.feed.parser;

/**
 * Stub (replacement of outside code that no registry serves): a feed that cannot be read as XML.
 */
public class FeedParseException extends Exception {

    public FeedParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
