/*
 * Loads three short sounds into one shared SoundPool and plays them by sound id. init must run
 * before anything else, because it stores the context that initAudio needs to load sounds, and
 * playSound needs the pool that initAudio creates.
 */
package com.torvabex.izicabpro;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class Assets {

	private static Context context;
	
	// audio
	public static SoundPool soundPool;

	public static int networkUpSound;
	public static int networkDownSound;
	public static int notifInfoSound;

	/**
	 * playSound records each volume here, keyed by the stream id that play returns. That id is 0
	 * when playback fails.
	 */
	protected static HashMap<Integer, Float> streamVolumes 		= new HashMap<Integer, Float>();
	protected static HashMap<MediaPlayer, Float> mediaPlayerVolumes = new HashMap<MediaPlayer, Float>();

	@SuppressWarnings("unused")
	private static final String TAG = Assets.class.toString();

	public static void init(Context ctx) {
		context = ctx;
		initAudio();
	}

	public static void initAudio() {
		soundPool = new SoundPool(20,  AudioManager.STREAM_MUSIC,  0);
		networkUpSound = soundPool.load(context, R.raw.network_up, 1);
		networkDownSound = soundPool.load(context, R.raw.network_down, 1);
		notifInfoSound = soundPool.load(context, R.raw.notif_info, 1);

	}

	public static int playSound(int soundId, float volume) {
		// Left and right volume are the same, priority is 1, loop is 0 (play once) and the rate is
		// 1 (normal speed).
		int streamId = soundPool.play(soundId, volume, volume, 1, 0, 1);
		streamVolumes.put(streamId, volume);
		return streamId;
	}

}
