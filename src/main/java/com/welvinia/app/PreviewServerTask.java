package com.welvinia.app;

// Runs one of PreviewServerPlugin's static server tasks, chosen by `mode`.
public final class PreviewServerTask implements Runnable {
  /**
   * 0 starts the server, 1 stops it, any other value restarts it.
   */
  public final int mode;

  public PreviewServerTask(int mode) {
    this.mode = mode;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        PreviewServerPlugin.startServer();
        return;
      case 1:
        PreviewServerPlugin.stopServer();
        return;
      default:
        PreviewServerPlugin.restartServer();
        return;
    }
  }
}
