package com.lanvanix.signage.playback;

public final class R {
  private R() {}
}
