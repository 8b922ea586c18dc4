package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets MicroEmulator's default device up once per test run, headless and with no window, so that
 * lcdui's Image, Font and Canvas work in tests.
 */
final class Host {
    private static Common emulator;

    static synchronized Common start() {
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            try {
                Headless headless = new Headless();
                Field field = Headless.class.getDeclaredField("emulator");
                field.setAccessible(true);
                Common common = (Common) field.get(headless);
                List args = new ArrayList();
                args.add("--rms");
                args.add("memory");
                common.initParams(args, new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
                emulator = common;
            } catch (Exception e) {
                throw new IllegalStateException("MicroEmulator did not start", e);
            }
        }
        return emulator;
    }

    private Host() {
    }
}
