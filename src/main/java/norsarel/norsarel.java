package norsarel;

/**
 * Static wrappers forwarding to the native JNI start and stop entry points.
 */
public class norsarel {
  public static void start_process(String tcpAddressIP, int tcpPort) {
    norsarelJNI.start_process(tcpAddressIP, tcpPort);
  }

  public static void stop_process() {
    norsarelJNI.stop_process();
  }

}
