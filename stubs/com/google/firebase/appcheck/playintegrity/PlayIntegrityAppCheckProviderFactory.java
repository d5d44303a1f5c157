/*
 * Stand-in for the Play Integrity App Check provider factory, which no registry here serves: one
 * shared instance, with nothing behind it.
 */
package com.google.firebase.appcheck.playintegrity;

public final class PlayIntegrityAppCheckProviderFactory {
  private static final PlayIntegrityAppCheckProviderFactory instance = new PlayIntegrityAppCheckProviderFactory();

  private PlayIntegrityAppCheckProviderFactory() {}

  public static PlayIntegrityAppCheckProviderFactory getInstance() {
    return instance;
  }
}
