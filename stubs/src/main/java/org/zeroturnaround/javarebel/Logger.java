/* Stand-in for the class-reloading agent's SDK (not the agent): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** Prints to the console, filling each {} with the next argument (overloads, not varargs: patched code calls them). */
public class Logger {
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public void info(String msg) {
    print("INFO", msg);
  }

  public void info(String msg, Object arg1, Object arg2) {
    print("INFO", msg, arg1, arg2);
  }

  public void debug(String msg) {
    print("DEBUG", msg);
  }

  public void debug(String msg, Object arg) {
    print("DEBUG", msg, arg);
  }

  public void debug(String msg, Object arg1, Object arg2) {
    print("DEBUG", msg, arg1, arg2);
  }

  public void infoEcho(String msg) {
    print("INFO", msg);
  }

  public void error(Throwable t) {
    print("ERROR", String.valueOf(t));
    t.printStackTrace(System.out);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  private void print(String level, String msg, Object... args) {
    StringBuilder sb = new StringBuilder(level).append(" [").append(name).append("] ");
    int from = 0;
    for (Object arg : args) {
      int i = msg.indexOf("{}", from);
      if (i < 0) {
        break;
      }
      sb.append(msg, from, i).append(arg);
      from = i + 2;
    }
    System.out.println(sb.append(msg.substring(from)));
  }
}
