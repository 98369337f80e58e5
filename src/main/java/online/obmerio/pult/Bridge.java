package online.obmerio.pult;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.JavascriptInterface;

/**
 * The methods a web page can call on the app. Every method on this class is
 * reachable from the page, so the surface is kept in one place and the actual
 * work is left to {@link Host}.
 */
final class Bridge {

  /** What the bridge drives. */
  interface Host {
    boolean isStreaming();
    void startPreview();
    boolean hasCameraAccess();
    void askCameraAccess();
    void openSettings();
    /** Information about the current camera for the page. */
    String cameraInfo();
    /** The cameras this phone offers. */
    String cameras();
    /**
     * Switches to another camera.
     *
     * @return what is actually in use afterwards, which is not always what was
     *         asked for.
     */
    String useCamera(String id);

    /** @return the reason the broadcast did not start, if it did not */
    String startBroadcast(String url, int w, int h);
    void stopBroadcast();
    void setBitrate(int kbps);
    /**
     * Applies bitrate and width together.
     *
     * @return what could not be applied, or null
     */
    String applyQuality(int bitrateKbps, int maxWidth);

    /** The page has no usable session and a code has to be entered. */
    void needCode(String reason);

    /** Puts the bitmap over the camera picture. */
    void applyOverlay(Bitmap bitmap);
  }

  private final Host host;

  /**
   * Calls from the page arrive on a WebView background thread, not the main thread, so every Host
   * method reached through this class runs off the main thread.
   */
  Bridge(Host host) {
    this.host = host;
  }

  // Read by the page to tell which bridge version it is talking to.
  @JavascriptInterface
  public String version() {
    return "0.3.1";
  }

  @JavascriptInterface
  public boolean isStreaming() {
    return host.isStreaming();
  }

  // --- camera ---------------------------------------------------------------

  @JavascriptInterface
  public void startPreview() {
    host.startPreview();
  }

  @JavascriptInterface
  public boolean hasCameraAccess() {
    return host.hasCameraAccess();
  }

  @JavascriptInterface
  public void askCameraAccess() {
    host.askCameraAccess();
  }

  @JavascriptInterface
  public void openSettings() {
    host.openSettings();
  }

  /** Information about the current camera, for the page to show. */
  @JavascriptInterface
  public String cameraInfo() {
    return host.cameraInfo();
  }

  /** Every camera on this phone. */
  @JavascriptInterface
  public String cameras() {
    return host.cameras();
  }

  /**
   * Switches to the camera a picker chose. Returns what ended up in use,
   * which is not always what was asked for, or "" when the host gives nothing.
   */
  @JavascriptInterface
  public String useCamera(String id) {
    String chosen = host.useCamera(id);
    return chosen == null ? "" : chosen;
  }

  // --- streaming ------------------------------------------------------------

  /**
   * Starts a broadcast to an rtmp:// or rtmps:// address.
   *
   * @return the host's result, or the reason the address was refused
   */
  @JavascriptInterface
  public String start(String url, int w, int h) {
    if (url == null || (!url.startsWith("rtmp://") && !url.startsWith("rtmps://"))) {
      return "Сервер вернул адрес, не похожий на RTMP";
    }
    // Width and height are passed on unchecked.
    return host.startBroadcast(url, w, h);
  }

  @JavascriptInterface
  public void stop() {
    host.stopBroadcast();
  }

  @JavascriptInterface
  public void setBitrate(int kbps) {
    // Passed through unchecked; zero or negative values reach the host as given.
    host.setBitrate(kbps);
  }

  /**
   * Moves the stream to one of the page's qualities, bitrate and width at once.
   * Returns "" when nothing was refused, otherwise the reason.
   */
  @JavascriptInterface
  public String applyQuality(int bitrateKbps, int maxWidth) {
    String refused = host.applyQuality(bitrateKbps, maxWidth);
    return refused == null ? "" : refused;
  }

  @JavascriptInterface
  public void needCode(String reason) {
    // The reason is passed on exactly as the page sent it, which may be null.
    host.needCode(reason);
  }

  /**
   * Receives an overlay image as a data URL and puts it on the video. Only the
   * base64 part after the first comma is decoded; anything that does not
   * decode to a bitmap is ignored.
   */
  @JavascriptInterface
  public void setOverlay(String url) {
    if (url == null) return;
    // Everything up to the first comma is the data URL header; its media type is not checked, so
    // any format BitmapFactory can decode is accepted, not only PNG.
    int comma = url.indexOf(',');
    if (comma < 0) return;
    try {
      byte[] png = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
      Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
      // decodeByteArray gives null for bytes it cannot read, so the host never receives a null
      // bitmap.
      if (decoded != null) {
        host.applyOverlay(decoded);
      }
    } catch (IllegalArgumentException ignored) {
      // malformed base64
    }
  }
}
