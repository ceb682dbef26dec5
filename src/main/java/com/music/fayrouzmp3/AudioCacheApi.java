package com.music.fayrouzmp3;

/**
 * Implemented by AudioCacheService. No caller uses a member through this type, so it declares none.
 */
public interface AudioCacheApi
{
}
