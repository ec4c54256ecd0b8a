package com.danikula.videocache.file;

/** Replacement (stubs/) for AndroidVideoCache's name generator: the cache file name for a URL. */
public interface FileNameGenerator {
    String generate(String url);
}
