/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
