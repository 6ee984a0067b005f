/*
 * Walks the pull parser's events while keeping a stack of element paths and text buffers. At a
 * start tag it calls the path's tag rules, then its attribute rules. Text goes to the innermost
 * open element only. At an end tag it calls the path's character rules when the text is not blank,
 * then the tag rules with false, and pops the path. Pull-parser and I/O errors come out as
 * FeedParseException.
 */
package com.feed.parser;

import com.feed.parser.rules.Rule;
import com.xmlrules.parser.model.NodeType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stub (replacement of outside code that no registry serves): a rule-driven XML parser over the
 * platform's namespace-aware XmlPullParser. Each element's path is built as "/" + "[nsURI]" (when
 * the element has a namespace) + local name, appended to the parent's path; the rules registered
 * for that path are called in list order.
 */
public class FeedParser {
    private final Map<String, List<Rule>> tagRules = new HashMap<String, List<Rule>>();
    private final Map<String, List<Rule>> attributeRules = new HashMap<String, List<Rule>>();
    private final Map<String, List<Rule>> characterRules = new HashMap<String, List<Rule>>();
    private volatile boolean stopped = false;

    public FeedParser(Rule[] rules) {
        for (Rule rule : rules) {
            Map<String, List<Rule>> map = rule.getType() == NodeType.TAG ? tagRules
                    : rule.getType() == NodeType.ATTRIBUTE ? attributeRules : characterRules;
            List<Rule> list = map.get(rule.getPath());
            if (list == null) {
                list = new ArrayList<Rule>();
                map.put(rule.getPath(), list);
            }
            list.add(rule);
        }
    }

    /**
     * Makes a running parse return at its next event.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Reads the stream to its end (or until stop()), passing user to every rule callback.
     */
    public void parse(InputStream in, Object user) throws FeedParseException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(in, null);
            ArrayList<String> paths = new ArrayList<String>();
            ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();
            String path = "";
            int event = parser.getEventType();
            while (!stopped && event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String ns = parser.getNamespace();
                    path = path + "/" + (ns == null || ns.length() == 0 ? "" : "[" + ns + "]") + parser.getName();
                    paths.add(path);
                    texts.add(new StringBuilder());
                    List<Rule> rules = tagRules.get(path);
                    if (rules != null) {
                        for (Rule rule : rules) {
                            rule.handleTag(true, user);
                        }
                    }
                    rules = attributeRules.get(path);
                    if (rules != null) {
                        for (Rule rule : rules) {
                            String[] names = rule.getAttributeNames();
                            for (int i = 0; i < names.length; i++) {
                                rule.handleAttribute(i, attributeValue(parser, names[i]), user);
                            }
                        }
                    }
                } else if (event == XmlPullParser.TEXT && !texts.isEmpty()) {
                    texts.get(texts.size() - 1).append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    String text = texts.remove(texts.size() - 1).toString();
                    List<Rule> rules = characterRules.get(path);
                    if (rules != null && text.trim().length() > 0) {
                        for (Rule rule : rules) {
                            rule.handleCharacters(text, user);
                        }
                    }
                    rules = tagRules.get(path);
                    if (rules != null) {
                        for (Rule rule : rules) {
                            rule.handleTag(false, user);
                        }
                    }
                    paths.remove(paths.size() - 1);
                    path = paths.isEmpty() ? "" : paths.get(paths.size() - 1);
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new FeedParseException(e.getMessage(), e);
        } catch (IOException e) {
            throw new FeedParseException(e.getMessage(), e);
        }
    }

    private static String attributeValue(XmlPullParser parser, String name) {
        if (name.startsWith("[")) {
            int end = name.indexOf(']');
            return parser.getAttributeValue(name.substring(1, end), name.substring(end + 1));
        }
        return parser.getAttributeValue(null, name);
    }
}
