package com.xmlrules.parser.model;

/**
 * Stub (replacement of outside code that no registry serves): the kinds of XML node a
 * {@link com.feed.parser.rules.Rule} can match.
 */
public enum NodeType {
    TAG, ATTRIBUTE, CHARACTER
}
