/*
 * Runtime initialization hook whose initialize method does nothing.
 */
package com.garnora.ftp.startup;

import com.ibm.designer.runtime.extensions.RuntimeInitializationEvent;

public class StartupHandler implements RuntimeInitializationEvent {

  public void initialize() {
  }

}
