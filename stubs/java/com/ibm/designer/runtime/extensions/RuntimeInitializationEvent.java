// Stand-in for the Domino server's runtime hook, which can't be had here.
package com.ibm.designer.runtime.extensions;

public interface RuntimeInitializationEvent {

  void initialize();
}
