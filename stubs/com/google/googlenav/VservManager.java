/*
 * Stand-in for the VservManager ad service: it shows no ad. It only does what GoogleNav leaves to
 * the ad manager: once the start banner is "shown" it starts the main app, and once the end banner
 * is "shown" it ends the MIDlet.
 */
package com.google.googlenav;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

  /** Set once the start banner is done; GoogleNav.startApp then starts the main app. */
  public static boolean startMainApp;

  private final MIDlet midlet;

  public VservManager(MIDlet midlet, Hashtable config) {
    this.midlet = midlet;
  }

  /** No ad: initializes the main app and hands back to startApp, which now starts it. */
  public void showAtStart() {
    if (midlet instanceof GoogleNav) {
      ((GoogleNav) midlet).constructorMainApp();
    }
    startMainApp = true;
    if (midlet instanceof GoogleNav) {
      ((GoogleNav) midlet).startApp();
    }
  }

  /** No ad: ends the MIDlet. */
  public void showAtEnd() {
    midlet.notifyDestroyed();
  }
}
