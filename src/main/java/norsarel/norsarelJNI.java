package norsarel;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The audio process, in Java since no native library can be had: records the microphone (16-bit PCM,
 * mono) and writes it to a TCP address. One process runs at a time; stop_process closes its socket.
 */
public class norsarelJNI {
  private static final int SAMPLE_RATE = 16000;
  private static Socket socket = null;

  /** Runs on the caller's thread until stop_process, a newer start_process or a failed connection. */
  public static void start_process(String tcpAddressIP, int tcpPort) {
    Socket own = new Socket();
    synchronized (norsarelJNI.class) {
      stop_process();
      socket = own;
    }
    AudioRecord recorder = null;
    try {
      own.connect(new InetSocketAddress(tcpAddressIP, tcpPort));
      OutputStream out = own.getOutputStream();
      int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT);
      recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
      recorder.startRecording();
      byte[] buffer = new byte[size];
      int read;
      while (!own.isClosed() && (read = recorder.read(buffer, 0, size)) >= 0) {
        out.write(buffer, 0, read);
      }
    } catch (Exception e) {
      // refused, or closed by stop_process: the process ends quietly
    } finally {
      if (recorder != null) {
        recorder.release();
      }
      close(own);
    }
  }

  public static synchronized void stop_process() {
    if (socket != null) {
      close(socket);
      socket = null;
    }
  }

  private static void close(Socket s) {
    try {
      s.close();
    } catch (Exception e) {
    }
  }
}
