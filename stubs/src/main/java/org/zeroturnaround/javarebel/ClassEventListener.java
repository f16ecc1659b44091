/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  void onClassEvent(int eventType, Class<?> klass);
  int priority();
}
