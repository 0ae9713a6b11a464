package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The emulator's default J2SE device without its window, in the context its Headless runner
 * builds: fonts, images and a Canvas (its UI factory) work in a test outside the host.
 */
final class TestHost {

  private TestHost() {
  }

  /** Sets the device once a JVM; a second call keeps it. */
  static synchronized void setUpDevice() {
    // Makes later calls do nothing. The method is synchronized so concurrent callers don't both
    // build a device.
    if (DeviceFactory.getDevice() instanceof J2SEDevice) {
      return;
    }
    EmulatorContext context = new EmulatorContext() {
      // A display component with no window, so the device works without a screen.
      private final DisplayComponent component = new NoUiDisplayComponent();
      private final InputMethod input = new J2SEInputMethod();
      private final DeviceDisplay display = new J2SEDeviceDisplay(this);
      private final FontManager fonts = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return component;
      }

      public InputMethod getDeviceInputMethod() {
        return input;
      }

      public DeviceDisplay getDeviceDisplay() {
        return display;
      }

      public FontManager getDeviceFontManager() {
        return fonts;
      }

      // Resources come from the test classpath.
      public InputStream getResourceAsStream(String name) {
        return TestHost.class.getResourceAsStream(name);
      }

      // Refuses every platform request, so no URL is ever opened.
      public boolean platformRequest(String url) {
        return false;
      }
    };
    J2SEDevice device = new J2SEDevice();
    // Initialised before setDevice, so getDevice never returns a device that is not yet set up.
    device.init(context);
    DeviceFactory.setDevice(device);
  }
}
