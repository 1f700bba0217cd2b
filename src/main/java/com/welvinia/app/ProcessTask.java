/*
 * Runnable that applies one PreviewServerPlugin static operation to the given process, selected by
 * mode.
 */
package com.welvinia.app;

// Runs one of PreviewServerPlugin's tasks on a process, chosen by `mode`.
public final class ProcessTask implements Runnable {
  public final int mode;
  public final Process process;

  public ProcessTask(Process process, int mode) {
    this.mode = mode;
    this.process = process;
  }

  @Override
  public final void run() {
    // Modes 0, 1 and 2 read output, read errors and wait for exit; any other value, negative ones
    // included, destroys the process.
    switch (mode) {
      case 0:
        PreviewServerPlugin.readOutput(process);
        return;
      case 1:
        PreviewServerPlugin.readErrors(process);
        return;
      case 2:
        PreviewServerPlugin.waitForExit(process);
        return;
      default:
        PreviewServerPlugin.destroyProcess(process);
        return;
    }
  }
}
