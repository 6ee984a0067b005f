/*
 * Collects one feed entry's values as a parser reports them by key, then hands them on whole.
 * clear() starts each entry afresh but keeps the channel-wide values, the default thumbnail and
 * the feed's xml:base. setField maps each key to one field, resolves links against the xml:base
 * values seen so far, and turns dates into stored UTC text. An entry counts as valid once it has a
 * title, link or description. Call order matters: an xml:base must be set before the link it
 * applies to, because the link is resolved when it is set.
 */
package com.mivorio.dev245803.app290233;

import android.content.ContentResolver;

import java.net.URI;
import java.util.Date;

/**
 * The entry being parsed: the rules fill it through setField, and ItemWriter clears it at an
 * item's start and stores it at the item's end. Dates are kept as sortable UTC text.
 */
final class FeedItem {
    /**
     * The fields have a fixed width and end in a literal Z, so comparing two stored values as
     * strings gives the same order as comparing their instants.
     */
    private static final String STORED_DATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    final ContentResolver resolver;
    final long channelId;
    final boolean fetchThumb;
    String title, link, description, content, fallbackText, pubDate, defaultPubDate, updated, thumb, mediaLink;
    /** Channel-level values; clear() keeps them. */
    String defaultThumb = "";
    private String feedXmlBase = "";
    private String xmlBase;
    boolean isValid, hasDate;

    FeedItem(ContentResolver resolver, long channelId, boolean fetchThumb) {
        this.resolver = resolver;
        this.channelId = channelId;
        this.fetchThumb = fetchThumb;
        clear();
    }

    /**
     * True when the HTML holds an image tag.
     */
    boolean hasImage(String html) {
        return html != null && html.toLowerCase().contains("<img");
    }

    /**
     * Resets the item's fields to "" and its date to now, which counts as no date.
     */
    void clear() {
        // xmlBase belongs to one entry and is cleared here; feedXmlBase and defaultThumb are not
        // cleared, so they carry over to every later entry.
        title = link = description = content = fallbackText = updated = thumb = mediaLink = xmlBase = "";
        // The same "now" stamp is kept in defaultPubDate, so a pubDate that still equals it shows
        // that no date was set for this entry.
        defaultPubDate = DateFormats.getUtcFormat(STORED_DATE, false).format(new Date());
        pubDate = defaultPubDate;
        isValid = false;
        hasDate = false;
    }

    /**
     * Sets the field named by a rule's key; null and "" are ignored.
     */
    void setField(String key, String value) {
        if (value == null || value.equals("")) {
            return;
        }
        if (key.equals("title")) {
            title = value;
            // Only title, link and description make the entry valid; content, dates or thumbnails
            // alone never do.
            isValid = true;
        } else if (key.equals("link")) {
            link = resolve(value);
            isValid = true;
        } else if (key.equals("description")) {
            description = value;
            isValid = true;
        } else if (key.equals("content")) {
            content = value;
        } else if (key.equals("encoded")) {
            fallbackText = value;
        } else if (key.equals("pubdate")) {
            pubDate = toStoredDate(value);
        } else if (key.equals("updated")) {
            updated = toStoredDate(value);
        } else if (key.equals("thumb")) {
            thumb = value;
        } else if (key.equals("media_link")) {
            mediaLink = value;
        } else if (key.equals("channel_image")) {
            defaultThumb = value;
        } else if (key.equals("xmlbase")) {
            xmlBase = value;
        } else if (key.equals("feed_xmlbase")) {
            feedXmlBase = value;
        }
    }

    /**
     * Resolves a link against the feed's and the entry's xml:base.
     */
    private String resolve(String value) {
        try {
            URI uri = new URI(value);
            if (xmlBase.length() > 0) {
                uri = new URI(feedXmlBase.length() > 0 ? new URI(feedXmlBase).resolve(xmlBase).toString() : xmlBase).resolve(uri);
            } else if (feedXmlBase.length() > 0) {
                uri = new URI(feedXmlBase).resolve(uri);
            }
            return uri.toString();
        } catch (Exception e) {
            // A link or base that URI cannot parse or resolve leaves the value exactly as the feed
            // gave it.
            return value;
        }
    }

    /**
     * Known date forms become UTC text that sorts by time; others are kept as given.
     */
    private static String toStoredDate(String value) {
        Date date = DateUtil.parseDate(value);
        // Dates that DateUtil can parse are reformatted with the stored pattern; any other text is
        // stored unchanged and may not sort with the rest.
        return date == null ? value : DateFormats.getUtcFormat(STORED_DATE, false).format(date);
    }
}
