package com.norteto.ceramah.ustad;

/**
 * Marks a service or task the screens may hold while it looks up or keeps audio for them
 * (AudioCacheService is one). It asks for no methods: the screens only keep and clear it.
 */
public interface AudioInfoLoader {
}
