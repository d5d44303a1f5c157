/*
 * Stand-in for Firebase App Check, which no registry here serves. It keeps one instance per
 * FirebaseApp and remembers the provider factory installed on it; no attestation or token
 * exchange takes place. Only the members the app calls are here.
 */
package com.google.firebase.appcheck;

import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseAppCheck {
  private static final Map<String, FirebaseAppCheck> instances = new HashMap<>();
  private PlayIntegrityAppCheckProviderFactory factory;

  private FirebaseAppCheck() {}

  public static synchronized FirebaseAppCheck getInstance(FirebaseApp app) {
    return instances.computeIfAbsent(app.getName(), name -> new FirebaseAppCheck());
  }

  public void installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory factory) {
    this.factory = factory;
  }
}
