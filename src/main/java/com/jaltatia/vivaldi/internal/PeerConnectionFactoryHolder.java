/*
 * Keeps one shared PeerConnectionFactory behind a lazily created singleton. The first
 * createFactory call initializes field trials and the Android globals with the given context. It
 * then builds the factory with factoryOptions, which nothing here sets, so it stays null. Later
 * calls ignore their context and return the same factory.
 */
package com.jaltatia.vivaldi.internal;

import android.content.Context;

import org.acbrtc.PeerConnectionFactory;

/**
 * Singleton holder class for the PeerConnectionFactory.
 */
public class PeerConnectionFactoryHolder {

  private PeerConnectionFactory factory = null;
  private static PeerConnectionFactoryHolder instance = null;
  private PeerConnectionFactory.Options factoryOptions = null;

  private PeerConnectionFactoryHolder() {
  }

  PeerConnectionFactory createFactory(Context context) {

    if (factory == null) {
      /*
       * Initialize the PeerConnectionFactory only once; hardware acceleration
       * options are set later with <code>setVideoHwAccelerationOptions</code>.
       */
      PeerConnectionFactory.initializeFieldTrials("");
      PeerConnectionFactory.initializeAndroidGlobals(context, true);
      factory = new PeerConnectionFactory(factoryOptions);
    }

    return factory;
  }

  static PeerConnectionFactoryHolder getInstance() {
    if (instance == null) {
      instance = new PeerConnectionFactoryHolder();
    }

    return instance;
  }
}
