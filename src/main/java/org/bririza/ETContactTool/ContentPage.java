/*
 * Represents one content page within a section. Each page links to the section's head page and
 * registers itself by title in the activity's lookup, which jsLoadAssetPage uses. Showing a page
 * inflates either a video-only layout or an HTML-and-audio layout, then swaps its prev/next
 * buttons for bar-styled ones. The page's WebView is built once from header, page and footer
 * assets and moved into each new layout. Script in that WebView calls the public js methods, which
 * post page and section requests to the activity's navigationHandler instead of acting directly.
 */
package org.bririza.ETContactTool;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

// sub-class for content pages
class ContentPage extends ActivityTask {
	/**
	 * The title is both the lookup key and the asset name stem, so a page titled X loads X.html.
	 */
	public CharSequence title;
	/**
	 * When videoFile is set it takes precedence, and audioFile and the HTML are not used.
	 */
	public String videoFile;
	public String audioFile;
	/**
	 * first is the section's head page; first.last is the section's last page (last starts as
	 * this page and is updated only on the head page when later pages are constructed).
	 */
	public ContentPage first;
	public ContentPage last;
	private int index;

	/**
	 * The container the WebView was last added to, kept so the view can be detached before it is
	 * reattached.
	 */
	private FrameLayout frame;
	private WebView webView;
	// true when the page holds the LOOPAUDIO marker
	private boolean loopAudio;

	// pages link to each other, such that each page is linked to all
	// other pages in that section
	public ContentPage(ETContactToolActivity app, int i, CharSequence name, ContentPage listHead) {
		// Pages of a section must be built in order, passing the head page to every page after the
		// first.
		super(app);

		index = i;
		title = name;
		last = this;		// doubly-linked list

		// the first page in each section (listHead == null) points to itself
		if(listHead != null) {
			first = listHead;
			listHead.last = this;
		} else {
			first = this;
		}

		// set up the mapping from title name to page
		app.pagesByName.put(name, this);
	}

	// return the page number to display if we get selected from a menu
	@Override
	public int getResult() {
		return index;
	}

	// replace the <button> view with the given ID with a BarButton that
	// displays the indicated text
	// the new button will be sized and styled to match the button bar at the bottom
	private void replaceWithNavButton(int buttonID, String text) {
		// The button must exist in the layout run() has just shown; its index among its parent's
		// children is reused so the replacement sits in the same place.
		final Button b = activity.findViewById(buttonID);

		// style the button to match the button bar at the bottom
		final int boxW = activity.sectionBar.getEachBoxWidth();
		final int boxH = activity.sectionBar.getEachBoxHeight();
		final float boxFont = activity.sectionBar.getTextSize();
		final BarButton newButton = new BarButton(activity.activityContext, text, boxW, boxH,
									0.875f * boxFont);
		newButton.setOnClickListener(b);
		if(activity.typeface != null)
			newButton.setTypeface(activity.typeface);

		// now do the replace
		final ViewGroup parent = (ViewGroup) b.getParent();
		final int kidNo = parent.indexOfChild(b);
		parent.removeViewAt(kidNo);
		parent.addView(newButton, kidNo);
	}

	@Override
	public void run() {
		if(videoFile != null) {
			// show a layout with only the video in it
			activity.showLayout(R.layout.videonly);
			((TextView)activity.findViewById(R.id.dispPageTitle)).setText(title);

			// A new MediaController is attached on every display, and playback starts at once.
			MediaController mc = new MediaController(activity.activityContext);
			VideoView vv = activity.findViewById(R.id.videoviewer);
			vv.setMediaController(mc);
			vv.setVideoPath(activity.extractMediaFile(videoFile));
			vv.start();

		} else {
			// show a page which is just HTML and maybe audio
			activity.showLayout(R.layout.htmlaudio);
			((TextView)activity.findViewById(R.id.dispPageTitle)).setText(title);

			// do we have music?
			// an audio player view is created every time the page is displayed
			if(audioFile != null) {
				// The activity's mediaPlayer and playbackController are replaced each time an
				// audio page is shown, and the new player view goes into the dispPlayer frame.
				activity.mediaPlayer = activity.openMediaFile(audioFile);
				activity.playbackController = new AudioPlayerView(activity.activityContext, activity.mediaPlayer);
				final FrameLayout aplayer = activity.findViewById(R.id.dispPlayer);
				aplayer.addView(activity.playbackController);
			}

			// build the HTML contents from the header, page and footer assets
			// (only once; the web view is kept for later displays)
			if(webView == null) {
				webView = new WebView(activity.activityContext);
				webView.getSettings().setJavaScriptEnabled(true);
				// Exposing this object as androidactivity lets page script call the public js
				// methods below; JavaScript must be enabled for that.
				webView.addJavascriptInterface(this, "androidactivity");

				// The capacity is only a sizing hint; the builder grows for larger pages.
				final StringBuilder htmlBuilder = new StringBuilder(10000);
				activity.readAssetInto(htmlBuilder, "header.html");
				activity.readAssetInto(htmlBuilder, title + ".html");
				activity.readAssetInto(htmlBuilder, "footer.html");

				// loop the audio if the page contains the LOOPAUDIO marker
				final String html = htmlBuilder.toString();
				if(audioFile != null)
					loopAudio = html.indexOf("<!--LOOPAUDIO-->") >= 0;
				// The base URL places the page among the app's assets, so relative links and
				// images in the HTML resolve against other asset files.
				webView.loadDataWithBaseURL("file:///android_asset/" + title + ".html", html, "text/html", "utf-8", null);
			}
			// each display builds a new player, so each one is told to loop
			if(audioFile != null)
				activity.mediaPlayer.setLooping(loopAudio);

			// remove the web view from its previous frame and put it in this one
			if(frame != null)
				frame.removeView(webView);
			// addView throws if the WebView still has a parent, which is why it is detached from
			// the previous frame first.
			final FrameLayout webFrame = activity.findViewById(R.id.dispWebView);
			webFrame.addView(webView);
			frame = webFrame;
		}

		// replace the "prev" and "next" navigation buttons with ones matching the button bar
		// at the bottom; they are left blank on the first or the last page in a section
		replaceWithNavButton(R.id.dispPrevButton, this != first ? "<" : " ");
		replaceWithNavButton(R.id.dispNextButton, this != first.last ? ">" : " ");
	}

	public void activate() {
		// History is recorded before drawing, so the page is already on the history stack when
		// run() shows it.
		activity.pushHistory(this);
		run();
	}

	// ==============================================================
	// JavaScript interface (requests are passed on to the UI thread
	// through the activity's handler)
	// ==============================================================

	// invoked by JavaScript embedded in the HTML in the webview, used to load a new page
	@JavascriptInterface
	public void jsLoadAssetPage(String name) {
		// Script calls arrive off the UI thread, so the page is posted as message 1 with the page
		// in obj; an unknown name throws on the calling thread instead.
		final Message msg = activity.navigationHandler.obtainMessage(1);
		msg.obj = activity.pagesByName.get(name);
		if(msg.obj == null)
			throw new RuntimeException("bad page name " + name);
		activity.navigationHandler.sendMessage(msg);
	}

	// invoked by JavaScript embedded in the HTML in the webview, used to load a URL
	// using a browser (possibly a market: URL)
	@JavascriptInterface
	public void jsLoadURLPage(final String url) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
		} catch(Exception e) {
			if(url.startsWith("market://")) {
				// if a market URL can't be opened, convert it to an
				// HTTP URL and try that
				jsLoadURLPage("https://market.android.com/" + url.substring(9));
			} else {
				Log.w("ETContactToolActivity", "jsLoadURLPage: " + url, e);
			}
		}
	}

	// draw the menu corresponding to the given section name
	@JavascriptInterface
	public void jsMainMenuPick(String name) {
		// A linear search over the section names; the matching index is posted as message 0 with
		// the index in arg1.
		for(int i = 0; i < ETContactToolActivity.sectionNames.length; ++i) {
			if(name.equals(ETContactToolActivity.sectionNames[i])) {
				final Message msg = activity.navigationHandler.obtainMessage(0);
				msg.arg1 = i;
				activity.navigationHandler.sendMessage(msg);
				return;
			}
		}

		throw new RuntimeException("bad main menu name " + name);
	}

	// shortcuts from the reference page to the appropriate settings panels
	// (only started if the device has an activity for them)
	@JavascriptInterface
	public void jsStartDisplaySettings() {
		final Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
		// A null resolveActivity means nothing on the device handles the intent, so the request is
		// ignored rather than throwing.
		if(activity.getPackageManager().resolveActivity(intent, 0) != null)
			activity.startActivity(intent);
	}

	@JavascriptInterface
	public void jsStartWirelessSettings() {
		final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		if(activity.getPackageManager().resolveActivity(intent, 0) != null)
			activity.startActivity(intent);
	}
}
