package com.mivorio.dev245803.app290233;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.feed.parser.FeedParseException;
import com.feed.parser.FeedParser;
import com.feed.parser.rules.Rule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class RssService extends IntentService 
{
	/**
	 * Static so the parser outlives a single intent and onDestroy can stop whichever parser is
	 * running.
	 */
	private static FeedParser	feedParser = null;
	/**
	 * FEED_PROCESSED is sent only when this count is back to zero.
	 */
	private static int activeRequests = 0;

	private long  	channelId = -1;
	private String 	feedUrl = "";
	/**
	 * Holds a Handler created in onCreate, which runs on the main thread, so errors are posted to
	 * the main thread.
	 */
	private WeakReference 	handlerRef = null;
	/** Keeps the Handler reachable: handlerRef alone lets the garbage collector drop it. */
	private Handler		handler = null;
	private FeedItem		feedWriter = null;

	private RssItemBuilder		parserFactory = new RssItemBuilder();
	

	private void showError(String errorMsg)
	{
		if (handlerRef != null)
		{
			Handler handler = (Handler)handlerRef.get();
			if (handler != null)
			{
				handler.post(new ErrorRunnable(this, errorMsg));
			}
		}
	}
	
	
	public RssService() {
		super("RssService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		handlerRef = new WeakReference(handler = new Handler());
	}

	@Override
	public void onDestroy() {

		// Read once, as the worker thread may clear the field between the check and the stop.
		FeedParser parser = feedParser;
		if (parser != null)
		{
			parser.stop();
			feedParser = null;
			
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
			Bundle extras = intent.getExtras();
			// Reset so a URL from an earlier intent is not reused when extras are missing.
			feedUrl = "";
			if (extras != null)
			{
				channelId = extras.getLong("CHANNEL_ID");
				feedUrl	= extras.getString("URL");
				boolean hasMediaContent = extras.getBoolean("MEDIA_SUPPORT");
				boolean isFlickrFeed	= extras.getBoolean("FLICKR_ACTIVITY", false);
				boolean isYouTubeFeed	= extras.getBoolean("YOU_TUBE_FEED", false);
				// YouTube feeds use rules without media content, but the FeedItem below still gets
				// media support through the OR.
				if (isYouTubeFeed)
				{
					hasMediaContent = false;
				}
				

				// Broadcast that we started feed processing.
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction("com.mivorio.dev245803.app290233.intent.action.FEED_STARTING");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra("URL", feedUrl);
		        broadcastIntent.putExtra("STARTING", true);
		        sendBroadcast(broadcastIntent);
		        activeRequests++;
		        
				
				if (isFlickrFeed == false)
				{
					// Each request gets a new writer tied to this channel ID.
					feedWriter = new FeedItem(getContentResolver(), channelId, hasMediaContent || isYouTubeFeed);
						
			        // This is a JVM-wide system property, so it affects every HttpClient in the
			        // process.
			        System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.mivorio.dev245803.app290233)");
			        
			        
			        // Create a new HttpClient
			        HttpClient httpclient = new DefaultHttpClient();
			        HttpParams parms = httpclient.getParams();
			        try
			        {
				        
				        HttpGet httpget = new HttpGet(feedUrl);
				    
				        // 10 * 1000 ms gives a 10 second socket timeout.
				        parms.setParameter("http.socket.timeout", new Integer(10 * 1000));
				        parms.setParameter("http.useragent", "Mozilla/5.0 (com.mivorio.dev245803.app290233)");
				        // Redirects are followed, so a moved feed (for example http to https) is
				        // parsed from its new address.
				        HttpClientParams.setRedirecting(parms, true);
				        HttpResponse response = httpclient.execute(httpget);
				        
				        // A response without a body (such as 204) has no entity and reads as an empty one.
				        InputStream input = response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
				        
				        Header encoding = response.getFirstHeader("Content-Encoding");
		      
		                // The body is decompressed only when Content-Encoding is gzip, matched
		                // case-insensitively.
		                if(encoding != null){
				        	if (encoding.getValue().equalsIgnoreCase("gzip"))
				        	{
				        		input = new GZIPInputStream(input);
				        	}
		                 } 
				        
						PushbackInputStream pushTest = null;
				        try
				        {
				        
				        StreamFilter filter = new StreamFilter(input);
						// The pushback size matches the sniff buffer, so every byte read below can
						// be pushed back.
						pushTest = new PushbackInputStream(filter,
								1024);

						boolean bAtom = false;
						boolean bRDF  = false;
						boolean bRSS  = false;

						byte[] b = new byte[1024];
						// Reads until the buffer is full or the stream ends, as a single read may
						// return fewer than 1024 bytes.
						int read = 0;
						int n;
						while (read < b.length && (n = pushTest.read(b, read, b.length - read)) > 0)
							read += n;
						
						// The whole buffer is decoded in the default charset, including unfilled
						// zero bytes past read.
						String firstBit = new String(b);
						
						bRDF = firstBit.contains("<rdf:RDF");
						bAtom = firstBit.contains("<feed");
						bRSS = firstBit.contains("<rss");

						// Pushed back so the parser sees the stream from its first byte; an empty
						// stream reads 0 bytes and nothing is pushed back.
						if (read > 0)
							pushTest.unread(b, 0, read);
						
						
						// If the feed type couldn't be determined, try both the RSS and Atom rules.
						if ( ! ( bRDF || bAtom || bRSS ) )
						{
							// If no marker is found, both RSS and Atom rules are used.
							bRSS = true;
							bAtom = true;
						}
						
						
						ArrayList<Rule> rules = new ArrayList<Rule>();

						if (bRDF)
						{
							// RDF feeds get two rule sets.
							parserFactory.addItemElements(rules,
									new RdfFeedParser(),
									hasMediaContent, 
									isYouTubeFeed,
									true);
							
							parserFactory.addItemElements(rules, 
									new RdfLegacyParser(),
									hasMediaContent, 
									isYouTubeFeed,
									true);
						}
						
						
						if (bRSS)
						{
							parserFactory.addItemElements(rules, 
									new Rss20Rules(hasMediaContent),
									hasMediaContent, 
									isYouTubeFeed,
									true);
						}
						
						if (bAtom)
						{
							parserFactory.addItemElements(rules, 
									new AtomFeedParser(),
									hasMediaContent, 
									isYouTubeFeed,
									true);
						}
						
						
						Rule[] rulesArray = rules.toArray(new Rule[rules.size()]);
						
						
						// Create the parser
						feedParser = new FeedParser(rulesArray);
						
						// Parsed items are written through feedWriter to the content resolver for
						// channelId.
						feedParser.parse(pushTest, feedWriter);
				        }
				        catch(FeedParseException ex)
				        {
				        	showError("Error parsing XML");
						}
				        catch(Exception e)
				        {
				        	// shown like the errors below; the streams are closed below
				        	showError(e.getMessage());
				        }
				        finally
				        {
				        	if (pushTest != null)
				        	{
				        		pushTest.close();
				        	}
				        	
				        	input.close();
				        }
				        
			        }
			        catch(UnknownHostException ex)
			        {
			        	// Notify user of problem
			        	showError("Unable to resolve host, your data connection appears to be unavailable.");
			        	
			        }
			        catch (IOException e) {
			        	showError(e.getMessage());
	
					} catch (IllegalArgumentException e) {
						showError(e.getMessage());
					} catch (IllegalStateException e) {
						showError("Invalid URL unable to process data.");
					}
			        finally
			        {
			        	// Closes the client's connections, also one whose stream an error above left open.
			        	httpclient.getConnectionManager().shutdown();
			        }
			        
		
				}
				else{
					// Flickr feeds always use media content and RSS 2.0 rules only, with no format
					// sniffing and no StreamFilter.
					feedWriter = new FeedItem(getContentResolver(), channelId, true);						
					
			        // No http.useragent parameter is set in this branch, so only this system
			        // property names the client.
			        System.setProperty("httpclient.useragent", "com.mivorio.dev245803.app290233");
			        
			        
			        // Create a new HttpClient
			        HttpClient httpclient = new DefaultHttpClient();
			        HttpParams parms = httpclient.getParams();
			        try
			        {
				        
				        HttpGet httpget = new HttpGet(feedUrl);
				    
				        parms.setParameter("http.socket.timeout", new Integer(10 * 1000));
				        HttpClientParams.setRedirecting(parms, true);
				        HttpResponse response = httpclient.execute(httpget);
				        
				        // A response without a body (such as 204) has no entity and reads as an empty one.
				        InputStream input = response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
				        
				        Header encoding = response.getFirstHeader("Content-Encoding");
		      
		                if(encoding != null){
				        	if (encoding.getValue().equalsIgnoreCase("gzip"))
				        	{
				        		input = new GZIPInputStream(input);
				        	}
		                 } 
				        
						PushbackInputStream pushTest = null;
				        try
				        {
				        
						pushTest = new PushbackInputStream(input,
								1024);

						ArrayList<Rule> rules = new ArrayList<Rule>();

						parserFactory.addItemElements(rules, 
								new Rss20Rules(true),
								true, 
								false, 
								false);
								
						
						Rule[] rulesArray = rules.toArray(new Rule[rules.size()]);
						
						
						// Create the parser
						feedParser = new FeedParser(rulesArray);
						
						feedParser.parse(pushTest, feedWriter);
				        }
				        catch(FeedParseException ex)
				        {
				        	showError("Error parsing XML");
						}
				        catch(Exception e)
				        {
				        	// shown like the errors below; the streams are closed below
				        	showError(e.getMessage());
				        }
				        finally
				        {
				        	if (pushTest != null)
				        	{
				        		pushTest.close();
				        	}
				        	
				        	input.close();
				        }
				        
			        }
			        catch(UnknownHostException ex)
			        {
			        	// Notify user of problem
			        	showError("Unable to resolve host, your data connection appears to be unavailable.");
			        	
			        }
			        catch (IOException e) {
			        	showError(e.getMessage());
	
					} catch (IllegalArgumentException e) {
						showError(e.getMessage());
					} catch (IllegalStateException e) {
						showError("Invalid URL unable to process data.");
					}
			        finally
			        {
			        	// Closes the client's connections, also one whose stream an error above left open.
			        	httpclient.getConnectionManager().shutdown();
			        }
			        
					
				}
		        
		        
		        // Decremented on every path that returns from the try blocks, including handled
		        // errors.
		        activeRequests--;
		        
		        
		        if (activeRequests == 0)
		        {
			        // Broadcast that we finished feed processing.
			        broadcastIntent = new Intent();
			        broadcastIntent.setAction("com.mivorio.dev245803.app290233.intent.action.FEED_PROCESSED");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra("URL", feedUrl);
			        broadcastIntent.putExtra("STARTING", false);
			        sendBroadcast(broadcastIntent);
		        }
				if (feedParser != null)
				{
					// Cleared so onDestroy does not stop a parser that has already finished.
					feedParser = null;
					
				}
			}

	}
	
}
