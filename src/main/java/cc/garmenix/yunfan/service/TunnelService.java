/*
 * Runs an external tunnel executable from the app's data directory as a bound service and keeps it
 * relaunched while it is wanted. A client calls request through the binder, which stops any
 * running tunnel, hashes the executable, builds the argument list and hands it to a ProcessGuard
 * whose thread restarts the process each time it exits. stopTunnel is reached from disconnect or
 * from the OpenVPNService stop callback. It stops the guard, stops the service, clears the
 * listener and restores the tunnel file from tunnel.busy when that copy exists. The guard field is
 * the state that request and stopTunnel both read and replace.
 */
package cc.garmenix.yunfan.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import cc.garmenix.yunfan.tunnel.ITunnelService;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.OpenVPNService;
import cc.garmenix.yunfan.server.StartupRequester;

import com.local.NativeUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * 用于运行Tunnel隧道程序的系统服务
 */
public class TunnelService extends Service implements OpenVPNService.ServiceStopListener {
  private final String logTag = "TunnelService";

  /**
   * Set in onCreate to the app data directory with a trailing slash, so file names are appended
   * directly.
   */
  private String dataDirPath;

  /**
   * Non-null only while a tunnel process is being guarded; stopTunnel resets it to null.
   */
  private ProcessGuard guard = null;

  private ITunnelService.Stub binder = new ITunnelService.Stub() {
    @Override
    public String request(String server,
                          String localPort,
                          String remotePort,
                          String method,
                          String extraData) {
      // Stays null when the executable cannot be read, which forces the fixed argument list below.
      String tunnelMd5 = null;
      String file_path = dataDirPath + "tunnel";
      // Only one tunnel runs at a time, so an existing guard is stopped before a new one is made;
      // stopTunnel also calls stopSelf on the way.
      if (guard != null) {
        stopTunnel();
      }

      // Always true at this point, because stopTunnel sets guard back to null.
      if (guard == null) {
        File file = new File(file_path);
        FileInputStream in;
        try {
          in = new FileInputStream(file);
          // MD5 of the executable as lowercase hex, compared below with
          // SessionUtils.obfsMethodMd5.
          tunnelMd5 = new String(Hex.encodeHex(DigestUtils.md5(in)));
          in.close();
        } catch (IOException e) {
        }
        // Extra arguments are appended only when extraData is non-empty and the executable's hash
        // matches; every other case launches the fixed argument list.
        if (extraData == null || "".equals(extraData) || tunnelMd5 == null || !SessionUtils.obfsMethodMd5.equals(tunnelMd5)) {
          String[] command = {
                  dataDirPath + "tunnel",
                  "-s", server, "-p", remotePort,
                  "-b", "127.0.0.1", "-l", localPort,
                  "-k", "YOUR_TUNNEL_KEY", "-m", method,
                  "-t", "600"
          };
          guard = new ProcessGuard(command).start();
        } else {
          String[] command = {
                  dataDirPath + "tunnel",
                  "-s", server, "-p", remotePort,
                  "-b", "127.0.0.1", "-l", localPort,
                  "-k", "YOUR_TUNNEL_KEY", "-m", method,
                  "-t", "600"
          };
          List<String> command_array = new ArrayList<>();
          for (String aCommand : command) {
            command_array.add(aCommand);
          }
          // Splits on runs of whitespace, e.g. "-a 1  -b" appends "-a", "1", "-b" after the fixed
          // arguments; a leading space yields an empty first token, which is appended as well.
          String[] extraArgs = extraData.split("\\s+");
          for (String extraArg : extraArgs) {
            command_array.add(extraArg);
          }
          String[] command_send = new String[command_array.size()];
          command_array.toArray(command_send);
          guard = new ProcessGuard(command_send).start();
        }
        // Registers this service so that an OpenVPNService stop also tears the tunnel down through
        // onServiceStop.
        OpenVPNService.setServiceStopListener(TunnelService.this);
      }
      // Returns the requested local port unchanged, whether or not the process actually started.
      return localPort;
    }

    @Override
    public void disconnect() {
      stopTunnel();
    }
  };

  /**
   * 保证进程在退出时被清理掉
   */
  private class ProcessGuard {
    /**
     * Written by the guard thread and read by stop on the caller's thread, hence volatile.
     */
    private volatile Process process;
    private volatile Thread guardThread;
    private String[] command;
    /**
     * Set by stop, or by the guard thread after a too-fast exit; either way it ends the restart
     * loop.
     */
    private volatile Boolean stopped = false;

    public ProcessGuard(String[] command) {
      this.command = command;
    }

    private void destroyProcess() {
      // Below Android N the process first gets a SIGTERM through NativeUtils and is waited for;
      // destroy is then called in every case.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        try {
          NativeUtils.sigtermCompat(process);
          process.waitFor();
        } catch (Exception ignored) {
        }
      }
      if (process != null)
        process.destroy();
    }

    /**
     * Blocks the caller until the guard thread has launched the first process or failed. It uses a
     * one-permit semaphore: the caller takes the permit, and its second acquire waits for the
     * thread's release.
     */
    public ProcessGuard start() {
      final Semaphore lock = new Semaphore(1);
      try {
        lock.acquire();
        guardThread = new Thread(new Runnable() {
          public void run() {
            try {
              // Restart loop: each process that exits is launched again unless stopped has been
              // set.
              while (!stopped) {
                Log.i(logTag, "start process: " + command);
                long startTime = SystemClock.elapsedRealtime();
                ProcessBuilder pb = new ProcessBuilder(command);
                // stderr is merged into stdout so that one StreamLogger sees all output; the
                // working directory is the app files dir.
                process = pb.redirectErrorStream(true).directory(TunnelService.this.getApplication().getFilesDir()).start();
                new StreamLogger(process.getInputStream(), logTag).start();
                // Unblocks the caller waiting in start as soon as the process exists.
                lock.release();
                process.waitFor();
                long exitTime = SystemClock.elapsedRealtime();
                // A process that lives under one second, e.g. started at 5000 ms and exited at
                // 5400 ms, ends the loop instead of being restarted in a tight cycle.
                if (exitTime - startTime < 1000) {
                  Log.w(logTag, "process exit too fast, stop guard: " + command);
                  stopped = true;
                }

              }
            } catch (InterruptedException ex) {
              // An interrupt from stop normally lands while waitFor is blocked, so the running
              // process is destroyed here.
              Log.i(logTag, "thread interrupt, destroy process: " + command);
              destroyProcess();
            } catch (IOException ex) {
              Log.d(logTag, "thread io exception");
            } finally {
              // Also unblocks start when ProcessBuilder.start threw before the first release.
              lock.release();
            }
          }
        }, "GuardThread-" + command);

        guardThread.start();
        // wait until the guard thread has started the process
        lock.acquire();
      } catch (InterruptedException ex) {
        // If the caller is interrupted while waiting, the guard is returned anyway and its thread
        // keeps running.
        return this;
      }

      return this;
    }

    /**
     * Sets the flag before interrupting so the loop cannot relaunch. It then destroys the process
     * and waits for the guard thread to end.
     */
    public void stop() {
      stopped = true;
      guardThread.interrupt();
      destroyProcess();
      try {
        guardThread.join();
      } catch (InterruptedException ignored) {
      }
    }

  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Computed here, before any client can bind, because request builds its paths from it.
    dataDirPath = getApplicationInfo().dataDir + "/";
    // A TunnelInstaller is started on every creation of the service.
    new TunnelInstaller(this).start();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
   }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system does not restart this service after killing it.
    return Service.START_NOT_STICKY;
  }

  /**
   * Also works with no guard: the service is still stopped and the listener cleared.
   */
  private void stopTunnel() {

    if (guard != null) {
      guard.stop();
      guard = null;
    }
    stopSelf();

    OpenVPNService.setServiceStopListener(null);

      // When a tunnel.busy copy exists it replaces the tunnel executable. The old file is deleted,
      // the copy is streamed over it, the copy is removed and a chmod 755 command line is built
      // for the new file.
      String busy_path = this.getApplicationInfo().dataDir + "/tunnel.busy";
      String tunnel_path = this.getApplicationInfo().dataDir + "/tunnel";

      File fBusyCopy = new File(busy_path);
      File fTunnel = new File(tunnel_path);
      InputStream in = null;
      OutputStream out = null;
      if (fBusyCopy != null && fBusyCopy.exists()) {
        // Any exception during the restore is caught and ignored, leaving the files in whatever
        // state they reached.
        try {
          in = new FileInputStream(fBusyCopy);
          if (fTunnel != null && fTunnel.exists()) {
            fTunnel.delete();
          }
          out = new FileOutputStream(fTunnel);
          StartupRequester fileUtil = new StartupRequester();
          fileUtil.copyStream(in, out);
          fBusyCopy.delete();
          String command = "chmod 755 " + tunnel_path + "\n";
          b.a.a.b_2.a_2.a(command);
        } catch (Exception e) {
        } finally {
          // Both streams are closed here even when copying failed; errors while closing are
          // ignored.
          try {
            if (in != null)
              in.close();
            if (out != null)
              out.close();
          } catch (Exception e) {

          }
        }
      }

  }

  /**
   * 日志转发到logcat
   */
  private class StreamLogger extends Thread {
    /**
     * Reads the process output line by line into logcat at info level until the stream ends, which
     * happens when the process exits.
     */
    InputStream stream;
    String tag;

    public StreamLogger(InputStream input, String tag) {
      stream = input;
      this.tag = tag;
    }

    @Override
    public void run() {
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
      String line;
      try {
        while ((line = reader.readLine()) != null) {
          Log.i(tag, line);
        }
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Called by OpenVPNService through the listener registered in request.
   */
  @Override
  public void onServiceStop() {
    stopTunnel();
  }

}
