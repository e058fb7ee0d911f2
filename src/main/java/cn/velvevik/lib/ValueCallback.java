package cn.velvevik.lib;

/**
 * Callback that receives an integer value.
 */
public interface ValueCallback {
  /**
   * Receives one int; no range or meaning is fixed here.
   */
  public void onValue(int index);
}
