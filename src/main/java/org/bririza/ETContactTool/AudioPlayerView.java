/*
 * A button that starts and pauses a page's MediaPlayer; its word says what a press does.
 */
package org.bririza.ETContactTool;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;

public class AudioPlayerView extends Button
		implements View.OnClickListener, MediaPlayer.OnCompletionListener {
	private final MediaPlayer player;

	public AudioPlayerView(Context ctx, MediaPlayer player) {
		super(ctx);
		this.player = player;
		setText(R.string.play);
		setOnClickListener(this);
		player.setOnCompletionListener(this);
	}

	@Override
	public void onClick(View v) {
		if (player.isPlaying()) {
			player.pause();
			setText(R.string.play);
		} else {
			player.start();
			setText(R.string.pause);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		setText(R.string.play);
	}
}
