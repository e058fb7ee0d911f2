package cn.velvevik.lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.velvevik.main.MainApp;

/**
 * Decodes content natively to 16-bit PCM and streams it to an AudioTrack from a background thread.
 */
public class SpxPlayer {
	
	private int sampleRate = -1;
	private int channelMode = 0;
	private int bufferSize = 0;
	private boolean playing = false;
	
	byte[] pcmData = null;
	String currentKey = null;
	
	AudioTrack audioTrack = null;
	private PlayerThread playerThread = null;
	
	public class PlayerThread extends Thread
	{
		private byte[] pcmBuffer;
		private int loopsLeft;
		private int chunkSize;
		private int totalLength;
		/**
		 * Set by requestStop on another thread; every write loop and pause loop polls it.
		 */
		public volatile boolean[] stopFlags = new boolean[1];
		
		public void setData(byte[] data, int chunk, int loops)
		{
			pcmBuffer = data;
			loopsLeft = loops;
			chunkSize = chunk;
			totalLength = pcmBuffer.length;
			stopFlags[0] = false;
		}

	    @Override
	    public void run()
	    {
	    	try 
	    	{
	    		int ptr = 0;
	    	    playing = true;
				audioTrack.play();
				
				int remain = totalLength;
				while (remain > 0 && !stopFlags[0])
				{
					audioTrack.write(pcmBuffer, ptr, remain >= chunkSize ? chunkSize : remain);
					// remain can go negative after the last short chunk, which ends the loop.
					remain -= chunkSize;
					ptr += chunkSize;
				}
				
				// The first pass counts as one loop, so playback runs loops + 1 times. For
				// example, loops 0 plays once and loops 1 plays twice.
				loopsLeft -= 1;
				// 60 sleeps of 10 ms pause about 600 ms between repeats.
				int remainTime = 60;
				while (loopsLeft >= 0) 
				{
					// pause between repetitions unless stopped
					while (remainTime > 0 && !stopFlags[0])
					{
						sleep(10);
						remainTime -= 1;
					}
					
					if(stopFlags[0])
						break;
					
					remainTime = 60;
					
					remain = totalLength;
					ptr = 0;
					while (remain > 0 && !stopFlags[0])
					{
						audioTrack.write(pcmBuffer, ptr, remain >= chunkSize ? chunkSize : remain);
						remain -= chunkSize;
						ptr += chunkSize;
					}
					
					loopsLeft -= 1;
				}
				playing = false;
			}
	    	catch (Exception e) 
	    	{
	    		playing = false;
			}
	    	
	    	// Runs after normal end, a stop request, or a caught exception, and clears the shared
	    	// audioTrack field.
	    	audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
	    }
	}
	
	public void requestStop() {
		if (playerThread != null)
		{
			playerThread.stopFlags[0] = true;
		}
	}
	
	public boolean play(String contentPath, byte[] content, int audioStart, int limit,
			int loops) {

		synchronized (this) {
			// The caller's content array is modified in place on every call, before decoding.
			content[audioStart] = (byte) (content[audioStart] ^ MainApp.getHelper().getCodeByte(54));
			try {
				// decode only when the content changed
				if (!contentPath.equals(currentKey) || pcmData == null) {
					pcmData = func8(content, audioStart
							+ (MainApp.helper.getCodeByte(118) - 115), limit, loops);
					sampleRate = func9();
					channelMode = func10();
					currentKey = contentPath;
				}

				if (pcmData == null || pcmData.length <= 0) {
					pcmData = null;
					return false;
				}

				// The previous thread must finish first, because it releases audioTrack and sets
				// the field to null.
				stop();

				// channelMode 1 means mono and any other value stereo. The minimum buffer size is
				// also the write chunk size.
				bufferSize = AudioTrack.getMinBufferSize(sampleRate,
						channelMode == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO
								: AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						AudioFormat.ENCODING_PCM_16BIT);

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, channelMode == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO
								: AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						AudioTrack.MODE_STREAM);

				playerThread = new PlayerThread();
				playerThread.setData(pcmData, bufferSize, loops);
				playerThread.start();

				// Returns as soon as the thread starts; isPlaying stays false until that thread
				// sets it.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}
	}

	public void awaitStop()
	{
		if (playerThread != null)
		{
			try {
				playerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stop() {
		requestStop();
		awaitStop();
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	public native byte[] func8(byte[] content, int audioStart, int limit, int loops);
	public native int func9();
	public native int func10();
}
