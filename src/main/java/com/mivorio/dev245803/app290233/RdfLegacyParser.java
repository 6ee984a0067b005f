/*
 * Maps the field names title, link and description to slash-separated paths of namespaced element
 * names below the RDF root's item element, and maps ITEM to that item path itself. getItemPath
 * returns the same item path the ITEM rule holds.
 */
package com.mivorio.dev245803.app290233;

import java.util.HashMap;
import java.util.Map;

/**
 * Rules for RSS 0.90 feeds: RDF with the Netscape namespace.
 */
final class RdfLegacyParser extends RuleSet {
    private static final String RSS = "[http://my.netscape.com/rdf/simple/0.9/]";
    /**
     * Each path step is a bracketed namespace URI followed by a local name; the child paths in
     * getRules append "/" and one more such step.
     */
    private static final String item_path = "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/" + RSS + "item";

    @Override
    public final Map getRules() {
        final Map rules = new HashMap();
        rules.put("title", item_path + "/" + RSS + "title");
        rules.put("link", item_path + "/" + RSS + "link");
        rules.put("description", item_path + "/" + RSS + "description");
        rules.put("ITEM", item_path);
        return rules;
    }

    @Override
    public final String getItemPath() {
        return item_path;
    }
}
