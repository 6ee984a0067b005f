/*
 * At each item's end tag, fills gaps in the FeedItem, builds a ContentValues row, and inserts it
 * through the item's content resolver. When fetchThumb is set, the thumbnail image is also
 * downloaded, downscaled and written as JPEG under the inserted row's URI. The start tag only
 * clears the item, so the fields other rules gather between the two tags are what gets written.
 */
package com.mivorio.dev245803.app290233;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

final class ItemWriter extends com.feed.parser.rules.Rule {   
	final RssItemBuilder parser;
	ItemWriter(final RssItemBuilder parser, final com.xmlrules.parser.model.NodeType type, final String path, final String ... attributes) {
		super(type, path, attributes);
		this.parser = parser;
	}
	
	@Override
	@SuppressWarnings("unused")
	public final void handleTag(final boolean isStartTag, final Object target) {				
		final FeedItem item = (FeedItem)target;
		// The item's start tag clears it and writes nothing; at its end tag an item whose isValid
		// is false is skipped without being cleared.
		if(isStartTag == false) {
			if(item.isValid == true) {
				final ContentValues values = new ContentValues();
				if(item.description == null || item.description.equals("")) {
					if(item.fallbackText != null && !item.fallbackText.equals("")) {
						item.description = item.fallbackText;
					}					
				}
				if(item.content == null || item.content.equals("")) {
					if(item.fallbackText != null && !item.fallbackText.equals("")) {
						item.content = item.fallbackText;
					}					
				}
				// A pubDate still equal to defaultPubDate means no date was read; updated is used
				// instead, and has_date is false only when both are missing.
				if(item.pubDate.equals(item.defaultPubDate)) {
					if(item.updated == null || item.updated.equals("")) {
						item.hasDate = false;
					} else {
						item.pubDate = item.updated;
						item.hasDate = true;
					}
				} else {
					item.hasDate = true;
				}
				// With fetchThumb set, an empty thumb falls back to mediaLink, then to
				// defaultThumb, the latter only when hasImage finds no image in any text field.
				if(item.fetchThumb == true && (item.thumb == null || item.thumb.equals(""))) {
					item.thumb = item.mediaLink;
				}										
				if(item.fetchThumb == true && (item.thumb == null || item.thumb.equals("")) && item.hasImage(item.description) == false && item.hasImage(item.content) == false && item.hasImage(item.fallbackText) == false) {
					item.thumb = item.defaultThumb;
				}
				values.put("title", item.title);
				values.put("link", item.link);	
				values.put("media_link", item.mediaLink);
				values.put("description", item.description);
				values.put("content", item.content);
				values.put("channel_id", Long.valueOf(item.channelId));
				values.put("pubdate", item.pubDate);
				values.put("updated", item.updated);
				values.put("thumb", item.thumb);
				// The summary is description, or content when description is empty, reduced to
				// body text by Jsoup and cut to 300 characters.
				String summary = item.description;
				if(summary == null || summary.equals("")) {
					summary = item.content;
				}				
				Document document = null;				
				document = Jsoup.parse(summary);
				if(document == null) {
					document = Jsoup.parseBodyFragment(summary);
				}
				if(document != null) {
					summary = document.body().text();
				}
				if(summary.length() > 300) {
					summary = summary.substring(0, 300);
				}
				values.put("summary", summary);
				values.put("has_date", Boolean.valueOf(item.hasDate));
				InputStream content = null;
				BufferedInputStream stream = null;
				
				Bitmap bitmap = null;
				// The image is read twice: the first pass only measures it via inJustDecodeBounds,
				// then the stream is closed and fetched again for the real decode.
				if(item.fetchThumb == true && item.thumb != null && !item.thumb.equals("")) {
					try {
						content = (InputStream)new URL(item.thumb).getContent();
						stream = new BufferedInputStream(content, 4096);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(new StreamWrapper(stream), null, options);
						if(options.outWidth != -1 && options.outHeight != -1) {
							// The side farther from 100 pixels sets the scale; for 600 high and
							// 300 wide, 500 >= 200 picks height, area 180000 exceeds 40000, scale
							// is 6, and floor(log2 6) = 2 gives inSampleSize 4.
							final Boolean useHeight = Boolean.valueOf(Math.abs(options.outHeight - 100) >= Math.abs(options.outWidth - 100));
							// Downsample large images by a power of two
							if(options.outHeight * options.outWidth > 40000) {
								double scale;
								scale = (useHeight.booleanValue() == true ? options.outHeight / 100 : options.outWidth / 100);
								options.inSampleSize = (int)Math.pow(2, Math.floor(Math.log(scale) / Math.log(2)));
							}
							options.inJustDecodeBounds = false;
						} else {
							// Bounds could not be read, so decode with default options
							options = null;
						}
						stream.close();
						if(content != null) {
							content.close();
						}
						content = (InputStream)new URL(item.thumb).getContent();
						stream = new BufferedInputStream(content, 4096);
						bitmap = BitmapFactory.decodeStream(new StreamWrapper(stream), null, options);
						// A failed decode stores an empty thumb but the row is still inserted.
						if(bitmap == null) {
							values.put("thumb", "");
						}
						stream.close();
						if(content != null) {
							content.close();
						}
					}
					catch(Exception e) {
						// Store the item without a thumbnail
						values.put("thumb", "");
						// The fetch is closed here too, as the lines above close it only on success.
						try {
							if(content != null) {
								content.close();
							}
						} catch(Exception e1) {
						}
					}
				} 
				// The row is inserted whether or not the image step succeeded; only a decoded
				// bitmap is written to the new URI.
				final Uri uri = item.resolver.insert(EntryColumns.ENTRIES_URI, values);
				if(bitmap != null) {
					OutputStream output = null;
					try {
						output = item.resolver.openOutputStream(uri, "w");
						bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);
						output.flush();
						output.close();
					}
					catch(Exception e) {
						// A failed write leaves the row without image data.
						try {
							if(output != null) {
								output.close();
							}
						} catch(Exception e1) {
						}
					}
				}
			}
		} else {
			item.clear();
		}
	}
}
