package com.feed.parser.rules;

import com.xmlrules.parser.model.NodeType;

/**
 * Stub (replacement of outside code that no registry serves): a parse rule bound to an absolute
 * element path such as {@code /rss/channel/item} or {@code /[nsURI]feed/[nsURI]entry}. The
 * parser calls the callback that matches the rule's type; the rule classes override it.
 */
public abstract class Rule {
    private final NodeType type;
    private final String path;
    private final String[] attributeNames;

    protected Rule(NodeType type, String path, String... attributeNames) {
        this.type = type;
        this.path = path;
        this.attributeNames = attributeNames == null ? new String[0] : attributeNames;
    }

    public NodeType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    /**
     * The attribute names an ATTRIBUTE rule reads, each "local" or "[nsURI]local".
     */
    public String[] getAttributeNames() {
        return attributeNames;
    }

    /**
     * TAG rules: called with true at the element's start and false at its end.
     */
    public void handleTag(boolean isStartTag, Object user) {
    }

    /**
     * ATTRIBUTE rules: called for each named attribute in order, with null when it is absent.
     */
    public void handleAttribute(int index, String value, Object user) {
    }

    /**
     * CHARACTER rules: called once with the element's text when the element ends.
     */
    public void handleCharacters(String text, Object user) {
    }
}
