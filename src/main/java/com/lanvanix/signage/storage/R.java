package com.lanvanix.signage.storage;

public final class R {
  private R() {}
}
