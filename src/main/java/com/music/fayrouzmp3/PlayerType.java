package com.music.fayrouzmp3;

/**
 * How the audio service plays its tracks.
 */
public enum PlayerType
{
	STREAM
}
